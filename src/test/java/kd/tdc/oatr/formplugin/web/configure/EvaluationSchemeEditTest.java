/*
 * Tests the evaluation scheme edit form. The data source drives the evaluation type, the type
 * drives the scoring fields, and items added through the row picker produce a score range built
 * from their grades. item seeds current-version evaluation items with name and score pairs.
 * addItems drives the addrow picker, and bounds formats scorelower..scoreupper so that one string
 * assertion covers both fields.
 */
package kd.tdc.oatr.formplugin.web.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class EvaluationSchemeEditTest extends StandInTestBase {

    /** A current evaluation item with grades name:score. */
    private static long item(String name, Object... grades) {
        // Takes grades as alternating name and score arguments. For example, ("A", 10, "B", 5)
        // makes two grade rows.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_evaitem");
        DynamicObject item = helper.generateEmptyDynamicObject();
        item.set("name", name);
        item.set("iscurrentversion", "1");
        item.set("datastatus", "1");
        for (int i = 0; i < grades.length; i += 2) {
            DynamicObject g = item.getDynamicObjectCollection("gradeentry").addNew();
            g.set("gradename", grades[i]);
            // The score goes through String.valueOf, so an Integer such as 10 becomes the exact
            // BigDecimal 10.
            g.set("gradescore", new BigDecimal(String.valueOf(grades[i + 1])));
        }
        helper.saveOne(item);
        // The first save assigns the id. The item then points sourcevid at itself and is saved
        // again, so it stands as its own source version.
        item.set("sourcevid", item.getLong("id"));
        helper.saveOne(item);
        return item.getLong("id");
    }

    private static FormView openNewScheme() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_evascheme");
        p.setStatus(OperationStatus.ADDNEW);
        return FormView.open(p);
    }

    private static void addItems(FormView view, Object... pks) {
        view.click("addrow");
        // The picker is the last child opened by addrow. Confirming with btnok turns each selected
        // pk into an entry row.
        ListView picker = (ListView) lastChild(view);
        picker.selectRows(pks);
        picker.click("btnok");
    }

    private static Control control(FormView view, String key) {
        return view.getControl(key);
    }

    private static String bounds(FormView view) {
        // This is plain string concatenation, so an empty field shows as "null".
        return view.getModel().getValue("scorelower") + ".." + view.getModel().getValue("scoreupper");
    }

    // Data source -> type -> scoring cascade; items from the picker; score bounds from the grades, weighted when set
    @Test
    void cascadeItemsAndScoreBounds() {
        long i1 = item("Drive", "A", 10, "B", 5);
        long i2 = item("Focus", "X", 4, "Y", 0);
        FormView view = openNewScheme();

        // Data source "2" fixes the evaluation type at "3" and disables it. It offers 3 combo
        // items and shows the detail panel.
        view.setItemValue("datasource", "2");
        assertEquals("3", view.getModel().getValue("evaltype"));
        assertFalse(control(view, "evaltype").isEnable());
        assertEquals(3, ((ComboEdit) view.getControl("evaltype")).getComboItems().size());
        assertTrue(control(view, "evaldetailpanel").isVisible());

        // Switching to "1" clears the type, enables it again with 2 choices, and hides the detail
        // panel.
        view.setItemValue("datasource", "1");
        assertNull(view.getModel().getValue("evaltype"));
        assertTrue(control(view, "evaltype").isEnable());
        assertEquals(2, ((ComboEdit) view.getControl("evaltype")).getComboItems().size());
        assertFalse(control(view, "evaldetailpanel").isVisible());

        // Type "1" fixes the dimension method at "1" and the total rule at "1". It makes decimal
        // places required, shows the lower bound, and leaves the upper bound read-only.
        view.setItemValue("evaltype", "1");
        assertEquals("1", view.getModel().getValue("dimevalmethod"));
        assertFalse(control(view, "dimevalmethod").isEnable());
        assertEquals("1", view.getModel().getValue("totalrule"));
        assertTrue(((FieldEdit) view.getControl("decimalplaces")).isMustInput());
        assertTrue(control(view, "scorelower").isVisible());
        assertFalse(control(view, "scoreupper").isEnable());

        addItems(view, i1, i2);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("A;B", rows.get(0).getString("itemgrades"));
        assertEquals("4;0", rows.get(1).getString("itemscores"));
        // Without weights, the lower bound adds each item's lowest grade score (5 + 0 = 5). The
        // upper bound adds the highest scores (10 + 4 = 14).
        assertEquals("5..14", bounds(view));

        view.setItemValue("totalrule", "2");
        assertTrue(control(view, "weight").isVisible());
        // Under the weighted rule "2", the bounds stay 0..0 until the weights are filled in.
        assertEquals("0..0", bounds(view));
        view.setItemValue("weight", new BigDecimal("60"), 0);
        view.setItemValue("weight", new BigDecimal("40"), 1);
        // Weighted, the lower bound is 5 × 0.6 + 0 × 0.4 = 3. The upper bound is 10 × 0.6 + 4 ×
        // 0.4 = 7.6, which the form shows as 8.
        assertEquals("3..8", bounds(view));
        assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
    }

    // a graded dimension hides the bounds; weights not adding up to 100 zero the bounds with an error; a repeated
    // pick adds nothing; a new source clears the items
    @Test
    void badWeightsRepeatedPickAndSourceChange() {
        long i1 = item("Drive", "A", 10, "B", 5);
        long i2 = item("Focus", "X", 4, "Y", 0);
        FormView view = openNewScheme();
        view.setItemValue("datasource", "1");
        // graded by dimension: the score bounds hide, the grade panel shows
        view.setItemValue("evaltype", "2");
        // Dimension method "2" grades by dimension, so the score bounds hide and the grade panel
        // shows. The type then goes back to "1" for the weight checks.
        view.setItemValue("dimevalmethod", "2");
        assertFalse(control(view, "scorelower").isVisible());
        assertTrue(control(view, "dimgradepanel").isVisible());
        view.setItemValue("evaltype", "1");
        view.setItemValue("totalrule", "2");
        addItems(view, i1, i2);
        view.setItemValue("weight", new BigDecimal("60"), 0);
        view.setItemValue("weight", new BigDecimal("30"), 1);
        // Weights of 60 and 30 add up to 90, not 100. The bounds drop to 0..0 and exactly one
        // error message is raised.
        assertEquals("0..0", bounds(view));
        assertEquals(List.of("error: 评估明细权重加总必须等于100%。"), view.getMessages());

        // Picking i1 a second time adds no row, since it is already in the entry.
        addItems(view, i1);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));

        // A new data source empties the item rows and clears the lower bound to null.
        view.setItemValue("datasource", "2");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertNull(view.getModel().getValue("scorelower"));
    }

    // a saved scheme reopens with its rows' grades and scores; deleting a row narrows the bounds
    @Test
    void reopenedSchemeShowsGradesAndADeletedRowNarrowsTheBounds() {
        long i1 = item("Drive", "A", 10, "B", 5);
        long i2 = item("Focus", "X", 4, "Y", 0);
        FormView view = openNewScheme();
        view.setItemValue("datasource", "1");
        view.setItemValue("evaltype", "1");
        addItems(view, i1, i2);
        view.click("save");

        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_evascheme");
        p.setPkId(view.getModel().getDataEntity().getPkValue());
        p.setStatus(OperationStatus.EDIT);
        // The scheme is reopened by pk in EDIT status, so the grade and score columns and the
        // bounds must be rebuilt from the stored rows.
        FormView again = FormView.open(p);
        DynamicObjectCollection rows = again.getModel().getEntryEntity("entryentity");
        assertEquals("A;B", rows.get(0).getString("itemgrades"));
        assertEquals("4;0", rows.get(1).getString("itemscores"));
        assertEquals("5..14", bounds(again));
        ((EntryGrid) again.getControl("entryentity")).selectRows(0);
        again.click("deleterow");
        assertEquals(1, again.getModel().getEntryRowCount("entryentity"));
        // Deleting row 0 (Drive) leaves only Focus, with grade scores 4 and 0, so the bounds
        // narrow to 0..4.
        assertEquals("0..4", bounds(again));
    }
}
