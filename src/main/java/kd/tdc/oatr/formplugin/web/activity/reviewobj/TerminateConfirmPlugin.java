/*
 * Handles the confirm step of a dialog that terminates review objects. Once the form's own "ok"
 * operation succeeds, it rechecks the user's rights, runs the terminate operation on the review
 * object ids passed in, writes the chosen reason onto the objects that succeeded, and reports back
 * to the parent view. Two checks run in order before anything is terminated. First, for
 * collaborators, every passed review group must still list the user as an active collaborator of
 * the activity. Second, the user's organization data permission must cover the activity's creating
 * organization. Either failure shows a message and stops.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 终止确认页面
 */
public final class TerminateConfirmPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, ReviewActivityDetailCommon {
    /**
     * Used only after termination, to write the reason fields back onto the review objects that
     * were terminated.
     */
    private HRBaseServiceHelper REVIEW_OBJECT_HELPER =  new HRBaseServiceHelper("oatr_reviewobject");

    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper ACTIVITYHELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final String BTN_OK = "btn_ok";
    private static final String KEY_ABANDONREASON = "desc";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers this plugin for clicks on the confirm button; the termination itself runs in
        // afterDoOperation, keyed on the operate key "ok".
        Button btnOk = this.getControl(BTN_OK);
        btnOk.addClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 确定按钮处理
        if (! afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        if (! HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "ok")) {
            return;
        }
        // 如果是协同人，这需要先校验权限再进行操作
        if (HRStringUtils.equals((String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag"), "1")){
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");

            final FormShowParameter parameter = this.getView().getFormShowParameter();
            final Long activityId = (Long) parameter.getCustomParam("activityId");
            QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
            final JSONArray jsonArray = (JSONArray) parameter.getCustomParam("reviewGroupIdSet");
            // The group ids arrive as a fastjson JSONArray custom parameter and are converted to
            // Longs for the "in" filter.
            List<Long> reviewGroupIdSet = jsonArray.toJavaList(Long.class);
            QFilter idQF = new QFilter("id", "in",reviewGroupIdSet);

            DynamicObject[] reviewGroups = REVIEWGROUP_REPOSITORY
                    .query("id", new QFilter[] { userQFilter, statusQFilter, activityQF, idQF});
            // Example: three group ids are passed, but the user was removed from one, so only two
            // rows come back and the lengths differ; the message is shown and nothing is
            // terminated. A duplicated id in the list would also fail this test, because each
            // group row comes back once.
            if(reviewGroupIdSet.size() != reviewGroups.length){
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                        "TerminateConfirmPlugin_1", "tdc-oatr-formplugin"), MessageBoxOptions.None);
                return;
            }
        }
        // 组织数据权限校验，校验不通过则不执行终止操作
        String entityNum = "oatr_reviewactivity";
        // This reads the flag from the parent view's parameters rather than this dialog's. When it
        // is "1", permission is checked against the collaboration activity entity instead.
        if (HRStringUtils.equals((String)this.getView().getParentView().getFormShowParameter().getCustomParam("collaboration_flag"), "1")){
            entityNum = "oatr_colreviewactivity";
        }
        // Fixed permission item id passed to the organization permission lookup.
        final String permit = "47150e89000000ac";
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String checkRightAppId = fsp.getCheckRightAppId();
        String appId;
        // Without a check-right app number on the form, a fixed app id is used; otherwise the app
        // id is resolved from that number.
        if (HRStringUtils.isEmpty(checkRightAppId)) {
            appId = "32J2T2KEXE6T";
        } else {
            appId = BizAppServiceHelp.getAppIdByAppNumber(checkRightAppId);
        }
        final HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "34", appId, entityNum, permit);
        // Users with permission on all organizations skip the activity lookup entirely.
        if (!result.hasAllOrgPerm()) {
            final List<Long> hasPermOrgs = result.getHasPermOrgs();
            final FormShowParameter parameter = this.getView().getFormShowParameter();
            final Long activityId = (Long) parameter.getCustomParam("activityId");
            DynamicObject activity = ACTIVITYHELPER.queryOne( "createorg.id", new QFilter[] {
                    new QFilter("id", "=", activityId)
            });
            // The check passes when the activity is not found or its creating organization is in
            // the permitted list. Only a found activity outside that list blocks termination.
            if(activity == null || hasPermOrgs.contains(activity.getLong("createorg.id"))) {
                // 当前根据活动所属组织在所组织范围内
                // 执行下面的逻辑
            } else {

                this.getView().showConfirm(ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                        "TerminateConfirmPlugin_2", "tdc-oatr-formplugin"), MessageBoxOptions.None);
                return;

            }

        }

        // 确定终止
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("id");
        // setOptionParam comes from ReviewActivityDetailCommon and receives the view and the
        // options before the two flags below are added.
        OperateOption operateOption = OperateOption.create();
        setOptionParam(this.getView(), operateOption);
        // These flags are set only after the checks above have passed; the terminate operation
        // reads them under these names.
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        // The ids come from the "id" custom parameter. The operation can succeed for some ids and
        // fail for others, which is why both the success list and isSuccess are examined below.
        OperationResult operationResult = OperationServiceHelper.executeOperate("terminate", "oatr_reviewobject",
                ids.toArray(new Long[0]), operateOption);
        // The reason is written only to objects in the success list, so failed ones keep their
        // previous reason. Values are read from the dialog fields termreviewreson and desc, and
        // stored by a separate save after the terminate operation.
        if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            DynamicObject[] query = REVIEW_OBJECT_HELPER.query("termreviewreson,termreviewrsndesc",
                    new QFilter[]{new QFilter("id","in",successPkIds)});
            for (DynamicObject data : query) {
                data.set("termreviewreson",this.getModel().getValue("termreviewreson"));
                data.set("termreviewrsndesc",this.getModel().getValue("desc"));
            }
            REVIEW_OBJECT_HELPER.save(query);
        }
        // On full success, the parent is notified and refreshed, the pending actions are sent to
        // it, and the dialog closes.
        if (operationResult.isSuccess()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("终止成功。",
                    "TerminateConfirmPlugin_0", "tdc-oatr-formplugin"));
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else {
            // On partial or total failure, the dialog closes first. The parent is refreshed only
            // if at least one object was terminated, and then shows the operation's per-row
            // messages.
            List<Object> successPkIds = operationResult.getSuccessPkIds();

            this.getView().close();
            if (successPkIds.size() != 0) {
                this.getView().getParentView().invokeOperation("refresh");
            }
            this.getView().getParentView().showOperationResult(operationResult);
            this.getView().sendFormAction(this.getView().getParentView());
        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
