/*
 * Tests the grid template form, which exchanges its layout with the gridconfigctl custom control.
 * On open, the form pushes a loadData payload holding a GridConfigInfo. On save or submit, it asks
 * the control for submitGridTemplateData and stores the JSON reply in gridconfig_tag. open picks
 * ADDNEW for a null pk and EDIT otherwise. lastSent reads the control's latest payload.
 */
package kd.tdc.oatr.formplugin.web.configure.gridtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The grid template edit through its custom control. */
class GridTemplateEditTest extends StandInTestBase {

    static FormView open(Object pk) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("oatr_gridtemplate");
        param.setPkId(pk);
        param.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return FormView.open(param);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> lastSent(FormView view) {
        return (Map<String, Object>) ((CustomControl) view.getControl("gridconfigctl")).getData();
    }

    @Test
    void newTemplateShowsThreeByThreeAndSavesWhenTheControlAnswers() {
        FormView view = open(null);
        Map<String, Object> init = lastSent(view);
        assertEquals("loadData", init.get("eventName"));
        // A new template starts as a 3 by 3 grid of 9 blocks, each named by its number, and
        // gridnum is set to 9.
        GridConfigInfo grid = (GridConfigInfo) init.get("data");
        assertEquals(3, grid.getxAxisScales());
        assertEquals(9, grid.getGridBlocks().size());
        assertEquals("9号格子", grid.getGridBlocks().get(8).getName().getText());
        assertEquals(9, view.getModel().getValue("gridnum"));

        // a reply nobody asked for is ignored
        view.sendCustomEvent("gridconfigctl", "submitGridTemplateData", "{\"xAxisScales\":2}");
        // A submitGridTemplateData reply sent before any save was requested leaves gridconfig_tag
        // as an empty string.
        assertEquals("", view.getModel().getValue("gridconfig_tag"));

        // save is held: the control is asked for its data, nothing is stored yet
        view.setItemValue("name", "G1");
        // The save click only sends the request to the control. Nothing is written until the reply
        // arrives, so the table is still empty.
        view.click("save");
        assertEquals("submitGridTemplateData", lastSent(view).get("eventName"));
        assertEquals(0, BusinessDataServiceHelper.load("oatr_gridtemplate", "id", null).length);
        // This changes the object captured from the first send, but only the JSON built from it
        // and sent back is what the form stores.
        grid.setxAxisScales(4);
        String json = SerializationUtils.toJsonString(grid);
        view.sendCustomEvent("gridconfigctl", "submitGridTemplateData", json);
        Object pk = view.getModel().getDataEntity().getPkValue();
        // The stored text must equal the reply JSON exactly.
        assertEquals(json, BusinessDataServiceHelper.loadSingle(pk, "oatr_gridtemplate").getString("gridconfig_tag"));

        // the stored one loads back into the control
        FormView again = open(pk);
        assertEquals(4, ((GridConfigInfo) lastSent(again).get("data")).getxAxisScales());
        // A stored template reloads with pageStatus "edit" and the saved 4 x scales.
        assertEquals("edit", lastSent(again).get("pageStatus"));
    }

    @Test
    void submittedTemplateIsStoredAndTheFormReloadsItOnce() {
        // A row is seeded beforehand, so the count of 2 below proves that the submit added exactly
        // one row.
        ReviewSeed.save("oatr_gridtemplate", "name", "G0", "gridconfig_tag", "{\"xAxisScales\":2}");
        FormView view = open(null);
        GridConfigInfo grid = (GridConfigInfo) lastSent(view).get("data");
        view.setItemValue("name", "G2");
        view.click("submit");
        grid.setxAxisScales(5);
        CustomControl control = view.getControl("gridconfigctl");
        // The send count is taken before the reply, so only the sends caused by the reply and the
        // submit's refresh are counted.
        int sentBefore = control.getSentData().size();
        view.sendCustomEvent("gridconfigctl", "submitGridTemplateData", SerializationUtils.toJsonString(grid));

        Object pk = view.getModel().getDataEntity().getPkValue();
        String stored = BusinessDataServiceHelper.loadSingle(pk, "oatr_gridtemplate").getString("gridconfig_tag");
        assertEquals(5, SerializationUtils.fromJsonString(stored, GridConfigInfo.class).getxAxisScales());
        assertEquals(2, BusinessDataServiceHelper.load("oatr_gridtemplate", "id", null).length);
        // the submit's refresh reloads the stored template into the control once, with no error
        List<Object> reloads = control.getSentData().subList(sentBefore, control.getSentData().size());
        // After the submit, the control gets exactly one loadData payload carrying the stored
        // 5-scale grid, and the only message is the submit success.
        assertEquals(1, reloads.size());
        Map<?, ?> reload = (Map<?, ?>) reloads.get(0);
        assertEquals("loadData", reload.get("eventName"));
        assertEquals(5, ((GridConfigInfo) reload.get("data")).getxAxisScales());
        assertEquals(List.of("operation: submit success"), view.getMessages());
    }

    static String gridOf(int xAxisScales) {
        GridConfigInfo grid = new GridConfigInfo();
        grid.setxAxisScales(xAxisScales);
        return SerializationUtils.toJsonString(grid);
    }

    @Test
    void theListOpensARowsTemplateAndANewOne() {
        ReviewSeed.save("oatr_gridtemplate", "name", "G1", "gridconfig_tag", gridOf(2));
        ReviewSeed.save("oatr_gridtemplate", "name", "G2", "gridconfig_tag", gridOf(4));
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("oatr_gridtemplate");
        ListView list = (ListView) FormView.open(param);
        // Row order is not assumed, so the G2 row is found by looking up its name.
        List<String> names = list.getRows().stream().map(r -> r.getString("name")).toList();

        list.clickHyperLink("name", names.indexOf("G2"));
        FormView opened = lastChild(list);
        assertEquals("G2", opened.getModel().getValue("name"));
        assertEquals(4, ((GridConfigInfo) lastSent(opened).get("data")).getxAxisScales());
        assertEquals("edit", lastSent(opened).get("pageStatus"));

        list.click("new");
        FormView added = lastChild(list);
        assertEquals(9, ((GridConfigInfo) lastSent(added).get("data")).getGridBlocks().size());
        // A template opened as new from the list also reports pageStatus "edit" and starts with
        // the 9 default blocks.
        assertEquals("edit", lastSent(added).get("pageStatus"));
    }
}
