/*
 * Tests the card view of the online calibration list, where a custom control shows persons in
 * numbered grid blocks. OnlineCalibrationSeed builds a session in a given status with calibration
 * rows and opens the list. lastSent reads back what the page sent to the control, and move
 * simulates a user dragging a card. A move is validated first. It is then either written to its
 * row at once, when the isautosave app parameter is on, or kept in the page cache under
 * tempCalibrationInfo, where it shapes redraws until it is saved or dropped on refresh. Other
 * tests cover an ended session, a second user opening the same session, block clicks and the
 * filter panel.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The calibration card view of the online calibration list: build, move cards, validate, save or buffer. */
class OnlineCalibrationCalibrateListTest extends StandInTestBase {

    /** The user drags a card: the control sends updatePersonCard with the person's new path. */
    static void move(ListView view, long empId, String name, String reason) {
        // A null reason is written as JSON null rather than a quoted string. calibratePath is
        // fixed, so every simulated move goes from block 9 to block 5, which the tests later read
        // back as 5-中坚.
        String card = "{\"personId\":\"" + empId + "\",\"personName\":\"" + name + "\",\"reason\":" + (reason == null ? "null" : "\"" + reason + "\"")
                + ",\"calibratePath\":{\"beforeCard\":\"明星(9)\",\"afterCard\":\"中坚(5)\"}}";
        view.sendCustomEvent("customcontrolap", "updatePersonCard", card);
    }

    /** The last payload of this event sent to the card control. */
    static JSONObject lastSent(ListView view, String eventName) {
        // Walks the sent payloads from newest to oldest and returns the latest one whose eventName
        // matches. It returns null when none matches, and callers that chain on the result would
        // then throw a NullPointerException.
        CustomControl grid = view.getControl("customcontrolap");
        List<Object> sent = grid.getSentData();
        for (int i = sent.size() - 1; i >= 0; i--) {
            // Each payload goes through JSON text so that whatever object was sent to the control
            // can be read as a JSONObject.
            JSONObject data = JSON.parseObject(JSON.toJSONString(sent.get(i)));
            if (eventName.equals(data.getString("eventName"))) {
                return data;
            }
        }
        return null;
    }

    @Test
    void cardViewSendsGridAndAutoSavedMoveIsWritten() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        ListView view = seed.open("cardview");
        JSONObject sent = lastSent(view, "loadData");
        assertEquals("loadData", sent.getString("eventName"));
        assertEquals("edit", sent.getString("pageStatus"));
        // In this seed, block 0 is grid 9, holding 张三, and block 1 is grid 5, holding 李四.
        List<JSONObject> blocks = sent.getJSONObject("data").getJSONObject("talentMapInfo").getJSONArray("gridPersonInfo")
                .toJavaList(JSONObject.class);
        assertEquals("9", blocks.get(0).getString("gridNumber"));
        assertEquals("张三", blocks.get(0).getJSONArray("personInfo").getJSONObject(0).getString("personName"));
        assertEquals("李四", blocks.get(1).getJSONArray("personInfo").getJSONObject(0).getString("personName"));

        // Turns the isautosave app parameter on so that the next move is written straight to the
        // row instead of being buffered.
        Host.setAppParameter("32J2T2KEXE6T", "isautosave", Boolean.TRUE);
        move(view, seed.empIds.get(0), "张三", "表现突出");

