/*
 * Exercises the calibration session pages of a review activity: the session list, the edit form
 * with its embedded header, the meeting minutes form, the header form on its own, and the online
 * calibration detail with its embedded list. seedActivity stores an activity with one talent map
 * and keeps its id, the map entry id and both axis dimensions in fields. seedSession, openEdit and
 * the assertions read those fields, so seedActivity runs first in each test that uses them. Tests
 * act through list operations, clicks and confirm answers, then check child views, show
 * parameters, messages and stored records.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/**
 * The calibration session list, its edit form, header, meeting and online calibration detail.
 */
class CalibrateSessionTest extends StandInTestBase {

    /**
     * Set by seedActivity. Until it runs these fields hold 0, and the sessions seeded from them
     * would point at no activity.
     */
    private long activityId;
    private long mapEntryId;
    private long xDim;
    private long yDim;

    /** An activity with one talent map (Performance+Potential). */
    private long seedActivity(String status) {
        // The map caption asserted later, Performance+Potential, joins these two names: the x-axis
        // dimension first, then the y-axis one.
        xDim = save("oatr_reviewdimension", "name", "Performance").getLong("id");
        yDim = save("oatr_reviewdimension", "name", "Potential").getLong("id");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = helper.generateEmptyDynamicObject();
        activity.set("name", "Annual review");
        activity.set("activitystatus", status);
        activity.set("description", "yearly");
        // The header label shows these two dates as start ~ end.
        activity.set("startdate", java.sql.Date.valueOf("2024-01-01"));
        activity.set("enddate", java.sql.Date.valueOf("2024-03-31"));
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", xDim);
        map.set("yaxisdim", yDim);
        helper.saveOne(activity);
        activityId = activity.getLong("id");
        // The map entry id only exists after the save, so it is read back from the stored
        // activity. Sessions keep it as a string in their talentmap field.
        mapEntryId = helper.queryOne(activityId).getDynamicObjectCollection("talentmapentry").get(0).getLong("id");
        return activityId;
    }

    /**
     * modified becomes modifytime, which sets the list order, newest first. The organizer ids are
     * optional. The number is the name in upper case.
     */
    private long seedSession(String name, String status, long modified, Long... organizers) {
        DynamicObject session = save("oatr_calibratesession", "name", name, "number", name.toUpperCase(),
                "reviewactivity", activityId, "calibratestatus", status, "talentmap", String.valueOf(mapEntryId),
                "xaxisdim", xDim, "yaxisdim", yDim, "modifytime", new Date(modified), "organizers", organizersOf(organizers));
        return session.getLong("id");
    }

    private static DynamicObject[] organizersOf(Long... userIds) {
        DynamicObject[] users = new DynamicObject[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            // Each organizer is loaded from bos_user, so the ids must belong to users saved
            // earlier; with no ids the array is empty.
            users[i] = new HRBaseServiceHelper("bos_user").queryOne(userIds[i]);
        }
        return users;
    }

