/*
 * Business data that collaborators produce in an activity (oatr_reviewbusinessdata: reviewactivity,
 * user). A collaborator with such data can't be removed from the activity's groups.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewBusinessDataListService {

    private static final String ENTITY_BUSINESS_DATA = "oatr_reviewbusinessdata";

    /**
     * Whether any of the users has business data in the activity.
     */
    public boolean haveBusinessData(List<Long> userIds, long activityId) {
        if (userIds == null || userIds.isEmpty()) {
            return false;
        }
        return new HRBaseServiceHelper(ENTITY_BUSINESS_DATA).isExists(new QFilter[]{
                new QFilter("reviewactivity.id", "=", activityId), new QFilter("user.id", "in", userIds)});
    }

    /**
     * Records that the user produced business data in the activity (once per user and activity).
     */
    public void recordBusinessData(long activityId, long userId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_BUSINESS_DATA);
        if (helper.isExists(new QFilter[]{new QFilter("reviewactivity.id", "=", activityId),
                new QFilter("user.id", "=", userId)})) {
            return;
        }
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("reviewactivity", activityId);
        record.set("user", userId);
        helper.save(new DynamicObject[]{record});
    }
}
