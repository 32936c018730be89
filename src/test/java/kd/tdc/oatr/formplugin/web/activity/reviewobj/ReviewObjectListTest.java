package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.activity;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.fileOrg;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.object;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.openList;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.save;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** H1: the review object list of an activity: rows, buttons, rechecks, form services and dialogs. */
class ReviewObjectListTest extends StandInTestBase {

    private long act;
    private long ann;
    private long bob;
    private long pool;

    @BeforeEach
    void seed() {
        act = activity("B", ",3,4,");
        long g1 = save("oatr_reviewgroup", "name", "G1", "number", "G1", "reviewactivity", act);
        long g2 = save("oatr_reviewgroup", "name", "G2", "number", "G2", "reviewactivity", act);
        ann = object(act, g1, "Ann", "C");
        bob = object(act, g2, "Bob", "D");
        pool = save("tdcs_talentpool", "name", "Pool 1");
    }

    private static List<String> names(ListView list) {
        return list.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private DynamicObject[] stored(String entity) {
        return new HRBaseServiceHelper(entity).query("reviewobject,talentpool,echelontarget",
                new QFilter[]{new QFilter("reviewactivity.id", "=", act)}, "reviewobject.name");
    }

    @Test
    void listsTheActivitysPermittedObjectsAndRecommendsThemToAPool() {
        long other = activity("B", "");
        object(other, save("oatr_reviewgroup", "name", "G3", "reviewactivity", other), "Dan", "C");
        object(act, 0L, "Cid", "A");
        long eve = object(act, new HRBaseServiceHelper("oatr_reviewobject").loadOne(ann).getLong("reviewgroup.id"), "Eve", "C");
        fileOrg(ann, 11L);
        fileOrg(bob, 12L);
        fileOrg(eve, 13L);
        Host.setPermittedOrgs(Arrays.asList(11L, 12L));

        ListView list = openList(act, "oatr_reviewobject");
        assertEquals(Arrays.asList("Ann", "Bob"), names(list));
        assertTrue(list.getControl("startsupereval").isVisible());
        assertFalse(list.getControl("joinreviewobj").isVisible());
        assertFalse(list.getControl("addreviewobj").isVisible());

        list.selectRows(ann, bob);
        list.click("recommendtalent");
        FormView dialog = lastChild(list);
        assertEquals("oatr_batchtopool", dialog.getFormShowParameter().getFormId());
        dialog.setItemValue("talentpool", pool, 0);
        dialog.setItemValue("talentpool", pool, 1);
        dialog.click("confirm");

        DynamicObject[] records = stored("oatr_topool");
        assertEquals(2, records.length);
        assertEquals(ann, records[0].getLong("reviewobject.id"));
        assertEquals("1", list.getBillList().getCellValue(0, "rectalentpoolnum"));
    }

    @Test
    void buttonsFollowTheActivityStatus() {
        update("oatr_reviewactivity", act, "activitystatus", "A");
        ListView waiting = openList(act, "oatr_reviewgroup");
        assertFalse(waiting.getControl("startsupereval").isVisible());
        assertTrue(waiting.getControl("changegroup").isVisible());
        assertFalse(waiting.getControl("bartalentpool").isVisible());

        update("oatr_reviewactivity", act, "activitystatus", "C", "comprehensiveeval", "3");
        ListView ended = openList(act, "oatr_reviewobject");
        assertFalse(ended.getControl("changegroup").isVisible());
        assertTrue(ended.getControl("tblpreviewmap").isVisible());
        assertFalse(ended.getControl("bartalentechelon").isVisible());
    }

    @Test
    void operationsRecheckTheActivityItsConfigurationAndTheObjects() {
        ListView list = openList(act, "oatr_reviewobject");
        update("oatr_reviewobject", bob, "reviewstatus", "E");
        list.selectRows(ann, bob);
        list.click("recommendechelon");
        assertEquals("error: “Bob”的盘点已终止，不允许推荐至继任梯队。", lastMessage(list));

        update("oatr_reviewactivity", act, "comprehensiveeval", "4");
        list.click("recommendtalent");
        assertEquals("error: 盘点活动未配置“推荐至储备池”，无法操作。", lastMessage(list));

        update("oatr_reviewactivity", act, "activitystatus", "A");
        list.click("previewmap");
        assertEquals("error: 请先启动活动，才能查看宫格分布。", lastMessage(list));

        new HRBaseServiceHelper("oatr_reviewactivity").delete(act);
        list.click("donothing_urge");
        assertEquals("error: 数据已不存在，无法继续操作，请刷新页面。", lastMessage(list));
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    void startsSuperiorEvaluationAndUrgesThroughTheFormServices() {
        long boss = save("hrpi_employee", "name", "Boss");
        update("oatr_reviewobject", ann, "superevalemp", boss);
        ListView list = openList(act, "oatr_reviewobject");
        list.selectRows(ann, bob);
        list.click("donothing_startsupereval");
        FormView confirm = lastChild(list);
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("validnum"));
        confirm.returnDataToParent(Collections.singletonMap("iscofirm", Boolean.TRUE));
        confirm.close();
        assertEquals("A", new HRBaseServiceHelper("oatr_reviewobject").loadOne(ann).getString("superevalstatus"));
        assertEquals("", new HRBaseServiceHelper("oatr_reviewobject").loadOne(bob).getString("superevalstatus"));

        list.selectRows(ann, bob);
        list.click("donothing_urge");
        assertTrue(lastMessage(list).startsWith("confirm: 共选择2条数据，其中1条可督促"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 已督促1人。", lastMessage(list));
    }

    @Test
    void echelonDialogAndSingleRowLinksSaveTheirReturns() {
        long target = save("echelontarget", "name", "Managers");
        ListView list = openList(act, "oatr_reviewobject");
        list.selectRows(ann, bob);
        list.click("recommendechelon");
        FormView dialog = lastChild(list);
        dialog.setItemValue("echelontarget", target, 1);
        dialog.click("confirm");
        assertEquals("success: 推荐至继任梯队成功。", lastMessage(list));
        DynamicObject[] echelons = stored("oatr_toechelon");
        assertEquals(1, echelons.length);
        assertEquals(bob, echelons[0].getLong("reviewobject.id"));

        list.clickHyperLink("rectalentpoolnum", 0);
        FormView single = lastChild(list);
        assertEquals("oatr_singletopool", single.getFormShowParameter().getFormId());
        single.setItemValue("talentpool", pool, 0);
        single.click("confirm");
        assertEquals(1, stored("oatr_topool").length);
        assertEquals("1", list.getBillList().getCellValue(0, "rectalentpoolnum"));
    }
}
