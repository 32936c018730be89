/*
 * Tests the questionnaire config dialog that an activity opens modally, with a JSON array of rows
 * in configData and a close callback. The dialog turns each array element into one entry row and
 * derives each row's edit and required flags and their enabled state from its data source and
 * visibility. Clearing show clears edit, and clearing edit clears required. Preview passes the
 * rows as currently edited to the evaluation page. OK closes the dialog and returns the rows as a
 * JSON string in their original order, and an empty configData gives no rows and returns "[]".
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The questionnaire config dialog opened from an activity. */
class QuestionnaireConfigTest extends StandInTestBase {

    /**
     * Three rows: d1 with dataSource "1", d2 with dataSource "2", and comment c with show false.
     * The assertions expect d2 and c to load with edit cleared although both say editable true.
     */
    static final String ROWS = "[{\"refId\":\"d1\",\"contentName\":\"D1\",\"contentType\":\"dim\",\"dataSource\":\"1\",\"show\":true,\"editable\":true,\"mustInput\":true},"
            + "{\"refId\":\"d2\",\"contentName\":\"D2\",\"contentType\":\"dim\",\"dataSource\":\"2\",\"show\":true,\"editable\":true,\"mustInput\":true},"
            + "{\"refId\":\"c\",\"contentName\":\"C\",\"contentType\":\"comment\",\"dataSource\":\"\",\"show\":false,\"editable\":true,\"mustInput\":false}]";

    /** The dialog as the activity's dimension entry opens it (modal, configData, close callback). */
    static FormView openDialog(FormView activity, String configData) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_questionnaireconfig");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("configData", configData);
        param.setCloseCallBack(new CloseCallBack("x", "callback_questionnaire_config"));
        // Passing the activity makes it the dialog's parent.
        return FormView.open(param, activity);
    }

    /**
     * Enabled state of one cell, looked up per row.
     */
    static boolean enabled(FormView dialog, String field, int row) {
        return dialog.getControl(field).isEnable(row);
    }

    @Test
    void rowsLoadTheFlagsChainAndOkReturnsJson() {
        FormView activity = ReviewTalentMapConfigTest.newActivity();
        FormView dialog = openDialog(activity, ROWS);
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
        // an external data source can be neither edited nor required; a hidden row neither
        assertEquals(false, dialog.getModel().getValue("isedit", 1));
        // Row 2 is c: editable true in the JSON, but show false clears edit as well.
        assertEquals(false, dialog.getModel().getValue("isedit", 2));
        assertFalse(enabled(dialog, "isedit", 2));
        // d1 is shown and editable, so its required cell stays enabled.
        assertTrue(enabled(dialog, "ismustinput", 0));

        // clearing edit clears and disables required; clearing show does it to both
        dialog.setItemValue("isedit", false, 0);
        assertEquals(false, dialog.getModel().getValue("ismustinput", 0));
        assertFalse(enabled(dialog, "ismustinput", 0));
        // Edit and required are set again first, so that clearing show can be seen to clear both.
        dialog.setItemValue("isedit", true, 0);
        dialog.setItemValue("ismustinput", true, 0);
        dialog.setItemValue("isshow", false, 0);
        assertEquals(false, dialog.getModel().getValue("isedit", 0));
        assertEquals(false, dialog.getModel().getValue("ismustinput", 0));
        assertFalse(enabled(dialog, "isedit", 0));

        // preview opens the evaluation page with the same rows
        dialog.click("preview");
        // The preview opened by the click is the dialog's first child.
        FormView preview = dialog.getChildren().get(0);
        assertEquals("oatr_superiorevalaggre", preview.getFormId());
        assertEquals("true", preview.getFormShowParameter().getCustomParam("isPreview"));
        JSONArray previewed = JSON.parseArray(preview.getFormShowParameter().getCustomParam("configData"));
        // d1 was sent with show true; the preview sees false, so it gets the edited rows, not the
        // original configData.
        assertFalse(previewed.getJSONObject(0).getBooleanValue("show"));

        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // Return data is a JSON string, parsed here to check order and content.
        JSONArray returned = JSON.parseArray((String) dialog.getReturnData());
        assertEquals(List.of("d1", "d2", "c"), returned.stream().map(o -> ((com.alibaba.fastjson.JSONObject) o).getString("refId")).toList());
        assertFalse(returned.getJSONObject(0).getBooleanValue("show"));
        // Fields the dialog does not edit, such as contentName, come back unchanged.
        assertEquals("D2", returned.getJSONObject(1).getString("contentName"));
    }

    @Test
    void withoutConfigDataTheDialogIsEmptyAndReturnsAnEmptyList() {
        FormView dialog = openDialog(ReviewTalentMapConfigTest.newActivity(), "");
        assertEquals(0, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.click("btnok");
        // Even with no rows, OK returns an empty JSON array rather than nothing.
        assertEquals("[]", dialog.getReturnData());
    }
}
