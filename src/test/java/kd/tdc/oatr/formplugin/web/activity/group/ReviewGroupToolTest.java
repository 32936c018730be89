package kd.tdc.oatr.formplugin.web.activity.group;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.groupPage;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.load;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The group tab of an activity (the normal, non-collaboration page). */
class ReviewGroupToolTest extends StandInTestBase {

    /** The tab as the activity's collaboration-and-tool page embeds it. */
    static FormView openTab(long activityId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_reviewgroup_layout");
        p.setCustomParam("activityId", activityId);
        p.setCustomParam("collaboration_flag", "0");
        return FormView.open(p);
    }

    static BillList list(FormView tab) {
        return tab.getControl("reviewgroupbilllist");
    }

    long me;
    long u2;
    long act;
    long g1;
    long g2;

    /** G2 (sortnum 2, listed first, no collaborator) and G1 (me active, u2 stopped; one joined object); O2 in no group. */
    FormView seededTab() {
        me = ReviewGroupEditTest.user("ME");
        u2 = ReviewGroupEditTest.user("U2");
        RequestContext.get().setCurrUserId(me);
        act = activity("A1", "B", false);
        g1 = group(act, "G1", 1, new Object[]{me, "1"}, new Object[]{u2, "0"});
        g2 = group(act, "G2", 2);
        object(act, g1, "O1", "C", "A");
        object(act, 0L, "O2", "A", "A");
        return openTab(act);
    }

    @Test
    void groupsWithCountsAddDeleteLinksAndStatus() {
        FormView tab = seededTab();
        BillList list = list(tab);
        assertEquals(3, list.getRows().size());
        assertEquals("G2", list.getRows().get(0).getString("number"));
        // G2: no joined object, no collaborator; G1: one object, seen by each collaborator
        assertEquals("0", list.getCellValue(0, "groupreviewobjnum"));
        assertEquals("", list.getCellValue(0, "reviewobjnum"));
        assertEquals(1, list.getCellValue(1, "groupreviewobjnum"));
        assertEquals(1, list.getCellValue(2, "reviewobjnum"));

        // the count links open the object list popup
        list.clickHyperLink("groupreviewobjnum", 1);
        assertEquals("oatr_reviewobjlistpop", lastChild(tab).getFormId());
        assertEquals(1, lastChild(tab).getModel().getEntryRowCount("entryentity"));
        list.clickHyperLink("reviewobjnum", 2);
        assertEquals("U2盘点对象清单", lastChild(tab).getFormShowParameter().getCaption());

        // add: the group form opens for the activity; its save comes back and the list grows
        tab.click("donothing_new");
        FormView added = lastChild(tab);
        assertEquals("oatr_reviewgroup", added.getFormId());
        added.setItemValue("number", "G3");
        added.setItemValue("name", "G3");
        added.click("save");
        added.close();
        assertEquals(4, list.getRows().size());
        long g3 = list.getRows().stream().filter(r -> "G3".equals(r.getString("number"))).findFirst().get().getLong("id");
        assertEquals(act, load("oatr_reviewgroup", g3).getLong("reviewactivity.id"));

        // delete the selected group
        list.selectRows(g3);
        tab.click("donothing_delete");
        assertTrue(tab.getMessages().contains("success: 删除成功。"));
        assertNull(load("oatr_reviewgroup", g3));

        // stop, then enable, the collaborators of G1
        list.selectRows(g1);
        tab.click("stopcolla");
        assertEquals(List.of("0", "0"), statuses(g1));
        list.selectRows(g1);
        tab.click("enablecolla");
        assertEquals(List.of("1", "1"), statuses(g1));
    }

    @Test
    void anEndedActivityRefusesAddingAndMaintainingByTheOperationsName() {
        FormView tab = seededTab();
        update("oatr_reviewactivity", act, "activitystatus", "C");
        tab.click("donothing_new");
        list(tab).selectRows(g1);
        tab.click("maintain_collaborator");
        assertEquals(List.of("error: 盘点活动状态为“进行中、待启动”，才能新增。",
                "error: 盘点活动状态为“进行中、待启动”，才能维护协作人员。"), tab.getMessages());
        assertTrue(tab.getChildren().isEmpty());
    }

