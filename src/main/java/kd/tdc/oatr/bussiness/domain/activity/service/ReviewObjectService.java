/*
 * Review objects (oatr_reviewobject) of an activity: loads by id, joined (in a group) and not
 * joined objects, removal flags and per-activity counts.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

public class ReviewObjectService {

    private static final String ENTITY_REVIEW_OBJECT = "oatr_reviewobject";

    /**
     * The review object with all its fields, or null.
     */
    public DynamicObject getReviewObject(Long reviewObjId) {
        return DomainDataHelper.loadById(ENTITY_REVIEW_OBJECT, reviewObjId);
    }

    /**
     * The review objects with these ids that still exist.
     */
    public DynamicObject[] listReviewObject(List<Long> reviewObjIds) {
        return DomainDataHelper.loadByIds(ENTITY_REVIEW_OBJECT, reviewObjIds);
    }

    /**
     * For each id that still exists: true when the object was taken out of the review (UN_IN),
     * false otherwise. Ids that no longer exist are absent.
     */
    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> reviewObjIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (DynamicObject reviewObj : listReviewObject(reviewObjIds)) {
            boolean removed = HRStringUtils.equals(ObjectStatusEnum.UN_IN.getCode(), reviewObj.getString("reviewstatus"));
            result.put(reviewObj.getLong("id"), removed);
        }
        return result;
    }

    /**
     * The activity's review objects that sit in a review group.
     */
    public DynamicObject[] listJoinedReviewObjects(Long activityId) {
        return Arrays.stream(listByActivity(activityId))
                .filter(obj -> DomainDataHelper.idOf(obj.get("reviewgroup")) != 0L)
                .toArray(DynamicObject[]::new);
    }

    /**
     * The activity's review objects that are in no review group.
     */
    public DynamicObject[] listNotJoinedReviewObjects(Long activityId) {
        return Arrays.stream(listByActivity(activityId))
                .filter(obj -> DomainDataHelper.idOf(obj.get("reviewgroup")) == 0L)
                .toArray(DynamicObject[]::new);
    }

    /**
     * The activity's joined review objects made from these talent files.
     */
    public DynamicObject[] listJoinedReviewObjectsByTalentFileIds(Long activityId, List<Long> talentFileIds) {
        if (talentFileIds == null || talentFileIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return Arrays.stream(listJoinedReviewObjects(activityId))
                .filter(obj -> talentFileIds.contains(DomainDataHelper.idOf(obj.get("talentfile"))))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Number of review objects per activity; activities without objects are absent.
     */
    public Map<Long, Long> getReviewObjectNumByActivity(List<Long> activityIds) {
        Map<Long, Long> result = new HashMap<>();
        if (activityIds == null || activityIds.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_REVIEW_OBJECT).queryOriginalArray("id,reviewactivity.id",
                new QFilter[]{new QFilter("reviewactivity.id", "in", activityIds)});
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            result.merge(row.getLong("reviewactivity.id"), 1L, Long::sum);
        }
        return result;
    }

    /**
     * Whether a review object matches all the filters.
     */
    public boolean isExists(QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY_REVIEW_OBJECT).isExists(DomainDataHelper.filters(filters));
    }

    private DynamicObject[] listByActivity(Long activityId) {
        if (activityId == null) {
            return new DynamicObject[0];
        }
        return DomainDataHelper.load(ENTITY_REVIEW_OBJECT, new QFilter("reviewactivity.id", "=", activityId));
    }
}
