/*
 * Drives the group tree that a custom control shows beside the review object list, by sending it
 * tree events and reading back what the page sent to the control. sent returns the control's data
 * map, and groupTexts takes the labels of the first node's children. event posts a treeEvent JSON
 * with a type and a node id, and param reads the page's custom show parameters. The first test
 * walks through selection, search, add, edit and delete in one sequence, so each step starts from
 * the tree state the previous step left. The second test covers the refusals.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.activity;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.groupPage;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.object;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The custom group tree beside the object list (oatr_reviewobjecttreelist). */
class ReviewObjectGroupTreeListTest extends StandInTestBase {

    @SuppressWarnings("unchecked")
    static Map<String, Object> sent(ListView page) {
        // The control's data is cast to a map, and the tests read keys such as eventName, data and
        // activeKey from it.
        return (Map<String, Object>) ((CustomControl) page.getControl("customcontrolap")).getData();
    }

    @SuppressWarnings("unchecked")
    static List<String> groupTexts(ListView page) {
        // data holds the tree nodes: the group nodes are the children of the first node, and each
        // text shows the group name with its object count in brackets.
        List<Map<String, Object>> data = (List<Map<String, Object>>) sent(page).get("data");
        return ((List<Map<String, Object>>) data.get(0).get("children")).stream().map(c -> (String) c.get("text"))
                .collect(Collectors.toList());
    }

    static void event(ListView page, String type, Object id) {
        // The JSON is built by string concatenation, so an id is sent in its String.valueOf form,
        // for example {"type":"click","id":"root"}.
        page.sendCustomEvent("customcontrolap", "treeEvent", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}");
    }

    static Object param(ListView page, String key) {
        return page.getFormShowParameter().getCustomParam(key);
    }

    @Test
    void selectSearchAddEditAndDeleteGroups() {
        long act = activity("A1", "B", false);
        long ann = user("Ann");
        long bob = user("Bob");
        // Team A gets two collaborators, so its label later reads Ann,Bob; Team B and Other get
        // none.
        long g1 = group(act, "Team A", 3, new Object[]{ann, "1"}, new Object[]{bob, "0"});
        long g2 = group(act, "Team B", 2);
        long g3 = group(act, "Other", 1);
        // o1 in Team A and o2 in Other give the counts 1, 0 and 1 shown in the tree.
        object(act, g1, "o1", "B", "A");
        object(act, g3, "o2", "C", "A");

        ListView page = groupPage(act, "0");
        assertEquals("loadData", sent(page).get("eventName"));
        assertEquals(List.of("Team A(1)", "Team B(0)", "Other(1)"), groupTexts(page));
        assertEquals(List.of("o1", "o2"), ReviewObjectChangeTest.names(page));

        // choosing a node: its group, its objects and its collaborators
        event(page, "click", g1);
        // Clicking a group stores its id as a one-element list under groupId and narrows the list
        // to that group's objects.
        assertEquals(List.of(g1), param(page, "groupId"));
        assertEquals(List.of("o1"), ReviewObjectChangeTest.names(page));
        assertEquals("Ann,Bob", ((Label) page.getControl("lblcollaborator")).getText());
        assertTrue(page.getControl("flextopinfo").isVisible());
        // Clicking root sets nodeId to alreadyjoin and hides the top info panel again.
        event(page, "click", "root");
        assertEquals("alreadyjoin", param(page, "nodeId"));
        assertFalse(page.getControl("flextopinfo").isVisible());

        // repeated presses step through the matches, then start over
        TreeView searchBox = page.getControl("treeview");
        // "Team" matches Team A and Team B, and each repeated search moves to the next match, so
        // g1, g2 and then g1 again become active; the active group also becomes the groupId
        // filter.
        searchBox.search("Team");
        assertEquals(String.valueOf(g1), sent(page).get("activeKey"));
        searchBox.search("Team");
        assertEquals(String.valueOf(g2), sent(page).get("activeKey"));
        assertEquals(List.of(g2), param(page, "groupId"));
        searchBox.search("Team");
        assertEquals(String.valueOf(g1), sent(page).get("activeKey"));
        // An empty search returns the active node to alreadyjoin.
        searchBox.search("");
        assertEquals("alreadyjoin", sent(page).get("activeKey"));

        // add: the group form opens for the activity; the tree is rebuilt on the new group
        page.click("btnnewgroup");
        // The group form is the page's first child and receives the activity id as a custom
        // parameter.
        FormView add = page.getChildren().get(0);
        assertEquals("oatr_reviewgroup", add.getFormShowParameter().getFormId());
        assertEquals(act, (Long) add.getFormShowParameter().getCustomParam("activityId"));
        add.setItemValue("name", "New");
        add.setItemValue("reviewactivity", act);
        add.click("save");
        Object newId = add.getModel().getDataEntity().getPkValue();
        // After the new pk is returned and the form closes, the tree lists New(0) at the end and
        // nodeId holds the new id.
        add.returnDataToParent(newId);
        add.close();
        assertEquals(List.of("Team A(1)", "Team B(0)", "Other(1)", "New(0)"), groupTexts(page));
        assertEquals(String.valueOf(newId), param(page, "nodeId"));

        // edit: the stored group opens; the tree is rebuilt after it closes
        event(page, "edit", g3);
        // The edit form is the page's second child and is loaded with g3's stored record.
        FormView edit = page.getChildren().get(1);
        assertEquals(g3, edit.getModel().getDataEntity().getLong("id"));
        edit.setItemValue("name", "Others");
        edit.click("save");
        edit.close();
        // After the close, the tree shows the new name with an unchanged count, and g3 is the
        // active key.
        assertEquals(List.of("Team A(1)", "Team B(0)", "Others(1)", "New(0)"), groupTexts(page));
        assertEquals(String.valueOf(g3), sent(page).get("activeKey"));

        // delete: an empty group goes, the tree falls back to "alreadyjoin"
        event(page, "delete", g2);
        // g2 holds no objects, so it is removed from storage and dropped from the tree, and the
        // node falls back to alreadyjoin.
        assertFalse(new HRBaseServiceHelper("oatr_reviewgroup").isExists(g2));
        assertEquals("success: 删除成功。", lastMessage(page));
        assertEquals(List.of("Team A(1)", "Others(1)", "New(0)"), groupTexts(page));
        assertEquals("alreadyjoin", param(page, "nodeId"));
    }

    @Test
    void groupsWithObjectsOrTheLastGroupAreNotDeleted() {
        long act = activity("A1", "B", false);
        long g1 = group(act, "G1", 2);
        long g2 = group(act, "G2", 1);
        object(act, g1, "o1", "B", "A");
        ListView page = groupPage(act, "0");
        // g1 holds o1, so deleting it is refused with the first message.
        event(page, "delete", g1);
        assertEquals("error: 无法删除，盘点组中已有盘点对象。", page.getMessages().get(0));

        // g1 is removed straight from storage behind the page, which leaves g2 as the activity's
        // only group, so the next delete is refused.
        new HRBaseServiceHelper("oatr_reviewgroup").delete(g1);
        event(page, "delete", g2);
        assertEquals("error: 无法删除，盘点活动下至少有一个盘点组。", page.getMessages().get(1));
        // Editing g1, which no longer exists, reports an error and opens no form.
        event(page, "edit", g1);
        assertEquals("error: 盘点组不存在，请刷新页面。", page.getMessages().get(2));
        assertTrue(page.getChildren().isEmpty());
    }
}
