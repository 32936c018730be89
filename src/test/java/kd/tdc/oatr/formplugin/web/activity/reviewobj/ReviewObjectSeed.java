package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.StandInTestBase.lastChild;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.ReviewSeed;

/** Seeds the records the area H jobs read, through the platform's save helper. */
final class ReviewObjectSeed {

    private ReviewObjectSeed() {
    }

    /** Saves a record of the entity with the given field/value pairs; returns its id. */
    static long save(String entity, Object... fieldValues) {
        return ReviewSeed.id(ReviewSeed.save(entity, fieldValues));
    }

    static long activity(String status, String comprehensiveEval) {
        return save("oatr_reviewactivity", "name", "Review 2026", "activitystatus", status,
                "comprehensiveeval", comprehensiveEval);
    }

    /** A review object of a person (employee and talent file of that name) in the activity's group. */
    static long object(long activityId, long groupId, String name, String status) {
        long employee = save("hrpi_employee", "name", name);
        long file = save("tdcs_talentfile", "name", name, "employee", employee);
        return save("oatr_reviewobject", "name", name, "number", "N-" + name, "reviewactivity", activityId,
                "reviewgroup", groupId, "employee", employee, "talentfile", file, "reviewstatus", status,
                "adminorg", save("haos_adminorghr", "name", "Sales of " + name));
    }

    /** A plain page that opens the dialogs under test. */
    static FormView parent(int cancelRight) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_testparent");
        param.setCancelRight(cancelRight);
        return FormView.open(param);
    }

    static FormView openChild(FormView parent, String formId, Object... params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        parent.showForm(param);
        return lastChild(parent);
    }

    /** Moves the object's talent file to an organisation. */
    static void fileOrg(long objectId, long orgId) {
        ReviewSeed.update("tdcs_talentfile", ReviewSeed.load("oatr_reviewobject", objectId).getLong("talentfile.id"), "org", orgId);
    }

    /** Each row's name and the value of a column, as the list shows them. */
    static List<String> column(ListView list, String field) {
        return list.getRows().stream().map(r -> r.getString("name") + " " + r.getString(field)).sorted().collect(Collectors.toList());
    }

    /** The review object list of an activity as its object page opens it. */
    static ListView openList(long activityId, String openKey) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_templatetreelist");
        param.setBillFormId("oatr_reviewobject");
        param.setCustomParam("activityId", activityId);
        param.setCustomParam("collaboration_flag", "0");
        param.setCustomParam("openKey", openKey);
        return (ListView) FormView.open(param);
    }
}
