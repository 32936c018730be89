package kd.tdc.oatr.formplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Seeds review activities, groups and objects through the platform's save helper, as the tests of
 * the activity pages need them. Status codes: activity A waiting, B going, C ended, D stopped;
 * object reviewstatus A not joined, B waiting, C/D going, E ended; superevalstatus A evaluating,
 * B evaluated, C terminated.
 */
public final class ReviewSeed {

    private ReviewSeed() {
    }

    public static DynamicObject save(String entity, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        helper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    /** An activity with a status and, when personScope is set, a person-scope filter (any talent file). */
    public static long activity(String name, String status, boolean personScope) {
        return id(save("oatr_reviewactivity", "number", name, "name", name, "activitystatus", status,
                "perscopefilter_tag", personScope ? "{\"filterRow\":[{\"fieldName\":\"id\",\"compareType\":\"is not null\"}]}" : null));
    }

    /** A group of the activity; each collaborator is {userId, "1" active | "0" stopped}. */
    public static long group(long activityId, String name, int sortnum, Object[]... collaborators) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewgroup");
        DynamicObject group = helper.generateEmptyDynamicObject();
        group.set("number", name);
        group.set("name", name);
        group.set("sortnum", sortnum);
        group.set("reviewactivity", activityId);
        for (Object[] c : collaborators) {
            DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
            row.set("collaborator", c[0]);
            row.set("colstatus", c[1]);
        }
        helper.save(new DynamicObject[]{group});
        return id(group);
    }

    /** A review object of the activity in a group (0: none). */
    public static long object(long activityId, long groupId, String name, String reviewStatus, String evalStatus) {
        return id(save("oatr_reviewobject", "number", name, "name", name, "reviewactivity", activityId,
                "reviewgroup", groupId, "reviewstatus", reviewStatus, "superevalstatus", evalStatus));
    }

    public static long user(String name) {
        return id(save("bos_user", "number", name, "name", name));
    }

    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadOne(id);
    }

    /** Someone changes fields of a stored record. */
    public static void update(String entity, long id, Object... namesAndValues) {
        DynamicObject obj = load(entity, id);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(obj);
    }

    /** The activity's object and group page, as its operation column opens it. */
    public static ListView groupPage(long activityId, String collaborate) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("oatr_reviewobjecttreelist");
        p.setBillFormId("oatr_reviewobject");
        p.setCustomParam("activityId", activityId);
        p.setCustomParam("collaboration_flag", collaborate);
        p.setCustomParam("openKey", "oatr_reviewgroup");
        return (ListView) FormView.open(p);
    }
}
