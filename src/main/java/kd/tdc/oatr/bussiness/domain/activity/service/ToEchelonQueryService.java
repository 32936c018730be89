/*
 * Succession echelon recommendations of review objects (oatr_toechelon: reviewactivity,
 * reviewobject, echelontarget, echelonready, echelonreason, echelonreferrer, echelonsource).
 * Saving replaces an object's records with the given ones.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;

public class ToEchelonQueryService {

    private static final String ENTITY_TO_ECHELON = "oatr_toechelon";

    /**
     * For each review object, deletes its records in the activity and stores one record per
     * EchelonInfo with a target; a missing referrer becomes the current user.
     */
    public void batchSaveToEchelon(Long activityId, Map<Long, List<EchelonInfo>> reviewObjEchelonMap) {
        // A null activity, a null map or an empty map returns before anything is deleted or saved.
        if (activityId == null || reviewObjEchelonMap == null || reviewObjEchelonMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_TO_ECHELON);
        // The current user is read once and becomes the referrer of every record in this batch
        // that has no positive referrer.
        long currentUserId = RequestContext.get().getCurrUserId();
        List<DynamicObject> records = new ArrayList<>();
        for (Map.Entry<Long, List<EchelonInfo>> entry : reviewObjEchelonMap.entrySet()) {
            Long reviewObjId = entry.getKey();
            if (reviewObjId == null) {
                continue;
            }
            // The object's old records in this activity are deleted before its new ones are built.
            // An object mapped to null, to an empty list, or to infos that all lack a positive
            // target therefore ends with no records at all.
            helper.deleteByFilter(new QFilter[]{new QFilter("reviewactivity", "=", activityId),
                    new QFilter("reviewobject", "=", reviewObjId)});
            List<EchelonInfo> infos = entry.getValue() == null ? Collections.emptyList() : entry.getValue();
            for (EchelonInfo info : infos) {
                // Null infos and infos whose target is null, zero or negative are skipped; for
                // example, a target of -5 maps to 0 through positive() and stores nothing.
                if (info == null || positive(info.getTargetId()) == 0L) {
                    continue;
                }
                DynamicObject record = helper.generateEmptyDynamicObject();
                record.set("reviewactivity", activityId);
                record.set("reviewobject", reviewObjId);
                record.set("echelontarget", info.getTargetId());
                // Ready and source are set only when positive; otherwise the field keeps the value
                // of the newly generated empty record.
                if (positive(info.getReadyId()) > 0L) {
                    record.set("echelonready", info.getReadyId());
                }
                record.set("echelonreason", info.getReason());
                long referrerId = positive(info.getReferrerId());
                // A referrer of null or 0 falls back to the current user; for example, a null
                // referrer with current user 1001 stores 1001.
                record.set("echelonreferrer", referrerId > 0L ? referrerId : currentUserId);
                if (positive(info.getSourceId()) > 0L) {
                    record.set("echelonsource", info.getSourceId());
                }
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            // All objects' new records are stored in one save, after every deletion in the loop
            // has run.
            helper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Echelon records of these review objects, within the activity when one is given.
     */
    public DynamicObject[] queryByActivityAndReviewObjectIds(Long activityId, List<Long> reviewObjIds) {
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // A null activityId gives a null activity filter, so the review object ids are the only
        // condition built here.
        QFilter activityFilter = activityId == null ? null : new QFilter("reviewactivity.id", "=", activityId);
        return DomainDataHelper.load(ENTITY_TO_ECHELON, new QFilter("reviewobject.id", "in", reviewObjIds), activityFilter);
    }

    /**
     * The review object's echelon records, in the order they were stored.
     */
    public DynamicObject[] queryByReviewObjectId(Long reviewObjId) {
        if (reviewObjId == null) {
            return new DynamicObject[0];
        }
        return DomainDataHelper.load(ENTITY_TO_ECHELON, new QFilter("reviewobject.id", "=", reviewObjId));
    }

    /**
     * Null and non-positive ids map to 0, so a caller needs only one "> 0" or "== 0" test.
     */
    private static long positive(Long value) {
        return value == null || value <= 0L ? 0L : value;
    }
}
