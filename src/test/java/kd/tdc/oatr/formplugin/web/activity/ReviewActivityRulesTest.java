/*
 * Checks rules the activity jobs rely on: presetting the person scope from a list of job numbers,
 * generating review objects when a scope is saved or refreshed, and the list's number and count
 * links. Activities are either created through the edit form or stored directly by waitingActivity
 * with a one-number scope; objects are then compared by their talent files through objectFiles.
 * The generation tests show that only talent files matching the scope become objects, that a
 * refresh keeps objects already in a group and adds no duplicate, and that digit-only job numbers
 * match exactly as typed.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static kd.tdc.oatr.formplugin.web.activity.ReviewActivityEditTest.objectFiles;
import static kd.tdc.oatr.formplugin.web.activity.ReviewActivityEditTest.openEdit;
import static kd.tdc.oatr.formplugin.web.activity.ReviewActivityEditTest.scope;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Rules the activity jobs rest on: scope preset and object generation, list links. */
class ReviewActivityRulesTest extends StandInTestBase {

    @Test
    void scopeFromTalentPoolGeneratesTheListedEmployeesOnly() {
        DynamicObject org = save("haos_adminorghr", "number", "O1", "name", "Org", "structlongnumber", "O1");
        DynamicObject f1 = save("tdcs_talentfile", "number", "T1", "empnumber", "E1", "affiliateadminorg", org);
        DynamicObject f2 = save("tdcs_talentfile", "number", "T2", "empnumber", "E2", "affiliateadminorg", org);
        save("tdcs_talentfile", "number", "T3", "empnumber", "E3", "affiliateadminorg", org);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_reviewactivity");
        p.setStatus(OperationStatus.ADDNEW);
        // The job numbers arrive as a Base64-serialized list; E3 is left out on purpose.
        p.setCustomParam("empNumbers", SerializationUtils.serializeToBase64(new java.util.ArrayList<>(Arrays.asList("E1", "E2"))));
        FormView edit = FormView.open(p);
        assertEquals("盘点活动", edit.getFormShowParameter().getCaption());
        FilterGrid grid = edit.getControl("reviewperscopefilter");
        // The preset scope shows up as a filter row on empnumber in the grid and as the serialized
        // tag that holds the numbers.
        assertEquals("empnumber", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("fieldName"));
        assertTrue(edit.getModel().getDataEntity().getString("perscopefilter_tag").contains("E2"));

        edit.getModel().setValue("number", "NEW");
        edit.getModel().setValue("activitystatus", "A");
        // The admin org entry gives the activity the org whose talent files the scope is matched
        // against.
        edit.getModel().createNewEntryRow("adminorgentry");
        edit.getModel().setValue("adminorgvid", org.getPkValue(), 0);
        edit.click("save");
        DynamicObject saved = new HRBaseServiceHelper("oatr_reviewactivity").queryOne("id",
                new QFilter[]{new QFilter("number", "=", "NEW")});
        // T3 (E3) is under the same org but outside the scope, so only T1 and T2 become objects.
        assertEquals(new HashSet<>(Arrays.asList(f1.getPkValue(), f2.getPkValue())), objectFiles(saved));
    }

    /** A waiting activity of the org whose person scope is the one job number. */
    private static DynamicObject waitingActivity(DynamicObject org, String empNumber) {
        // Stores a waiting activity straight through the service helper, without the form, with a
        // one-entry person scope built by scope and serialized to JSON.
        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity").generateEmptyDynamicObject();
        activity.set("number", "A1");
        activity.set("activitystatus", "A");
        activity.set("perscopefilter_tag", SerializationUtils.toJsonString(scope("empnumber", empNumber)));
        activity.getDynamicObjectCollection("adminorgentry").addNew().set("adminorgvid", org);
        new HRBaseServiceHelper("oatr_reviewactivity").save(new DynamicObject[]{activity});
        return activity;
    }