    /**
     * A null flag opens the plain list, and "1" opens the collaboration list, which narrows to the
     * current user's sessions.
     */
    private static ListView openList(long activityId, String collaborationFlag) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("oatr_calibratesession");
        p.setCustomParam("activityId", activityId);
        p.setCustomParam("collaboration_flag", collaborationFlag);
        return (ListView) FormView.open(p);
    }

    private static List<String> names(ListView list) {
        return list.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    // One activity's sessions, newest first, with map names and adjusted counts; online
    // calibration opens once per session and its tab is reused.
    @Test
    void listShowsActivitySessionsAndReusesOnlineTab() {
        seedActivity("B");
        long s1 = seedSession("first", "A", 1000L);
        long s2 = seedSession("second", "B", 2000L);
        long other = save("oatr_reviewactivity", "name", "Other", "activitystatus", "B").getLong("id");
        // A session of another activity, which the list must leave out.
        save("oatr_calibratesession", "name", "foreign", "reviewactivity", other);
        // The second session gets two online calibration records. The first record's result
        // differs from its before value and the second's does not, so its adjusted count is 1.
        save("oatr_onlinecalibration", "calibratesession", s2, "calibratebefore", "1-A", "calibrateresult", "2-B");
        save("oatr_onlinecalibration", "calibratesession", s2, "calibratebefore", "1-A", "calibrateresult", "1-A");

        ListView list = openList(activityId, null);
        // second has modifytime 2000 and first has 1000, so second is row 0 and first is row 1.
        assertEquals(List.of("second", "first"), names(list));
        assertEquals("Performance+Potential", list.getBillList().getCellValue(1, "talentmap"));
        // Row 0 is the second session, with one changed record; row 1 is the first session, with
        // none.
        assertEquals("1", list.getBillList().getCellValue(0, "adjustnum"));
        assertEquals("0", list.getBillList().getCellValue(1, "adjustnum"));

        list.selectRows(s2);
        list.invokeOperation("onlinecalibratese");
        FormView detail = list.getChildren().get(0);
        assertEquals("oatr_onlinecaldetail", detail.getFormShowParameter().getFormId());
        // The caption joins the activity name and the session name with a dash. The session id is
        // sent as a string in calSessionId.
        assertEquals("Annual review-second", detail.getFormShowParameter().getCaption());
        assertEquals(String.valueOf(s2), detail.getFormShowParameter().getCustomParam("calSessionId"));
        list.invokeOperation("onlinecalibratese");
        // Opening the same session again yields a child with the same page id, so its tab is
        // reused.
        assertEquals(detail.getPageId(), list.getChildren().get(1).getPageId());
        list.selectRows(s1);
        list.invokeOperation("onlinecalibratese");
        // A different session gets a page of its own.
        assertFalse(detail.getPageId().equals(list.getChildren().get(2).getPageId()));
    }

    // Checks of the list: collaboration mode narrows to the user's sessions and stops a former
    // collaborator; an ended activity hides new/delete and refuses them; empty selections.
    @Test
    void operationsAreCheckedFirst() {
        seedActivity("B");
        long user = save("bos_user", "name", "Ann").getLong("id");
        // The current user is made the only organizer of mine, so the collaboration list shows
        // just that session.
        RequestContext.get().setCurrUserId(user);
        long mine = seedSession("mine", "A", 1000L, user);
        seedSession("theirs", "A", 2000L);
        ListView list = openList(activityId, "1");
        assertEquals(List.of("mine"), names(list));
        list.selectRows(mine);
        list.invokeOperation("onlinecalibratese");
        // Even for the user's own session, online calibration in collaboration mode opens no child
        // and only shows a confirm message.
        assertTrue(list.getChildren().isEmpty());
        assertTrue(list.getMessages().get(0).startsWith("confirm: 你的权限已发生变更"));

        // With the online calibration permission denied, the plain list refuses the operation with
        // an error, and no view opens.
        Host.denyPermission("oatr_onlinecalibration");
        ListView plain = openList(activityId, null);
        plain.selectRows(mine);
        plain.invokeOperation("onlinecalibratese");
        assertEquals("error: 无“在线校准”的“查询”操作的功能权限。", plain.getMessages().get(0));
        // With nothing selected, meeting minutes and send notice each add their own tip. They are
        // at indexes 1 and 2, after the earlier permission error.
        plain.clearSelection();
        plain.invokeOperation("mettingsummary");
        plain.invokeOperation("sendnotice");
        assertEquals("tip: 请选择一条校准会记录。", plain.getMessages().get(1));
        assertEquals("tip: 请选择要执行的数据。", plain.getMessages().get(2));

        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity").queryOne(activityId);
        // Status C ends the activity. New and delete then fail with errors that require the going
        // status, and the row count of 2 shows that nothing was deleted.
        activity.set("activitystatus", "C");
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(activity);
        ListView ended = openList(activityId, null);
        assertFalse(ended.getControl("tblnew").isVisible());
        ended.invokeOperation("new");
        ended.selectRows(mine);
        ended.invokeOperation("delete");
        assertEquals(List.of("error: 盘点活动状态为“进行中”，才能新增校准会。", "error: 盘点活动状态为“进行中”，才能删除校准会。"),
                ended.getMessages());
        assertEquals(2, ended.getRows().size());
    }

    // Opening: "new" opens a session of the activity offering its maps; an ended session's
    // link opens it read-only under its name.
    @Test
    void newAndLinkedSessionsOpenForTheActivity() {
        seedActivity("B");
        long ended = seedSession("done", "C", 1000L);
        ListView list = openList(activityId, null);
        // new opens in ADDNEW with reviewactivity preset to this activity. Its talentmap combo
        // offers only this activity's single map.
        list.invokeOperation("new");
        FormView added = lastChild(list);
        assertEquals(OperationStatus.ADDNEW, added.getFormShowParameter().getStatus());
        assertEquals(activityId, ((DynamicObject) added.getModel().getValue("reviewactivity")).getLong("id"));
        assertEquals(List.of("Performance+Potential"), ((ComboEdit) added.getControl("talentmap")).getComboItems().stream()
                .map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));

        // Row 0 is the one ended session. Its number link opens it in VIEW, with the session name
        // as caption.
        list.clickHyperLink("number", 0);
        FormView opened = lastChild(list);
        assertEquals(ended, ((BillShowParameter) opened.getFormShowParameter()).getPkId());
        assertEquals("done", opened.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
    }

    /**
     * Opens a stored session in EDIT with activityId set; its header and map combo reflect that
     * activity.
     */
    private FormView openEdit(long sessionId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_calibratesession");
        p.setPkId(sessionId);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("activityId", activityId);
        return FormView.open(p);
    }

    private static List<Long> gridObjects(FormView edit) {
        // Reads the object ids from the form's model in grid order, whether or not they are saved,
        // so the grid can be compared before and after each save.
        return edit.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("reviewobject.id")).collect(Collectors.toList());
    }

    // Edit to detail: map combo, three objects added through the modal list and saved, removal after a
    // confirm (through the form's labels) and saved again, map preview; the reopened session's grid
    // and its calibration detail page list the two objects (records made by the saves).
    @Test
    void editAddsAndRemovesObjects() {
        seedActivity("B");
        long session = seedSession("first", "A", 1000L);
        // Objects in statuses B, C and D can be picked.
        long o1 = save("oatr_reviewobject", "name", "Bo", "reviewactivity", activityId, "reviewstatus", "B").getLong("id");
        long o2 = save("oatr_reviewobject", "name", "Cy", "reviewactivity", activityId, "reviewstatus", "C").getLong("id");
        long o3 = save("oatr_reviewobject", "name", "Di", "reviewactivity", activityId, "reviewstatus", "D").getLong("id");
        // The object in status A, which the seed's legend calls not joined, must not appear in the
        // picker.
        long out = save("oatr_reviewobject", "name", "Ed", "reviewactivity", activityId, "reviewstatus", "A").getLong("id");

        FormView edit = openEdit(session);
        List<ComboItem> items = ((ComboEdit) edit.getControl("talentmap")).getComboItems();
        assertEquals(1, items.size());
        assertEquals(String.valueOf(mapEntryId), items.get(0).getValue());
        assertEquals("Performance+Potential", items.get(0).getCaption().toString());
        // The header form is the edit form's first child, and its labels are filled from the
        // activity's name and dates.
        FormView head = edit.getChildren().get(0);
        assertEquals("oatr_calibratesessionhead", head.getFormShowParameter().getFormId());
        assertEquals("Annual review", ((Label) head.getControl("activityname")).getText());
        assertEquals("2024-01-01 ~ 2024-03-31", ((Label) head.getControl("activitytime")).getText());

        // joinobj_lbl opens the object picker as the second child. Selecting rows and pressing
        // btnok appends them to the grid in selection order.
        edit.click("joinobj_lbl");
        ListView picker = (ListView) edit.getChildren().get(1);
        assertFalse(picker.getRows().stream().anyMatch(r -> r.getLong("id") == out));
        picker.selectRows(o1, o2, o3);
        picker.click("btnok");
        assertEquals(List.of(o1, o2, o3), gridObjects(edit));
        // The save stores the grid rows in the session's entryentity in the same order.
        edit.invokeOperation("save");
        DynamicObject stored = new HRBaseServiceHelper("oatr_calibratesession").queryOne(session);
        assertEquals(List.of(o1, o2, o3), stored.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("reviewobject.id")).collect(Collectors.toList()));

        EntryGrid grid = edit.getControl("entryentity");
        // Row index 1 is the middle row, o2. The label click only asks for confirmation, and the
        // row goes only after Yes.
        grid.selectRows(1);
        edit.click("removeobj_lbl");
        assertEquals(List.of(o1, o2, o3), gridObjects(edit));
        assertEquals("confirm: 你已选中1条记录，移除后将不可恢复，是否继续？", lastMessage(edit));
        edit.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(o1, o3), gridObjects(edit));

        // the map preview opens for the chosen map
        edit.click("previewmap");
        assertEquals("oatr_previewtalentmap", lastChild(edit).getFormId());
        // The preview receives the chosen map entry id as a Long custom parameter.
        assertEquals(mapEntryId, (long) lastChild(edit).getFormShowParameter().<Long>getCustomParam("mapEntryId"));

        edit.invokeOperation("save");
        FormView reopened = openEdit(session);
        // Only the set of objects is checked after reopening, not their order.
        assertEquals(Set.of(o1, o3), Set.copyOf(gridObjects(reopened)));
        reopened.click("joinobj_lbl");
        // The picker opened from the reopened form preselects the two objects already in the grid.
        assertEquals(2, ((ListView) lastChild(reopened)).getSelectedRows().size());
        ListView list = openList(activityId, null);
        list.selectRows(session);
        list.invokeOperation("onlinecalibratese");
        // The detail's first child is the embedded online calibration list. The saves left one
        // record for each remaining object, in grid order.
        ListView calibrations = (ListView) list.getChildren().get(0).getChildren().get(0);
        assertEquals(List.of(o1, o3), calibrations.getRows().stream().map(r -> r.getLong("reviewobject.id")).collect(Collectors.toList()));
    }

    // Edit stops: removal without a selection, a save whose map is gone, any operation without the
    // session permission.
    @Test
    void operationsWithoutMapOrPermissionAreStopped() {
        seedActivity("B");
        long session = seedSession("first", "A", 1000L);
        DynamicObject stored = new HRBaseServiceHelper("oatr_calibratesession").queryOne(session);
        // Points talentmap at an entry id the activity does not have, so the save below fails on
        // the missing map.
        stored.set("talentmap", "999");
        new HRBaseServiceHelper("oatr_calibratesession").saveOne(stored);
        FormView edit = openEdit(session);
        // Removing with no grid rows selected only shows a tip.
        edit.invokeOperation("donothing_removeobj");
        assertEquals("tip: 请选择要执行的数据。", lastMessage(edit));
        edit.setItemValue("name", "renamed");
        edit.invokeOperation("save");
        // The failing save clears talentmap in the model and leaves the stored name as first, so
        // nothing was written.
        assertEquals("error: 宫格地图不存在，请重新选择数据。", lastMessage(edit));
        assertNull(edit.getModel().getValue("talentmap"));
        assertEquals("first", new HRBaseServiceHelper("oatr_calibratesession").queryOne(session).getString("name"));

        // Without the session permission, joining is refused with an error and opens no picker;
        // the header stays the only child.
        Host.denyPermission("oatr_calibratesession");
        edit.invokeOperation("donothing_joinobj");
        assertEquals("error: 无“校准会”的“查询”操作的功能权限。", lastMessage(edit));
        assertEquals(1, edit.getChildren().size());
    }

    // The header labels take the parameters ("-" when empty), the status its name and colour.
    @Test
    void headerLabelsFromParameters() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_calibratesessionhead");
        p.setCustomParam("name", "Round 1");
        // An empty number is shown as a dash.
        p.setCustomParam("number", "");
        p.setCustomParam("status", "B");
        FormView head = FormView.open(p);
        assertEquals("Round 1", ((Label) head.getControl("name")).getText());
        assertEquals("-", ((Label) head.getControl("number")).getText());
        assertEquals("进行中", ((Label) head.getControl("status")).getText());
        // Status B shows its name and also sets metadata on the status control.
        assertFalse(head.getControlMetadata("status").isEmpty());
    }

    // Meeting minutes of a session open its meeting for editing, or a new one preset with it.
    @Test
    void meetingOfSessionOrNew() {
        seedActivity("B");
        long withMeeting = seedSession("first", "A", 1000L);
        long without = seedSession("second", "A", 2000L);
        // Only the first session has a meeting record.
        long meeting = save("oatr_calibrationmetting", "calibratesession", withMeeting).getLong("id");

        ListView list = openList(activityId, null);
        list.selectRows(withMeeting);
        list.invokeOperation("mettingsummary");
        FormView opened = list.getChildren().get(0);
        assertEquals("oatr_calibrationmetting", opened.getFormShowParameter().getFormId());
        // A session with a meeting opens that meeting record in EDIT.
        assertEquals(meeting, opened.getModel().getDataEntity().getLong("id"));
        assertEquals(OperationStatus.EDIT, opened.getFormShowParameter().getStatus());

        list.selectRows(without);
        list.invokeOperation("mettingsummary");
        FormView created = list.getChildren().get(1);
        // A session without a meeting opens a new, unsaved record (id 0) preset with that session,
        // and the preset does not mark the model as changed.
        assertEquals(0L, created.getModel().getDataEntity().getLong("id"));
        assertEquals(without, created.getModel().getDataEntity().getDynamicObject("calibratesession").getLong("id"));
        assertFalse(created.getModel().getDataChanged());

        BillShowParameter p = new BillShowParameter();
        p.setFormId("oatr_calibrationmetting");
        FormView bare = FormView.open(p);
        // Opened with no session context, the meeting form leaves calibratesession empty.
        assertNull(bare.getModel().getDataEntity().getDynamicObject("calibratesession"));
    }

    // The online calibration list opens in onlinecalibrationflex with status, map key and the
    // axis title of a going session; closing frees the view's lock and the list's tab cache.
    @Test
    void detailEmbedsListAndFreesMutexOnClose() {
        seedActivity("B");
        long going = seedSession("second", "B", 2000L);
        long waiting = seedSession("first", "A", 1000L);
        ListView list = openList(activityId, null);
        list.selectRows(going);
        list.invokeOperation("onlinecalibratese");
        FormView detail = list.getChildren().get(0);
        FormView calList = detail.getChildren().get(0);
        FormShowParameter p = calList.getFormShowParameter();
        // The list is embedded in the detail's onlinecalibrationflex panel. Its parameters carry
        // the session status, the map entry id as a string, and an axis title made of the map
        // caption plus a suffix.
        assertEquals("onlinecalibrationflex", p.getOpenStyle().getTargetKey());
        assertEquals("oatr_onlinecalibration", ((ListShowParameter) p).getBillFormId());
        assertEquals("B", p.getCustomParam("calibrateStatus"));
        assertEquals(String.valueOf(mapEntryId), p.getCustomParam("talentMapKey"));
        assertEquals("Performance+Potential落位", p.getCustomParam("calibrateBeforeColumName"));
        assertEquals("second", p.getCaption());

        // This lock is keyed by entity name plus session id and held by the detail's page; closing
        // the detail must release it.
        Host.lock("oatr_calibratesession" + going, detail.getPageId(), 1L);
        detail.close();
        assertNull(Host.getLock("oatr_calibratesession" + going));
        list.invokeOperation("onlinecalibratese");
        // After the close, the list opens a fresh detail page instead of reusing the closed one
        // from its tab cache.
        assertFalse(detail.getPageId().equals(list.getChildren().get(1).getPageId()));

        list.selectRows(waiting);
        list.invokeOperation("onlinecalibratese");
        // The waiting session, in status A, gets no axis title parameter, unlike the going session
        // above.
        assertNull(list.getChildren().get(2).getChildren().get(0).getFormShowParameter().getCustomParam("calibrateBeforeColumName"));
    }
}
