/*
 * Backs the list action that moves selected review objects to another review group, in two passes
 * of the same operation key. The first pass checks collaborator permission and rejects a selection
 * that is all deleted. It then opens a single-select list of the activity's review groups,
 * narrowed by the collaboration filter, and cancels itself. When a group is chosen, closedCallBack
 * re-invokes the operation with pop_submit, the returned selection and the chosen group's primary
 * key as after_reviewgroup. Only that second pass refreshes the list, and only when the operation
 * succeeded.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * 修改评估分组入口list。
 */
public final class ReviewObjectChangeGroupList extends HRDataBaseList implements ReviewActivityDetailCommon {

    public static final String BTN_CHANGE_GROUP = "donothing_changegroup";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate =
            (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // Read before the permission check, so it runs for every operation key on this list.
        Long activityId = getActivityLongId(this.getView());

        if (!this.reviewObjListOpCheckCollaboratorPerm(this.getView(), opKey)) {
            args.setCancel(true);
            return;
        }

        if (BTN_CHANGE_GROUP.equals(opKey) && !operate.getOption().containsVariable("pop_submit")) {
            // 全部删除状态的数据不允许做操作
            boolean checkResult = this.checkAllDataDelete(this.getView(), args, getSelectedRows());
            if (checkResult){
                args.setCancel(true);
                return;
            }

            // The picker is restricted to groups of the current activity and then narrowed by
            // collaborateGroupFilter, which adds to the same filter list.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewgroup", true);
            showListForm.setCloseCallBack(new CloseCallBack(this, BTN_CHANGE_GROUP));
            // 评估活动过滤
            QFilter talentFilePersonScopeFilter = new QFilter("reviewactivity", QCP.equals, activityId);
            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            qFilters.add(talentFilePersonScopeFilter);
            // 协同过滤
            this.collaborateGroupFilter(this.getView(), qFilters);
            // Single selection ensures closedCallBack can take the first selected row as the
            // target group.
            showListForm.setMultiSelect(false);
            this.getView().showForm(showListForm);
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent arg) {
        super.closedCallBack(arg);
        if (BTN_CHANGE_GROUP.equals(arg.getActionId())) {
            Object returnData = arg.getReturnData();
            if (returnData != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("pop_submit", "1");
                option.setVariableValue("op_pop_data", String.valueOf(returnData));
                setOptionParam(this.getView(), option);
                // get(0) relies on the picker being single-select and returning a non-empty
                // ListSelectedRowCollection.
                option.setVariableValue("after_reviewgroup", String.valueOf(((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue()));
                this.getView().invokeOperation(BTN_CHANGE_GROUP, option);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operKey = args.getOperateKey();
        if (HRStringUtils.equals(operKey, BTN_CHANGE_GROUP)) {
            // A missing operation result or a failed operation leaves the list unrefreshed.
            if (Objects.isNull(args.getOperationResult())) {
                return;
            }
            boolean success = args.getOperationResult().isSuccess();
            if (!success) {
                return;
            }
            FormOperate operate = (FormOperate) args.getSource();
            String isSubmit = operate.getOption().getVariableValue("pop_submit", "0");
            // The first, cancelled pass has no pop_submit and defaults to "0", so only the
            // resubmitted pass refreshes.
            if (HRStringUtils.equals(isSubmit, "1")) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