    static List<String> statuses(long groupId) {
        return load("oatr_reviewgroup", groupId).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("colstatus")).toList();
    }

    @Test
    void maintainingTwoGroupsHoldsThemUntilTheDialogReturns() {
        FormView tab = seededTab();
        BillList list = list(tab);
        // nothing selected: a tip, no dialog
        tab.click("maintain_collaborator");
        assertEquals("tip: 请选择要执行的数据。", tab.getMessages().get(0));
        assertTrue(tab.getChildren().isEmpty());

        list.selectRows(g1, g2);
        tab.click("maintain_collaborator");
        FormView dialog = lastChild(tab);
        assertEquals("oatr_maintaincollaborator", dialog.getFormId());
        // only users in exactly both groups are offered: nobody here
        assertEquals(0, dialog.getModel().getEntryRowCount("entryentity_collaborator"));
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity_group"));

        // a held group can't be deleted meanwhile
        list.selectRows(g2);
        tab.click("donothing_delete");
        assertEquals("tip: ME 正在PC端编辑该记录，请稍后再试或联系系统管理员", tab.getMessages().get(1));
        list.selectRows(g1, g2);

        // the dialog returns: u2 added to both groups as active; the mutex is freed
        dialog.returnDataToParent("[{\"groupId\":" + g1 + ",\"userId\":" + u2 + ",\"userStatus\":\"1\",\"operate\":\"1\"},"
                + "{\"groupId\":" + g2 + ",\"userId\":" + u2 + ",\"userStatus\":\"1\",\"operate\":\"1\"}]");
        dialog.close();
        assertTrue(tab.getMessages().contains("success: 操作成功。"));
        assertEquals(List.of("1", "1"), statuses(g1));
        assertEquals(List.of("1"), statuses(g2));
        assertEquals(2, load("oatr_reviewactivity", act).getInt("collaboratornum"));
        list.selectRows(g2);
        tab.click("donothing_delete");
        assertEquals(1, tab.getMessages().stream().filter(m -> m.startsWith("tip: ME 正在")).count());
        assertNull(load("oatr_reviewgroup", g2));
    }

    @Test
    void deleteAndMaintainRefuseAnEmptySelectionAndAHeldGroupAnywhereInIt() {
        FormView tab = seededTab();
        BillList list = list(tab);
        tab.click("donothing_delete");
        assertEquals("tip: 请选择要执行的数据。", lastMessage(tab));

        list.selectRows(g2);
        tab.click("maintain_collaborator");
        // G2 is held by the open dialog: selected after G1, it stops both the delete and a second dialog
        list.selectRows(g1, g2);
        tab.click("donothing_delete");
        assertEquals("tip: ME 正在PC端编辑该记录，请稍后再试或联系系统管理员", lastMessage(tab));
        assertNotNull(load("oatr_reviewgroup", g1));
        tab.click("maintain_collaborator");
        assertEquals("tip: ME 正在PC端编辑该记录，请稍后再试或联系系统管理员", lastMessage(tab));
        assertEquals(1, tab.getChildren().size());
    }

    @Test
    void theCollaborationPageListsOnlyTheUsersActiveGroupsWhileTheManagerItemHolds() {
        seededTab();
        // object group page -> "more" -> the collaboration group page embedded in its tool page
        FormView groupPage = groupPage(act, "1");
        groupPage.click("btnmore");
        FormView tab = lastChild(lastChild(groupPage));
        assertEquals("oatr_colrevgroup_layout", tab.getFormId());
        BillList list = list(tab);
        assertEquals(List.of(g1, g1), list.getRows().stream().map(r -> r.getLong("id")).toList());

        list.selectRows(g1);
        tab.click("stopcolla");
        assertEquals(List.of("0", "0"), statuses(g1));
        // now stopped, the user sees no group and no longer holds the collaborator tool: operations are refused
        assertTrue(list.getRows().isEmpty());
        tab.click("maintain_collaborator");
        assertEquals("confirm: 你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", lastMessage(tab));
        assertFalse(tab.getMessages().contains("tip: 请选择要执行的数据。"));
        assertEquals(List.of("0", "0"), statuses(g1));
    }
}
