/*
 * Exercises the review object list of one activity through its page: which rows and buttons
 * appear, the checks each operation runs against stored data, and the dialogs and form services
 * the buttons open. seed gives each test an activity in status B with the evaluation setting
 * ",3,4,", groups G1 and G2 holding Ann (status C) and Bob (status D), and one talent pool. Tests
 * change stored records through update or the service helper. They then press buttons and read
 * lastMessage, child forms, list cells or stored rows.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.activity;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.fileOrg;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.object;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.openList;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.save;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisDivideScaleInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisValueTypeInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The review object list of an activity: rows, buttons, rechecks, form services and dialogs. */
class ReviewObjectListTest extends StandInTestBase {

    private long act;
    private long ann;
    private long bob;
    private long pool;

    @BeforeEach
    void seed() {
        // Under status B and ",3,4,", recommending both to a pool and to an echelon is accepted in
        // the tests below.
        act = activity("B", ",3,4,");
        long g1 = save("oatr_reviewgroup", "name", "G1", "number", "G1", "reviewactivity", act);
        long g2 = save("oatr_reviewgroup", "name", "G2", "number", "G2", "reviewactivity", act);
        ann = object(act, g1, "Ann", "C");
        bob = object(act, g2, "Bob", "D");
        pool = save("tdcs_talentpool", "name", "Pool 1");
    }

