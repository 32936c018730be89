/*
 * Tests two actions on the group list page: moving selected review objects to another group and
 * changing their evaluators. A click opens a picker or modal as a child view, and confirming there
 * applies the change and refreshes the list. Objects are added, deleted or changed between
 * selection and confirmation, so the checks show the page re-reads current data rather than the
 * selection. Uses the ReviewSeed helpers and ReviewObjectSeed.column.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.groupPage;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.id;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.load;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Moving objects to another group and changing their evaluators, two passes each. */
class ReviewObjectChangeTest extends StandInTestBase {

    static List<String> names(ListView list) {
        // Sorted, so comparisons do not depend on the list's row order.
        return list.getRows().stream().map(r -> r.getString("name")).sorted().collect(Collectors.toList());
    }

    static long employee(String name) {
        return id(save("hrpi_employee", "number", name, "name", name));
    }

    /**
     * Passes "B" and evalStatus to ReviewSeed.object, then sets superevalemp to the evaluator.
     */
    static long evaluated(long act, long group, String name, long evaluator, String evalStatus) {
        long o = object(act, group, name, "B", evalStatus);
        update("oatr_reviewobject", o, "superevalemp", evaluator);
        return o;
    }

    @Test
    void movesObjectsThroughTheGroupPickerAndRefreshes() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 2);
        long g2 = group(act, "G2", 1);
        long other = activity("A2", "B", false);
        group(other, "G9", 1);
        long o1 = object(act, g1, "o1", "B", "A");
        long o2 = object(act, g1, "o2", "B", "A");

        ListView list = groupPage(act, "0");
        list.selectRows(o1, o2);
        list.click("donothing_changegroup");
        ListView picker = (ListView) list.getChildren().get(0);
        assertEquals("oatr_reviewgroup", picker.getBillFormId());
        // The picker lists only this activity's groups; G9 of the other activity is left out.
        assertEquals(List.of("G1", "G2"), names(picker));

        object(act, g1, "o3", "B", "A"); // someone adds an object meanwhile
        // Confirming G2 is the second pass, which applies the move to the objects selected
        // earlier.
        picker.selectRows(g2);
        picker.click("btnok");
        assertTrue(picker.isClosed());
        assertEquals(List.of(), list.getMessages());
        // the second pass moved the two objects and refreshed the list
        assertEquals(g2, load("oatr_reviewobject", o1).getLong("reviewgroup.id"));
        // o3, added after the selection, stays in G1 while the two selected objects move.
        assertEquals(List.of("o1 G2", "o2 G2", "o3 G1"), ReviewObjectSeed.column(list, "reviewgroup.name"));
    }

    @Test
    void anAllDeletedSelectionIsNotMoved() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 1);
        long o1 = object(act, g1, "o1", "B", "A");
        long o3 = object(act, g1, "o3", "B", "A");
        long o4 = object(act, g1, "o4", "B", "A");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        ListView list = groupPage(act, "0");
        list.selectRows(o1, o3);
        // One of the two selected objects is deleted, but the picker still opens for the one left.
        helper.delete(o1);
        list.click("donothing_changegroup");
        assertEquals(1, list.getChildren().size());
        list.getChildren().get(0).close();

        list.selectRows(o3, o4);
        // Once every selected object is gone, the click only shows an error. The child count stays
        // at 1, so no new picker opens.
        helper.delete(new Object[]{o3, o4});
        list.click("donothing_changegroup");
        assertEquals(List.of("error: 数据已不存在，无法继续操作，请刷新页面。"), list.getMessages());
        assertEquals(1, list.getChildren().size());
    }

    @Test
    void changesEvaluatorsThroughTheModal() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 1);
        long e1 = employee("Eve");
        long e2 = employee("Finn");
        long e3 = employee("Gus");
        long o1 = evaluated(act, g1, "o1", e1, "A");
        long o2 = evaluated(act, g1, "o2", e2, "A");
        long o3 = evaluated(act, g1, "o3", e2, "A");
        long o4 = evaluated(act, g1, "o4", e2, "A");

        ListView list = groupPage(act, "0");
        list.selectRows(o1, o2, o3, o4);
        update("oatr_reviewobject", o3, "reviewstatus", "A"); // taken out of the review meanwhile: the modal drops it
        new HRBaseServiceHelper("oatr_reviewobject").delete(o4); // another user deletes one: the modal and the operation leave it out
        list.click("donothing_changeevaluator");
        FormView modal = list.getChildren().get(0);
        assertEquals("oatr_changevaluators", modal.getFormShowParameter().getFormId());
        // The modal holds only o1 and o2: o3 is dropped for its status and o4 for its deletion. o2
        // is the second row.
        assertEquals(2, modal.getModel().getEntryRowCount("entryentity"));
        assertEquals(o2, modal.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(1)
                .getLong("reviewobject.id"));

        // no evaluator chosen yet: the modal stays open
        modal.click("donothing_changeeval");
        assertEquals(List.of("tip: 请至少选择一个评估人。"), modal.getMessages());
        assertFalse(modal.isClosed());

        ((EntryGrid) modal.getControl("entryentity")).fireRowClick(0);
        BasedataEdit evaluator = modal.getControl("superevalemp");
        evaluator.click();
        ListView employees = (ListView) modal.getChildren().get(0);
        assertEquals(List.of("Finn", "Gus"), names(employees)); // o1's own evaluator is left out
        evaluator.selectF7(e3);
        ((EntryGrid) modal.getControl("entryentity")).fireRowClick(1);
        evaluator.click();
        evaluator.selectF7(e1);

        modal.click("donothing_changeeval");
        assertTrue(modal.isClosed());
        assertEquals(e3, load("oatr_reviewobject", o1).getLong("superevalemp.id"));
        // o3 was dropped from the modal, so it keeps Finn.
        assertEquals(e2, load("oatr_reviewobject", o3).getLong("superevalemp.id"));
        assertEquals(List.of("o1 Gus", "o2 Eve"), ReviewObjectSeed.column(list, "superevalemp.name"));
    }

    @Test
    void evaluatedOrTerminatedObjectsKeepTheirEvaluator() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 1);
        long e1 = employee("Eve");
        long o1 = evaluated(act, g1, "o1", e1, "A");
        long o2 = evaluated(act, g1, "o2", e1, "B");
        long o3 = evaluated(act, g1, "o3", e1, "C");
        ListView list = groupPage(act, "0");
        list.selectRows(o1, o2, o3);
        list.click("donothing_changeevaluator");
        // Neither click opens a modal. The two errors refer to the object with eval status B and
        // the one with C, and the second selection is refused even though it holds o1.
        list.selectRows(o1, o3);
        list.click("donothing_changeevaluator");
        assertEquals(List.of("error: 已评估的盘点数据不能再修改评估人。", "error: 已终止的盘点数据不能再修改评估人。"),
                list.getMessages());
        assertTrue(list.getChildren().isEmpty());
    }
}
