package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** E2: the map configuration rows of a template and of an activity, one tab each. */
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
        assertEquals("1", maps.get(0).getString("referstrategy"));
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
}
