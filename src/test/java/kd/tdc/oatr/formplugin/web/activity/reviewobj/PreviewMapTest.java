/*
 * Checks the talent grid preview opened for selected review objects. seed builds an activity with
 * two talent maps over the same two dimensions, the second one marked default, and gives each map
 * the same grid config of a 9 block and a 5 block. It then scores three objects: ann and bob on
 * map2, cid on map1. The tests read the TalentMapInfo held by the preview's custom control,
 * compare who sits in each block and which ids are unplaced, switch maps through the talentmap
 * combo, and check how a data rule and a denied permission change what is shown.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.object;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.openChild;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.openList;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.parent;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridTextInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The talent grid preview of selected review objects. */
class PreviewMapTest extends StandInTestBase {

    /**
     * Filled anew by seed before each test. map1 and map2 are the entry ids of the two talent map
     * rows, kept as strings to match String.valueOf of the combo value.
     */
    private long act;
    private String map1;
    private String map2;
    private long ann;
    private long bob;
    private long cid;

    /**
     * Serialized config stored on each map row: empty axes and the blocks 9 then 5, so the tests
     * expect grid index 0 to be block 9 and index 1 to be block 5.
     */
    private static String mapConfig() {
        TalentMapConfigInfo config = new TalentMapConfigInfo();
        config.setxAxisInfo(new AxisInfo());
        config.setyAxisInfo(new AxisInfo());
        GridConfigInfo grid = new GridConfigInfo();
        grid.setGridBlocks(Arrays.asList(block("9", "Star"), block("5", "Core")));
        config.setGridData(grid);
        return SerializationUtils.toJsonString(config);
    }

    private static GridBlockInfo block(String customNumber, String name) {
        GridBlockInfo block = new GridBlockInfo();
        block.setCustomNumber(customNumber);
        GridTextInfo text = new GridTextInfo();
        text.setText(name);
        block.setName(text);
        return block;
    }

    @BeforeEach
    void seed() {
        long perf = save("oatr_reviewdimension", "name", "Performance");
        long potential = save("oatr_reviewdimension", "name", "Potential");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = helper.generateEmptyDynamicObject();
        activity.set("activitystatus", "B");
        // With i = 0, map1 is Performance by Potential and not default; with i = 1 the axes swap
        // and the row is default, so the preview opens on map2.
        for (int i = 0; i < 2; i++) {
            DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
            map.set("xaxisdim", i == 0 ? perf : potential);
            map.set("yaxisdim", i == 0 ? potential : perf);
            map.set("isdefaultmap", i == 1);
            map.set("talentmapconfig_tag", mapConfig());
        }
        helper.saveOne(activity);
        // Reloaded so the entry rows carry their saved ids.
        activity = helper.loadOne(activity.getPkValue());
        act = activity.getLong("id");
        map1 = activity.getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        map2 = activity.getDynamicObjectCollection("talentmapentry").get(1).getString("id");
        long group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", act);
        ann = object(act, group, "Ann", "C");
        bob = object(act, group, "Bob", "C");
        cid = object(act, group, "Cid", "C");
        // On map2, ann's score carries both a 5 and a 9 value and the tests expect her in block 9
        // and calibrated. bob has only the 5 value and lands in block 5; cid is scored on map1
        // alone.
        ReviewObjectDynamicColumnTest.score(ann, map2, "5-Core", "9-Star", perf, "90", 0L, null);
        ReviewObjectDynamicColumnTest.score(bob, map2, "5-Core", null, perf, "70", 0L, null);
        ReviewObjectDynamicColumnTest.score(cid, map1, "9-Star", null, perf, "80", 0L, null);
    }

    /**
     * The control's data is a map whose "data" entry holds the grid shown.
     */
    private static TalentMapInfo shown(FormView preview) {
        Map<String, Object> data = (Map<String, Object>) ((CustomControl) preview.getControl("customcontrolap")).getData();
        return (TalentMapInfo) data.get("data");
    }

    /**
     * Names of the people in one block, in the order the grid lists them.
     */
    private static List<String> people(TalentMapInfo info, int block) {
        GridPersonInfo grid = info.getGridPersonInfo()[block];
        return Arrays.stream(grid.getPersonInfo()).map(p -> p.getPersonName()).collect(Collectors.toList());
    }

