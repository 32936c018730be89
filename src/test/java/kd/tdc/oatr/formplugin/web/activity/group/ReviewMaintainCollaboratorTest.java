/*
 * Drives the maintain-collaborators dialog end to end. openDialog seeds two users, an activity and
 * two groups that both list ME as active and U2 as stopped. It selects both groups on the group
 * tab, clicks maintain_collaborator and returns the dialog that opens, filling every field on the
 * way, so each test must call it first. One test adds and removes users and checks both the JSON
 * records the dialog returns and the groups the tab rewrites from them; the other checks the
 * refusals.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The maintain-collaborators dialog, opened from the group tab for two groups. */
class ReviewMaintainCollaboratorTest extends StandInTestBase {

    /**
     * Ids filled by openDialog; they are zero until it runs.
     */
    long me;
    long u2;
    long act;
    long g1;
    long g2;
    /**
     * The group tab that opened the dialog; it takes the dialog's return data and applies it to
     * the selected groups.
     */
    FormView tab;

    /**
     * Both groups get the same two collaborators with the same statuses, so both users are common
     * to the selection and the dialog offers them.
     */
    FormView openDialog() {
        me = ReviewGroupEditTest.user("ME");
        u2 = ReviewGroupEditTest.user("U2");
        RequestContext.get().setCurrUserId(me);
        act = activity("A1", "B", false);
        // Sortnums 9 and 10 tell numeric order from text order: descending as numbers puts 10 (G2)
        // first, while descending as text would put "9" first.
        g1 = group(act, "G1", 9, new Object[]{me, "1"}, new Object[]{u2, "0"});
        g2 = group(act, "G2", 10, new Object[]{me, "1"}, new Object[]{u2, "0"});
        tab = ReviewGroupToolTest.openTab(act);
        ((BillList) tab.getControl("reviewgroupbilllist")).selectRows(g1, g2);
        // The click opens the dialog as the tab's newest child, which lastChild then picks up.
        tab.click("maintain_collaborator");
        return lastChild(tab);
    }

    /**
     * Keeps the dialog's row order, so comparing against a list also checks the order.
     */
    static List<Long> users(FormView dialog) {
        return dialog.getModel().getEntryEntity("entryentity_collaborator").stream()
                .map(r -> r.getDynamicObject("user").getLong("id")).toList();
    }

    @Test
    void addRemoveAndConfirmReturnTheGroupByUserRecords() {
        FormView dialog = openDialog();
        // groups by sortnum descending, as numbers: 10 before 9
        assertEquals(g2, dialog.getModel().getEntryEntity("entryentity_group").get(0).getDynamicObject("group").getLong("id"));
        assertEquals(List.of(me, u2), users(dialog));
        // U2 was stored with colstatus "0", which the dialog's row shows as false.
        assertEquals(false, dialog.getModel().getValue("colstatus", 1));

        // U3 is in neither group, so picking it appends a third row.
        long u3 = ReviewGroupEditTest.user("U3");
        dialog.click("newcollaborator");
        ListView picker = (ListView) lastChild(dialog);
        picker.selectRows(u3);
        picker.click("btnok");
        assertEquals(List.of(me, u2, u3), users(dialog));

        // removing asks first; u2 was an original collaborator
        ((EntryGrid) dialog.getControl("entryentity_collaborator")).selectRows(1);
        // The first click only asks for confirmation of the one selected row; the row goes once
        // Yes is answered.
        dialog.click("moveoutcollaborator");
        assertEquals("confirm: 你已选中1条记录，确定要继续吗？", dialog.getMessages().get(0));
        dialog.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(me, u3), users(dialog));

        dialog.click("ok");
        assertTrue(dialog.isClosed());
        // ok closes the dialog, and its return data is a JSON array of one record per group and
        // user.
        List<ReviewGroupCollaboratorInfo> records = JSON.parseArray((String) dialog.getReturnData(), ReviewGroupCollaboratorInfo.class);
        // U3 comes back as an add (operate "1") with status "0".
        assertTrue(records.stream().anyMatch(r -> r.getGroupId() == g1 && r.getUserId() == u3 && "0".equals(r.getUserStatus()) && "1".equals(r.getOperate())));
        // Removing U2 comes back as operate "0".
        assertTrue(records.stream().anyMatch(r -> r.getGroupId() == g2 && r.getUserId() == u2 && "0".equals(r.getOperate())));
        // the tab applied them to both groups
        for (long g : new long[]{g1, g2}) {
            // Once the tab has applied the records, each group holds ME then U3, and U2 is gone.
            assertEquals(List.of(me, u3), kd.tdc.oatr.formplugin.web.ReviewSeed.load("oatr_reviewgroup", g)
                    .getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("collaborator.id")).toList());
        }
    }

    @Test
    void removalNeedsNoBusinessDataAndConfirmNeedsThePermission() {
        FormView dialog = openDialog();
        // With no row selected, removal stops at a tip and asks nothing.
        dialog.click("moveoutcollaborator");
        assertEquals("tip: 请选择要执行操作的数据。", dialog.getMessages().get(0));
        // Saving a business-data record of U2 in this activity is what makes the later removal
        // fail.
        save("oatr_reviewbusinessdata", "reviewactivity", act, "user", u2);
        ((EntryGrid) dialog.getControl("entryentity_collaborator")).selectRows(1);
        dialog.click("moveoutcollaborator");
        assertEquals("error: 无法删除，协作人已产生业务数据。", dialog.getMessages().get(1));
        assertEquals(2, users(dialog).size());

        // With this permission id denied, ok reports an error and leaves the dialog open.
        Host.denyPermission("4715a0df000000ac");
        dialog.click("ok");
        assertEquals("error: 无“盘点组及协作人员”的“修改”操作的功能权限。", dialog.getMessages().get(2));
        assertFalse(dialog.isClosed());
    }
}
