/*
 * Review groups (oatr_reviewgroup) and their collaborator entry (entryentity: collaborator,
 * colstatus "1" active / "0" stopped, adminorg, position, job). Lists "by activity" give one flat
 * row per collaborator entry, with the entry values under "entryentity.*" names.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewGroupService {

    private static final String ENTITY_GROUP = "oatr_reviewgroup";

    private static final String ENTITY_USER = "bos_user";

    private static final String STATUS_ACTIVE = "1";

    /**
     * Whether a group matches all the filters.
     */
    public boolean isExists(QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY_GROUP).isExists(DomainDataHelper.filters(filters));
    }

    /**
     * Whether the group with this id (as text, e.g. a tree node id) exists.
     */
    public boolean isExists(String groupId) {
        Long id = DomainDataHelper.toLong(groupId);
        return id != null && isExists(new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Number of groups matching the filters.
     */
    public int count(QFilter[] filters) {
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_GROUP).queryOriginalArray("id", DomainDataHelper.filters(filters));
        return rows == null ? 0 : rows.length;
    }

    /**
     * The groups with these ids, with their collaborator entries.
     */
    public DynamicObject[] listReviewGroup(List<Long> groupIds) {
        return DomainDataHelper.loadByIds(ENTITY_GROUP, groupIds);
    }

    /**
     * Saves the groups as they are.
     */
    public void saveReviewGroup(DynamicObject[] reviewGroups) {
        if (reviewGroups == null || reviewGroups.length == 0) {
            return;
        }
        new HRBaseServiceHelper(ENTITY_GROUP).save(reviewGroups);
    }

    /**
     * One flat row per collaborator entry of the activity's groups.
     */
    public DynamicObject[] listReviewGroupByActivity(Long activityId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject group : loadByActivity(activityId)) {
            for (DynamicObject entry : entries(group)) {
                rows.add(flatRow(group, entry));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * One flat row per collaborator entry that names a collaborator, over the activity's groups.
     */
    public DynamicObject[] listReviewGroupByCollId(Long activityId) {
        return Arrays.stream(listReviewGroupByActivity(activityId))
                .filter(row -> row.getLong("entryentity.collaborator") != 0L)
                .toArray(DynamicObject[]::new);
    }

    /**
     * The flat row of the collaborator entry with this entry id, within the activity's groups.
     */
    public DynamicObject getReviewGroupByColId(Long activityId, Object entryId) {
        long wanted = DomainDataHelper.idOf(entryId);
        for (DynamicObject group : loadByActivity(activityId)) {
            for (DynamicObject entry : entries(group)) {
                if (DomainDataHelper.idOf(entry.getPkValue()) == wanted) {
                    return flatRow(group, entry);
                }
            }
        }
        return null;
    }

    /**
     * The activity's groups where the user is an active collaborator.
     */
    public DynamicObject[] getReviewGroupByBosUser(long activityId, long userId) {
        return Arrays.stream(loadByActivity(activityId))
                .filter(group -> isActiveCollaborator(group, userId))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Whether the current user is an active collaborator of the group.
     */
    public boolean hasPermCollaborator(Long groupId) {
        DynamicObject group = DomainDataHelper.loadById(ENTITY_GROUP, groupId);
        return group != null && isActiveCollaborator(group, RequestContext.get().getCurrUserId());
    }

    /**
     * Names of the group's collaborators, in entry order (null for a name that is not set).
     */
    public List<String> listReviewGroupCollaboratorName(Long groupId) {
        List<String> names = new ArrayList<>();
        DynamicObject group = DomainDataHelper.loadById(ENTITY_GROUP, groupId);
        if (group == null) {
            return names;
        }
        for (DynamicObject entry : entries(group)) {
            DynamicObject collaborator = DomainDataHelper.ref(entry.get("collaborator"), ENTITY_USER);
            names.add(collaborator == null ? null : collaborator.getString("name"));
        }
        return names;
    }

    private DynamicObject[] loadByActivity(Long activityId) {
        if (activityId == null) {
            return new DynamicObject[0];
        }
        return DomainDataHelper.load(ENTITY_GROUP, new QFilter("reviewactivity.id", "=", activityId));
    }

    private static List<DynamicObject> entries(DynamicObject group) {
        DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
        return entries == null ? new ArrayList<>() : entries;
    }

    private static boolean isActiveCollaborator(DynamicObject group, long userId) {
        return entries(group).stream().anyMatch(entry ->
                DomainDataHelper.idOf(entry.get("collaborator")) == userId
                        && HRStringUtils.equals(STATUS_ACTIVE, entry.getString("colstatus")));
    }

    // group fields plus the entry's values under "entryentity.*"; base data as ids (null when empty)
    private static DynamicObject flatRow(DynamicObject group, DynamicObject entry) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", group.getLong("id"));
        values.put("number", group.getString("number"));
        values.put("name", group.getString("name"));
        values.put("sortnum", group.get("sortnum"));
        values.put("reviewactivity.id", DomainDataHelper.idOf(group.get("reviewactivity")));
        values.put("entryentity.id", DomainDataHelper.idOf(entry.getPkValue()));
        DynamicObject collaborator = DomainDataHelper.ref(entry.get("collaborator"), ENTITY_USER);
        values.put("entryentity.collaborator", DomainDataHelper.idOf(entry.get("collaborator")));
        values.put("entryentity.collaborator.name", collaborator == null ? null : collaborator.getString("name"));
        values.put("entryentity.collaborator.number", collaborator == null ? null : collaborator.getString("number"));
        values.put("entryentity.colstatus", entry.getString("colstatus"));
        values.put("entryentity.adminorg", DomainDataHelper.idOrNull(entry.get("adminorg")));
        values.put("entryentity.position", DomainDataHelper.idOrNull(entry.get("position")));
        values.put("entryentity.job", DomainDataHelper.idOrNull(entry.get("job")));
        return DomainDataHelper.flatRow(ENTITY_GROUP, values);
    }
}
