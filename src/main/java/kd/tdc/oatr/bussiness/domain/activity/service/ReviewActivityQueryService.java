/*
 * Read side of review activities (oatr_reviewactivity): the activity record, its status checks and
 * the activity's review objects that the current user may see.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

public class ReviewActivityQueryService {

    private static final String ENTITY_ACTIVITY = "oatr_reviewactivity";

    private static final String ENTITY_REVIEW_OBJECT = "oatr_reviewobject";

    // app of the review tool and the "view" permission item of the review object
    private static final String APP_ID = "32J2T2KEXE6T";

    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * The activity with all its fields and entries, or null when it does not exist.
     */
    public DynamicObject getReviewActivity(Object activityId) {
        return DomainDataHelper.loadById(ENTITY_ACTIVITY, activityId);
    }

    /**
     * Whether the activity still exists.
     */
    public boolean isExists(Object activityId) {
        Long id = DomainDataHelper.toLong(activityId);
        if (id == null) {
            return false;
        }
        return new HRBaseServiceHelper(ENTITY_ACTIVITY).isExists(new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * The activity's status code, null when the activity does not exist.
     */
    public String getActivityStatus(Long activityId) {
        DynamicObject activity = getReviewActivity(activityId);
        return activity == null ? null : activity.getString("activitystatus");
    }

    /**
     * True when the activity has ended or was stopped (a missing activity counts as ended).
     */
    public boolean getReviewActivityEnd(Object activityId) {
        String status = getActivityStatus(DomainDataHelper.toLong(activityId));
        if (status == null) {
            return true;
        }
        return HRStringUtils.equals(ActivityStatusEnum.END.getCode(), status)
                || HRStringUtils.equals(ActivityStatusEnum.STOP.getCode(), status);
    }

    /**
     * True when the activity is going or waiting to start.
     */
    public boolean getReviewActivityIng(DynamicObject reviewActivity) {
        if (reviewActivity == null) {
            return false;
        }
        String status = reviewActivity.getString("activitystatus");
        return HRStringUtils.equals(ActivityStatusEnum.GOING.getCode(), status)
                || HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), status);
    }

    /**
     * The activity's review objects that pass the current user's data rule for viewing them.
     */
    public DynamicObject[] getReviewObjectWithPerm(Object activityId) {
        Long id = DomainDataHelper.toLong(activityId);
        if (id == null) {
            return new DynamicObject[0];
        }
        QFilter dataRule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), APP_ID,
                ENTITY_REVIEW_OBJECT, PERM_ITEM_VIEW);
        return DomainDataHelper.load(ENTITY_REVIEW_OBJECT, new QFilter("reviewactivity.id", "=", id), dataRule);
    }
}
