// Stand-in for the platform's form view interface: what a plug-in asks of its form (controls, model, messages, child forms, operations).
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    /** An open view by its page id, or null. */
    IFormView getView(String pageId);

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showForm(FormShowParameter param);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void addClientCallBack(String name);

    /** A view service: IClientViewProxy or kd.bos.mvc.form.IFormController; null for others. */
    <T> T getService(Class<T> serviceType);
}
