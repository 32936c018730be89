package kd.tdc.oatr.formplugin.web.activity.group;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The review group edit form opens a stored group and saves it through its base. */
class ReviewGroupNumericalTest extends StandInTestBase {

    private static FormView open(Object pk, long act) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_reviewgroup");
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        // as the program opens it: from the activity's group tab
        return FormView.open(p, ReviewGroupToolTest.openTab(act));
    }

    @Test
    void opensAndSavesAGroup() {
        long act = activity("A1", "B", false);
        // the user saving works in the activity as an active collaborator
        long g1 = group(act, "G1", 1, new Object[]{RequestContext.get().getCurrUserId(), "1"});
        group(act, "G2", 2);
        FormView form = open(g1, act);
        assertEquals("G1", form.getModel().getValue("name"));
        form.setItemValue("name", "Leaders");
        form.click("save");
        assertEquals("Leaders", load("oatr_reviewgroup", g1).getString("name"));
        assertEquals(act, load("oatr_reviewgroup", g1).getLong("reviewactivity.id"));
    }
}