    @Test
    void placesTheSelectedObjectsOnTheDefaultMapAndReloadsOnAnotherMap() {
        ListView list = openList(act, "oatr_reviewobject");
        list.selectRows(ann, bob, cid);
        // previewmap opens the preview as the list's child for the selected rows.
        list.click("previewmap");
        FormView preview = lastChild(list);

        List<ComboItem> items = ((ComboEdit) preview.getControl("talentmap")).getComboItems();
        // One combo item per talent map row of the activity.
        assertEquals(2, items.size());
        assertEquals(map2, String.valueOf(preview.getModel().getValue("talentmap")));
        TalentMapInfo info = shown(preview);
        assertEquals("9", info.getGridPersonInfo()[0].getGridNumber());
        assertEquals(List.of("Ann"), people(info, 0));
        assertEquals(List.of("Bob"), people(info, 1));
        assertTrue(info.getGridPersonInfo()[0].getPersonInfo()[0].isCalibrated());
        // cid has no score on map2, so on the default map its id is the only unplaced one.
        assertEquals(List.of(String.valueOf(cid)), info.getUnplacedReviewObjIds());

        // Switching the map redraws the grid: on map1 only cid is placed, so ann and bob make up
        // the 2 unplaced ids.
        preview.setItemValue("talentmap", map1);
        info = shown(preview);
        assertEquals(List.of("Cid"), people(info, 0));
        assertEquals(2, info.getUnplacedReviewObjIds().size());

        // The openUnplacedList event closes the preview and opens oatr_actprocesslist from the
        // list, with the given ids serialized in base64 under objectIds.
        preview.sendCustomEvent("customcontrolap", "openUnplacedList",
                "{\"reviewObjIds\":[\"" + ann + "\",\"" + bob + "\"]}");
        assertTrue(preview.isClosed());
        FormView unplaced = lastChild(list);
        assertEquals("oatr_actprocesslist", unplaced.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(ann, bob),
                SerializationUtils.deSerializeFromBase64(unplaced.getFormShowParameter().getCustomParam("objectIds")));
    }

    @Test
    void objectsFailingTheDataRuleAreWarnedAboutAndAMapChangeRechecksThePermission() {
        // The data rule lets only Ann through, so Bob is filtered out of a preview opened for
        // both.
        Host.setDataRule("oatr_reviewobject", new QFilter("name", "=", "Ann"));
        FormView preview = openChild(parent(0), "oatr_previewmap", "activityId", act, "sourcePage", "oatr_reviewobject",
                "selectReviewObjIds", new ArrayList<>(Arrays.asList(ann, bob)),
                "successReviewObjIds", new ArrayList<>(Arrays.asList(ann, bob)));
        // The tip names each filtered object and counts them, here Bob and 1.
        assertEquals("tip: Bob，共1人不能查看宫格分布。您没有【盘点对象】【查看宫格分布】的数据规则权限，请联系管理员。",
                preview.getMessages().get(0));
        assertEquals(List.of("Ann"), people(shown(preview), 0));
        // Bob was the only one in block 5, so with him filtered out the block is empty.
        assertEquals(List.of(), people(shown(preview), 1));
        // a map switch still shows the object the rule lets through: unplaced on the first map, placed again on the default
        preview.setItemValue("talentmap", map1);
        // Ann has no score on map1 and becomes unplaced there; Bob stays excluded rather than also
        // being listed as unplaced.
        assertEquals(List.of(String.valueOf(ann)), shown(preview).getUnplacedReviewObjIds());
        preview.setItemValue("talentmap", map2);
        assertEquals(List.of("Ann"), people(shown(preview), 0));

        // With this permission id denied, the next map change asks for a refresh and the grid is
        // not redrawn: it still shows map2's placement, with Ann in block 9.
        Host.denyPermission("3P+/T5BZ+DAZ");
        preview.setItemValue("talentmap", map1);
        assertTrue(preview.getMessages().get(1).startsWith("confirm: 你的权限已发生变更"));
        assertEquals(List.of("Ann"), people(shown(preview), 0));
    }
}
