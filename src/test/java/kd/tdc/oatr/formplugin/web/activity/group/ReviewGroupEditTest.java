/*
 * Tests the collaborator editor of a review group. openFromTab seeds two enabled users, makes the
 * first one current, seeds an activity with two groups and opens the first group's editor through
 * the number link on the group tab. The tests then pick, move out and toggle collaborators. They
 * check the entry rows, the mul_collaborator mirror, the page cache and the option variables that
 * save hands to the operation. The fields are filled only by openFromTab, so each test calls it
 * first.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.load;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The collaborator editor of a review group, opened from the group tab's number link. */
class ReviewGroupEditTest extends StandInTestBase {

    /**
     * Ids set by openFromTab for the assertions.
     */
    long me;
    long u2;
    long act;
    long g1;

    /** An enabled user, as the user picker offers them. */
    static long user(String name) {
        // enable "1" and isforbidden false are set so the saved user counts as enabled.
        return save("bos_user", "number", name, "name", name, "enable", "1", "isforbidden", false).getLong("id");
    }

    FormView openFromTab() {
        me = user("ME");
        u2 = user("U2");
        RequestContext.get().setCurrUserId(me);
        act = activity("A1", "B", false);
        // G1 starts with me at colstatus "1" and u2 at "0"; G2 is given no collaborators.
        g1 = group(act, "G1", 1, new Object[]{me, "1"}, new Object[]{u2, "0"});
        group(act, "G2", 2);
        FormView tab = ReviewGroupToolTest.openTab(act);
        ((BillList) tab.getControl("reviewgroupbilllist")).clickHyperLink("number", 1);
        // The link opens the editor as a child of the tab view.
        FormView edit = tab.getChildren().get(0);
        assertEquals("oatr_reviewgroup", edit.getFormId());
        return edit;
    }

    static List<Long> collaborators(FormView edit) {
        // Returns the collaborator ids of the entry rows, in row order.
        return edit.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("collaborator").getLong("id")).collect(Collectors.toList());
    }

    @Test
    void collaboratorsArePickedMovedOutMirroredAndSaved() {
        FormView edit = openFromTab();
        List<Long> mul = edit.getModel().getDataEntity().getDynamicObjectCollection("mul_collaborator").stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
        // mul_collaborator mirrors the entry rows, and colstatusedit shows colstatus "1" as
        // ticked.
        assertEquals(List.of(me, u2), mul);
        assertEquals(true, edit.getModel().getValue("colstatusedit", 0));
        assertEquals(false, edit.getModel().getValue("colstatusedit", 1));

        // the user picker: picked users not yet there become rows, stopped
        long u3 = user("U3");
        edit.click("newcollaborator");
        ListView picker = (ListView) edit.getChildren().get(0);
        assertEquals("bos_user", picker.getBillFormId());
        // u2 is already a collaborator, so only u3 is added, as a new row with colstatus "0".
        picker.selectRows(u2, u3);
        picker.click("btnok");
        assertEquals(List.of(me, u2, u3), collaborators(edit));
        assertEquals("0", edit.getModel().getValue("colstatus", 2));

        // move out asks first; nothing selected is only a tip
        edit.click("moveoutcollaborator");
        // With no row selected, only a tip is shown and no confirm is asked.
        assertEquals("tip: 请选择要执行操作的数据。", edit.getMessages().get(0));
        ((EntryGrid) edit.getControl("entryentity")).selectRows(1);
        edit.click("moveoutcollaborator");
        assertEquals("confirm: 你已选中1条记录，确定要继续吗？", edit.getMessages().get(1));
        // Yes removes the selected row, u2.
        edit.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(me, u3), collaborators(edit));

        // the status checkbox writes colstatus of its row
        ((EntryGrid) edit.getControl("entryentity")).fireRowClick(1);
        edit.setItemValue("colstatusedit", true, 1);
        assertEquals("1", edit.getModel().getValue("colstatus", 1));
        // a row other than the focused one writes its own colstatus
        edit.setItemValue("colstatusedit", false, 0);
        // Row 1 keeps its "1", so the write touches only the row that was named.
        assertEquals("0", edit.getModel().getValue("colstatus", 0));
        assertEquals("1", edit.getModel().getValue("colstatus", 1));

        // save passes the current and original lists, the activity and the status to the operation
        OperateOption option = OperateOption.create();
        // The option records the current list [me, u3] and the list read when the page opened [me,
        // u2]. It also records the activity id and the modify status, and the page returns the
        // group id.
        edit.invokeOperation("save", option);
        assertEquals("[" + me + "," + u3 + "]", option.getVariableValue("mul_collaborator"));
        assertEquals("[" + me + "," + u2 + "]", option.getVariableValue("originalMulColl"));
        assertEquals(String.valueOf(act), option.getVariableValue("activityId"));
        assertEquals("modify", option.getVariableValue("formstatus"));
        assertEquals(g1, edit.getReturnData());
        DynamicObject stored = load("oatr_reviewgroup", g1);
        // The second stored row is u3, ticked earlier, so its colstatus is "1".
        assertEquals("1", stored.getDynamicObjectCollection("entryentity").get(1).getString("colstatus"));
    }

    @Test
    void aCollaboratorWithBusinessDataIsNotMovedOut() {
        FormView edit = openFromTab();
        // Business data of u2 in this activity blocks the move-out with an error, before any
        // confirm is asked.
        save("oatr_reviewbusinessdata", "reviewactivity", act, "user", u2);
        ((EntryGrid) edit.getControl("entryentity")).selectRows(1);
        edit.click("moveoutcollaborator");
        assertEquals(List.of("error: 无法删除，协作人已产生业务数据。"), edit.getMessages());
        assertEquals(2, collaborators(edit).size());
        // The cached original list still holds u2, since nothing was removed.
        assertTrue(edit.getPageCache().get("originalMulColl").contains(String.valueOf(u2)));
    }
}
