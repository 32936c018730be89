/*
 * Opens the review object pickers and checks which objects they list. openTreePicker builds a list
 * parameter for oatr_reviewobjectf7, swaps its form id to the tree-and-list form, and passes the
 * activity and the collaboration flag as custom parameters. names sorts the row names, so the
 * checks do not depend on row order. The tests cover tree node selection, a tree without child
 * nodes, and the plain picker filtered by a data rule.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The review object pickers (tree-and-list picker and the plain one). */
class ReviewObjectPickerTest extends StandInTestBase {

    static ListView openTreePicker(long activityId, String collaborate) {
        ListShowParameter p = ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true);
        p.setFormId("oatr_reviewgrouptreelistf7");
        p.setCustomParam("activityId", activityId);
        p.setCustomParam("collaboration_flag", collaborate);
        return (ListView) FormView.open(p);
    }

    static List<String> names(ListView list) {
        return list.getRows().stream().map(r -> r.getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void treePickerListsTheActivitysObjectsOfTheUsersGroups() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 2);
        long g2 = group(act, "G2", 1);
        // o1 and o2 sit in groups, o3 has group 0, and x1 belongs to another activity; only o1 and
        // o2 are expected in the list.
        object(act, g1, "o1", "B", "A");
        object(act, g2, "o2", "B", "A");
        object(act, 0L, "o3", "A", "A");
        long other = activity("A2", "B", false);
        object(other, group(other, "G9", 1), "x1", "B", "A");

        ListView picker = openTreePicker(act, "0");
        TreeView tree = picker.getControl("treeview");
        // The tree opens focused on alreadyjoin, whose text carries the count 2 of grouped
        // objects.
        assertEquals("alreadyjoin", tree.getTreeState().getFocusNodeId());
        assertEquals("已加入盘点对象(2)", tree.getNodes().get(0).getText());
        assertEquals(List.of("o1", "o2"), names(picker));

        // Clicking a group node narrows the list to that group, and clicking alreadyjoin widens it
        // again.
        tree.clickNode(String.valueOf(g2));
        assertEquals(List.of("o2"), names(picker));
        tree.clickNode("alreadyjoin");
        assertEquals(List.of("o1", "o2"), names(picker));
    }

    @Test
    void treePickerWithoutUserGroupsListsAllTheActivitysObjects() {
        long act = activity("A1", "B", false);
        // User 1 is entered in G1 with flag "0" and made the current user; with collaboration flag
        // "1" the root node has no children.
        long g1 = group(act, "G1", 1, new Object[]{1L, "0"});
        object(act, g1, "o1", "B", "A");
        object(act, 0L, "o2", "A", "A");
        object(activity("A2", "B", false), 0L, "x1", "A", "A");
        RequestContext.get().setCurrUserId(1L);
        ListView picker = openTreePicker(act, "1");
        assertEquals(null, ((TreeView) picker.getControl("treeview")).getNodes().get(0).getChildren());
        // With no group nodes, the picker lists all of this activity's objects, grouped or not,
        // but not x1 from the other activity.
        assertEquals(List.of("o1", "o2"), names(picker));
    }

    @Test
    void plainPickerShowsOnlyRowsTheDataRuleAllows() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 1);
        long o1 = object(act, g1, "o1", "B", "A");
        object(act, g1, "o2", "B", "A");
        ListShowParameter p = ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true);
        // Without a data rule, both objects are listed.
        assertEquals(List.of("o1", "o2"), names((ListView) FormView.open(p)));

        // The rule admits only o1, and a fresh picker opened after setting it lists o1 alone.
        Host.setDataRule("oatr_reviewobject", new QFilter("id", "=", o1));
        ListView limited = (ListView) FormView.open(ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true));
        assertEquals(List.of("o1"), names(limited));
    }
}
