/*
 * Tests the evaluation item edit form. The grade rows follow the chosen capacity item, and
 * duplicate grade names block a save. openNewItem opens a blank item, gradeNames reads the grade
 * names in row order, and enabled checks a control's field-level enable state.
 */
package kd.tdc.oatr.formplugin.web.evaluateitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class EvaluationItemEditTest extends StandInTestBase {

    private static FormView openNewItem() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_evaitem");
        p.setStatus(OperationStatus.ADDNEW);
        return FormView.open(p);
    }

    private static List<String> gradeNames(FormView view) {
        return view.getModel().getEntryEntity("gradeentry").stream().map(r -> r.getString("gradename"))
                .collect(Collectors.toList());
    }

    private static boolean enabled(FormView view, String key) {
        return ((Control) view.getControl(key)).isEnable();
    }

    // The grade rows follow the capacity item; while one is set names are locked and rows can't be added or deleted
    @Test
    void gradeRowsFollowCapacityItem() {
        long byRank = EvaluationItemBaseListTest.capacityItem("Capacity 1", "1", "1", "High", "Mid", "Low");
        long byFit = EvaluationItemBaseListTest.capacityItem("Capacity 2", "1", "2");
        FormView view = openNewItem();

        // A type "1" capacity item copies its ranks as grades in order, with each definition
        // alongside. While an item is set, names and definitions are locked, scores stay editable,
        // the new-entry button hides, and addrow and deleterow leave the 3 rows unchanged.
        view.setItemValue("capacityitem", byRank);
        assertEquals(List.of("High", "Mid", "Low"), gradeNames(view));
        assertEquals("Low level", view.getModel().getEntryEntity("gradeentry").get(2).getString("gradedefinition"));
        assertFalse(enabled(view, "gradename"));
        // isEnable(1) checks row 1 of the definition column, not the column as a whole.
        assertFalse(((Control) view.getControl("gradedefinition")).isEnable(1));
        assertTrue(enabled(view, "gradescore"));
        assertFalse(((Control) view.getControl("newentry")).isVisible());
        view.click("addrow");
        view.click("deleterow");
        assertEquals(3, gradeNames(view).size());

        view.setItemValue("capacityitem", byFit);
        // A type "2" capacity item replaces the rows with two fixed grade names, regardless of
        // ranks.
        assertEquals(List.of("符合", "不符合"), gradeNames(view));

        view.setItemValue("capacityitem", null);
        // Clearing the capacity item empties the rows and unlocks names and row adding.
        assertTrue(gradeNames(view).isEmpty());
        assertTrue(enabled(view, "gradename"));
        assertTrue(((Control) view.getControl("newentry")).isVisible());
        view.click("addrow");
        assertEquals(1, gradeNames(view).size());
    }

    // two grade rows of the same name block the save; distinct names save
    @Test
    void duplicateGradeNamesBlockSave() {
        FormView view = openNewItem();
        view.setItemValue("name", "Teamwork");
        view.click("addrow");
        view.click("addrow");
        view.setItemValue("gradename", "A", 0);
        // Both rows are named "A", so the save stops with a tip and no item is stored.
        view.setItemValue("gradename", "A", 1);
        view.click("save");
        assertTrue(view.getMessages().contains("tip: 等级名称不能重复。"), view.getMessages().toString());
        assertEquals(0, new HRBaseServiceHelper("oatr_evaitem").count(null));

        view.setItemValue("gradename", "B", 1);
        view.click("save");
        // Renaming row 1 to "B" makes the names distinct, and the save then stores one item.
        assertEquals(1, new HRBaseServiceHelper("oatr_evaitem").count(null));
    }
}
