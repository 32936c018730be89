/*
 * Tests the terminate dialog that the group page's list opens for the selected review objects.
 * seed stores an organisation, an activity created under it, group G1 with optional collaborator
 * rows, and a termination reason, keeping their ids in fields for the other helpers. openDialog
 * selects rows, clicks terminate, checks which form opened, and fills in the reason and
 * description. One test checks what a confirmed termination writes and how an object in a
 * disallowed status is reported. The other shows a collaborator change and a data-permission
 * change each blocking confirm.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.groupPage;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.id;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.load;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The terminate dialog (oatr_terminateobject), opened from the object list's terminate. */
class TerminateConfirmTest extends StandInTestBase {

    /**
     * Set by seed; each test calls seed before anything reads these fields.
     */
    private long org;
    private long act;
    private long g1;
    private long reason;

    /**
     * Each array becomes a collaborator row of G1; the second test passes user 7 with colstatus
     * "1".
     */
    private void seed(Object[]... collaborators) {
        org = id(save("haos_adminorghr", "number", "HQ", "name", "HQ"));
        act = id(save("oatr_reviewactivity", "number", "A1", "name", "A1", "activitystatus", "B", "createorg", org));
        g1 = group(act, "G1", 1, collaborators);
        reason = id(save("oatr_termreason", "number", "R1", "name", "left the company"));
    }

    private FormView openDialog(String collaborate, long... objectIds) {
        ListView list = groupPage(act, collaborate);
        list.selectRows(java.util.Arrays.stream(objectIds).boxed().toArray());
        list.click("terminate");
        // Selecting an object in a disallowed status raises no message here; such objects are
        // reported only after confirm.
        assertEquals(List.of(), list.getMessages());
        FormView dialog = lastChild(list);
        assertEquals("oatr_terminateobject", dialog.getFormShowParameter().getFormId());
        dialog.setItemValue("termreviewreson", reason);
        dialog.setItemValue("desc", "resigned in May");
        return dialog;
    }

    @Test
    void terminatesWithTheReason() {
        seed();
        long o1 = object(act, g1, "o1", "B", "A");
        long o2 = object(act, g1, "o2", "C", "A");
        long o3 = object(act, g1, "o3", "E", "A"); // already ended: may not be terminated
        FormView dialog = openDialog("0", o1, o2, o3);
        dialog.click("btn_ok");

        for (long o : new long[]{o1, o2}) {
            DynamicObject stored = load("oatr_reviewobject", o);
            // o1 and o2 both end with superevalstatus "C" plus the reason and the description
            // typed in the dialog.
            assertEquals("C", stored.getString("superevalstatus"));
            assertEquals(reason, stored.getLong("termreviewreson.id"));
            assertEquals("resigned in May", stored.getString("termreviewrsndesc"));
        }
        // o3, with status "E", keeps no reason at all.
        assertNull(load("oatr_reviewobject", o3).get("termreviewreson"));
        assertTrue(dialog.isClosed());
        ListView list = (ListView) dialog.getParent();
        // The refusal for o3 goes to the parent list, since the dialog has already closed.
        assertEquals(List.of("operation: failed 盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。"), list.getMessages());
        // Every row now shows "E": o1 and o2 were terminated and o3 already had that status.
        assertEquals(List.of("o1 E", "o2 E", "o3 E"), ReviewObjectSeed.column(list, "reviewstatus"));
    }

    // the two checks: a collaborator taken off the group meanwhile; an organisation outside the data permission
    @Test
    void theTwoChecksStopTheTermination() {
        seed(new Object[]{7L, "1"});
        long o1 = object(act, g1, "o1", "B", "A");
        long o2 = object(act, g1, "o2", "B", "A");
        // The current user matches the collaborator row, so the dialog opened with flag "1" passes
        // the check at open.
        RequestContext.get().setCurrUserId(7L);
        FormView dialog = openDialog("1", o1, o2);
        HRBaseServiceHelper groups = new HRBaseServiceHelper("oatr_reviewgroup");
        DynamicObject group = groups.loadOne(g1);
        // The first collaborator row's colstatus is changed and saved after the dialog opened, so
        // the check at confirm sees a change the open did not.
        group.getDynamicObjectCollection("entryentity").get(0).set("colstatus", "0");
        groups.save(new DynamicObject[]{group});
        dialog.click("btn_ok");
        assertEquals(List.of("confirm: 你的权限已发生变更，无法继续操作，请刷新或重新打开页面。"), dialog.getMessages());
        assertNull(load("oatr_reviewobject", o1).get("termreviewreson"));
        assertFalse(dialog.isClosed());

        // A second dialog, opened with flag "0", is used for the data-permission check.
        FormView own = openDialog("0", o1, o2);
        // org + 1000 is simply an id other than the activity's org, so the org falls outside the
        // permitted list.
        Host.setPermittedOrgs(List.of(org + 1000));
        own.click("btn_ok");
        assertEquals(List.of("confirm: 你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。"), own.getMessages());
        assertNull(load("oatr_reviewobject", o2).get("termreviewreson"));
        Host.setPermittedOrgs(List.of(org));
        // After the org is permitted again, the same dialog confirms and o2 gets the reason.
        own.click("btn_ok");
        assertEquals("left the company", load("oatr_reviewobject", o2).getString("termreviewreson.name"));
    }
}
