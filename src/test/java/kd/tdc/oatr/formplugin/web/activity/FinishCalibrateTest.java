/*
 * Tests the two finish-calibration dialogs. The confirm dialog shows counts taken from its custom
 * parameters and returns a confirmation. The no-pass dialog exports the failing rows to an Excel
 * file. open builds a parent form and opens the dialog under it, with a CloseCallBack named
 * "finish" wired to an Opener plugin, so the data the dialog returns on close ends up in
 * Opener.received. The export test reads the workbook back with Apache POI from the path given in
 * the download client action.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class FinishCalibrateTest extends StandInTestBase {

    /**
     * Acts as the opening form's plugin. received stays null until the dialog closes and the
     * framework delivers the close callback.
     */
    static final class Opener extends AbstractFormPlugin {
        ClosedCallBackEvent received;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            received = e;
        }
    }

    /**
     * The dialog is opened under a parent view so that it has an opener to call back. The entries
     * of params are added to the dialog's own custom-param map.
     */
    private static FormView open(String formId, Map<String, Object> params, Opener opener) {
        FormShowParameter parentParam = new FormShowParameter();
        parentParam.setFormId("test_opener");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getCustomParams().putAll(params);
        p.setCloseCallBack(new CloseCallBack(opener, "finish"));
        return FormView.open(p, FormView.open(parentParam));
    }

    /**
     * The cast is unchecked, so key must name a Label control on the dialog or a
     * ClassCastException is thrown.
     */
    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    // Labels from the parameters, flagged panels hidden, no export button (nothing is passed to
    // export), confirm returns iscofirm=true and closes
    @Test
    void confirmDialogShowsCountsAndReturnsConfirmation() {
        Opener opener = new Opener();
        FormView dlg = open("oatr_finishcalconfirm", Map.of("lbl_allnum", "5", "lbl_fitnum", "3", "lbl_nofitnum", "2",
                "lbl_final", "Finish?", "isShowExt", "0", "isShowNotFit", "1"), opener);
        assertEquals("5", text(dlg, "lbl_allnum"));
        assertEquals("3", text(dlg, "lbl_fitnum"));
        assertEquals("Finish?", text(dlg, "lbl_final"));
        // With isShowExt "0" the export panel is hidden, while flexpanelap4 and flexpanelap5 stay
        // visible with isShowNotFit set to "1".
        assertFalse(((Control) dlg.getControl("flexpanelapext")).isVisible());
        assertTrue(((Control) dlg.getControl("flexpanelap4")).isVisible());
        assertTrue(((Control) dlg.getControl("flexpanelap5")).isVisible());
        // This asserts only that the control is not a Button, so it also passes when exportexcel
        // is absent or has another type.
        assertFalse(dlg.getControl("exportexcel") instanceof Button);

        dlg.click("confirm");
        assertTrue(dlg.isClosed());
        // The return data is a map keyed by the spelling iscofirm, and a reader of the result must
        // use that exact key.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) opener.received.getReturnData()).get("iscofirm"));
    }

    // the no-pass dialog shows the count; export writes the header and rows and asks the client to download
    @Test
    void noPassDialogShowsCountAndExportsDetails() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(Map.of("name", "Ann", "reason", "not placed"));
        rows.add(Map.of("name", "Bob", "reason", "over quota"));
        FormView dlg = open("oatr_finishcalnopass", Map.of("noPassNum", "2", "excelname", "nopass",
                "exportdatalist", rows,
                "headdatalist", "[{\"key\":\"name\",\"name\":\"Name\"},{\"key\":\"reason\",\"name\":\"Reason\"}]"), new Opener());
        // The label's leading text is not checked, only that it ends with the noPassNum value "2".
        assertTrue(text(dlg, "nopasslbl").endsWith("2"), text(dlg, "nopasslbl"));

        dlg.click("exportexcel");
        // The first client action carries the file path after the 10-character prefix "download:
        // ", and the substring below strips that prefix to get the path.
        String action = dlg.getClientActions().get(0);
        assertTrue(action.startsWith("download: "), action);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(action.substring("download: ".length())))) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 holds the header names from headdatalist in their listed order, so "Reason" is
            // cell 1. Data rows start at row 1, which puts Bob, the second entry, at row 2 and
            // gives three physical rows in all.
            assertEquals("Reason", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Bob", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(3, sheet.getPhysicalNumberOfRows());
        }
    }

    // headers that are not JSON: export-failed error, nothing to download
    @Test
    void badExportDataShowsExportFailed() {
        // headdatalist is plain text that cannot be parsed as JSON, so the export stops with the
        // error message and adds no download action.
        FormView dlg = open("oatr_finishcalnopass", Map.of("noPassNum", "1", "excelname", "nopass",
                "exportdatalist", new ArrayList<>(), "headdatalist", "not json"), new Opener());
        dlg.click("exportexcel");
        assertEquals(List.of("error: 导出详情失败。"), dlg.getMessages());
        assertTrue(dlg.getClientActions().isEmpty());
    }
}
