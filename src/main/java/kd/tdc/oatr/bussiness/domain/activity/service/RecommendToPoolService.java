/*
 * Talent pool recommendations of review objects (oatr_topool: reviewactivity, reviewobject,
 * talentpool, reason, recommenduser). Syncing replaces an object's records with the given rows.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class RecommendToPoolService {

    private static final String ENTITY_TO_POOL = "oatr_topool";

    /**
     * For each review object, deletes its records in the activity and stores one record per row
     * (keys talentpool, reason, recommenduser) that names a pool; a missing recommender becomes the
     * current user.
     */
    public void batchSyncToPoolData(Long activityId, Map<Long, List<Map<String, Object>>> reviewObjEntryMap) {
        if (activityId == null || reviewObjEntryMap == null || reviewObjEntryMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_TO_POOL);
        long currentUserId = RequestContext.get().getCurrUserId();
        List<DynamicObject> records = new ArrayList<>();
        for (Map.Entry<Long, List<Map<String, Object>>> entry : reviewObjEntryMap.entrySet()) {
            Long reviewObjId = entry.getKey();
            if (reviewObjId == null) {
                continue;
            }
            helper.deleteByFilter(new QFilter[]{new QFilter("reviewactivity", "=", activityId),
                    new QFilter("reviewobject", "=", reviewObjId)});
            List<Map<String, Object>> rows = entry.getValue() == null ? Collections.emptyList() : entry.getValue();
            for (Map<String, Object> row : rows) {
                long poolId = DomainDataHelper.idOf(row.get("talentpool"));
                if (poolId <= 0L) {
                    continue;
                }
                long recommendUserId = DomainDataHelper.idOf(row.get("recommenduser"));
                Object reason = row.get("reason");
                DynamicObject record = helper.generateEmptyDynamicObject();
                record.set("reviewactivity", activityId);
                record.set("reviewobject", reviewObjId);
                record.set("talentpool", poolId);
                record.set("reason", reason == null ? null : reason.toString());
                record.set("recommenduser", recommendUserId > 0L ? recommendUserId : currentUserId);
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            helper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * All pool records of the activity.
     */
    public DynamicObject[] queryByActivityId(Long activityId) {
        if (activityId == null) {
            return new DynamicObject[0];
        }
        return DomainDataHelper.load(ENTITY_TO_POOL, new QFilter("reviewactivity.id", "=", activityId));
    }

    /**
     * The review object's pool records, in the order they were stored.
     */
    public DynamicObject[] queryByReviewObjectId(Long reviewObjId) {
        if (reviewObjId == null) {
            return new DynamicObject[0];
        }
        return DomainDataHelper.load(ENTITY_TO_POOL, new QFilter("reviewobject.id", "=", reviewObjId));
    }

    /**
     * Pool records grouped by review object id; objects without records are absent.
     */
    public Map<Long, List<DynamicObject>> queryByReviewObjectIds(List<Long> reviewObjIds) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return result;
        }
        DynamicObject[] records = DomainDataHelper.load(ENTITY_TO_POOL, new QFilter("reviewobject.id", "in", reviewObjIds));
        for (DynamicObject record : records) {
            result.computeIfAbsent(DomainDataHelper.idOf(record.get("reviewobject")), k -> new ArrayList<>()).add(record);
        }
        return result;
    }
}
