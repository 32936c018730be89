/*
 * Batch 终止 of review plans from the plan list: checks each selected plan's status,
 * confirms through the popup, then sets the plans to STOP.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

public class ReviewPlanBatchStopFormService extends AbstractReviewPlanBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("终止", "ReviewPlanBatchStopFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String validate(DynamicObject plan) {
        String status = plan.getString("planstatus");
        if (!PlanStatusEnum.WAIT_START.getCode().equals(status) && !PlanStatusEnum.GOING.getCode().equals(status)) {
            return ResManager.loadKDString("计划状态为“待启动、进行中”，才能终止。", "ReviewPlanBatchStopFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected String getTargetStatus() {
        return PlanStatusEnum.STOP.getCode();
    }
}
