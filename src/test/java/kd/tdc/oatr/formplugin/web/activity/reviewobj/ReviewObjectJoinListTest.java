/*
 * Covers two buttons of the group list page: adding talent files to the selected group and joining
 * ungrouped objects to a chosen group. seed gives each test an activity whose group G1 holds Ann
 * in status C. clickGroup posts a tree click, because a node must be chosen before a button is
 * pressed. objectsOf reads a group's members back from storage. The tests drive the child pickers
 * that the buttons open, then check stored objects, business data records and page messages.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.groupPage;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.update;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.activity;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.object;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Adding talent files to a group, and joining objects to a group. */
class ReviewObjectJoinListTest extends StandInTestBase {

    private long act;
    private long g1;

    @BeforeEach
    void seed() {
        act = activity("B", "");
        g1 = save("oatr_reviewgroup", "name", "G1", "number", "G1", "reviewactivity", act);
        object(act, g1, "Ann", "C");
    }

    /**
     * Sends the same click treeEvent the tree control emits, selecting the node with the given id.
     */
    private static void clickGroup(ListView list, String nodeId) {
        list.sendCustomEvent("customcontrolap", "treeEvent", "{\"type\":\"click\",\"id\":\"" + nodeId + "\"}");
    }

    private static long talentFile(String name) {
        // Each talent file is linked to an employee, an assignment and a post relation, each saved
        // with the flag values shown; the test expects both such files to be listed by the picker.
        long employee = save("hrpi_employee", "name", name, "empnumber", "E-" + name);
        return save("tdcs_talentfile", "name", name, "number", "T-" + name, "employee", employee, "datastatus", "1",
                "assignment", save("hrpi_assignment", "isprimary", "1", "assignmentstatus", "1", "isdeleted", "0"),
                "empposrel", save("hrpi_empposorgrel", "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0"));
    }

    private List<String> objectsOf(long group) {
        // Returns "name status" strings for the group's objects sorted by name, for example "Ann
        // C".
        return java.util.Arrays.stream(new HRBaseServiceHelper("oatr_reviewobject").query("name,reviewstatus",
                new QFilter[]{new QFilter("reviewgroup.id", "=", group)}, "name"))
                .map(o -> o.getString("name") + " " + o.getString("reviewstatus")).collect(Collectors.toList());
    }

    @Test
    void addingTalentFilesShowsTheLicenceNoticeAndCreatesNoObjects() {
        long f1 = talentFile("Kim");
        long f2 = talentFile("Lou");
        ListView list = groupPage(act, "0");
        clickGroup(list, String.valueOf(g1));
        // The add button needs a group node to be selected, which the click on g1 provides.
        list.click("donothing_addreviewobj");

        ListView files = (ListView) lastChild(list);
        assertEquals("tdcs_talentfile", files.getBillFormId());
        assertEquals(2, files.getRows().size());
        files.selectRows(f1, f2);
        files.click("btnok");

        // Confirming the files opens a licence notice instead of creating objects, so G1 still
        // holds only Ann.
        FormView notice = lastChild(list);
        assertEquals("hbp_certnotice", notice.getFormShowParameter().getFormId());
        assertTrue(((String) notice.getFormShowParameter().getCustomParam("message")).contains("许可校验未通过"));
        assertEquals(List.of("Ann C"), objectsOf(g1));
    }

    @Test
    void joiningObjectsRunsTheJoinWithTheChosenGroupAndRefreshes() {
        long g2 = save("oatr_reviewgroup", "name", "G2", "number", "G2", "reviewactivity", act);
        // Group id 0 leaves Cid, Dan and Eve ungrouped in status A, so the notjoin node lists all
        // three.
        long cid = object(act, 0L, "Cid", "A");
        long dan = object(act, 0L, "Dan", "A");
        long eve = object(act, 0L, "Eve", "A");
        ListView list = groupPage(act, "0");
        clickGroup(list, "notjoin");
        assertEquals(3, list.getRows().size());
        list.selectRows(cid, dan, eve);

        list.click("donothing_joinreviewobj");
        ListView groups = (ListView) lastChild(list);
        assertEquals(2, groups.getRows().size());
        // Cancelling the group picker keeps the three rows selected and writes no business data
        // record.
        groups.click("btncancel");
        assertEquals(3, list.getBillList().getSelectedRows().size());
        assertEquals(0, new HRBaseServiceHelper("oatr_reviewbusinessdata").count(new QFilter[0]));

        update("oatr_reviewobject", eve, "reviewgroup", g1, "reviewstatus", "C"); // someone joins Eve to G1 meanwhile
        // Eve now belongs to G1 while the page still has her selected, so the join is expected to
        // reject her based on her stored group.
        list.click("donothing_joinreviewobj");
        groups = (ListView) lastChild(list);
        groups.selectRows(g2);
        groups.click("btnok");
        // Cid and Dan join G2 as objects in progress; Eve, already in a group, fails and stays in G1
        assertEquals(List.of("Cid C", "Dan C"), objectsOf(g2));
        assertEquals(List.of("Ann C", "Eve C"), objectsOf(g1));
        // Eve's failure is reported as one operation message that names her and G1.
        assertEquals("operation: donothing_joinreviewobj failed “Eve”已加入“G1”盘点组。", lastMessage(list));
        // After the join, the selection is cleared and notjoin is empty, since all three objects
        // now belong to a group; the run writes one business data record.
        assertEquals(0, list.getBillList().getSelectedRows().size());
        assertTrue(list.getRows().isEmpty());
        assertEquals(1, new HRBaseServiceHelper("oatr_reviewbusinessdata").count(new QFilter[0]));
    }

    // adding outside a group node; joining objects deleted meanwhile
    @Test
    void addingOutsideAGroupOrJoiningDeletedObjectsIsRefused() {
        long cid = object(act, 0L, "Cid", "A");
        ListView list = groupPage(act, "0");
        // alreadyjoin is not a group node, so adding files is refused.
        clickGroup(list, "alreadyjoin");
        list.click("donothing_addreviewobj");
        assertEquals("error: 请在左侧导航选择需要加入的盘点组。", lastMessage(list));

        clickGroup(list, "notjoin");
        list.selectRows(cid);
        // Cid is deleted after being selected, so the join finds no stored record, reports an
        // error and opens no group picker.
        new HRBaseServiceHelper("oatr_reviewobject").delete(cid);
        list.click("donothing_joinreviewobj");
        assertEquals("error: 数据已不存在，无法继续操作，请刷新页面。", lastMessage(list));
        assertTrue(list.getChildren().isEmpty());
    }
}
