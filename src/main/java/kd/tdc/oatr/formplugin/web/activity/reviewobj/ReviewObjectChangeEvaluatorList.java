/*
 * Backs the list action that changes evaluators for selected review objects, in two passes of the
 * same operation key. The first pass runs without a pop_submit variable. It checks collaborator
 * permission and rejects a selection that is all deleted or that contains evaluated or terminated
 * grouped objects. It then opens the oatr_changevaluators modal with the selected ids and cancels
 * itself. When the modal returns data, closedCallBack re-invokes the operation with pop_submit and
 * that data, so the second pass skips the popup and runs the real operation, after which
 * afterDoOperation refreshes the list if any row succeeded.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * 修改评估人入口list。
 */
public final class ReviewObjectChangeEvaluatorList extends HRDataBaseList implements ReviewActivityDetailCommon {

    /**
     * Serves as both the operation key and the close-callback action id, which is how the callback
     * recognizes its own modal.
     */
    public static final String DO_NOTHING_CHANGE_EVALUATOR = "donothing_changeevaluator";

    @Override
    public void closedCallBack(ClosedCallBackEvent arg) {
        super.closedCallBack(arg);
        // A null return means the modal closed without confirming, so nothing is re-invoked.
        if (DO_NOTHING_CHANGE_EVALUATOR.equals(arg.getActionId())) {
            Object returnData = arg.getReturnData();
            if (returnData != null) {
                OperateOption option = OperateOption.create();
                // Marks the second pass; beforeDoOperation checks only whether pop_submit is
                // present, not its value.
                option.setVariableValue("pop_submit", "1");
                option.setVariableValue("op_pop_data", String.valueOf(returnData));
                setOptionParam(getView(), option);
                getView().invokeOperation(DO_NOTHING_CHANGE_EVALUATOR, option);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if (!this.reviewObjListOpCheckCollaboratorPerm(this.getView(), opKey)) {
            args.setCancel(true);
            return;
        }

        // The permission check above runs for every operation key, including the resubmitted pass;
        // only the first pass enters this branch.
        if (DO_NOTHING_CHANGE_EVALUATOR.equals(opKey) && !operate.getOption().containsVariable("pop_submit")) {
            boolean checkResult = this.checkAllDataDelete(this.getView(), args, getSelectedRows());
            if (checkResult) {
                args.setCancel(true);
                return;
            }

            // Primary keys are cast to Long, so the list's key values must be Long.
            List<Long> reviewObjIds = this.getSelectedRows().stream().map(obj -> (Long)obj.getPrimaryKeyValue()).collect(Collectors.toList());
            String checkMsg = containsEvaluatedOrTerminatedData(reviewObjIds);
            if (checkMsg != null) {
                this.getView().showErrorNotification(checkMsg);
                args.setCancel(true);
                return;
            }


            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("oatr_changevaluators");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_CHANGE_EVALUATOR));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("list_select_review_objs", reviewObjIds);
            this.getView().showForm(formShowParameter);
            // Cancelled so nothing runs now; the operation is re-invoked from closedCallBack once
            // the modal confirms.
            args.setCancel(true);
           }
    }

    /***
     * 校验数据是否包含已评估和已终止
     */
    private String containsEvaluatedOrTerminatedData(List<Long> reviewObjIds) {
        // An empty selection returns null, which the caller treats as passing the check.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return null;
        }
        QFilter reviewIdFilter = new QFilter("id", QCP.in, reviewObjIds);
        // Only objects assigned to a review group (reviewgroup not 0) are blocked; ungrouped
        // objects pass whatever their status.
        QFilter hasGroupFilter = new QFilter("reviewgroup", QCP.not_equals, 0L);
        // 已评估的
        QFilter notEvaluatedFilter = new QFilter("superevalstatus", QCP.equals, SuperEvalStatusEnum.EVALUATED.getCode());

        DynamicObject[] dos = new HRBaseServiceHelper("oatr_reviewobject")
            .query("id", new QFilter[]{reviewIdFilter, notEvaluatedFilter, hasGroupFilter});
        // Evaluated rows are checked first, so a selection holding both evaluated and terminated
        // objects gets only the evaluated message.
        if (dos != null && dos.length > 0) {
            return ResManager.loadKDString("已评估的盘点数据不能再修改评估人。", "ReviewObjectChangeEvaluatorList_3", "tdc-oatr-formplugin");
        }

        // 已终止的
        QFilter notTerminalFilter = new QFilter("superevalstatus", QCP.equals, SuperEvalStatusEnum.TERMINATED.getCode());
        DynamicObject[] dyes = new HRBaseServiceHelper("oatr_reviewobject")
            .query("id", new QFilter[]{reviewIdFilter, notTerminalFilter, hasGroupFilter});
        if (dyes != null && dyes.length > 0) {
            return ResManager.loadKDString("已终止的盘点数据不能再修改评估人。", "ReviewObjectChangeEvaluatorList_4", "tdc-oatr-formplugin");
        }

        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Refreshes only when at least one primary key succeeded; a fully failed run leaves the
        // list as it is.
        if (DO_NOTHING_CHANGE_EVALUATOR.equals(operateKey) && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
    }
}
