/*
 * Write-side helpers of review activities (oatr_reviewactivity): single-activity reads with a
 * select list, and the per-activity table of admin organisations its review objects belong to.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewActivityService {

    private static final String ENTITY_ACTIVITY = "oatr_reviewactivity";

    private static final String ENTITY_REVIEW_OBJECT = "oatr_reviewobject";

    // one row per (activity, admin org) of the activity's review objects
    private static final String ENTITY_OBJ_ADMINORG = "oatr_reviewobjadminorg";

    /**
     * The activity with all its fields and entries, or null.
     */
    public DynamicObject getReviewActivity(Long activityId) {
        return DomainDataHelper.loadById(ENTITY_ACTIVITY, activityId);
    }

    /**
     * The activity with the selected fields, or null.
     */
    public DynamicObject queryOne(String selectFields, Long activityId) {
        if (activityId == null) {
            return null;
        }
        return new HRBaseServiceHelper(ENTITY_ACTIVITY).queryOne(selectFields,
                new QFilter[]{new QFilter("id", "=", activityId)});
    }

    /**
     * Rebuilds, for each activity, the rows of distinct admin organisations of its review objects.
     */
    public void saveReviewObjAdminorgTree(List<Long> activityIds) {
        if (activityIds == null || activityIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(ENTITY_OBJ_ADMINORG);
        for (Long activityId : activityIds) {
            if (activityId == null) {
                continue;
            }
            orgHelper.deleteByFilter(new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
            DynamicObject[] reviewObjs = DomainDataHelper.load(ENTITY_REVIEW_OBJECT,
                    new QFilter("reviewactivity.id", "=", activityId));
            // keeps the first-seen order
            Set<Long> orgIds = new LinkedHashSet<>();
            for (DynamicObject reviewObj : reviewObjs) {
                long orgId = DomainDataHelper.idOf(reviewObj.get("adminorg"));
                if (orgId != 0L) {
                    orgIds.add(orgId);
                }
            }
            List<DynamicObject> rows = new ArrayList<>(orgIds.size());
            for (Long orgId : orgIds) {
                DynamicObject row = orgHelper.generateEmptyDynamicObject();
                row.set("reviewactivity", activityId);
                row.set("adminorg", orgId);
                rows.add(row);
            }
            if (!rows.isEmpty()) {
                orgHelper.save(rows.toArray(new DynamicObject[0]));
            }
        }
    }
}
