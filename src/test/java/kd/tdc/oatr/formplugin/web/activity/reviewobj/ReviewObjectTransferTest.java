/*
 * Exercises the transfer dialog that hands review objects to another superior evaluator.
 * openTransfer opens it with the chosen object ids as a custom parameter, and the dialog loads one
 * entry row per id. The first test picks the new evaluator through the lookup and checks that both
 * objects now point to Gus, that the dialog returns TRUE and that it closes. The second test sets
 * the evaluator directly on a batch holding an evaluated object and checks that confirm shows one
 * error, saves nothing, returns nothing and leaves the dialog open.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.load;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectChangeTest.employee;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectChangeTest.evaluated;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectChangeTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Handing review objects to a new evaluator (oatr_transfer). */
class ReviewObjectTransferTest extends StandInTestBase {

    /**
     * List.of throws on a null id, and its immutable result is copied into an ArrayList, so the
     * dialog receives a modifiable list.
     */
    static FormView openTransfer(Long... reviewObjIds) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_transfer");
        p.setCustomParam("list_select_review_objs", new ArrayList<>(List.of(reviewObjIds)));
        return FormView.open(p);
    }

    @Test
    void handsTheObjectsToTheChosenEvaluator() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 1);
        long eve = employee("Eve");
        long finn = employee("Finn");
        long gus = employee("Gus");
        long o1 = evaluated(act, g1, "o1", eve, "A");
        long o2 = evaluated(act, g1, "o2", finn, "A");

        FormView transfer = openTransfer(o1, o2);
        // One reviewobject entry row per id passed in: two ids give two rows.
        assertEquals(2, transfer.getModel().getDataEntity(true).getDynamicObjectCollection("reviewobject").size());
        BasedataEdit evaluator = transfer.getControl("superevalemp");
        evaluator.click();
        // The lookup opened by the click is the dialog's first child. Eve and Finn already
        // evaluate o1 and o2, so of the three employees only Gus is offered.
        assertEquals(List.of("Gus"), names((ListView) transfer.getChildren().get(0))); // current evaluators left out
        evaluator.selectF7(gus);

        transfer.click("confirm");
        assertEquals(gus, load("oatr_reviewobject", o1).getLong("superevalemp.id"));
        assertEquals(gus, load("oatr_reviewobject", o2).getLong("superevalemp.id"));
        // TRUE as return data tells the opener that the transfer was saved.
        assertEquals(Boolean.TRUE, transfer.getReturnData());
        assertTrue(transfer.isClosed());
    }

    @Test
    void aBatchWithAnEvaluatedObjectIsRefusedWhole() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 1);
        long eve = employee("Eve");
        long gus = employee("Gus");
        long o1 = evaluated(act, g1, "o1", eve, "A");
        long o2 = evaluated(act, g1, "o2", eve, "B");

        FormView transfer = openTransfer(o1, o2);
        // Setting the value directly bypasses the lookup and its filter, so the refusal below
        // comes from confirm's own check.
        transfer.setItemValue("superevalemp", gus);
        transfer.click("confirm");
        assertEquals(List.of("error: 已评估的盘点对象不允许转交。"), transfer.getMessages());
        // o1 keeps Eve: the whole batch is refused, not only the evaluated object.
        assertEquals(eve, load("oatr_reviewobject", o1).getLong("superevalemp.id"));
        assertNull(transfer.getReturnData());
        assertFalse(transfer.isClosed());
    }
}
