// Stand-in for the platform's form show parameter: form id, custom parameters, status, open style and close callback.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {

    private String formId;
    private String caption;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String checkRightAppId;
    private int cancelRight;
    private boolean cancelDataRight;
    private transient FormConfig formConfig;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        this.customParams = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    // a parameter has its page id from the start (callers cache it before the form opens)
    public String getPageId() {
        if (pageId == null) {
            pageId = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId != null ? checkRightAppId : appId;
    }

    /**
     * Keeps nothing in this stub: no getter reads the flag back, while the platform's parameter
     * stores it for the form being opened.
     */
    public void setHasRight(boolean hasRight) {
    }

    public void setSendToClient(boolean sendToClient) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public int getCancelRight() {
        return cancelRight;
    }

    public void setCancelRight(int cancelRight) {
        this.cancelRight = cancelRight;
    }

    public boolean isCancelDataRight() {
        return cancelDataRight;
    }

    /** The plug-ins registered on the form; filled by the view when the form opens. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig();
        }
        return formConfig;
    }
}
