/*
 * Covers the checks shared by the activity detail pages: the review object tree on the group page,
 * data rules, the collaborator filter and guards on adding, saving and deleting groups. The group
 * page is opened through groupPage with flag "0" for the normal view or "1" for a collaborator,
 * and the tree is read from its custom control data. The tree has a joined node with one child per
 * group showing a count, plus a not-joined node only when the activity has a person scope. The
 * guard tests assert the exact message and that no child form opened or that the stored data
 * stayed the same.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.groupPage;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;
import kd.tdc.oatr.formplugin.web.common.ReviewToolMutexHelper;

/**
 * The shared checks of the activity pages and the review-object tree, as the object group page
 * (oatr_reviewobjecttreelist) and the object list run them.
 */
class ReviewActivityDetailCommonTest extends StandInTestBase {

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> tree(FormView view) {
        // The custom control data is a map whose "data" entry holds the top-level tree nodes.
        Map<String, Object> data = (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getData();
        return (List<Map<String, Object>>) data.get("data");
    }

    @SuppressWarnings("unchecked")
    static List<String> childTexts(Map<String, Object> node) {
        // Gives the "text" of each node under "children", in order.
        return ((List<Map<String, Object>>) node.get("children")).stream().map(c -> (String) c.get("text"))
                .collect(Collectors.toList());
    }

    @Test
    void treeCountsGroupsAndShowsNotJoinedOnlyWithPersonScope() {
        // The third argument true gives the activity a person scope; A2 below uses false and gets
        // no not-joined node.
        long act = activity("A1", "B", true);
        long g1 = group(act, "G1", 2);
        long g2 = group(act, "G2", 1);
        // The fourth argument is the review status; status A means not joined.
        object(act, g1, "o1", "B", "A");
        object(act, g1, "o2", "C", "A");
        object(act, g1, "o3", "A", "A"); // not joined status: not counted
        object(act, g2, "o4", "E", "A");
        // Group id 0 puts o5 in no group, and with status A it is the one not-joined object.
        object(act, 0L, "o5", "A", "A");

        List<Map<String, Object>> tree = tree(groupPage(act, "0"));
        assertEquals(2, tree.size());
        // Joined count 3 is o1, o2 and o4; G1 counts o1 and o2, and o3 in status A is left out.
        assertEquals("已加入盘点对象(3)", tree.get(0).get("text"));
        assertEquals(List.of("G1(2)", "G2(1)"), childTexts(tree.get(0)));
        assertEquals("notjoin", tree.get(1).get("id"));
        assertEquals("未加入盘点对象(1)", tree.get(1).get("text"));

        long act2 = activity("A2", "B", false);
        group(act2, "G3", 1);
        List<Map<String, Object>> noScope = tree(groupPage(act2, "0"));
        assertEquals(1, noScope.size());
        // Without a person scope only the joined node remains, and a group with no objects shows
        // (0).
        assertEquals(List.of("G3(0)"), childTexts(noScope.get(0)));
    }

    @Test
    void collaboratorTreeHoldsOnlyGroupsWhereTheUserIsActive() {
        long act = activity("A1", "B", false);
        group(act, "G1", 2, new Object[]{7L, "0"});
        group(act, "G2", 1, new Object[]{7L, "1"});
        RequestContext.get().setCurrUserId(7L);

        // User 7 is active ("1") only in G2, so only G2 is listed, and with no objects it shows
        // (0).
        assertEquals(List.of("G2(0)"), childTexts(tree(groupPage(act, "1")).get(0)));
    }

    @Test
    void dataRulesLimitTheGroupsAndTheCountedObjects() {
        long act = activity("A1", "B", true);
        long g1 = group(act, "G1", 2);
        group(act, "G2", 1);
        long o1 = object(act, g1, "o1", "B", "A");
        object(act, g1, "o2", "B", "A");
        object(act, 0L, "o3", "A", "A");
        // Data rules admit only g1 among groups and only o1 among objects, which also hides o3
        // from the not-joined count.
        Host.setDataRule("oatr_reviewgroup", new QFilter("id", "=", g1));
        Host.setDataRule("oatr_reviewobject", new QFilter("id", "=", o1));

        List<Map<String, Object>> tree = tree(groupPage(act, "0"));
        assertEquals("已加入盘点对象(1)", tree.get(0).get("text"));
        assertEquals(List.of("G1(1)"), childTexts(tree.get(0)));
        assertEquals("未加入盘点对象(0)", tree.get(1).get("text"));
    }

    @Test
    void endedActivityStopsAddingAGroup() {
        long act = activity("A1", "C", false);
        group(act, "G1", 1);
        ListView page = groupPage(act, "0");
        page.click("btnnewgroup");
        // Status C (ended) refuses a new group with an error, and no add form opens.
        assertEquals(List.of("error: 盘点活动状态为“进行中、待启动”，才能新增盘点组。"), page.getMessages());
        assertTrue(page.getChildren().isEmpty());
    }

    @Test
    void collaboratorWithoutActiveMembershipIsStopped() {
        long act = activity("A1", "B", false);
        // User 7 is a member only with flag "0", so the page asks to refresh and opens nothing.
        group(act, "G1", 1, new Object[]{7L, "0"});
        RequestContext.get().setCurrUserId(7L);
        ListView page = groupPage(act, "1");
        page.click("btnnewgroup");
        assertEquals(List.of("confirm: 你的权限已发生变更，无法继续操作，请刷新或重新打开页面。"), page.getMessages());
        assertTrue(page.getChildren().isEmpty());
    }

    @Test
    void collaboratorWithoutTheManagerItemCannotSaveAGroup() {
        long act = activity("A1", "B", false);
        group(act, "G1", 1, new Object[]{7L, "1"});
        RequestContext.get().setCurrUserId(7L);
        // Without the collaboratortool item the add form still opens, but saving is refused and
        // the group count stays 1.
        Host.denyPermission("collaboratortool");
        ListView page = groupPage(act, "1");
        page.click("btnnewgroup");
        FormView add = page.getChildren().get(0);
        assertEquals("oatr_colreviewgroup", add.getFormShowParameter().getFormId());
        add.setItemValue("name", "G2");
        add.click("save");
        assertEquals(List.of("confirm: 你的权限已发生变更，无法继续操作，请刷新或重新打开页面。"), add.getMessages());
        assertEquals(1, new HRBaseServiceHelper("oatr_reviewgroup").count(null));
    }

    @Test
    void groupLockedByAnotherUserIsNotDeleted() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 2);
        group(act, "G2", 1);
        long other = kd.tdc.oatr.formplugin.web.ReviewSeed.user("Lee");
        RequestContext.get().setCurrUserId(other);
        // Another user takes the modify lock on g1; the current user is then switched back to 1,
        // so the lock belongs to someone else.
        assertTrue(ReviewToolMutexHelper.requireMutex("oatr_reviewgroup", g1, "modify", new StringBuilder()));
        RequestContext.get().setCurrUserId(1L);

        ListView page = groupPage(act, "0");
        // The delete arrives as a click event on the tree's custom control, with a JSON payload
        // naming the group.
        page.sendCustomEvent("customcontrolap", "click", "{\"type\":\"delete\",\"id\":\"" + g1 + "\"}");
        assertEquals(List.of("tip: Lee 正在PC端编辑该记录，请稍后再试或联系系统管理员"), page.getMessages());
        // The tip names the user who holds the lock, and g1 is still stored.
        assertTrue(new HRBaseServiceHelper("oatr_reviewgroup").isExists(g1));
    }
}
