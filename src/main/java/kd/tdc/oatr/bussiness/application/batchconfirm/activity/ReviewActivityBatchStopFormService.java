/*
 * Batch stop of review activities: waiting or going activities stop; their objects in progress
 * end.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * Supplies name, rule and target status; the accepted source statuses are broader than for end.
 */
public class ReviewActivityBatchStopFormService extends AbstractReviewActivityBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("终止", "ReviewActivityBatchStopFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String validate(DynamicObject activity) {
        String status = activity.getString("activitystatus");
        // Either WAIT_START or GOING passes, so an activity that never started can still be
        // stopped.
        if (!ActivityStatusEnum.WAIT_START.getCode().equals(status) && !ActivityStatusEnum.GOING.getCode().equals(status)) {
            return ResManager.loadKDString("盘点活动状态为“待启动、进行中”，才能终止。", "ReviewActivityBatchStopFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected String getTargetStatus() {
        // Activities that pass go to STOP, whether they were waiting or going.
        return ActivityStatusEnum.STOP.getCode();
    }
}
