/*
 * Application service of the review activity: person scope (the included-persons filter as a
 * talent file filter), generation and joining of review objects, admin organisations of an
 * activity, review groups with their collaborators and the notices sent to collaborators.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.ext.TalentFileQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewBusinessDataListService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

public class ReviewActivityApplicationService {

    private static final Log LOG = LogFactory.getLog(ReviewActivityApplicationService.class);

    public static final String ENTITY_ACTIVITY = "oatr_reviewactivity";
    public static final String ENTITY_OBJECT = "oatr_reviewobject";
    public static final String ENTITY_GROUP = "oatr_reviewgroup";
    public static final String ENTITY_ACTIVITY_TPL = "oatr_reacttpl";

    /** Collaborator status of an active collaborator in a group's entry. */
    private static final String COL_STATUS_ENABLE = "1";

    /* ------------------------------------------------------------------
     * Person scope
     * ------------------------------------------------------------------ */

    /**
     * Turns the saved included-persons condition (FilterCondition JSON) into a filter on talent
     * files. Null when the JSON is blank or holds no usable row. Rows are joined with "and".
     */
    public QFilter getPersonScopeQFilter(String filterJson) {
        if (HRStringUtils.isEmpty(filterJson) || HRStringUtils.isEmpty(filterJson.trim())) {
            return null;
        }
        FilterCondition condition;
        try {
            condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        } catch (Exception e) {
            LOG.error("ReviewActivityApplicationService.getPersonScopeQFilter: bad filter json", e);
            return null;
        }
        if (condition == null || condition.getFilterRow() == null) {
            return null;
        }
        QFilter result = null;
        for (Map<String, Object> row : condition.getFilterRow()) {
            QFilter rowFilter = toQFilter(row);
            if (rowFilter == null) {
                continue;
            }
            result = result == null ? rowFilter : result.and(rowFilter);
        }
        return result;
    }

    /**
     * One filter row: field name, compare type and its values.
     */
    private static QFilter toQFilter(Map<String, Object> row) {
        if (row == null) {
            return null;
        }
        Object fieldName = row.get("fieldName");
        if (fieldName == null || HRStringUtils.isEmpty(fieldName.toString())) {
            return null;
        }
        String field = fieldName.toString();
        Object compareType = row.get("compareType");
        String compare = toCompare(compareType == null ? null : compareType.toString());
        List<Object> values = toValues(row.get("value"));
        if (values.isEmpty()) {
            // a base data row holds the picked ids
            values = toValues(row.get("baseDataIds"));
            values.replaceAll(ReviewActivityApplicationService::toNumberIfId);
        }
        if ("is null".equals(compare) || "is not null".equals(compare)) {
            return new QFilter(field, compare);
        }
        if (values.isEmpty()) {
            return null;
        }
        // Several values with an equality compare mean "any of them".
        if (values.size() > 1 || "in".equals(compare) || "not in".equals(compare)) {
            String listCompare = ("!=".equals(compare) || "not in".equals(compare)) ? "not in" : "in";
            return new QFilter(field, listCompare, values);
        }
        return new QFilter(field, compare, values.get(0));
    }

    /** Compare types as QFilter takes them: none is "=", and "17" (the code the activity edit writes for "one of these values") is "in". */
    private static String toCompare(String compare) {
        String cp = compare == null ? "" : compare.trim();
        if (cp.isEmpty()) {
            return "=";
        }
        return "17".equals(cp) ? "in" : cp;
    }

    /** Values of a row as given: a list or one value; a value may be a map holding it under "value". */
    private static List<Object> toValues(Object raw) {
        List<Object> values = new ArrayList<>(10);
        if (raw == null) {
            return values;
        }
        Collection<?> items = raw instanceof Collection ? (Collection<?>) raw
                : raw instanceof Object[] ? Arrays.asList((Object[]) raw) : Collections.singletonList(raw);
        for (Object item : items) {
            Object value = item;
            if (item instanceof Map) {
                value = ((Map<?, ?>) item).get("value");
            }
            if (value == null || HRStringUtils.isEmpty(value.toString())) {
                continue;
            }
            values.add(value);
        }
        return values;
    }

    /** Whole numbers given as text become Long, so picked base data ids compare by id. */
    private static Object toNumberIfId(Object value) {
        if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) value);
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }

    /**
     * Whether the activity has a usable person scope (decides the "not joined" tree node).
     */
    public boolean activityConfigPersonScope(String filterJson) {
        return getPersonScopeQFilter(filterJson) != null;
    }

    /**
     * Talent files in the person scope, within the given admin organisations (none: no limit).
     * Empty when no person scope is configured.
     */
    public DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds) {
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        if (personScopeQFilter == null) {
            return new DynamicObject[0];
        }
        QFilter orgFilter = orgIds == null || orgIds.isEmpty() ? null : new QFilter("affiliateadminorg", "in", orgIds);
        return DomainDataHelper.load(TalentFileQueryService.ENTITY_TALENT_FILE, personScopeQFilter, orgFilter);
    }

    /**
     * The person scope of an activity: left tells whether a scope is configured, right holds the
     * talent files in it (null when there is no scope or no activity).
     */
    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        DynamicObject activity = new HRBaseServiceHelper(ENTITY_ACTIVITY).queryOne(activityId);
        DynamicObject[] talentFiles = activity == null ? null : listScopeTalentFiles(activity);
        return Pair.of(talentFiles != null, talentFiles);
    }

    /** Talent files in the activity's person scope within its admin organisations; null when it has no scope. */
    private DynamicObject[] listScopeTalentFiles(DynamicObject activity) {
        String filterJson = activity.getString("perscopefilter_tag");
        if (!activityConfigPersonScope(filterJson)) {
            return null;
        }
        return listActivityTalentFilesByPersonScope(filterJson, getActivityAdminorgIds(activity));
    }

    /**
     * Ids of the talent files in the person scope (a new, modifiable list).
     */
    public List<Long> listTalentFilesIds(String filterJson, List<Long> orgIds) {
        return Arrays.stream(listActivityTalentFilesByPersonScope(filterJson, orgIds))
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Admin organisation ids of an activity's adminorgentry; a row marked "include sub" adds the
     * organisations below it (by structlongnumber). Empty when the activity has none.
     */
    public List<Long> getActivityAdminorgIds(DynamicObject reviewActivity) {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        if (reviewActivity == null) {
            return new ArrayList<>(orgIds);
        }
        DynamicObjectCollection entries = reviewActivity.getDynamicObjectCollection("adminorgentry");
        if (entries == null) {
            return new ArrayList<>(orgIds);
        }
        for (DynamicObject entry : entries) {
            DynamicObject adminOrg = entry.getDynamicObject("adminorgvid");
            if (adminOrg == null || adminOrg.getLong("id") == 0L) {
                continue;
            }
            orgIds.add(adminOrg.getLong("id"));
            if (entry.getBoolean("includesub")) {
                orgIds.addAll(listSubOrgIds(adminOrg));
            }
        }
        return new ArrayList<>(orgIds);
    }

    /** Organisations whose structure path lies under the given one. */
    private static List<Long> listSubOrgIds(DynamicObject adminOrg) {
        String orgEntity = adminOrg.getDataEntityType() == null ? null : adminOrg.getDataEntityType().getName();
        if (HRStringUtils.isEmpty(orgEntity)) {
            return Collections.emptyList();
        }
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(orgEntity);
        String structLongNumber = adminOrg.getString("structlongnumber");
        if (HRStringUtils.isEmpty(structLongNumber)) {
            // the reference may hold only the id: read the organisation itself
            DynamicObject org = orgHelper.queryOne(adminOrg.getLong("id"));
            structLongNumber = org == null ? null : org.getString("structlongnumber");
        }
        if (HRStringUtils.isEmpty(structLongNumber)) {
            return Collections.emptyList();
        }
        DynamicObject[] subOrgs = orgHelper.query("id", new QFilter[]{
                new QFilter("structlongnumber", "like", structLongNumber + "!%")});
        return Arrays.stream(subOrgs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /* ------------------------------------------------------------------
     * Review objects
     * ------------------------------------------------------------------ */

    /**
     * Regenerates the activity's not-joined review objects from its person scope: talent files
     * in scope without an object get one (not joined, no group), not-joined objects whose talent
     * file left the scope are deleted. Joined objects are left alone.
     */
    public void refreshReviewObjectByActivityConfig(long activityId) {
        DynamicObject activity = new HRBaseServiceHelper(ENTITY_ACTIVITY).queryOne(activityId);
        if (activity == null) {
            return;
        }
        DynamicObject[] talentFiles = listScopeTalentFiles(activity);
        if (talentFiles == null) {
            deleteNotJoinedObj(activityId);
            return;
        }
        Map<Long, DynamicObject> scopeFiles = new LinkedHashMap<>(talentFiles.length);
        for (DynamicObject talentFile : talentFiles) {
            scopeFiles.put(talentFile.getLong("id"), talentFile);
        }

        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(ENTITY_OBJECT);
        DynamicObject[] objects = listActivityObjects(activityId);
        Set<Long> existingFileIds = new HashSet<>(objects.length);
        List<Object> deleteIds = new ArrayList<>(10);
        for (DynamicObject object : objects) {
            long talentFileId = object.getLong("talentfile.id");
            existingFileIds.add(talentFileId);
            if (isNotJoined(object) && !scopeFiles.containsKey(talentFileId)) {
                deleteIds.add(object.getPkValue());
            }
        }
        if (!deleteIds.isEmpty()) {
            objectHelper.delete(deleteIds.toArray());
        }
        List<DynamicObject> newObjects = new ArrayList<>(10);
        scopeFiles.forEach((talentFileId, talentFile) -> {
            if (!existingFileIds.contains(talentFileId)) {
                newObjects.add(newReviewObject(objectHelper, activity, talentFile, 0L));
            }
        });
        if (!newObjects.isEmpty()) {
            objectHelper.save(newObjects.toArray(new DynamicObject[0]));
        }
        LOG.info("refreshReviewObjectByActivityConfig activity {}: added {}, deleted {}", activityId,
                newObjects.size(), deleteIds.size());
    }

    /**
     * Deletes the activity's review objects that have not joined a group.
     */
    public void deleteNotJoinedObj(long activityId) {
        Object[] ids = Arrays.stream(listActivityObjects(activityId))
                .filter(ReviewActivityApplicationService::isNotJoined)
                .map(DynamicObject::getPkValue)
                .toArray();
        if (ids.length > 0) {
            new HRBaseServiceHelper(ENTITY_OBJECT).delete(ids);
        }
    }

    /**
     * Adds talent files to a group of the activity: left holds talent files without an object
     * (new objects are created in the group), right holds talent files whose not-joined object
     * now joins the group.
     */
    public void generatorReviewObject(Pair<List<Long>, List<Long>> diffAndIntersection, Long activityId, Long reviewGroupId) {
        if (diffAndIntersection == null || activityId == null) {
            return;
        }
        DynamicObject activity = new HRBaseServiceHelper(ENTITY_ACTIVITY).queryOne(activityId);
        if (activity == null) {
            return;
        }
        long groupId = reviewGroupId == null ? 0L : reviewGroupId;
        String joinedStatus = joinedStatus(activity);
        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(ENTITY_OBJECT);
        List<DynamicObject> toSave = new ArrayList<>(10);

        List<Long> newFileIds = diffAndIntersection.getLeft();
        if (newFileIds != null && !newFileIds.isEmpty()) {
            for (DynamicObject talentFile : new TalentFileQueryService().listTalentFile(newFileIds)) {
                DynamicObject object = newReviewObject(objectHelper, activity, talentFile, groupId);
                if (groupId != 0L) {
                    object.set("reviewstatus", joinedStatus);
                }
                toSave.add(object);
            }
        }
        List<Long> joinFileIds = diffAndIntersection.getRight();
        if (joinFileIds != null && !joinFileIds.isEmpty()) {
            DynamicObject[] objects = objectHelper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("reviewactivity.id", "=", activityId),
                    new QFilter("talentfile.id", "in", joinFileIds)});
            for (DynamicObject object : objects) {
                if (!isNotJoined(object)) {
                    continue;
                }
                object.set("reviewgroup", groupId);
                if (groupId != 0L) {
                    object.set("reviewstatus", joinedStatus);
                }
                toSave.add(object);
            }
        }
        if (!toSave.isEmpty()) {
            objectHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /** Status of an object that joins a group: waiting while the activity has not started. */
    private static String joinedStatus(DynamicObject activity) {
        String activityStatus = activity.getString("activitystatus");
        if (HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
            return ObjectStatusEnum.GOING_UNCHECK.getCode();
        }
        return ObjectStatusEnum.WAIT_START.getCode();
    }

    /** A new review object of the activity for a talent file (not saved). */
    private static DynamicObject newReviewObject(HRBaseServiceHelper objectHelper, DynamicObject activity,
                                                 DynamicObject talentFile, long groupId) {
        DynamicObject object = objectHelper.generateEmptyDynamicObject();
        object.set("reviewactivity", activity);
        object.set("talentfile", talentFile);
        object.set("employee", talentFile.get("employee"));
        object.set("adminorg", talentFile.get("affiliateadminorg"));
        for (String field : new String[]{"position", "job", "company"}) {
            Object value = talentFile.get(field);
            if (value != null) {
                object.set(field, value);
            }
        }
        object.set("number", talentFile.getString("number"));
        object.set("name", talentFile.getString("name"));
        object.set("reviewgroup", groupId);
        object.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
        object.set("creator", RequestContext.get().getCurrUserId());
        object.set("createtime", new Date());
        return object;
    }

    /** An object without a group, or still in the "not joined" status. */
    private static boolean isNotJoined(DynamicObject object) {
        return object.getLong("reviewgroup.id") == 0L
                || HRStringUtils.equals(object.getString("reviewstatus"), ObjectStatusEnum.UN_IN.getCode());
    }

    private static DynamicObject[] listActivityObjects(long activityId) {
        return DomainDataHelper.load(ENTITY_OBJECT, new QFilter("reviewactivity.id", "=", activityId));
    }

    /**
     * Joined review objects of the activity by group id.
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(long activityId) {
        DynamicObject[] joined = Arrays.stream(listActivityObjects(activityId))
                .filter(obj -> !isNotJoined(obj))
                .toArray(DynamicObject[]::new);
        return getGroupReviewObjMap(joined);
    }

    /**
     * The given review objects by group id (objects without a group are left out).
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(DynamicObject[] reviewObjs) {
        Map<Long, List<Long>> groupObjMap = new HashMap<>(16);
        if (reviewObjs == null) {
            return groupObjMap;
        }
        for (DynamicObject reviewObj : reviewObjs) {
            long groupId = reviewObj.getLong("reviewgroup.id");
            if (groupId == 0L) {
                continue;
            }
            groupObjMap.computeIfAbsent(groupId, key -> new ArrayList<>(10)).add(reviewObj.getLong("id"));
        }
        return groupObjMap;
    }

    /* ------------------------------------------------------------------
     * Groups and collaborators
     * ------------------------------------------------------------------ */

    /**
     * Whether the review group still exists.
     */
    public boolean isExistsReviewGroup(Object reviewGroupId) {
        return reviewGroupId != null && new ReviewGroupService().isExists(reviewGroupId.toString());
    }

    /**
     * Group id to collaborator user id to the review objects of that group the collaborator sees
     * (the group's objects among reviewObjs).
     */
    public Map<Long, Map<Long, List<Long>>> getColReviewObjectList(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups,
                                                                 Map<Long, List<Long>> groupReviewObjMap) {
        Map<Long, Map<Long, List<Long>>> result = new HashMap<>(16);
        if (reviewGroups == null) {
            return result;
        }
        Set<Long> objIds = reviewObjs == null ? Collections.emptySet()
                : Arrays.stream(reviewObjs).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject group : reviewGroups) {
            long groupId = group.getLong("id");
            List<Long> groupObjs = groupReviewObjMap == null ? null : groupReviewObjMap.get(groupId);
            Map<Long, List<Long>> colMap = result.computeIfAbsent(groupId, key -> new HashMap<>(8));
            for (Collaborator collaborator : collaborators(group)) {
                List<Long> objs = colMap.computeIfAbsent(collaborator.id, key -> new ArrayList<>(10));
                if (groupObjs == null) {
                    continue;
                }
                for (Long objId : groupObjs) {
                    if (objIds.contains(objId) && !objs.contains(objId)) {
                        objs.add(objId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * One row per active collaborator and review object of the collaborator's groups.
     */
    public List<CollaboratorObject> getCollaboratorObjects(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups) {
        List<CollaboratorObject> result = new ArrayList<>(16);
        if (reviewObjs == null || reviewGroups == null) {
            return result;
        }
        Map<Long, List<DynamicObject>> groupObjs = new HashMap<>(16);
        for (DynamicObject reviewObj : reviewObjs) {
            groupObjs.computeIfAbsent(reviewObj.getLong("reviewgroup.id"), key -> new ArrayList<>(10)).add(reviewObj);
        }
        Set<String> seen = new HashSet<>(16);
        for (DynamicObject group : reviewGroups) {
            List<DynamicObject> objs = groupObjs.get(group.getLong("id"));
            if (objs == null) {
                continue;
            }
            for (Collaborator collaborator : collaborators(group)) {
                if (!COL_STATUS_ENABLE.equals(collaborator.status)) {
                    continue;
                }
                for (DynamicObject obj : objs) {
                    long objId = obj.getLong("id");
                    if (seen.add(collaborator.id + "_" + objId)) {
                        String objNumber = obj.getString("number");
                        result.add(new CollaboratorObject(collaborator.id, collaborator.number == null ? "" : collaborator.number,
                                objId, objNumber == null ? "" : objNumber));
                    }
                }
            }
        }
        return result;
    }

    /** A collaborator row of a group: user id, user number and status. */
    private static final class Collaborator {
        private final long id;
        private final String number;
        private final String status;

        private Collaborator(long id, String number, String status) {
            this.id = id;
            this.number = number;
            this.status = status;
        }
    }

    /**
     * Collaborators of a group, read from its entry; a query row flattened by the entry gives its
     * single collaborator.
     */
    private static List<Collaborator> collaborators(DynamicObject group) {
        List<Collaborator> list = new ArrayList<>(8);
        Object entry = group.get("entryentity");
        if (entry instanceof DynamicObjectCollection && !((DynamicObjectCollection) entry).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) entry) {
                DynamicObject user = row.getDynamicObject("collaborator");
                if (user == null || user.getLong("id") == 0L) {
                    continue;
                }
                list.add(new Collaborator(user.getLong("id"), user.getString("number"), row.getString("colstatus")));
            }
            return list;
        }
        long userId = group.getLong("entryentity.collaborator");
        if (userId != 0L) {
            list.add(new Collaborator(userId, group.getString("entryentity.collaborator.number"),
                    group.getString("entryentity.colstatus")));
        }
        return list;
    }

    /**
     * Notifies the collaborators of the given groups of their status in each group
     * (group id -> user id -> "1" enabled / "0" disabled).
     */
    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaUserMap, List<Long> groupIdList) {
        if (groupCollaUserMap == null || groupIdList == null || groupIdList.isEmpty()) {
            return;
        }
        Map<Long, String> groupNames = Arrays.stream(new HRBaseServiceHelper(ENTITY_GROUP)
                        .query("id,name", new QFilter[]{new QFilter("id", "in", groupIdList)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> String.valueOf(obj.getString("name")), (v1, v2) -> v1));
        for (Long groupId : groupIdList) {
            Map<Long, String> users = groupCollaUserMap.get(groupId);
            if (users == null) {
                continue;
            }
            users.forEach((userId, status) -> sendCollaboratorMsg(userId, groupNames.get(groupId), status));
        }
    }

    /**
     * Notifies the collaborators of the given groups of their (possibly changed) status.
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] reviewGroups) {
        if (reviewGroups == null) {
            return;
        }
        for (DynamicObject group : reviewGroups) {
            for (Collaborator collaborator : collaborators(group)) {
                sendCollaboratorMsg(collaborator.id, group.getString("name"), collaborator.status);
            }
        }
    }

    /** The notice to one collaborator; the platform's message center is not part of this repository, so it is logged. */
    private static void sendCollaboratorMsg(long userId, String groupName, String status) {
        String text = COL_STATUS_ENABLE.equals(status)
                ? String.format("你已成为盘点组“%s”的协作人。", groupName)
                : String.format("你在盘点组“%s”的协作已停用。", groupName);
        LOG.info("collaborator message to user {}: {}", userId, text);
    }

    /**
     * Records that the current user worked on the activity's collaboration data
     * (oatr_reviewbusinessdata, through the domain service).
     */
    public void recordCollaborationBusinessData(Long activityId) {
        if (activityId == null || activityId == 0L) {
            return;
        }
        new ReviewBusinessDataListService().recordBusinessData(activityId, RequestContext.get().getCurrUserId());
    }

    /* ------------------------------------------------------------------
     * Template
     * ------------------------------------------------------------------ */

    /**
     * The activity template (person scope, its control level and content change time).
     */
    public DynamicObject getReviewActivityTemplate(long activityTemplateId) {
        return new HRBaseServiceHelper(ENTITY_ACTIVITY_TPL).queryOne(activityTemplateId);
    }
}
