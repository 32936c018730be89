/*
 * Collaborators of review groups: fills their work information from the user record (bos_user:
 * adminorg, position, job) and keeps the activity's collaborator count (collaboratornum) current.
 */
package kd.tdc.oatr.bussiness.domain.activity.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewCollaboratorServiceImpl {

    private static final String ENTITY_USER = "bos_user";

    private static final String ENTITY_GROUP = "oatr_reviewgroup";

    private static final String ENTITY_ACTIVITY = "oatr_reviewactivity";

    private static final String[] WORK_FIELDS = {"adminorg", "position", "job"};

    /**
     * Sets adminorg, position and job of each collaborator row from its user's record; fields the
     * user record leaves empty are left as they are.
     */
    public void fillWorkInfo(DynamicObjectCollection collaborators) {
        if (collaborators == null || collaborators.isEmpty()) {
            return;
        }
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject row : collaborators) {
            long userId = DomainDataHelper.idOf(row.get("collaborator"));
            if (userId != 0L) {
                userIds.add(userId);
            }
        }
        Map<Long, DynamicObject> users = new HashMap<>();
        for (DynamicObject user : DomainDataHelper.loadByIds(ENTITY_USER, userIds)) {
            users.put(user.getLong("id"), user);
        }
        for (DynamicObject row : collaborators) {
            DynamicObject user = users.get(DomainDataHelper.idOf(row.get("collaborator")));
            if (user == null) {
                continue;
            }
            for (String field : WORK_FIELDS) {
                long valueId = DomainDataHelper.idOf(user.get(field));
                if (valueId != 0L) {
                    row.set(field, valueId);
                }
            }
        }
    }

    /**
     * Counts the distinct collaborators over the activity's groups and stores it on the activity.
     */
    public void updateActivityCollaboratorNum(Long activityId) {
        if (activityId == null) {
            return;
        }
        DynamicObject activity = DomainDataHelper.loadById(ENTITY_ACTIVITY, activityId);
        if (activity == null) {
            return;
        }
        Set<Long> collaboratorIds = new HashSet<>();
        for (DynamicObject group : DomainDataHelper.load(ENTITY_GROUP, new QFilter("reviewactivity.id", "=", activityId))) {
            DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
            if (entries == null) {
                continue;
            }
            for (DynamicObject entry : entries) {
                long userId = DomainDataHelper.idOf(entry.get("collaborator"));
                if (userId != 0L) {
                    collaboratorIds.add(userId);
                }
            }
        }
        activity.set("collaboratornum", collaboratorIds.size());
        new HRBaseServiceHelper(ENTITY_ACTIVITY).save(new DynamicObject[]{activity});
    }
}
