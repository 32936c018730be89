package kd.tdc.oatr.formplugin.web.activity.group;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.user;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** G2: the group tab of an activity. */
class ReviewGroupToolTest extends StandInTestBase {

    static FormView openTab(long activityId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_reviewgroup_layout");
        p.setCustomParam("activityId", activityId);
        p.setCustomParam("collaboration_flag", "0");
        return FormView.open(p);
    }

    @Test
    void probe() {
        long me = user("ME");
        long u2 = user("U2");
        RequestContext.get().setCurrUserId(me);
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 1, new Object[]{me, "1"}, new Object[]{u2, "0"});
        long g2 = group(act, "G2", 2);
        object(act, g1, "O1", "C", "A");
        FormView tab = openTab(act);
        BillList list = tab.getControl("reviewgroupbilllist");
        System.out.println(list.getRows());
        for (int i = 0; i < list.getRows().size(); i++) {
            System.out.println(list.getCellValue(i, "groupreviewobjnum") + " " + list.getCellValue(i, "reviewobjnum") + " " + list.getCellValue(i, "collaboratorname"));
        }
        System.out.println(tab.getMessages());
    }
}
