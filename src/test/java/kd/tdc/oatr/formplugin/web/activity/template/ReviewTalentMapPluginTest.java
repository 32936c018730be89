/*
 * Exercises the talent-map settings sub-form that a template or activity page opens for a map row.
 * The helpers seed grid templates and a saved template. snapshot parses the JSON held in
 * talentmapconfig_tag, and lastSent reads the payload last pushed to the custom control. Each test
 * changes the setting view through field edits or custom-control events. It then checks three
 * places: the snapshot, the data sent to the control, and the parent page's talentmapentry row,
 * which the sub-form writes back to as edits happen.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.id;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The talent-map settings sub-form of a map row. */
class ReviewTalentMapPluginTest extends StandInTestBase {

    /**
     * Builds an x by y grid config with one block per cell, numbered from "1". For example, (4, 3)
     * gives xAxisScales 4, yAxisScales 3 and blocks "1" to "12". It saves the config serialized
     * into gridconfig_tag and returns the new row's id.
     */
    static long gridTemplate(String name, int x, int y) {
        GridConfigInfo config = new GridConfigInfo();
        config.setxAxisScales(x);
        config.setyAxisScales(y);
        for (int i = 1; i <= x * y; i++) {
            GridBlockInfo block = new GridBlockInfo();
            block.setNumber(String.valueOf(i));
            config.getGridBlocks().add(block);
        }
        return id(save("oatr_gridtemplate", "name", name, "gridconfig_tag", SerializationUtils.toJsonString(config)));
    }

    /** A template saved by a user: three dimensions, one map set to grid g, x axis d1, card dimension d3. */
    static long template(long g, long d1, long d2, long d3) {
        // A new template is opened with no pk. It gets one dimension row per id, in the order d1,
        // d2, d3, so the parent's dimension list is known when the setting form filters its
        // pickers.
        FormView view = ReviewActivityTplEditTest.openTemplate(null, OperationStatus.ADDNEW);
        view.setItemValue("name", "T");
        for (long d : new long[]{d1, d2, d3}) {
            int row = view.getModel().createNewEntryRow("dimesionentry");
            view.getModel().setValue("reviewdimension", d, row);
        }
        // The setting edits are made before the parent's save, because they reach the parent's map
        // row as they happen and are stored with it.
        FormView setting = ReviewTalentMapConfigTest.shownSetting(view);
        setting.setItemValue("gridtemplate", g);
        setting.setItemValue("xaxisdim", d1);
        setting.setItemValue("percarddim", new Long[]{d3});
        view.click("save");
        // The id is read only after the save click, which is what assigns it.
        return view.getModel().getDataEntity().getLong("id");
    }

