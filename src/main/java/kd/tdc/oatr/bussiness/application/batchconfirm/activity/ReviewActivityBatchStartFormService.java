/*
 * Batch start of review activities: only waiting activities start; their waiting review objects
 * become "going, not calibrated".
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * Besides the name, rule and target status, this service also overrides getObjectStatusChange to
 * give the status mapping for the review objects.
 */
public class ReviewActivityBatchStartFormService extends AbstractReviewActivityBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("启动", "ReviewActivityBatchStartFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String validate(DynamicObject activity) {
        // Only WAIT_START passes; a going, ended or stopped activity gets the message.
        if (!ActivityStatusEnum.WAIT_START.getCode().equals(activity.getString("activitystatus"))) {
            return ResManager.loadKDString("盘点活动状态为“待启动”，才能启动。", "ReviewActivityBatchStartFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected String getTargetStatus() {
        // Activities that pass move from WAIT_START to GOING.
        return ActivityStatusEnum.GOING.getCode();
    }

    @Override
    protected Map<String, String> getObjectStatusChange() {
        // One entry only: WAIT_START objects map to GOING_UNCHECK, and no other object status
        // appears in the mapping.
        return Collections.singletonMap(ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.GOING_UNCHECK.getCode());
    }
}
