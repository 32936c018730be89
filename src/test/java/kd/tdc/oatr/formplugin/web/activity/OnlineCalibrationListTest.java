/*
 * Tests the list view of online calibration records. It checks that rows are limited to the opened
 * session and that columns are added for each talent map, dimension and evaluation item, each with
 * its captions. It also checks that some columns depend on the seed's second argument, and that
 * hyperlink counts open the talent-pool and echelon dialogs. The helpers read column keys, one
 * column, or one cell from the view's bill list.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The calibration records list with its dynamic columns and recommendation dialogs. */
class OnlineCalibrationListTest extends StandInTestBase {

    private static List<String> columns(ListView view) {
        return view.getBillList().getListColumns().stream().map(IListColumn::getKey).collect(Collectors.toList());
    }

    private static ListColumn column(ListView view, String key) {
        // orElseThrow throws NoSuchElementException when the key is missing, and the cast expects
        // a plain ListColumn.
        return (ListColumn) view.getBillList().getListColumns().stream().filter(c -> key.equals(c.getKey())).findFirst().orElseThrow();
    }

    private static Object cell(ListView view, int row, String key) {
        return view.getBillList().getCellValue(row, key);
    }

    @Test
    void listOfSessionWithDynamicColumnsAndPoolRecommendation() {
        // The seed's second argument changes the columns. With "1,3", advantage and
        // rectalentpoolnum are shown and echelonnum is not. With "4" it is the other way round.
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1,3");
        // a record of another session
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_onlinecalibration");
        DynamicObject other = helper.generateEmptyDynamicObject();
        // This row points at sessionId + 99, a session the list is not opened for, so only two of
        // the three saved rows should appear.
        other.set("calibratesession", seed.sessionId + 99);
        other.set("employee", seed.empIds.get(0));
        helper.saveOne(other);
        ListView view = seed.open("listview");

        assertEquals(2, view.getRows().size());
        // Dynamic column keys are built from ids: be#map plus the map id, be#dim plus the
        // dimension id, and to# plus the dimension id, # and the item id. For example, map id 7
        // gives be#map7.
        String mapKey = "be#map" + seed.map2Id;
        String dimKey = "be#dim" + seed.dimXId;
        String evalKey = "to#" + seed.dimXId + "#" + seed.itemId;
        List<String> columns = columns(view);
        assertTrue(columns.containsAll(List.of(mapKey, dimKey, evalKey, "reviewobject.advantage", "rectalentpoolnum")), columns.toString());
        assertFalse(columns.contains("reviewobject.devplanexp"));
        assertFalse(columns.contains("echelonnum"));
        // the dynamic columns carry their titles: the map's axes, the dimension over its total and its items
        assertEquals("潜力+绩效落位", column(view, mapKey).getCaption().toString());
        // A dimension column sits under a parent header named for the dimension, and its own
        // caption is the total.
        assertEquals("绩效", column(view, dimKey).getParent().getName().toString());
        assertEquals("总分", column(view, dimKey).getCaption().toString());
        assertEquals("业绩达成", column(view, evalKey).getCaption().toString());
        assertEquals("1-待提升", cell(view, 0, mapKey));
        assertEquals("A", cell(view, 0, dimKey));
        assertEquals("E002良好", cell(view, 1, evalKey));
        // The pool count is shown as text, "0" before any recommendation exists.
        assertEquals("0", cell(view, 0, "rectalentpoolnum"));

        DynamicObject pool = new HRBaseServiceHelper("tdcs_talentpool").generateEmptyDynamicObject();
        pool.set("name", "高潜人才池");
        new HRBaseServiceHelper("tdcs_talentpool").saveOne(pool);
        // Clicking the count in row 0 opens the oatr_singletopool dialog for that row. One entry
        // with a pool and a reason is added and confirmed.
        view.clickHyperLink("rectalentpoolnum", 0);
        FormView popup = lastChild(view);
        assertEquals("oatr_singletopool", popup.getFormShowParameter().getFormId());
        popup.click("newentry");
        popup.setItemValue("talentpool", pool.getPkValue(), 0);
        popup.setItemValue("reason", "潜力突出", 0);
        popup.click("confirm");

        DynamicObject[] stored = new HRBaseServiceHelper("oatr_topool").query("reviewobject.id,reason",
                new QFilter[]{new QFilter("reviewactivity.id", "=", seed.activityId)});
        assertEquals(1, stored.length);
        // The stored oatr_topool record points at row 0's reviewobject, and the cell is redrawn as
        // "1".
        assertEquals(seed.objIds.get(0).longValue(), stored[0].getLong("reviewobject.id"));
        assertEquals("潜力突出", stored[0].getString("reason"));
        assertEquals("1", cell(view, 0, "rectalentpoolnum"));
    }

    @Test
    void columnsOfDisabledEvaluationsAreDroppedAndCancelledDialogSavesNothing() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "4");
        ListView view = seed.open("listview");
        List<String> columns = columns(view);
        assertFalse(columns.contains("reviewobject.advantage"), columns.toString());
        assertFalse(columns.contains("reviewobject.devdirection"));
        assertFalse(columns.contains("rectalentpoolnum"));
        assertTrue(columns.contains("echelonnum"));
        assertEquals("0", cell(view, 1, "echelonnum"));

        view.clickHyperLink("echelonnum", 1);
        FormView popup = lastChild(view);
        assertEquals("oatr_singletoechelonpop", popup.getFormShowParameter().getFormId());
        // Closing without confirming stores no oatr_toechelon row, but the list still asks the
        // client for refreshData.
        popup.close();
        assertEquals(0, new HRBaseServiceHelper("oatr_toechelon").query("id", new QFilter[0]).length);
        assertTrue(view.getClientCallBacks().contains("refreshData"));
    }

    @Test
    void listWithoutSessionShowsNoRows() {
        new OnlineCalibrationSeed("B", "1");
        // When opened as a plain list without a session parameter, the list shows no rows even
        // though the seed saved some.
        ListView view = (ListView) FormView.open(ShowFormHelper.createShowListForm("oatr_onlinecalibration", true, 0, false));
        assertEquals(0, view.getRows().size());
    }
}
