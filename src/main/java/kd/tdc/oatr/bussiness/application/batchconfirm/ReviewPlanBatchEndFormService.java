/*
 * Batch 完成 of review plans from the plan list: checks each selected plan's status,
 * confirms through the popup, then sets the plans to END.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

public class ReviewPlanBatchEndFormService extends AbstractReviewPlanBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("完成", "ReviewPlanBatchEndFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String validate(DynamicObject plan) {
        String status = plan.getString("planstatus");
        if (!PlanStatusEnum.GOING.getCode().equals(status)) {
            return ResManager.loadKDString("计划状态为“进行中”，才能完成。", "ReviewPlanBatchEndFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected String getTargetStatus() {
        return PlanStatusEnum.END.getCode();
    }
}
