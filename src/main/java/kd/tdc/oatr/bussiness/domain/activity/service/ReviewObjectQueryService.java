/*
 * Read side of review objects (oatr_reviewobject) for calibration, maps and recommendations:
 * loads by ids, by activity and person, and with extra filters such as data rules.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewObjectQueryService {

    private static final String ENTITY_REVIEW_OBJECT = "oatr_reviewobject";

    /**
     * The review object of this person (employee id) in the activity, with the selected fields.
     */
    public DynamicObject getReviewObject(String selectFields, Long activityId, Long personId) {
        if (activityId == null || personId == null) {
            return null;
        }
        return new HRBaseServiceHelper(ENTITY_REVIEW_OBJECT).queryOne(selectFields, new QFilter[]{
                new QFilter("reviewactivity.id", "=", activityId), new QFilter("employee.id", "=", personId)});
    }

    /**
     * The review objects with these ids, with all their fields and entries.
     */
    public DynamicObject[] getReviewObjectData(List<Long> reviewObjIds) {
        return DomainDataHelper.loadByIds(ENTITY_REVIEW_OBJECT, reviewObjIds);
    }

    /**
     * The review objects with these ids, as whole records.
     */
    public DynamicObject[] getReviewObjectEntity(List<Long> reviewObjIds) {
        return DomainDataHelper.loadByIds(ENTITY_REVIEW_OBJECT, reviewObjIds);
    }

    /**
     * The review objects with these ids that also pass the extra filters.
     */
    public DynamicObject[] listReviewObjectDataWithFilter(List<Long> reviewObjIds, List<QFilter> filters) {
        QFilter[] extra = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        return DomainDataHelper.loadByIds(ENTITY_REVIEW_OBJECT, reviewObjIds, extra);
    }

    /**
     * Ids of the review objects that pass the filters.
     */
    public DynamicObject[] listReviewObjectIdWithFilter(QFilter[] filters) {
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_REVIEW_OBJECT).query("id", DomainDataHelper.filters(filters));
        return rows == null ? new DynamicObject[0] : rows;
    }
}
