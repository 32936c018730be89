/*
 * Batch stop of review activities: waiting or going activities stop; their objects in progress
 * end.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

public class ReviewActivityBatchStopFormService extends AbstractReviewActivityBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("终止", "ReviewActivityBatchStopFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String validate(DynamicObject activity) {
        String status = activity.getString("activitystatus");
        if (!ActivityStatusEnum.WAIT_START.getCode().equals(status) && !ActivityStatusEnum.GOING.getCode().equals(status)) {
            return ResManager.loadKDString("盘点活动状态为“待启动、进行中”，才能终止。", "ReviewActivityBatchStopFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected String getTargetStatus() {
        return ActivityStatusEnum.STOP.getCode();
    }

    @Override
    protected Map<String, String> getObjectStatusChange() {
        Map<String, String> change = new HashMap<>(4);
        change.put(ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.END.getCode());
        change.put(ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.END.getCode());
        change.put(ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode());
        return change;
    }
}
