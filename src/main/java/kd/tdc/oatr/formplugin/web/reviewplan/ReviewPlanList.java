/*
 * Customises the review plan list: sorts rows, labels and validates the start, end and stop
 * operations, and controls how a plan opens from its hyperlink. Each operation key passes through
 * three stages in order: beforeDoOperation sets a label and calls the validators, afterDoOperation
 * refreshes, and closedCallBack handles a dialog's return data. Each stage creates new start, end
 * and stop form services and sends the key to the matching one, so no state is kept between
 * events. The hyperlink handler reads the plan's current status to pick between read-only view and
 * the default open.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.application.batchconfirm.ReviewPlanBatchEndFormService;
import kd.tdc.oatr.bussiness.application.batchconfirm.ReviewPlanBatchStartFormService;
import kd.tdc.oatr.bussiness.application.batchconfirm.ReviewPlanBatchStopFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

public final class ReviewPlanList extends HRCoreBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Lists the most recently modified plans first, replacing any order the base filter set.
        e.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ReviewPlanBatchEndFormService endFormService = new ReviewPlanBatchEndFormService();
        ReviewPlanBatchStartFormService startFormService = new ReviewPlanBatchStartFormService();
        ReviewPlanBatchStopFormService stopFormService = new ReviewPlanBatchStopFormService();
        // The cast assumes every operation on this list comes from a FormOperate.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Stores a localized verb under the option variable "opName" so later steps of the same
        // operation can read the operation's display name; keys other than start, end and stop
        // leave it unset.
        if (HRStringUtils.equals("start", key)) {
            String lawlyStatus = ResManager.loadKDString("启动", "ReviewPlanList_0", "tdc-oatr-formplugin");
            formOperate.getOption().setVariableValue("opName", lawlyStatus);
        }

        if (HRStringUtils.equals("end", key)) {
            String lawlyStatus = ResManager.loadKDString("完成", "ReviewPlanList_1", "tdc-oatr-formplugin");
            formOperate.getOption().setVariableValue("opName", lawlyStatus);
        }
        if (HRStringUtils.equals("stop", key)) {
            String lawlyStatus = ResManager.loadKDString("终止", "ReviewPlanList_2", "tdc-oatr-formplugin");
            formOperate.getOption().setVariableValue("opName", lawlyStatus);
        }
        // All three validators run for every operation, each given the key it handles; how each
        // one treats a different key is left to the service.
        startFormService.callValidatorBeforeDoOperation(args, "start", this);
        endFormService.callValidatorBeforeDoOperation(args, "end", this);
        stopFormService.callValidatorBeforeDoOperation(args, "stop", this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ReviewPlanBatchEndFormService endFormService = new ReviewPlanBatchEndFormService();
        ReviewPlanBatchStartFormService startFormService = new ReviewPlanBatchStartFormService();
        ReviewPlanBatchStopFormService stopFormService = new ReviewPlanBatchStopFormService();
        // Keys are matched exactly, so any other operation gets only the base class handling.
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("start")) {
            startFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        if (operateKey.equals("end")) {
            endFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        if (operateKey.equals("stop")) {
            stopFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ReviewPlanBatchEndFormService endFormService = new ReviewPlanBatchEndFormService();
        ReviewPlanBatchStartFormService startFormService = new ReviewPlanBatchStartFormService();
        ReviewPlanBatchStopFormService stopFormService = new ReviewPlanBatchStopFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the dialog closed with no result, so no service is called.
        if (returnData != null) {
            // The action id carries the operation key that opened the dialog, and it picks the
            // service that applies the result.
            String actionId = closedCallBackEvent.getActionId();
            if (actionId.equals("start")) {
                startFormService.doOperationClosedCallBack(returnData, "start", this);
            }
            if (actionId.equals("end")) {
                endFormService.doOperationClosedCallBack(returnData, "end", this);
            }
            if (actionId.equals("stop")) {
                stopFormService.doOperationClosedCallBack(returnData, "stop", this);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object pk = currentRow.getPrimaryKeyValue();
        // Loads the plan by primary key to read its stored status rather than the value shown in
        // the list row.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
        DynamicObject reviewplans = hrBaseServiceHelper.queryOne(pk);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pk);
        // Adding the key to this list's page id gives each plan its own page id, so opening the
        // same plan again reuses that id.
        parameter.setPageId(this.getView().getPageId() + pk);
        String planStatus = reviewplans.getString("planstatus");
        // Ended or stopped plans skip the default hyperlink action and open read-only in a new
        // main tab. For any other status the parameter is never used and the default link action
        // runs.
        if (PlanStatusEnum.END.getCode().equals(planStatus) || PlanStatusEnum.STOP.getCode().equals(planStatus)) {
            args.setCancel(true);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("oatr_reviewplans");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

}
