/*
 * Batch start of the superior evaluation of review objects: objects in progress with a superior
 * evaluator and no evaluation under way become "evaluating", and their evaluators are notified.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.application.service.ReviewObjectStartSuperEvalMsgService;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;

/**
 * Overrides the action id, the per-object rule and execute, which saves the new evaluation status
 * and then sends the start messages.
 */
public class ReviewObjectStartSuperEvalFormService extends AbstractReviewObjectBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("发起上级评议", "ReviewObjectStartSuperEvalFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String getActionId(String opKey) {
        // opKey is ignored; every operation key maps to the same action id.
        return "startsuperevalAction";
    }

    @Override
    protected String validate(DynamicObject reviewObject) {
        // The rules are tested in order and only the first failure is returned.
        if (!isGoing(reviewObject)) {
            return ResManager.loadKDString("盘点状态为“进行中-未校准、进行中-已校准”，才能发起上级评议。",
                    "ReviewObjectStartSuperEvalFormService_1", "tdc-oatr-business");
        }
        // A reference that was never filled reads as id 0, so 0 means no superior evaluator.
        if (reviewObject.getLong("superevalemp.id") == 0L) {
            return ResManager.loadKDString("未设置上级评议人。", "ReviewObjectStartSuperEvalFormService_2", "tdc-oatr-business");
        }
        String superEvalStatus = reviewObject.getString("superevalstatus");
        // Both EVALUATING and EVALUATED block a start, so an evaluation that is finished cannot be
        // started again.
        if (SuperEvalStatusEnum.EVALUATING.getCode().equals(superEvalStatus)
                || SuperEvalStatusEnum.EVALUATED.getCode().equals(superEvalStatus)) {
            return ResManager.loadKDString("已发起上级评议。", "ReviewObjectStartSuperEvalFormService_3", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected void execute(List<DynamicObject> records, AbstractFormPlugin plugin, OperateOption option) {
        // The status is set only in memory here; nothing is stored until the save below.
        for (DynamicObject reviewObject : records) {
            reviewObject.set("superevalstatus", SuperEvalStatusEnum.EVALUATING.getCode());
        }
        // The same array is both saved and passed to the message service, so messages cover
        // exactly the saved objects.
        DynamicObject[] objects = records.toArray(new DynamicObject[0]);
        new HRBaseServiceHelper(ENTITY_OBJECT).save(objects);
        // Sent after save returns; if the save throws, no message goes out.
        new ReviewObjectStartSuperEvalMsgService().sendStartMsg(objects);
    }
}
