/*
 * Covers three further activity lists: the collaborator's own activities, the superior-evaluation
 * activities and an activity list embedded in a layout page. Each test seeds users, orgs,
 * activities, groups or objects, sets the current user on the request context and then opens a
 * list through the small helpers here. The helpers open a list by form id, collect row primary
 * keys as a set and find the row index of a record. The collaborator and evaluation lists are
 * filtered by the current user, so the tests switch users to check the empty cases.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The collaborator activities, the superior-evaluation activities and the embedded activity list. */
class ReviewActivityOtherListsTest extends StandInTestBase {

    /**
     * Opens the list view of the given bill form with default show parameters.
     */
    static ListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (ListView) FormView.open(p);
    }

    static Set<Object> pks(List<DynamicObject> rows) {
        // A set makes the comparisons independent of row order.
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    /**
     * Scans the current rows linearly; if the record is absent it throws an AssertionError naming
     * the key, so the test fails there.
     */
    static int rowOf(ListView list, DynamicObject record) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (list.getRows().get(i).getPkValue().equals(record.getPkValue())) {
                return i;
            }
        }
        throw new AssertionError("no row " + record.getPkValue());
    }

    @Test
    void collaboratorActivityListJob() {
        DynamicObject me = save("bos_user", "number", "me", "name", "Me");
        DynamicObject other = save("bos_user", "number", "other", "name", "Other");
        DynamicObject bu1 = save("bos_org", "number", "BU1", "name", "Unit one");
        DynamicObject bu2 = save("bos_org", "number", "BU2", "name", "Unit two");
        DynamicObject bu3 = save("bos_org", "number", "BU3", "name", "Unit three");
        DynamicObject a1 = save("oatr_reviewactivity", "number", "A1", "name", "Mine", "activitystatus", "A", "createorg", bu1);
        DynamicObject a2 = save("oatr_reviewactivity", "number", "A2", "name", "Left", "activitystatus", "A", "createorg", bu2);
        DynamicObject a3 = save("oatr_reviewactivity", "number", "A3", "name", "Theirs", "activitystatus", "A", "createorg", bu3);
        // The id of the user's active group is kept so that the group can be deleted later to
        // revoke the membership.
        long mine = group((Long) a1.getPkValue(), "G", 1, new Object[]{me.getPkValue(), "1"});
        // the user has stopped on A2, another collaborator still works on it
        group((Long) a2.getPkValue(), "G", 1, new Object[]{me.getPkValue(), "0"}, new Object[]{other.getPkValue(), "1"});
        // A3 has only the other user as a member, so the current user is not on it at all.
        group((Long) a3.getPkValue(), "G", 1, new Object[]{other.getPkValue(), "1"});
        // A user in no group at all gets an empty collaborator list.
        RequestContext.get().setCurrUserId(save("bos_user", "number", "none", "name", "None").getLong("id"));
        assertTrue(openList("oatr_colreviewactivity").getRows().isEmpty());
        RequestContext.get().setCurrUserId((Long) me.getPkValue());

        ListView list = openList("oatr_colreviewactivity");
        // only the activities the user actively works on are listed
        assertEquals(Collections.singleton(a1.getPkValue()), pks(list.getRows()));
        // the org filter offers only the orgs of the activities the user actively works on
        List<Object> orgs = ((CommonFilterColumn) list.getCommonFilterColumns().get(0)).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        // The combo values are the org primary keys in string form, and only BU1 is offered.
        assertEquals(Collections.singletonList(String.valueOf(bu1.getPkValue())), orgs);
        // The org F7 picker is narrowed in the same way as the combo items.
        ListView orgPicker = list.clickFilterF7("createorg.name");
        assertEquals(Collections.singleton(bu1.getPkValue()), pks(orgPicker.getRows()));

        // a collaborator without the base-info item opens the activity view-only
        Host.denyPermission("baseinfo");
        list.clickHyperLink("number", rowOf(list, a1));
        FormView bill = lastChild(list);
        assertEquals("oatr_colreviewactivity", bill.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("Mine", bill.getModel().getValue("name"));

        // no longer a collaborator (the group was removed meanwhile): asked to refresh, nothing opens
        new HRBaseServiceHelper("oatr_reviewgroup").delete(mine);
        int children = list.getChildren().size();
        list.clickHyperLink("number", rowOf(list, a1));
        // An unchanged child count shows that no form opened after the membership was removed.
        assertEquals(children, list.getChildren().size());
        assertTrue(lastMessage(list).startsWith("confirm: "));
    }

    @Test
    void superiorEvaluationActivityListJob() {
        DynamicObject me = save("bos_user", "number", "me", "name", "Me");
        DynamicObject myEmp = save("hrpi_employee", "number", "E1", "name", "Me", "user", me);
        DynamicObject otherEmp = save("hrpi_employee", "number", "E2", "name", "Other");
        // The modify times 1 and 2 fix the expected row order, newest first.
        DynamicObject a1 = save("oatr_reviewactivity", "number", "A1", "name", "Evaluating", "activitystatus", "B", "modifytime", new java.util.Date(1L));
        DynamicObject a2 = save("oatr_reviewactivity", "number", "A2", "name", "Evaluated", "activitystatus", "B", "modifytime", new java.util.Date(2L));
        DynamicObject a3 = save("oatr_reviewactivity", "number", "A3", "name", "Terminated", "activitystatus", "B");
        DynamicObject a4 = save("oatr_reviewactivity", "number", "A4", "name", "Other's", "activitystatus", "B");
        DynamicObject a5 = save("oatr_reviewactivity", "number", "A5", "name", "No group", "activitystatus", "B");
        DynamicObject g = save("oatr_reviewgroup", "number", "G", "name", "G");
        // The five objects differ in one way each: evaluation status A, B or C, another evaluating
        // employee, or no group (id 0).
        save("oatr_reviewobject", "reviewactivity", a1, "reviewgroup", g, "superevalemp", myEmp, "superevalstatus", "A");
        save("oatr_reviewobject", "reviewactivity", a2, "reviewgroup", g, "superevalemp", myEmp, "superevalstatus", "B");
        save("oatr_reviewobject", "reviewactivity", a3, "reviewgroup", g, "superevalemp", myEmp, "superevalstatus", "C");
        save("oatr_reviewobject", "reviewactivity", a4, "reviewgroup", g, "superevalemp", otherEmp, "superevalstatus", "A");
        save("oatr_reviewobject", "reviewactivity", a5, "reviewgroup", 0L, "superevalemp", myEmp, "superevalstatus", "A");
        RequestContext.get().setCurrUserId((Long) me.getPkValue());

        ListView list = openList("oatr_reviewactivityeval");
        // Only A1 (status A) and A2 (status B) remain: A3 is in status C, A4 belongs to another
        // employee and A5 has no group; A2 comes first with the later modify time.
        assertEquals(Arrays.asList(a2.getPkValue(), a1.getPkValue()),
                list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // the operation link opens the evaluation page of the row's activity
        list.clickRow(1, "revieweva");
        FormView eval = lastChild(list);
        assertEquals("oatr_superiorevalaggre", eval.getFormShowParameter().getFormId());
        assertEquals(a1.getPkValue(), eval.getFormShowParameter().getCustomParam("activityId"));
        // the report operation opens the report of the focused row
        list.clickRow(0, "name");
        list.click("reviewreport");
        FormView report = lastChild(list);
        assertEquals("oatr_reviewreport", report.getFormShowParameter().getFormId());
        assertEquals(a2.getPkValue(), report.getFormShowParameter().getCustomParam("activityId"));
        // the activity itself opens read-only
        list.clickHyperLink("number", 0);
        assertEquals(OperationStatus.VIEW, lastChild(list).getFormShowParameter().getStatus());

        // a user who is no employee sees no activity
        RequestContext.get().setCurrUserId(424242L);
        assertTrue(openList("oatr_reviewactivityeval").getRows().isEmpty());
    }

    @Test
    void embeddedActivityListJob() {
        DynamicObject user = save("bos_user", "number", "u", "name", "User");
        DynamicObject a1 = save("oatr_reviewactivity", "number", "A1", "name", "One", "collaboratornum", 1);
        DynamicObject a2 = save("oatr_reviewactivity", "number", "A2", "name", "Two", "collaboratornum", 0);
        save("oatr_reviewactivity", "number", "A3", "name", "Elsewhere");
        group((Long) a1.getPkValue(), "G", 1, new Object[]{user.getPkValue(), "1"});
        save("oatr_reviewobject", "number", "o1", "reviewactivity", a1);
        save("oatr_reviewobject", "number", "o2", "reviewactivity", a1);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_reviewactivity_layout");
        // The list's filter arrives as a serialized QFilter custom parameter; here it admits A1
        // and A2, so A3 is left out.
        p.setCustomParam("activity_bill_list_filter",
                new QFilter("id", "in", Arrays.asList(a1.getPkValue(), a2.getPkValue())).toSerializedString());
        FormView page = FormView.open(p);
        BillList list = page.getControl("billlistap");
        assertEquals(new java.util.HashSet<>(Arrays.asList(a1.getPkValue(), a2.getPkValue())), pks(list.getRows()));
        // The row order is not fixed, so A1's row is found by key.
        int row1 = list.getRows().get(0).getPkValue().equals(a1.getPkValue()) ? 0 : 1;
        // A1 has two objects, so its count is the long 2, while A2 with none shows the string "0".
        assertEquals(2L, list.getCellValue(row1, "reviewpernum"));
        assertEquals("0", list.getCellValue(1 - row1, "reviewpernum"));
        // a link opens the collaborator popup of the row
        list.clickHyperLink("number", row1);
        assertEquals("oatr_collaboratorpopup", lastChild(page).getFormShowParameter().getFormId());

        // no filter given: no row
        FormShowParameter none = new FormShowParameter();
        none.setFormId("oatr_reviewactivity_layout");
        // Without the filter parameter the embedded list shows no rows at all, not every activity.
        assertTrue(((BillList) FormView.open(none).getControl("billlistap")).getRows().isEmpty());
    }
}
