package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The map configuration rows of a template and of an activity, one tab each. */
class ReviewTalentMapConfigTest extends StandInTestBase {

    static final String MAPS = "talentmapentry";

    /** The settings sub-form shown now, and the row whose values it was opened with. */
    static FormView shownSetting(FormView view) {
        return ReviewActivityTplEditTest.child(view, "oatr_talentmapsetting");
    }

    static int highlighted(FormView view) {
        return ((EntryGrid) view.getControl(MAPS)).getSelectRows()[0];
    }

    @Test
    void templateMapRowsAreTabsFollowingTheRecordedRow() {
        FormView view = ReviewActivityTplEditTest.openTemplate(null, OperationStatus.ADDNEW);
        DynamicObjectCollection maps = view.getModel().getEntryEntity(MAPS);
        assertEquals(1, maps.size());
        assertTrue(maps.get(0).getBoolean("isdefaultmap"));
        assertEquals("宫格地图1", maps.get(0).getString("talentmapname"));
        assertEquals(0, highlighted(view));
        assertEquals(Boolean.TRUE, shownSetting(view).getFormShowParameter().getCustomParam("isdefaultmap"));

        // a second map: a new tab, not default, highlighted and shown
        view.getModel().createNewEntryRow(MAPS);
        maps = view.getModel().getEntryEntity(MAPS);
        assertEquals("宫格地图2", maps.get(1).getString("talentmapname"));
        assertFalse(maps.get(1).getBoolean("isdefaultmap"));
        assertEquals(1, highlighted(view));
        assertEquals(Boolean.FALSE, shownSetting(view).getFormShowParameter().getCustomParam("isdefaultmap"));

        // a click on the first tab moves the highlight; clicking it again opens nothing new
        ((EntryGrid) view.getControl(MAPS)).fireRowClick(0);
        assertEquals(0, highlighted(view));
        int opened = view.getChildren().size();
        ((EntryGrid) view.getControl(MAPS)).fireRowClick(0);
        assertEquals(opened, view.getChildren().size());

        // the shown map edits its strategy: mapinteract copies it into the recorded row
        shownSetting(view).setItemValue("referstrategy", "2");
        assertEquals("2", view.getModel().getEntryEntity(MAPS).get(0).getString("referstrategy"));

        // deleting the second tab goes back to the default map; save keeps both fields
        ((EntryGrid) view.getControl(MAPS)).fireRowClick(1);
        view.getModel().deleteEntryRow(MAPS, 1);
        assertEquals(0, highlighted(view));
        view.setItemValue("name", "T");
        view.click("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection stored = BusinessDataServiceHelper.loadSingle(pk, "oatr_reacttpl").getDynamicObjectCollection(MAPS);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getString("talentmapconfig_tag").contains("\"number\":\"2\""));
    }

    @Test
    void aDefaultMapConfirmedInTheSettingsSurvivesASwitchOfTab() {
        FormView view = ReviewActivityTplEditTest.openTemplate(null, OperationStatus.ADDNEW);
        view.getModel().createNewEntryRow(MAPS);
        FormView second = shownSetting(view);
        second.setItemValue("isdefaultmap", true);
        second.answerConfirm(MessageBoxResult.Yes);

        ((EntryGrid) view.getControl(MAPS)).fireRowClick(0);
        DynamicObjectCollection maps = view.getModel().getEntryEntity(MAPS);
        assertFalse(maps.get(0).getBoolean("isdefaultmap"));
        assertTrue(maps.get(1).getBoolean("isdefaultmap"));
        assertEquals(Boolean.FALSE, shownSetting(view).getFormShowParameter().getCustomParam("isdefaultmap"));
    }

    /** A new activity, as the activity edit opens it. */
    static FormView newActivity() {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("oatr_reviewactivity");
        param.setStatus(OperationStatus.ADDNEW);
        return FormView.open(param);
    }

    static void mapInteract(FormView view, String action) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("interactAction", action);
        view.invokeOperation("mapinteract", option);
    }

    @Test
    void activityMapsReloadFromTheTemplateAndDropItsMapsAgain() {
        FormView tpl = ReviewActivityTplEditTest.openTemplate(null, OperationStatus.ADDNEW);
        tpl.setItemValue("name", "T");
        tpl.getModel().createNewEntryRow(MAPS);
        shownSetting(tpl).setItemValue("referstrategy", "3");
        tpl.click("save");
        long tplId = tpl.getModel().getDataEntity().getLong("id");

        FormView act = newActivity();
        DynamicObjectCollection maps = act.getModel().getEntryEntity(MAPS);
        assertEquals(1, maps.size());
        assertEquals("", maps.get(0).getString("referstrategy"));
        assertEquals("activity", shownSetting(act).getFormShowParameter().getCustomParam("pageSource"));

        // nothing came from a template yet: cleaning keeps the hand-made map
        mapInteract(act, "cleanTalentMapData");
        assertEquals(1, act.getModel().getEntryRowCount(MAPS));

        // reload from the template: its two maps replace the entry; the current row (the last made) is highlighted
        act.setItemValue("activitytemplate", tplId);
        mapInteract(act, "updateTemplateTalentMapData");
        maps = act.getModel().getEntryEntity(MAPS);
        assertEquals(2, maps.size());
        assertEquals("宫格地图1", maps.get(0).getString("talentmapname"));
        assertEquals("宫格地图2", maps.get(1).getString("talentmapname"));
        assertEquals("1", maps.get(0).getString("referstrategy"));
        assertEquals("3", maps.get(1).getString("referstrategy"));
        assertTrue(maps.get(0).getLong("entrysourceid") != 0);
        assertEquals(1, highlighted(act));

        // a map added by hand survives the clean; it becomes the default one
        act.getModel().createNewEntryRow(MAPS);
        assertEquals(3, act.getModel().getEntryRowCount(MAPS));
        mapInteract(act, "cleanTalentMapData");
        maps = act.getModel().getEntryEntity(MAPS);
        assertEquals(1, maps.size());
        assertEquals(0L, maps.get(0).getLong("entrysourceid"));
        assertTrue(maps.get(0).getBoolean("isdefaultmap"));
        assertEquals(0, highlighted(act));
    }
}
