/*
 * Tests the tree list of an activity's review objects, whose root holds a joined node with one
 * child per group plus, from some pages, a not-joined node. Each node label carries a count, and
 * selecting, searching or refreshing a node writes "nodeId" and "groupId" into the list's custom
 * parameters, which then decide the rows shown. texts and param only read the tree and those
 * parameters. The tests also cover hiding the new button for an ended activity and the refresh
 * request raised when a clicked group has been deleted.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The review-object tree list (the activity's "review process" page). */
class ReviewObjectTreeListTest extends StandInTestBase {

    /**
     * Labels only, in the tree's own order, so the assertions check both the counts and the
     * ordering.
     */
    private static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /**
     * Reads the current filter that the tree writes into the list's show parameter.
     */
    private static Object param(ListView list, String key) {
        return list.getFormShowParameter().getCustomParam(key);
    }

    @Test
    void groupNodeChoosesItsGroupAndRefreshRebuildsTheTree() {
        long act = activity("A1", "B", true);
        long g1 = group(act, "G1", 2);
        long g2 = group(act, "G2", 1);
        object(act, g1, "o1", "B", "A");
        object(act, g1, "o2", "C", "A");
        object(act, g2, "o3", "B", "A");
        // Group 0 puts o4 in no group; from the object page it counts neither in the joined total
        // of 3 nor in the rows.
        object(act, 0L, "o4", "A", "A");

        ListView list = ReviewObjectSeed.openList(act, "oatr_reviewobject");
        TreeView tree = list.getControl("treeview");
        TreeNode root = tree.getNodes().get(0);
        // opened from the object page: no "not joined" node
        assertEquals(List.of("已加入盘点对象(3)"), texts(root.getChildren()));
        // Counts per group: G1 has o1 and o2, G2 has o3.
        assertEquals(List.of("G1(2)", "G2(1)"), texts(tree.getNode("alreadyjoin").getChildren()));
        assertEquals("alreadyjoin", param(list, "nodeId"));
        // With the joined node selected at open, groupId lists every group in order, g1 then g2.
        assertEquals(List.of(g1, g2), param(list, "groupId"));

        assertEquals(List.of("o1", "o2", "o3"), ReviewObjectChangeTest.names(list));

        tree.clickNode(String.valueOf(g1));
        assertEquals(String.valueOf(g1), param(list, "nodeId"));
        assertEquals(List.of(g1), param(list, "groupId"));
        assertEquals(List.of("o1", "o2"), ReviewObjectChangeTest.names(list));

        // searching a name goes to its node; an empty search stays on the current node
        tree.search("G2");
        // Searching "G2" selects that node, so groupId narrows to g2 alone.
        assertEquals(List.of(g2), param(list, "groupId"));
        tree.search("");
        // The empty search keeps G2 selected, so only o3 is listed.
        assertEquals(List.of("o3"), ReviewObjectChangeTest.names(list));

        // refreshing the hidden root falls back to "alreadyjoin"
        tree.refreshNode("root");
        assertEquals("alreadyjoin", param(list, "nodeId"));
        assertEquals(List.of(g1, g2), param(list, "groupId"));

        // The new group holds no objects; it appears only after the refresh button rebuilds the
        // tree, as G3(0).
        long g3 = group(act, "G3", 0);
        list.click("refresh");
        assertEquals(List.of("G1(2)", "G2(1)", "G3(0)"), texts(tree.getNode("alreadyjoin").getChildren()));
    }

    @Test
    void otherPagesShowTheNotJoinedNodeAndHideGroupButtonsOfEndedActivities() {
        long act = activity("A1", "C", true);
        group(act, "G1", 1);
        object(act, 0L, "o1", "A", "A");
        ListView list = ReviewObjectSeed.openList(act, "oatr_reviewgroup");
        TreeNode root = ((TreeView) list.getControl("treeview")).getNodes().get(0);
        // Opened from the group page, the root gains the not-joined node: o1 has no group, so the
        // counts are 0 joined and 1 not joined.
        assertEquals(List.of("已加入盘点对象(0)", "未加入盘点对象(1)"), texts(root.getChildren()));
        // The activity is seeded with status "C" here; the new button is hidden while the edit
        // button stays visible.
        assertEquals(false, list.getControl("btnnew").isVisible());
        assertEquals(true, list.getControl("btnedit").isVisible());
    }

    @Test
    void aGroupDeletedMeanwhileAsksForARefresh() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 2);
        group(act, "G2", 1);
        ListView list = ReviewObjectSeed.openList(act, "oatr_reviewobject");
        // The tree was built before the delete, so g1's node is stale when it is clicked.
        new HRBaseServiceHelper("oatr_reviewgroup").delete(g1);
        TreeView tree = list.getControl("treeview");
        KDBizException e = assertThrows(KDBizException.class, () -> tree.clickNode(String.valueOf(g1)));
        assertEquals("盘点组不存在，请刷新页面。", e.getMessage());
        // From the object page no not-joined node exists even after the failed click.
        assertNull(tree.getNode("notjoin"));
    }
}