        // verification true in the updatePersonCard reply tells the control that the move was
        // accepted.
        assertEquals(Boolean.TRUE, lastSent(view, "updatePersonCard").getJSONObject("data").getBoolean("verification"));
        assertEquals("5-中坚", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibrateresult"));
        assertEquals("表现突出", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibratereason"));
        // adjustnum counts the moved persons, so one move gives "1".
        assertEquals("1", ((Label) view.getControl("adjustnum")).getText());
        // With autosave the move never enters the buffer, so the cache key stays null.
        assertNull(view.getPageCache().get("tempCalibrationInfo"));
    }

    @Test
    void moveWithAutoSaveOffIsBufferedAndRedrawnFromBuffer() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        ListView view = seed.open("cardview");
        move(view, seed.empIds.get(0), "张三", "表现突出");

        // Without autosave the move exists only in the page cache, and the stored calibrateresult
        // is still the empty string.
        assertTrue(view.getPageCache().get("tempCalibrationInfo") != null);
        assertEquals("", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibrateresult"));
        // a redraw shows the buffered move: both persons in block 5
        view.refresh();
        JSONObject blocks = lastSent(view, "loadData").getJSONObject("data").getJSONObject("talentMapInfo");
        assertEquals(0, blocks.getJSONArray("gridPersonInfo").getJSONObject(0).getJSONArray("personInfo").size());
        assertEquals(2, blocks.getJSONArray("gridPersonInfo").getJSONObject(1).getJSONArray("personInfo").size());

        // refreshing asks first; Yes drops the buffer and the grid shows the stored positions again
        view.click("refresh");
        assertTrue(view.getMessages().get(0).startsWith("confirm: 检测到您有更改内容"), view.getMessages().toString());
        assertTrue(view.getPageCache().get("tempCalibrationInfo") != null);
        // Answering Yes clears the buffer and reloads from the stored rows, which puts 张三 back in
        // block 9, so block 0 holds one person again.
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(view.getPageCache().get("tempCalibrationInfo"));
        blocks = lastSent(view, "loadData").getJSONObject("data").getJSONObject("talentMapInfo");
        assertEquals(1, blocks.getJSONArray("gridPersonInfo").getJSONObject(0).getJSONArray("personInfo").size());
    }

    @Test
    void moveWithoutRequiredReasonIsRefused() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        ListView view = seed.open("cardview");
        // With this seed a move with a null reason is refused, and the error names the person.
        move(view, seed.empIds.get(0), "张三", null);

        assertFalse(lastSent(view, "updatePersonCard").getJSONObject("data").getBoolean("verification"));
        assertTrue(view.getMessages().contains("error: 张三：请填写校准原因。"), view.getMessages().toString());
        // On refusal the page asks the client for refreshData, and the move is neither buffered
        // nor stored.
        assertTrue(view.getClientCallBacks().contains("refreshData"));
        assertNull(view.getPageCache().get("tempCalibrationInfo"));
        assertEquals("", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibrateresult"));
    }

    @Test
    void moveOnEndedSessionIsRefusedAndPageIsReadOnly() {
        // With status C the loadData payload carries pageStatus view, and a move is refused with
        // the status error.
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("C", "1");
        ListView view = seed.open("cardview");
        assertEquals("view", lastSent(view, "loadData").getString("pageStatus"));
        move(view, seed.empIds.get(0), "张三", "表现突出");

        assertFalse(lastSent(view, "updatePersonCard").getJSONObject("data").getBoolean("verification"));
        assertTrue(view.getMessages().contains("error: 校准会状态是“进行中”，才能校准。"), view.getMessages().toString());
        assertEquals("", OnlineCalibrationSeed.row(seed.rowIds.get(0)).getString("calibrateresult"));
    }

    @Test
    void secondOpenerOfSessionGetsReadOnlyPage() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        // The first opener of the session gets pageStatus edit.
        ListView first = openFromDetail(seed);
        assertEquals("edit", first.getFormShowParameter().getCustomParam("pageStatus"));

        // After the request's user is switched to 2, the next opener gets view and a message
        // naming user 1, who holds the session.
        RequestContext.get().setCurrUserId(2L);
        ListView second = openFromDetail(seed);
        assertEquals("view", second.getFormShowParameter().getCustomParam("pageStatus"));
        assertTrue(second.getMessages().get(0).startsWith("message: 数据正在被用户（1）操作"), second.getMessages().toString());
    }

    @Test
    void blockClickShowsItsCardsAndFilterPanelLimitsTheGrid() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("B", "1");
        ListView view = seed.open("cardview");
        // getGridCardInfo asks for block 5 by its number, and the reply carries the block's name
        // and its persons.
        view.sendCustomEvent("customcontrolap", "getGridCardInfo", "{\"number\":\"5\"}");
        JSONObject block = lastSent(view, "getGridCardInfo").getJSONObject("data");
        assertEquals("中坚(5)", block.getString("gridName"));
        assertEquals("李四", block.getJSONArray("personInfo").getJSONObject(0).getString("personName"));

        // loadFilterContent opens the oatr_onlinecalfilter panel as the latest child. Picking the
        // second employee and querying reloads the list to one row, and the grid is redrawn with
        // only block 5 filled.
        view.sendCustomEvent("customcontrolap", "loadFilterContent", "");
        FormView filter = lastChild(view);
        assertEquals("oatr_onlinecalfilter", filter.getFormShowParameter().getFormId());
        filter.setItemValue("employee", new Object[]{seed.empIds.get(1)});
        filter.click("btnquery");
        assertEquals(1, view.getRows().size());
        JSONObject grid = lastSent(view, "loadData").getJSONObject("data").getJSONObject("talentMapInfo");
        assertEquals(0, grid.getJSONArray("gridPersonInfo").getJSONObject(0).getJSONArray("personInfo").size());
        assertEquals(1, grid.getJSONArray("gridPersonInfo").getJSONObject(1).getJSONArray("personInfo").size());

        // Reset drops the employee condition, so both seeded rows come back.
        filter.click("btnreset");
        assertEquals(2, view.getRows().size());
    }

    /** The session list opens the detail tab, which embeds the calibration list. */
    private static ListView openFromDetail(OnlineCalibrationSeed seed) {
        // calSessionId is passed as a String, while activityId is passed as the seed holds it.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_onlinecaldetail");
        p.setCustomParam("activityId", seed.activityId);
        p.setCustomParam("calSessionId", String.valueOf(seed.sessionId));
        FormView detail = FormView.open(p);
        // The embedded calibration list is the detail form's first child.
        return (ListView) detail.getChildren().get(0);
    }
}
