/*
 * Batch end of review activities: only going activities end; their objects in progress end too.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * Supplies the operation name, the rule for each activity and the target status; unlike the start
 * service it does not override getObjectStatusChange.
 */
public class ReviewActivityBatchEndFormService extends AbstractReviewActivityBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("完成", "ReviewActivityBatchEndFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String validate(DynamicObject activity) {
        // Returns null when the activity may end and a message otherwise; any status other than
        // GOING fails.
        if (!ActivityStatusEnum.GOING.getCode().equals(activity.getString("activitystatus"))) {
            return ResManager.loadKDString("盘点活动状态为“进行中”，才能完成。", "ReviewActivityBatchEndFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected String getTargetStatus() {
        // The status each activity that passes is set to.
        return ActivityStatusEnum.END.getCode();
    }
}