    static JSONObject snapshot(FormView setting) {
        return JSON.parseObject((String) setting.getModel().getValue("talentmapconfig_tag"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> lastSent(FormView setting) {
        // Returns whatever the control last received. The cast assumes every payload this form
        // sends is a map carrying eventName and data.
        return (Map<String, Object>) ((CustomControl) setting.getControl("customcontrolap")).getData();
    }

    @Test
    void settingsLoadFromTheRowAndEditsReachTheParent() {
        long g3 = gridTemplate("G3", 3, 3);
        long g4 = gridTemplate("G4", 4, 3);
        long d1 = id(save("oatr_reviewdimension", "name", "D1"));
        long d2 = id(save("oatr_reviewdimension", "name", "D2"));
        long d3 = id(save("oatr_reviewdimension", "name", "D3"));
        // Reopens the saved template in EDIT status, so the setting form loads from the stored row
        // rather than from in-memory edits.
        FormView tpl = ReviewActivityTplEditTest.openTemplate(template(g3, d1, d2, d3), OperationStatus.EDIT);
        FormView setting = ReviewTalentMapConfigTest.shownSetting(tpl);

        // starting values: the fields and the snapshot
        assertEquals(g3, ((DynamicObject) setting.getModel().getValue("gridtemplate")).getLong("id"));
        assertEquals(d1, ((DynamicObject) setting.getModel().getValue("xaxisdim")).getLong("id"));
        JSONObject snap = snapshot(setting);
        assertEquals("G3", snap.getJSONObject("gridTemplate").getString("name"));
        assertEquals("D1", snap.getJSONObject("xAxisInfo").getString("name"));
        // The card dimension is stored as a string id in the snapshot, so the long is compared
        // through String.valueOf.
        assertEquals(String.valueOf(d3), snap.getJSONObject("perCardDim").getJSONArray("dimensions").getJSONObject(0).getString("value"));
        assertEquals(3, snap.getJSONObject("gridData").getIntValue("xAxisScales"));

        // a field edit: card dimensions patch the snapshot, redraw and reach the parent row
        int sent = ((CustomControl) setting.getControl("customcontrolap")).getSentData().size();
        setting.setItemValue("percarddim", new Long[]{d2, d3});
        assertEquals(2, snapshot(setting).getJSONObject("perCardDim").getJSONArray("dimensions").size());
        assertEquals(sent + 1, ((CustomControl) setting.getControl("customcontrolap")).getSentData().size());
        // Row 0 is the template's only map row, and it now holds both card dimensions.
        assertEquals(2, tpl.getModel().getEntryEntity("talentmapentry").get(0).getDynamicObjectCollection("percarddim").size());

        // a control event: the y axis dimension
        setting.sendCustomEvent("customcontrolap", "propertyChange",
                "{\"field\":\"yAxisInfo\",\"data\":{\"id\":\"" + d2 + "\",\"name\":\"D2\"}}");
        // The event's id arrives as a JSON string. It ends up as the yaxisdim reference field, as
        // a string id in the snapshot, and on the parent row. The control is then redrawn with a
        // loadData payload.
        assertEquals(d2, ((DynamicObject) setting.getModel().getValue("yaxisdim")).getLong("id"));
        assertEquals(String.valueOf(d2), snapshot(setting).getJSONObject("yAxisInfo").getString("id"));
        assertEquals(d2, tpl.getModel().getEntryEntity("talentmapentry").get(0).getDynamicObject("yaxisdim").getLong("id"));
        assertEquals("loadData", lastSent(setting).get("eventName"));

        // the x axis picker offers the parent's dimensions less those taken elsewhere (y: d2, cards: d2, d3)
        setting.sendCustomEvent("customcontrolap", "beforeSelect", "{\"field\":\"xaxisdim\"}");
        // The control asks for options and gets back an updateOptions payload, with the list
        // nested under data.data. There is one option: the parent has d1, d2 and d3, the y axis
        // holds d2, and the cards hold d2 and d3, which leaves only d1.
        assertEquals("updateOptions", lastSent(setting).get("eventName"));
        @SuppressWarnings("unchecked")
        Object[] options = (Object[]) ((Map<String, Object>) lastSent(setting).get("data")).get("data");
        assertEquals(1, options.length);
        assertEquals("D1", JSON.parseObject(JSON.toJSONString(options[0])).getString("name"));

        // on a template page a new grid template rebuilds the map at once, without asking
        setting.setItemValue("gridtemplate", g4);
        // Switching from the 3 by 3 grid to the 4 by 3 grid rebuilds the grid data with 4 x
        // scales. The x axis divide scale also gets 4 values, one per column.
        assertEquals(4, snapshot(setting).getJSONObject("gridData").getIntValue("xAxisScales"));
        // The confirm prompt belongs to activity pages only; a template page applies the new grid
        // without it.
        assertFalse(setting.getMessages().stream().anyMatch(m -> m.startsWith("confirm:")));
        assertEquals(g4, tpl.getModel().getEntryEntity("talentmapentry").get(0).getDynamicObject("gridtemplate").getLong("id"));
        List<?> xValues = snapshot(setting).getJSONObject("xAxisInfo").getJSONObject("divideScale").getJSONArray("values");
        assertEquals(4, xValues.size());
    }

    @Test
    void onAnActivityASwitchAsksFirstAndTheOnlyDefaultMapStays() {
        long g3 = gridTemplate("G3", 3, 3);
        long g4 = gridTemplate("G4", 4, 3);
        long other3 = gridTemplate("H3", 3, 3);
        FormView act = ReviewTalentMapConfigTest.newActivity();
        // A new activity's setting form starts with no grid template, which is why the first
        // choice below loads without a prompt.
        FormView setting = ReviewTalentMapConfigTest.shownSetting(act);
        // from empty: loaded at once
        setting.setItemValue("gridtemplate", g3);
        assertEquals(3, snapshot(setting).getJSONObject("gridData").getIntValue("xAxisScales"));
        assertFalse(setting.getMessages().stream().anyMatch(m -> m.startsWith("confirm:")));

        // another size: asks to clear; No puts G3 back and asks nothing more
        setting.setItemValue("gridtemplate", g4);
        // G4 has 4 x scales against G3's 3, so the change counts as a size change and the prompt
        // warns that the map configuration will be cleared. That prompt is the only message so
        // far.
        assertEquals(List.of("confirm: 切换将清空宫格地图相关配置，是否确认切换？"), setting.getMessages());
        setting.answerConfirm(MessageBoxResult.No);
        // Answering No restores G3 in the field and leaves the 3-scale snapshot untouched. The
        // message count stays at 1, so restoring the value raises no second prompt.
        assertEquals(g3, ((DynamicObject) setting.getModel().getValue("gridtemplate")).getLong("id"));
        assertEquals(1, setting.getMessages().size());
        assertEquals(3, snapshot(setting).getJSONObject("gridData").getIntValue("xAxisScales"));

        // the same size: asks to update; Yes takes the new grid and reaches the activity's row
        setting.setItemValue("gridtemplate", other3);
        // H3 is also 3 by 3, so the prompt is the update variant. It is the second message, at
        // index 1.
        assertEquals("confirm: 切换将更新宫格地图相关配置，是否确认切换？", setting.getMessages().get(1));
        setting.answerConfirm(MessageBoxResult.Yes);
        assertEquals(other3, act.getModel().getEntryEntity("talentmapentry").get(0).getDynamicObject("gridtemplate").getLong("id"));
        // The 9 blocks come from H3's 3 by 3 layout, built by gridTemplate.
        assertEquals(9, snapshot(setting).getJSONObject("gridData").getJSONArray("gridBlocks").size());

        // the only default map cannot be unticked
        setting.setItemValue("isdefaultmap", false);
        // With only one map row, unticking isdefaultmap is reverted to TRUE and a tip is shown
        // instead.
        assertEquals("tip: 需设置一个默认宫格地图。", lastMessage(setting));
        assertEquals(Boolean.TRUE, setting.getModel().getValue("isdefaultmap"));
    }

    @Test
    void onAnActivityATemplateMapKeepsItsLockedFieldsReadOnly() {
        FormView tpl = ReviewActivityTplEditTest.openTemplate(null, OperationStatus.ADDNEW);
        tpl.setItemValue("name", "T");
        FormView tplSetting = ReviewTalentMapConfigTest.shownSetting(tpl);
        // The template saves refer strategy "2" with the x axis dimension locked. The activity
        // below must honour that lock.
        tplSetting.setItemValue("referstrategy", "2");
        tplSetting.setItemValue("isxaxisdimlock", true);
        tpl.click("save");

        FormView act = ReviewTalentMapConfigTest.newActivity();
        act.setItemValue("activitytemplate", tpl.getModel().getDataEntity().getLong("id"));
        // Selecting the template does not by itself bring its maps over. This interaction copies
        // the template's map rows into the activity before the setting form is opened.
        ReviewTalentMapConfigTest.mapInteract(act, "updateTemplateTalentMapData");
        FormView setting = ReviewTalentMapConfigTest.shownSetting(act);
        // Only the locked fields are disabled. The y axis and the grid template, which carry no
        // lock, stay editable.
        assertFalse(setting.getControl("referstrategy").isEnable());
        assertFalse(setting.getControl("xaxisdim").isEnable());
        assertTrue(setting.getControl("yaxisdim").isEnable());
        assertTrue(setting.getControl("gridtemplate").isEnable());
    }
}