    @Test
    void refreshKeepsJoinedObjectsAndAddsNoDuplicate() {
        DynamicObject org = save("haos_adminorghr", "number", "O1", "name", "Org", "structlongnumber", "O1");
        DynamicObject inScope = save("tdcs_talentfile", "number", "T1", "affiliateadminorg", org, "empnumber", "E1");
        DynamicObject joinedOut = save("tdcs_talentfile", "number", "T2", "affiliateadminorg", org, "empnumber", "E2");
        DynamicObject activity = waitingActivity(org, "E1");
        DynamicObject group = save("oatr_reviewgroup", "number", "G1", "name", "G", "reviewactivity", activity);
        save("oatr_reviewobject", "reviewactivity", activity, "talentfile", inScope, "reviewstatus", "A");
        save("oatr_reviewobject", "reviewactivity", activity, "talentfile", joinedOut, "reviewgroup", group, "reviewstatus", "B");

        FormView edit = openEdit(activity);
        // The refresh button is shown on a waiting activity.
        assertTrue(edit.getControl("getobjbyconfig").isVisible());
        edit.click("getobjbyconfig");
        assertTrue(lastMessage(edit).startsWith("success: "));
        // Still two objects after the refresh: T2 is kept because it joined a group, and T1 is not
        // added a second time.
        assertEquals(2, new HRBaseServiceHelper("oatr_reviewobject").query("id",
                new QFilter[]{new QFilter("reviewactivity.id", "=", activity.getPkValue())}).length);
        assertEquals(new HashSet<>(Arrays.asList(inScope.getPkValue(), joinedOut.getPkValue())), objectFiles(activity));
    }

    @Test
    void aJobNumberOfDigitsInTheScopeMatchesAsTyped() {
        DynamicObject org = save("haos_adminorghr", "number", "O1", "name", "Org", "structlongnumber", "O1");
        DynamicObject padded = save("tdcs_talentfile", "number", "T1", "affiliateadminorg", org, "empnumber", "007");
        save("tdcs_talentfile", "number", "T2", "affiliateadminorg", org, "empnumber", "7");
        DynamicObject activity = waitingActivity(org, "007");

        openEdit(activity).click("getobjbyconfig");
        assertEquals(new HashSet<>(List.of(padded.getPkValue())), objectFiles(activity));
    }

    @Test
    void listLinksOfEndedActivitiesAndEmptyCollaborators() {
        DynamicObject going = save("oatr_reviewactivity", "number", "A1", "name", "Going", "activitystatus", "B", "collaboratornum", 0);
        DynamicObject ended = save("oatr_reviewactivity", "number", "A2", "name", "Ended", "activitystatus", "C");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("oatr_reviewactivity");
        // A custom parameter keyed by "openreviewgroup" plus the activity id is passed on to that
        // activity's edit form.
        p.setCustomParam("openreviewgroup" + going.getPkValue(), "page-1");
        ListView list = (ListView) FormView.open(p);
        // The row order is not fixed, so the going activity's row is found by key.
        int goingRow = list.getRows().get(0).getPkValue().equals(going.getPkValue()) ? 0 : 1;

        // an ended activity's number opens it through the list's view operation, in view status
        list.clickHyperLink("number", 1 - goingRow);
        assertEquals(1, list.getChildren().size());
        assertEquals("A2", lastChild(list).getModel().getValue("number"));
        assertEquals(OperationStatus.VIEW, lastChild(list).getFormShowParameter().getStatus());
        // a going one opens with the list's page key of that activity
        list.clickHyperLink("number", goingRow);
        List<FormView> children = list.getChildren();
        assertEquals(2, children.size());
        // The going activity opens in edit status as the second child and carries the page key
        // from the list.
        assertEquals(OperationStatus.EDIT, children.get(1).getFormShowParameter().getStatus());
        assertEquals("page-1", children.get(1).getFormShowParameter().getCustomParam("openreviewgroup" + going.getPkValue()));
        // no collaborator: the count opens nothing
        list.clickRow(goingRow, "collaboratornum");
        assertEquals(2, list.getChildren().size());
        // a link to an activity deleted meanwhile is reported
        new HRBaseServiceHelper("oatr_reviewactivity").delete(new Object[]{going.getPkValue()});
        list.clickHyperLink("number", goingRow);
        // The last message doubles as the failure text if the assertion fails.
        assertTrue(lastMessage(list).startsWith("tip: "), lastMessage(list));
        assertEquals(2, list.getChildren().size());
    }
}
