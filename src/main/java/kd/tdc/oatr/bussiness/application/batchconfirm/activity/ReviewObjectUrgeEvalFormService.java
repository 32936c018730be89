/*
 * Batch reminder of superior evaluations: objects whose evaluation is under way; confirmed with
 * a message box (callback "urgeAction"), then their evaluators are reminded.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewObjectStartSuperEvalMsgService;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;

/**
 * Overrides the action id, the rule, the confirm dialog and execute; execute only sends reminders
 * and saves nothing.
 */
public class ReviewObjectUrgeEvalFormService extends AbstractReviewObjectBatchFormService {

    /**
     * Used both as the action id and as the id of the confirm callback, so the two stay the same.
     */
    private static final String CALLBACK_URGE = "urgeAction";

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("督促", "ReviewObjectUrgeEvalFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String getActionId(String opKey) {
        return CALLBACK_URGE;
    }

    @Override
    protected String validate(DynamicObject reviewObject) {
        // Only EVALUATING passes; objects that were never started or are already EVALUATED get the
        // message.
        if (!SuperEvalStatusEnum.EVALUATING.getCode().equals(reviewObject.getString("superevalstatus"))) {
            return ResManager.loadKDString("上级评议状态为“评议中”，才能督促。", "ReviewObjectUrgeEvalFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    /** The reminder is confirmed with a message box instead of the popup. */
    @Override
    protected void showConfirmForm(AbstractFormPlugin plugin, String opKey, String opName, int total, int validNum,
                                   List<String> errors) {
        // The errors list is not shown; the YesNo box gives only totals from confirmMsg.
        plugin.getView().showConfirm(confirmMsg(total, validNum, opName), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACK_URGE, plugin));
    }

    @Override
    protected void execute(List<DynamicObject> records, AbstractFormPlugin plugin, OperateOption option) {
        // The count comes from the list sendUrgeMsg returns, so it can be smaller than the number
        // of records passed in.
        List<String> sent = new ReviewObjectStartSuperEvalMsgService().sendUrgeMsg(records.toArray(new DynamicObject[0]));
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已督促%s人。",
                "ReviewObjectUrgeEvalFormService_3", "tdc-oatr-business"), sent.size()));
    }
}