    /**
     * Names of the rows the list currently shows, in the list's own order.
     */
    private static List<String> names(ListView list) {
        return list.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    /**
     * Reads this activity's stored recommendation rows ordered by object name, so Ann's row comes
     * before Bob's when both exist.
     */
    private DynamicObject[] stored(String entity) {
        return new HRBaseServiceHelper(entity).query("reviewobject,talentpool,echelontarget",
                new QFilter[]{new QFilter("reviewactivity.id", "=", act)}, "reviewobject.name");
    }

    @Test
    void listsTheActivitysPermittedObjectsAndRecommendsThemToAPool() {
        // Dan belongs to another activity, Cid has group 0, and Eve shares Ann's group but gets
        // file org 13; none of the three may appear in the list.
        long other = activity("B", "");
        object(other, save("oatr_reviewgroup", "name", "G3", "reviewactivity", other), "Dan", "C");
        object(act, 0L, "Cid", "A");
        long eve = object(act, new HRBaseServiceHelper("oatr_reviewobject").loadOne(ann).getLong("reviewgroup.id"), "Eve", "C");
        fileOrg(ann, 11L);
        fileOrg(bob, 12L);
        fileOrg(eve, 13L);
        // Only orgs 11 and 12 are permitted, so Ann (11) and Bob (12) remain while Eve (13) is
        // filtered out.
        Host.setPermittedOrgs(Arrays.asList(11L, 12L));

        ListView list = openList(act, "oatr_reviewobject");
        assertEquals(Arrays.asList("Ann", "Bob"), names(list));
        // On the object page the superior evaluation button is shown, while join and add stay
        // hidden.
        assertTrue(list.getControl("startsupereval").isVisible());
        assertFalse(list.getControl("joinreviewobj").isVisible());
        assertFalse(list.getControl("addreviewobj").isVisible());

        list.selectRows(ann, bob);
        list.click("recommendtalent");
        FormView dialog = lastChild(list);
        assertEquals("oatr_batchtopool", dialog.getFormShowParameter().getFormId());
        // Each selected row is given the pool: row 0 is Ann and row 1 is Bob.
        dialog.setItemValue("talentpool", pool, 0);
        dialog.setItemValue("talentpool", pool, 1);
        dialog.click("confirm");

        // Two recommendation records are stored; sorted by object name, the first belongs to Ann,
        // and Ann's pool-count cell reads 1.
        DynamicObject[] records = stored("oatr_topool");
        assertEquals(2, records.length);
        assertEquals(ann, records[0].getLong("reviewobject.id"));
        assertEquals("1", list.getBillList().getCellValue(0, "rectalentpoolnum"));
    }

    @Test
    void buttonsFollowTheActivityStatus() {
        // Status A, opened on the group page, hides superior evaluation and the talent pool bar
        // but shows changegroup.
        update("oatr_reviewactivity", act, "activitystatus", "A");
        ListView waiting = openList(act, "oatr_reviewgroup");
        assertFalse(waiting.getControl("startsupereval").isVisible());
        assertTrue(waiting.getControl("changegroup").isVisible());
        assertFalse(waiting.getControl("bartalentpool").isVisible());

        // Status C with the setting "3" hides changegroup and the echelon bar and shows the map
        // preview button.
        update("oatr_reviewactivity", act, "activitystatus", "C", "comprehensiveeval", "3");
        ListView ended = openList(act, "oatr_reviewobject");
        assertFalse(ended.getControl("changegroup").isVisible());
        assertTrue(ended.getControl("tblpreviewmap").isVisible());
        assertFalse(ended.getControl("bartalentechelon").isVisible());
    }

    @Test
    void operationsRecheckTheActivityItsConfigurationAndTheObjects() {
        // The list is opened before any change, so each later click has to act on the changed
        // stored records rather than on what the page loaded.
        ListView list = openList(act, "oatr_reviewobject");
        // Bob in status E is refused for echelon recommendation, and the message names him.
        update("oatr_reviewobject", bob, "reviewstatus", "E");
        list.selectRows(ann, bob);
        list.click("recommendechelon");
        assertEquals("error: “Bob”的盘点已终止，不允许推荐至继任梯队。", lastMessage(list));

        // With the setting changed to "4", the pool recommendation is refused as not configured.
        update("oatr_reviewactivity", act, "comprehensiveeval", "4");
        list.click("recommendtalent");
        assertEquals("error: 盘点活动未配置“推荐至储备池”，无法操作。", lastMessage(list));

        // With the activity back in status A, the grid distribution preview is refused.
        update("oatr_reviewactivity", act, "activitystatus", "A");
        list.click("previewmap");
        assertEquals("error: 请先启动活动，才能查看宫格分布。", lastMessage(list));

        // Once the activity is deleted, urging reports that the data is gone and opens no child
        // form.
        new HRBaseServiceHelper("oatr_reviewactivity").delete(act);
        list.click("donothing_urge");
        assertEquals("error: 数据已不存在，无法继续操作，请刷新页面。", lastMessage(list));
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    void startsSuperiorEvaluationAndUrgesThroughTheFormServices() {
        long boss = save("hrpi_employee", "name", "Boss");
        // Only Ann is given a superior evaluator, so one of the two selected rows is valid.
        update("oatr_reviewobject", ann, "superevalemp", boss);
        ListView list = openList(act, "oatr_reviewobject");
        // Pressed with nothing selected, the button reports an error before opening any form.
        list.click("donothing_startsupereval");
        assertEquals("error: 请选择要发起上级评议的数据。", lastMessage(list));
        list.selectRows(ann, bob);
        list.click("donothing_startsupereval");
        FormView confirm = lastChild(list);
        // The confirm form receives validnum "1"; confirming sets Ann's superevalstatus to A,
        // while Bob's stays empty.
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("validnum"));
        confirm.click("btnok");
        assertEquals("A", new HRBaseServiceHelper("oatr_reviewobject").loadOne(ann).getString("superevalstatus"));
        assertEquals("", new HRBaseServiceHelper("oatr_reviewobject").loadOne(bob).getString("superevalstatus"));

        list.selectRows(ann, bob);
        // Urging first asks for confirmation, stating 2 selected of which 1 can be urged;
        // answering Yes urges that one person.
        list.click("donothing_urge");
        assertTrue(lastMessage(list).startsWith("confirm: 共选择2条数据，其中1条可督促"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 已督促1人。", lastMessage(list));
    }

    @Test
    void superiorEvaluationResultsOpenOnlyForGoingObjects() {
        // Cid, in status E, is moved into Ann's group, so only its status sets it apart from Ann.
        long cid = object(act, 0L, "Cid", "E");
        update("oatr_reviewobject", cid, "reviewgroup", new HRBaseServiceHelper("oatr_reviewobject").loadOne(ann).getLong("reviewgroup.id"));
        ListView list = openList(act, "oatr_reviewobject");
        // A selection that contains Cid is refused as a whole, and no results form opens.
        list.selectRows(ann, cid);
        list.click("donothing_superevalresult");
        assertEquals("error: 只能勾选盘点状态为“进行中-未校准”或“进行中-已校准”的数据。", lastMessage(list));
        assertTrue(list.getChildren().isEmpty());

        // Ann (C) and Bob (D) are accepted, and their ids reach the results form as a
        // Base64-serialized list in the order ann, bob.
        list.selectRows(ann, bob);
        list.click("donothing_superevalresult");
        FormView results = lastChild(list);
        assertEquals("oatr_actprocesslist", results.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(ann, bob), SerializationUtils.deSerializeFromBase64(results.getFormShowParameter().getCustomParam("objectIds")));
    }

    @Test
    void echelonDialogAndSingleRowLinksSaveTheirReturns() {
        long target = save("echelontarget", "name", "Managers");
        ListView list = openList(act, "oatr_reviewobject");
        list.selectRows(ann, bob);
        list.click("recommendechelon");
        FormView dialog = lastChild(list);
        // Only row 1 (Bob) is given a target, so exactly one echelon record is stored, and it is
        // Bob's.
        dialog.setItemValue("echelontarget", target, 1);
        dialog.click("confirm");
        assertEquals("success: 推荐至继任梯队成功。", lastMessage(list));
        DynamicObject[] echelons = stored("oatr_toechelon");
        assertEquals(1, echelons.length);
        assertEquals(bob, echelons[0].getLong("reviewobject.id"));

        // Clicking the pool-count link of row 0 (Ann) opens the single-object pool dialog for that
        // row.
        list.clickHyperLink("rectalentpoolnum", 0);
        FormView single = lastChild(list);
        assertEquals("oatr_singletopool", single.getFormShowParameter().getFormId());
        single.setItemValue("talentpool", pool, 0);
        single.click("confirm");
        // The single dialog stores one pool record, and Ann's count cell becomes 1.
        assertEquals(1, stored("oatr_topool").length);
        assertEquals("1", list.getBillList().getCellValue(0, "rectalentpoolnum"));
    }

    /**
     * Builds an axis whose value type is the given string and whose divide scale holds the given
     * bounds, for example axis("percent", "50", "100").
     */
    private static AxisInfo axis(String type, String... bounds) {
        AxisInfo axis = new AxisInfo();
        AxisValueTypeInfo valueType = new AxisValueTypeInfo();
        valueType.setType(type);
        axis.setValueType(valueType);
        AxisDivideScaleInfo scale = new AxisDivideScaleInfo();
        scale.setValues(bounds);
        axis.setDivideScale(scale);
        return axis;
    }

    /**
     * Appends two dimension score rows to the stored object and saves it.
     */
    private static void dimensions(long objectId, long dim1, String value1, long dim2, String value2) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        DynamicObject obj = helper.loadOne(objectId);
        DynamicObject row = obj.getDynamicObjectCollection("entryentity_dimension").addNew();
        row.set("dimension", dim1);
        row.set("dimensionvalue", value1);
        row = obj.getDynamicObjectCollection("entryentity_dimension").addNew();
        row.set("dimension", dim2);
        row.set("dimensionvalue", value2);
        helper.saveOne(obj);
    }

    @Test
    void percentPositionIsCalculatedThroughItsFormServiceForPercentMapsOnly() {
        // Before any talent map with a percent axis exists, the calculation button is hidden.
        assertFalse(openList(act, "oatr_reviewobject").getControl("calcpercentposition").isVisible());

        long perf = save("oatr_reviewdimension", "name", "Performance");
        long potential = save("oatr_reviewdimension", "name", "Potential");
        // The x axis is of type percent with bounds 50 and 100 over two scales, and the y axis is
        // of type number with bound 100 over one scale; the grid has two blocks numbered 1 and 2.
        TalentMapConfigInfo config = new TalentMapConfigInfo();
        config.setxAxisInfo(axis("percent", "50", "100"));
        config.setyAxisInfo(axis("number", "100"));
        GridConfigInfo grid = new GridConfigInfo();
        grid.setxAxisScales(2);
        grid.setyAxisScales(1);
        GridBlockInfo low = new GridBlockInfo();
        low.setNumber("1");
        GridBlockInfo high = new GridBlockInfo();
        high.setNumber("2");
        grid.setGridBlocks(Arrays.asList(low, high));
        config.setGridData(grid);
        HRBaseServiceHelper activities = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = activities.loadOne(act);
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", perf);
        map.set("yaxisdim", potential);
        // The map configuration is stored as a JSON string in talentmapconfig_tag.
        map.set("talentmapconfig_tag", SerializationUtils.toJsonString(config));
        activities.saveOne(activity);
        // The map key is the entry id, read after reloading the saved activity.
        String mapKey = activities.loadOne(act).getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        // Ann scores 90 and Bob 70 on performance and both score 50 on potential, so they differ
        // only on the percent axis.
        dimensions(ann, perf, "90", potential, "50");
        dimensions(bob, perf, "70", potential, "50");

        ListView list = openList(act, "oatr_reviewobject");
        assertTrue(list.getControl("calcpercentposition").isVisible());
        list.selectRows(ann, bob);
        // The button opens a confirm form, and only its OK button runs the calculation.
        list.click("calcpercentposition");
        FormView confirm = lastChild(list);
        confirm.click("btnok");

        // Both selected objects are placed; Ann's before-placement row stores the map key and 2-2,
        // and the list's be_ column for that map shows the same value.
        assertEquals("success: 已计算2人的落位。", list.getMessages().get(0));
        DynamicObject annRow = new HRBaseServiceHelper("oatr_reviewobject").loadOne(ann);
        assertEquals(mapKey, annRow.getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforekey"));
        assertEquals("2-2", annRow.getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforevalue"));
        assertEquals("2-2", list.getBillList().getCellValue(0, "be_" + mapKey));
    }
}
