/*
 * Chooses which layer-group layout page to embed in the flex_reviewgroup container once data is
 * bound, based on the collaboration_flag custom parameter this form was opened with. afterBindData
 * picks the form id. showFormInContainer builds a child show parameter that passes on the activity
 * id and the same flag, then opens the child in edit status inside the container.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 根据协作标识在容器中打开对应的层级组布局
 */
public final class CollaborationAndToolPlugin extends HRDynamicFormBasePlugin implements ReviewActivityDetailCommon {

    /**
     * 层级容器
     */
    private final static String KEY_FLEX_REVIEW_GROUP = "flex_reviewgroup";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        String collaborationFlag = (String) showParameter.getCustomParam("collaboration_flag");
        // Only the exact string "0" selects oatr_reviewgroup_layout; a null, "1" or any other
        // value falls through to oatr_colrevgroup_layout.
        if (HRStringUtils.equals(collaborationFlag, "0")) {
            showFormInContainer("oatr_reviewgroup_layout", KEY_FLEX_REVIEW_GROUP);
        } else {
            showFormInContainer("oatr_colrevgroup_layout", KEY_FLEX_REVIEW_GROUP);
        }
    }

    private void showFormInContainer(String formId, String container) {
        FormShowParameter showParameter = new FormShowParameter();
        //设置页面标识
        showParameter.setFormId(formId);
        //设置页面在容器中打开
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        //指定子页面显示的容器
        showParameter.getOpenStyle().setTargetKey(container);
        //指定需要回传
        showParameter.setSendToClient(true);
        // getActivityId from the shared interface substitutes 0L when this form was opened without
        // activityId, so the child always receives a value.
        showParameter.setCustomParam("activityId", getActivityId(getView()));
        showParameter.setCustomParam("collaboration_flag",
                getView().getFormShowParameter().getCustomParam("collaboration_flag"));
        showParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(showParameter);
    }

}
