/*
 * Tests the review-activity edit form: the admin org, review plan and year fields, the org picker
 * and org entry, and saving a person scope that generates review objects. It also covers the
 * fields and links each status shows and the refusal of a save without an org row. The static
 * helpers open a saved activity in edit status and seed orgs numbered by the last segment of a
 * "!"-separated structure path. Others seed review plans with one org row, build one-row filter
 * conditions and collect the talent files of an activity's review objects.
 * ReviewActivityConfigTest reuses openEdit and scope.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewActivityEditTest extends StandInTestBase {

    /**
     * Opens by primary key in EDIT status, so the activity must already be saved.
     */
    static FormView openEdit(DynamicObject activity) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_reviewactivity");
        p.setPkId(activity.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        return FormView.open(p);
    }

    /**
     * E.g. O1!O2 splits into [O1, O2], so number and structnumber are O2 while structlongnumber
     * keeps the whole path, which ties O2 to O1.
     */
    static DynamicObject org(String structLongNumber) {
        String[] parts = structLongNumber.split("!");
        return save("haos_adminorghr", "number", parts[parts.length - 1], "name", "Org " + structLongNumber,
                "structlongnumber", structLongNumber, "structnumber", parts[parts.length - 1]);
    }

    /**
     * One org row; includeSub decides whether orgs below it are covered, as o2 under plan1 relies
     * on.
     */
    static DynamicObject plan(DynamicObject createOrg, Date year, DynamicObject org, boolean includeSub) {
        DynamicObject plan = new HRBaseServiceHelper("oatr_reviewplans").generateEmptyDynamicObject();
        plan.set("createorg", createOrg);
        plan.set("reviewyear", year);
        DynamicObject row = plan.getDynamicObjectCollection("adminorgentry").addNew();
        row.set("adminorgvid", org);
        row.set("adminorgincludesub", includeSub);
        new HRBaseServiceHelper("oatr_reviewplans").save(new DynamicObject[]{plan});
        return plan;
    }

    /**
     * One filter row on field with compareType 17 and one {value: id} map per id, each id turned
     * into a String; e.g. scope(f, 42L) gives value [{value: "42"}]. With no ids the value list is
     * empty.
     */
    static FilterCondition scope(String field, Object... ids) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("fieldName", field);
        row.put("compareType", "17");
        row.put("value", Arrays.stream(ids).map(id -> Collections.singletonMap("value", String.valueOf(id))).collect(Collectors.toList()));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        return condition;
    }

    /**
     * Queries the review objects by reviewactivity.id and returns their talent file keys as a set,
     * so order and duplicates don't count.
     */
    static Set<Object> objectFiles(DynamicObject activity) {
        return Arrays.stream(new HRBaseServiceHelper("oatr_reviewobject").query("talentfile",
                        new QFilter[]{new QFilter("reviewactivity.id", "=", activity.getPkValue())}))
                .map(o -> o.getDynamicObject("talentfile").getPkValue()).collect(Collectors.toSet());
    }

    @Test
    void activityEditJob() {
        DynamicObject bu = save("bos_org", "number", "BU", "name", "BU");
        DynamicObject o1 = org("O1");
        DynamicObject o2 = org("O1!O2");
        DynamicObject o3 = org("O3");
        // The same instance is later compared with the reviewyear copied from the plan.
        Date year = new Date(1735689600000L);
        DynamicObject plan1 = plan(bu, year, o1, true);
        // plan1 covers o1 with subs, hence o2 as well; plan3 covers o3 alone.
        DynamicObject plan3 = plan(bu, year, o3, false);
        DynamicObject f1 = save("tdcs_talentfile", "number", "T1", "name", "Ann", "affiliateadminorg", o1);
        DynamicObject f2 = save("tdcs_talentfile", "number", "T2", "name", "Bob", "affiliateadminorg", o2);
        DynamicObject f3 = save("tdcs_talentfile", "number", "T3", "name", "Cid", "affiliateadminorg", o3);
        DynamicObject activity = save("oatr_reviewactivity", "number", "ACT1", "name", "Act", "activitystatus", "A", "createorg", bu);
        // An existing object for f3, which the scoped save must remove.
        save("oatr_reviewobject", "number", "old", "reviewactivity", activity, "talentfile", f3, "reviewstatus", "A");

        FormView edit = openEdit(activity);
        // no org yet, so no plan
        assertFalse(edit.getControl("reviewplan").isEnable());

        // org, then a plan covering it through "include sub": the plan's year is taken and locked
        edit.setItemValue("adminorg", o2.getPkValue());
        assertTrue(edit.getControl("reviewplan").isEnable());
        // o2 is covered by plan1 only through its include-sub on o1.
        edit.setItemValue("reviewplan", plan1.getPkValue());
        assertEquals(year, edit.getModel().getValue("reviewyear"));
        assertFalse(edit.getControl("reviewyear").isEnable());
        // another org the plan doesn't cover clears the plan and frees the year
        edit.setItemValue("adminorg", o3.getPkValue());
        assertNull(edit.getModel().getValue("reviewplan"));
        assertNull(edit.getModel().getValue("reviewyear"));
        assertTrue(edit.getControl("reviewyear").isEnable());
        // the plan picker offers the plans of the create org that cover the org
        BasedataEdit planEdit = edit.getControl("reviewplan");
        planEdit.click();
        ListView planPicker = (ListView) lastChild(edit);
        // Both plans share create org bu, but only plan3 covers o3.
        assertEquals(Collections.singletonList(plan3.getPkValue()),
                planPicker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        planEdit.selectF7(plan3.getPkValue());
        assertEquals(plan3.getPkValue(), ((DynamicObject) edit.getModel().getValue("reviewplan")).getPkValue());

        // the org picker offers the permitted orgs; its choice is mirrored into the org entry
        kd.bos.host.Host.setPermittedOrgs(Arrays.asList((Long) o1.getPkValue(), (Long) o2.getPkValue()));
        edit.click("advconbaritemap");
        ListView orgList = (ListView) lastChild(edit);
        assertEquals(new java.util.HashSet<>(Arrays.asList(o1.getPkValue(), o2.getPkValue())),
                orgList.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()));
        BasedataEdit orgPicker = edit.getControl("adminorgselect");
        orgPicker.selectF7(o1.getPkValue(), o2.getPkValue());
        // The entry keeps the selection order, o1 then o2.
        assertEquals(Arrays.asList(o1.getPkValue(), o2.getPkValue()), edit.getModel().getEntryEntity("adminorgentry").stream()
                .map(r -> r.getDynamicObject("adminorgvid").getPkValue()).collect(Collectors.toList()));

        // save with a scope: the job generates the objects of the persons in scope (in the orgs)
        FilterGrid grid = edit.getControl("reviewperscopefilter");
        // The filter names o1, o2 and o3, but only o1 and o2 are in the org entry, so f3 gets no
        // object and its old object is removed.
        grid.SetValue(scope("affiliateadminorg", o1.getPkValue(), o2.getPkValue(), o3.getPkValue()));
        edit.click("save");
        assertEquals(new java.util.HashSet<>(Arrays.asList(f1.getPkValue(), f2.getPkValue())), objectFiles(activity));
        // The task id is gone from the cache once the job is done, which lets the next save start
        // another.
        assertNull(edit.getPageCache().get("genReviewObjectTaskId"));
        // the page is free for the next job: a narrower scope removes the object left out
        grid.SetValue(scope("affiliateadminorg", o1.getPkValue()));
        edit.click("save");
        assertEquals(Collections.singleton(f1.getPkValue()), objectFiles(activity));
        // no filter: the objects not joined are deleted
        grid.SetValue(new FilterCondition());
        edit.click("save");
        assertTrue(objectFiles(activity).isEmpty());
    }

    // waiting: org fields open and only the group page link, which opens the object and group list;
    // ended: org, template and dimension fields locked, their buttons hidden; a new one starts waiting
    @Test
    void fieldsAndLinksFollowTheStatus() {
        // Status A is waiting.
        DynamicObject waiting = save("oatr_reviewactivity", "number", "ACT1", "name", "Act", "activitystatus", "A");
        FormView edit = openEdit(waiting);
        assertTrue(edit.getControl("adminorg").isEnable());
        assertTrue(edit.getControl("openreviewgroup").isVisible());
        // While waiting only the group link shows; the process link stays hidden.
        assertFalse(edit.getControl("openreviewprocess").isVisible());
        edit.click("openreviewgroup");
        FormView groups = lastChild(edit);
        assertEquals("oatr_reviewobjecttreelist", groups.getFormShowParameter().getFormId());
        // The link passes the activity key as activityId.
        assertEquals(waiting.getPkValue(), groups.getFormShowParameter().getCustomParam("activityId"));

        // Status C is ended: the org and template fields are disabled, and the org button and
        // refresh vector are hidden.
        FormView view = openEdit(save("oatr_reviewactivity", "number", "ACT2", "name", "Done", "activitystatus", "C"));
        assertFalse(view.getControl("adminorg").isEnable());
        assertFalse(view.getControl("activitytemplate").isEnable());
        assertFalse(view.getControl("advconbaritemap").isVisible());
        assertFalse(view.getControl("refreshtmp_vectorap").isVisible());

        // No pk is set, so a new activity opens, defaulting to status A with the org field open.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_reviewactivity");
        FormView created = FormView.open(p);
        assertEquals("A", created.getModel().getValue("activitystatus"));
        assertTrue(created.getControl("adminorg").isEnable());
    }

    // no admin-org row: the save is refused; closing, the fields set from code no longer count as the user's changes
    @Test
    void saveWithoutAdminOrgIsRefused() {
        DynamicObject activity = save("oatr_reviewactivity", "number", "ACT1", "name", "Act", "activitystatus", "A");
        FormView edit = openEdit(activity);
        // A change by the user, so name holds a biz change when the save is refused.
        edit.setItemValue("name", "Renamed");
        edit.click("save");
        // The refusal is the only message, and the stored name remains Act.
        assertEquals(List.of("tip: 请按要求填写“适用组织范围”。"), edit.getMessages());
        assertEquals("Act", new HRBaseServiceHelper("oatr_reviewactivity").queryOne(activity.getPkValue()).getString("name"));
        edit.close();
        // After close, name still counts as the user's change, while perscopefilter_tag, set from
        // code, does not.
        assertTrue(edit.getModel().getDataEntity().getDataEntityState().isBizChanged("name"));
        assertFalse(edit.getModel().getDataEntity().getDataEntityState().isBizChanged("perscopefilter_tag"));
    }
}
