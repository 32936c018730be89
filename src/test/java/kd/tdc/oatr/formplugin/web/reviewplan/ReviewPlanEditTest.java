/*
 * Tests the review plan edit form. planWithEvents saves a plan with key event rows, and openPlan
 * opens it in a given status. The main test adds and edits key events through the dialog and
 * checks the entry's newest-first order after each step. It then picks admin orgs from a picker
 * limited to the permitted ones, saves, and reads the plan's activities from the embedded list.
 * Two smaller tests check that a save without orgs is refused and that view status hides the edit
 * buttons.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.id;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewPlanEditTest extends StandInTestBase {

    /**
     * Milliseconds in a day. In days[i] * DAY the int is widened to long, so the product cannot
     * overflow int.
     */
    private static final long DAY = 86_400_000L;

    /** A plan with key events on these days (the first with a description). */
    private static long planWithEvents(int... days) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewplans");
        DynamicObject plan = helper.generateEmptyDynamicObject();
        plan.set("name", "Plan 2026");
        plan.set("planstatus", "A");
        // Rows are added in argument order. Only the first row gets a description, which the
        // card's description panel visibility is checked against. The modify date equals the event
        // date.
        for (int i = 0; i < days.length; i++) {
            DynamicObject row = plan.getDynamicObjectCollection("keyevententity").addNew();
            row.set("eventdate", new Date(days[i] * DAY));
            row.set("eventname", "day " + days[i]);
            row.set("eventdesc", i == 0 ? "first" : "");
            row.set("eventmodifydate", new Date(days[i] * DAY));
        }
        helper.saveOne(plan);
        // The id is read after saveOne, which assigns it.
        return plan.getLong("id");
    }

    private static FormView openPlan(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_reviewplans");
        p.setPkId(pk);
        p.setStatus(status);
        return FormView.open(p);
    }

    private static List<String> eventNames(FormView view) {
        // Names in the entry's current row order, used to check the sorting.
        return view.getModel().getEntryEntity("keyevententity").stream().map(r -> r.getString("eventname"))
                .collect(Collectors.toList());
    }

    // Key events through the dialog, sorted newest first; orgs picked from the permitted ones; the plan's activities
    @Test
    void keyEventsOrgsAndActivitiesOfThePlan() {
        // Saved as day 5 then day 9. Shown newest first, row 0 is day 9 with an empty description
        // and row 1 is day 5 with "first".
        long plan = planWithEvents(5, 9);
        long orgA = id(save("haos_adminorghr", "name", "Org A"));
        long orgB = id(save("haos_adminorghr", "name", "Org B"));
        // Org C is saved but not permitted, so the picker below must leave it out.
        save("haos_adminorghr", "name", "Org C");
        Host.setPermittedOrgs(List.of(orgA, orgB));
        save("oatr_reviewactivity", "name", "Activity of the plan", "reviewplan", plan);
        // An activity of another plan id, which the embedded list must not show.
        save("oatr_reviewactivity", "name", "Other activity", "reviewplan", plan + 1000);

        FormView view = openPlan(plan, OperationStatus.EDIT);
        assertEquals(List.of("day 9", "day 5"), eventNames(view));
        CardEntry card = view.getControl("keyevententity");
        // Only the row with a description (day 5, now row 1) shows the description panel.
        assertTrue(card.isChildVisible(1, "cardentryflexpanelapdesc"));
        assertFalse(card.isChildVisible(0, "cardentryflexpanelapdesc"));

        // add a key event on day 7
        view.click("keyeventnew");
        // lastChild is the dialog the button just opened.
        FormView dlg = lastChild(view);
        dlg.setItemValue("eventdate", new Date(7 * DAY));
        dlg.setItemValue("eventname", "day 7");
        dlg.click("btnok");
        dlg.close();
        // The new day-7 event is placed between day 9 and day 5 by date, not appended at the end.
        assertEquals(List.of("day 9", "day 7", "day 5"), eventNames(view));

        // edit the first row: its values and row number go to the dialog; moved to day 1 it sorts last
        card.fireRowClick(0);
        view.click("keyeventedit");
        dlg = lastChild(view);
        assertEquals("day 9", dlg.getModel().getValue("eventname"));
        // The dialog gets the clicked row's index (0), so OK writes back to that row instead of
        // adding one.
        assertEquals(Integer.valueOf(0), dlg.getFormShowParameter().getCustomParam("key_event_entry_row"));
        dlg.setItemValue("eventdate", new Date(DAY));
        dlg.click("btnok");
        dlg.close();
        // The edited row keeps its name "day 9" but its date is now day 1, so it sorts last: 7, 5,
        // 1.
        assertEquals(List.of("day 7", "day 5", "day 9"), eventNames(view));

        // admin orgs: the picker offers the permitted orgs, the pick fills the org entry
        view.click("btnaddorg");
        ListView picker = (ListView) lastChild(view);
        assertEquals(List.of("Org A", "Org B"), picker.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        ((MulBasedataEdit) view.getControl("adminorgselect")).selectF7(orgA, orgB);
        DynamicObjectCollection orgRows = view.getModel().getEntryEntity("adminorgentry");
        assertEquals(2, orgRows.size());
        // Row order follows the pick order, so orgB is the second row.
        assertEquals(orgB, orgRows.get(1).getDynamicObject("adminorgvid").getLong("id"));

        view.click("save");
        DynamicObject saved = new HRBaseServiceHelper("oatr_reviewplans").loadOne(plan);
        assertEquals(2, saved.getDynamicObjectCollection("adminorgentry").size());
        // The saved plan keeps the two original events and the added one: 3 rows.
        assertEquals(3, saved.getDynamicObjectCollection("keyevententity").size());

        // the plan's activities in the embedded list
        FormView activities = view.getChildren().get(0);
        // The plan form embeds the activity list layout as its first child view.
        assertEquals("oatr_reviewactivity_layout", activities.getFormShowParameter().getFormId());
        List<DynamicObject> rows = ((BillList) activities.getControl("billlistap")).getRows();
        assertEquals(1, rows.size());
        assertEquals("Activity of the plan", rows.get(0).getString("name"));
    }

    // saving without admin orgs is refused with a tip
    @Test
    void saveWithoutOrgsIsRefused() {
        FormView view = openPlan(null, OperationStatus.ADDNEW);
        view.setItemValue("name", "Plan without orgs");
        view.click("save");
        assertEquals(List.of("tip: 请按要求填写“适用组织范围”。"), view.getMessages());
        // count(null) counts every plan, so 0 proves that the refused save wrote nothing.
        assertEquals(0, new HRBaseServiceHelper("oatr_reviewplans").count(null));
    }

    // in view status the add, edit and delete buttons are hidden
    @Test
    void viewStatusHidesEditButtons() {
        FormView view = openPlan(planWithEvents(5, 9), OperationStatus.VIEW);
        // Both the top buttons and the per-row edit and delete buttons are checked, the latter on
        // rows 0 and 1.
        assertFalse(((Control) view.getControl("keyeventnew")).isVisible());
        assertFalse(((Control) view.getControl("btnaddorg")).isVisible());
        CardEntry card = view.getControl("keyevententity");
        assertFalse(card.isChildVisible(0, "keyeventedit"));
        assertFalse(card.isChildVisible(1, "keyeventdelete"));
    }
}
