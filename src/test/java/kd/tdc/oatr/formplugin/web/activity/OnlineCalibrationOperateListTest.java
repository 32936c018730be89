/*
 * Tests the session-level buttons of the calibration list: begin, finish and temp save. Begin
 * moves the stored session status from A to B, and finish moves it from B to C. The toolbar shows
 * begin for A and finish for B. Finish checks the rows first. It opens the confirm dialog with
 * counts, or the no-pass dialog when a buffered move fails validation, or a plain confirmation
 * when the list is empty. Confirming writes the final positions to the oatr_reviewobject records
 * and switches the page to view. Temp save writes the moves held in the page cache.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Begin, finish and temp-save of the online calibration list, in two stages. */
class OnlineCalibrationOperateListTest extends StandInTestBase {

    @Test
    void beginRunsChecksThenActualOperationAndRefreshes() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("A", "1");
        ListView view = seed.open("cardview");
        // With status A only the begin button is visible; finish and temp save stay hidden.
        assertTrue(view.getControl("tblbegincal").isVisible());
        assertFalse(view.getControl("tblfinishcal").isVisible());
        assertFalse(view.getControl("tbltempsave").isVisible());

        view.click("begincalibrate");

        // After begin, the page's own calibrateStatus parameter becomes B and the client gets the
        // beginCalibrateAction callback, with no message shown.
        assertEquals("B", view.getFormShowParameter().getCustomParam("calibrateStatus"));
        assertTrue(view.getClientCallBacks().contains("beginCalibrateAction"));
        assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
        // stored going: the reopened page offers finish and places the persons on the session's map
        assertEquals("B", ReviewSeed.load("oatr_calibratesession", seed.sessionId).getString("calibratestatus"));
        // A reopened page reads the stored status B: begin is hidden, finish is shown, and 张三 is
        // placed in block 9 of the session's map.
        ListView reopened = seed.open("cardview");
        assertFalse(reopened.getControl("tblbegincal").isVisible());
        assertTrue(reopened.getControl("tblfinishcal").isVisible());
        JSONObject block = OnlineCalibrationCalibrateListTest.lastSent(reopened, "loadData").getJSONObject("data")
                .getJSONObject("talentMapInfo").getJSONArray("gridPersonInfo").getJSONObject(0);
        assertEquals("9", block.getString("gridNumber"));
        assertEquals("张三", block.getJSONArray("personInfo").getJSONObject(0).getString("personName"));
    }

    @Test
    void beginOnGoingSessionIsRefused() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        ListView view = seed.open(null);
        assertFalse(view.getControl("tblbegincal").isVisible());
        assertTrue(view.getControl("tblfinishcal").isVisible());

        view.click("begincalibrate");

        // Begin on a B session fails at the check stage with the status error, and calibrateStatus
        // on the page stays unset.
        assertEquals("[error: 校准会状态是“待启动”，才能开始校准。]", view.getMessages().toString());
        assertNull(view.getFormShowParameter().getCustomParam("calibrateStatus"));
    }

    @Test
    void finishConfirmedWritesFinalPositionsAndEndsSession() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1,3");
        // Row 0 already has a result and a pool recommendation for its reviewobject. Row 1 has
        // neither.
        ReviewSeed.update("oatr_onlinecalibration", seed.rowIds.get(0), "calibrateresult", "5-中坚");
        DynamicObject pool = ReviewSeed.save("tdcs_talentpool", "name", "高潜人才池");
        ReviewSeed.save("oatr_topool", "reviewactivity", seed.activityId, "reviewobject", seed.objIds.get(0),
                "talentpool", pool.getPkValue(), "reason", "潜力突出");
        ListView view = seed.open("listview");

        view.click("finishcalibrate");
        FormView confirm = lastChild(view);
        assertEquals("oatr_finishcalconfirm", confirm.getFormShowParameter().getFormId());
        // Opening the confirm dialog changes nothing stored, so the status stays B until the user
        // confirms.
        assertEquals("B", ReviewSeed.load("oatr_calibratesession", seed.sessionId).getString("calibratestatus"));
        // The dialog counts the list's 2 rows, of which 1 is counted in lbl_fitnum.
        assertEquals("2", ((Label) confirm.getControl("lbl_allnum")).getText());
        assertEquals("1", ((Label) confirm.getControl("lbl_fitnum")).getText());
        confirm.click("confirm");

        // After confirming, the session is C, row 0's result is copied into the first
        // entryentity_map entry of its reviewobject, and the page switches to view with finish
        // hidden.
        assertEquals("C", ReviewSeed.load("oatr_calibratesession", seed.sessionId).getString("calibratestatus"));
        assertEquals("5-中坚", ReviewSeed.load("oatr_reviewobject", seed.objIds.get(0))
                .getDynamicObjectCollection("entryentity_map").get(0).getString("mapvalue"));
        assertEquals("view", view.getFormShowParameter().getCustomParam("pageStatus"));
        assertFalse(view.getControl("tblfinishcal").isVisible());
        // an ended session reads the recommendations from its own records
        assertEquals("高潜人才池", OnlineCalibrationSeed.row(seed.rowIds.get(0))
                .getDynamicObjectCollection("topool_entry").get(0).getString("talentpool.name"));
        assertEquals("1", view.getBillList().getCellValue(0, "rectalentpoolnum"));
    }

    @Test
    void finishWithFailingPersonShowsNoPassDialog() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        // With calibratereason "0" the move without a reason is accepted into the buffer. Setting
        // it to "1" afterwards makes finish validate that buffered move again and fail it.
        ReviewSeed.update("oatr_calibratesession", seed.sessionId, "calibratereason", "0");
        ListView view = seed.open("cardview");
        OnlineCalibrationCalibrateListTest.move(view, seed.empIds.get(0), "张三", null);
        // the session is changed to require a reason while the move waits in the buffer
        ReviewSeed.update("oatr_calibratesession", seed.sessionId, "calibratereason", "1");

        view.click("finishcalibrate");

        // The no-pass dialog opens instead of the confirm dialog. The status stays B and the
        // buffered move is not written.
        FormView noPass = lastChild(view);
        assertEquals("oatr_finishcalnopass", noPass.getFormShowParameter().getFormId());
        assertEquals("操作失败，校验不通过的人数：1", ((Label) noPass.getControl("nopasslbl")).getText());
        assertEquals("B", ReviewSeed.load("oatr_calibratesession", seed.sessionId).getString("calibratestatus"));
        assertEquals("", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibrateresult"));
    }

    @Test
    void finishOnEmptyListAsksFirstAndGoesOnOnYes() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        // With every row deleted, finish asks a yes/no confirmation instead of opening the count
        // dialog, and nothing changes until it is answered.
        DeleteServiceHelper.delete("oatr_onlinecalibration", seed.rowIds.toArray());
        ListView view = seed.open(null);

        view.click("finishcalibrate");
        assertTrue(view.getMessages().get(0).startsWith("confirm: 该操作不可撤销"), view.getMessages().toString());
        assertEquals("B", ReviewSeed.load("oatr_calibratesession", seed.sessionId).getString("calibratestatus"));

        // Answering Yes ends the session, shows a success message and sets the page's
        // calibrateStatus to C.
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("C", ReviewSeed.load("oatr_calibratesession", seed.sessionId).getString("calibratestatus"));
        assertTrue(view.getMessages().contains("success: 操作成功。"), view.getMessages().toString());
        assertEquals("C", view.getFormShowParameter().getCustomParam("calibrateStatus"));
    }

    @Test
    void tempSaveWritesBufferedMoves() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        ListView view = seed.open("cardview");
        OnlineCalibrationCalibrateListTest.move(view, seed.empIds.get(0), "张三", "表现突出");
        // Auto-save is off, so the move is only buffered and the row is still empty.
        assertEquals("", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibrateresult"));

        // Temp save writes the buffered move to its row, reports success and clears
        // tempCalibrationInfo.
        view.click("tempsave");

        assertEquals("5-中坚", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibrateresult"));
        assertTrue(view.getMessages().contains("success: 保存成功。"), view.getMessages().toString());
        assertNull(view.getPageCache().get("tempCalibrationInfo"));
    }
}
