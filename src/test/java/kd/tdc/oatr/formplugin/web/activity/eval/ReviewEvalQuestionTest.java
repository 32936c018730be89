/*
 * Drives the superior-evaluation page through a simulated view. Each test seeds fresh data, opens
 * the page for the seeded activity and plays the client side of the custom-control handshake. A
 * toolbar click makes the page push a request such as getSaveData, getSubmitData, getChangeData or
 * getTransferData to a control. The test then answers with sendCustomEvent, carrying the control
 * key and a JSON payload built by reply. Outcomes are read back from the stored questionnaire, the
 * review object, the labels, the messages and the data last pushed to the controls.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The superior-evaluation questionnaire page and its custom-control round trips. */
class ReviewEvalQuestionTest extends StandInTestBase {

    /** Answers of the first object: grade A (90) and 70 on the weighted items, 85 on potential. */
    private static String answers(EvalSeed s) {
        // Ids are written as strings. Item values are a grade name or a plain score, while the
        // unscored potential dimension carries its value in dimorigvalue.
        return "{\"dims\":[{\"dimId\":\"" + s.perf + "\",\"evalDetailItems\":[{\"id\":\"" + s.item1
                + "\",\"dimevalvalue\":\"A\"},{\"id\":\"" + s.item2 + "\",\"dimevalvalue\":\"70\"}]},"
                + "{\"dimId\":\"" + s.pot + "\",\"dimorigvalue\":\"85\"}]}";
    }

    /** What the client sends back: the control key and its payload as text. */
    static String reply(String key, String payload) {
        // eventArgs holds the payload as a string, so it travels as text inside the outer JSON
        // object rather than as nested JSON.
        JSONObject raw = new JSONObject();
        raw.put("key", key);
        raw.put("eventArgs", payload);
        return raw.toJSONString();
    }

    /**
     * Only the activity id is passed. Which objects the list shows also depends on the current
     * user, as the empty-state test shows.
     */
    static FormView open(EvalSeed s) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_superiorevalaggre");
        param.setCustomParam("activityId", s.activity);
        return FormView.open(param);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> lastSent(FormView view, String key) {
        // The page's outgoing requests and render data are both read from the data last set on the
        // control. The cast fails if that data is not a map.
        return (Map<String, Object>) ((CustomControl) view.getControl(key)).getData();
    }

    private static DynamicObject question(long objId) {
        // Returns null when no questionnaire was saved, which the blocking tests use to prove
        // nothing was written.
        return new HRBaseServiceHelper("oatr_evaquestion").loadOne(null,
                new QFilter[]{new QFilter("reviewobject", "=", objId)});
    }

    @Test
    void saveAndSubmitThroughTheControl() {
        EvalSeed s = EvalSeed.seed();
        FormView view = open(s);
        // The count label counts both seeded objects, and the first one, Ann, is shown.
        assertEquals("评估名单（2）", ((Label) view.getControl("evacount")).getText());
        assertEquals("Ann", ((Label) view.getControl("name")).getText());
        Map<String, Object> shown = lastSent(view, "evacontrol");
        assertEquals(2, ((List<?>) shown.get("dimList")).size());
        assertEquals(Boolean.TRUE, shown.get("editable"));

        // The click writes nothing yet. It only asks the control for its data, and the saveData
        // reply is what stores the questionnaire.
        view.click("save");
        assertEquals("getSaveData", lastSent(view, "evacontrol").get("eventName"));
        view.sendCustomEvent("evacontrol", "saveData", reply("evacontrol", answers(s)));
        DynamicObject q = question(s.obj1);
        assertEquals(2, q.getDynamicObjectCollection("evaques_dimeval").size());
        // 82 is 0.6 × 90 (grade A) + 0.4 × 70. The potential value 85 is stored with two decimals.
        assertEquals("82", q.getDynamicObjectCollection("evaques_dimension").get(0).getString("dimensionvalue"));
        assertEquals("85.00", q.getDynamicObjectCollection("evaques_dimension").get(1).getString("dimensionvalue"));
        // 82 and 85 both lie in the top band of their axes, which gives block 3, named B3.
        assertEquals("3-B3", q.getDynamicObjectCollection("evaques_map").get(0).getString("mapbeforevalue"));
        // Saving leaves the evaluation status at A; only the submit below moves it to B.
        assertEquals("A", new HRBaseServiceHelper("oatr_reviewobject").queryOne(s.obj1).getString("superevalstatus"));

        view.click("submit");
        assertEquals("getSubmitData", lastSent(view, "evacontrol").get("eventName"));
        view.sendCustomEvent("evacontrol", "submitData", reply("evacontrol", answers(s)));
        DynamicObject obj = new HRBaseServiceHelper("oatr_reviewobject").queryOne(s.obj1);
        assertEquals("B", obj.getString("superevalstatus"));
        // Submit copies the dimension and map results onto the review object itself, not only onto
        // the questionnaire.
        assertEquals("82", obj.getDynamicObjectCollection("entryentity_dimension").get(0).getString("dimensionvalue"));
        assertEquals("3-B3", obj.getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforevalue"));
        assertTrue(view.getMessages().contains("success: 提交成功。"), view.getMessages().toString());
        // the list puts the still evaluating object first; the submitted one stays shown, read-only
        assertEquals(s.obj2, view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity").get(0).getLong("reviewobject.id"));
        assertEquals(Boolean.FALSE, lastSent(view, "evacontrol").get("editable"));
    }

    @Test
    void unfinishedDimensionsBlockTheSubmit() {
        EvalSeed s = EvalSeed.seed();
        FormView view = open(s);
        view.click("submit");
        // __validationErrors lists the unfinished dimensions by name. The empty entry adds nothing
        // to the message.
        view.sendCustomEvent("evacontrol", "submitData",
                reply("evacontrol", "{\"__validationErrors\":[\"Performance\",\"\"]}"));
        assertTrue(view.getMessages().contains("error: 以下维度评估未完成，请补充后再操作：Performance"),
                view.getMessages().toString());
        // No questionnaire and an unchanged status show that the blocked submit wrote nothing.
        assertNull(question(s.obj1));
        assertEquals("A", new HRBaseServiceHelper("oatr_reviewobject").queryOne(s.obj1).getString("superevalstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void rowAndModeSwitchesSaveFirst() {
        EvalSeed s = EvalSeed.seed();
        FormView view = open(s);
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).fireRowClick(1);
        // Clicking another row first requests the current answers, and Ann stays on screen until
        // the reply arrives.
        assertEquals("getChangeData", lastSent(view, "evacontrol").get("eventName"));
        assertEquals("Ann", ((Label) view.getControl("name")).getText());
        // The changeData reply saves Ann's answers first, and only then does the page move to Bob.
        view.sendCustomEvent("evacontrol", "changeData", reply("evacontrol", answers(s)));
        assertEquals("82", question(s.obj1).getDynamicObjectCollection("evaques_dimension").get(0).getString("dimensionvalue"));
        assertEquals("Bob", ((Label) view.getControl("name")).getText());

        // back to Ann (Bob's empty answers saved on the way): her saved answers come to the control
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).fireRowClick(0);
        // Bob's reply has no dimensions, so an empty questionnaire is saved for him before Ann's
        // answers are reloaded.
        view.sendCustomEvent("evacontrol", "changeData", reply("evacontrol", "{\"dims\":[]}"));
        // Ann's stored answers come back as typed objects carrying the computed 82 and the grade
        // name.
        kd.tdc.oatr.common.bo.DimConfigBO perf = ((List<kd.tdc.oatr.common.bo.DimConfigBO>)
                lastSent(view, "evacontrol").get("dimList")).get(0);
        assertEquals("82", perf.getDimensionvalue());
        assertEquals("A", perf.getEvalDetailItems().get(0).getDimevalvalue());

        // Switching to batch mode also saves first, through the same getChangeData request.
        view.click("batcheva");
        assertEquals("getChangeData", lastSent(view, "evacontrol").get("eventName"));
        view.sendCustomEvent("evacontrol", "changeData", reply("evacontrol", answers(s)));
        Map<String, Object> batch = lastSent(view, "batchevalist");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) batch.get("rows");
        assertEquals(2, rows.size());
        // Row order is not asserted, so Ann's row is found by its id.
        Map<String, Object> ann = rows.get(0).get("reviewObjId").equals(String.valueOf(s.obj1)) ? rows.get(0) : rows.get(1);
        // mapResults maps the talent-map entry id to the block label, 3-B3 for Ann.
        assertEquals(Map.of(String.valueOf(s.map), "3-B3"), ann.get("mapResults"));
        // Bob's empty answers were saved before the switch
        assertTrue(question(s.obj2).getDynamicObjectCollection("evaques_dimeval").isEmpty());
    }

    @Test
    void batchSubmitChecksEveryRowFirst() {
        EvalSeed s = EvalSeed.seed();
        FormView view = open(s);
        view.click("batcheva");
        // An empty changeData payload is enough to complete the switch to batch mode.
        view.sendCustomEvent("evacontrol", "changeData", reply("evacontrol", ""));
        view.click("submit");
        assertEquals("getSubmitData", lastSent(view, "batchevalist").get("eventName"));
        // Strips the outer braces of the answers so their dims field can be spliced into a batch
        // row.
        String dims = answers(s).substring(1, answers(s).length() - 1);
        // Bob's row has devdirection 3 and a blank otherdirection, which the page rejects with the
        // error checked below.
        view.sendCustomEvent("batchevalist", "submitData", reply("batchevalist", "{\"rows\":["
                + "{\"reviewObjId\":\"" + s.obj1 + "\"," + dims + ",\"devdirection\":\"1\"},"
                + "{\"reviewObjId\":\"" + s.obj2 + "\",\"devdirection\":\"3\",\"otherdirection\":\" \"}]}"));
        assertTrue(view.getMessages().contains("error: 发展方向为其他时，其他发展方向必填。"), view.getMessages().toString());
        // Ann's row was valid but is not saved either, so the rows are all checked before any of
        // them is written.
        assertNull(question(s.obj1));

        // With Ann alone the submit goes through, and the batch list receives a batchOperateResult
        // event.
        view.sendCustomEvent("batchevalist", "submitData", reply("batchevalist",
                "{\"rows\":[{\"reviewObjId\":\"" + s.obj1 + "\"," + dims + ",\"devdirection\":\"1\"}]}"));
        DynamicObject ann = new HRBaseServiceHelper("oatr_reviewobject").queryOne(s.obj1);
        assertEquals("B", ann.getString("superevalstatus"));
        assertEquals("3-B3", ann.getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforevalue"));
        assertEquals("batchOperateResult", lastSent(view, "batchevalist").get("eventName"));

        // Ann is already submitted, so a batch including her is refused as a whole and Bob stays
        // at A.
        view.sendCustomEvent("batchevalist", "submitData", reply("batchevalist",
                "{\"rows\":[{\"reviewObjId\":\"" + s.obj1 + "\"},{\"reviewObjId\":\"" + s.obj2 + "\"}]}"));
        assertTrue(view.getMessages().contains("error: 存在非评估中的盘点对象，不能提交。"), view.getMessages().toString());
        assertEquals("A", new HRBaseServiceHelper("oatr_reviewobject").queryOne(s.obj2).getString("superevalstatus"));
    }

    @Test
    void duplicatePoolsBlockTheSubmit() {
        EvalSeed s = EvalSeed.seed();
        long pool = ReviewSeed.save("tdcs_talentpool", "name", "Leaders").getLong("id");
        FormView view = open(s);
        // Two pool rows set to the same pool raise an error at once, and the later submit writes
        // nothing.
        view.click("addtopool");
        view.click("addtopool");
        view.setItemValue("talentpool", pool, 0);
        view.setItemValue("talentpool", pool, 1);
        assertTrue(view.getMessages().contains("error: 储备池分录中存在重复的储备池，请检查。"), view.getMessages().toString());
        view.click("submit");
        view.sendCustomEvent("evacontrol", "submitData", reply("evacontrol", answers(s)));
        assertNull(question(s.obj1));
        assertEquals("A", new HRBaseServiceHelper("oatr_reviewobject").queryOne(s.obj1).getString("superevalstatus"));
    }

    @Test
    void transferHandsTheCurrentObjectToAnotherEvaluator() {
        EvalSeed s = EvalSeed.seed();
        long carl = ReviewSeed.save("hrpi_employee", "name", "Carl").getLong("id");
        FormView view = open(s);
        // Transfer opens a popup. Confirming it moves the object on screen, Ann, to Carl and
        // reloads the list.
        view.click("transfer");
        FormView popup = view.getChildren().get(0);
        assertEquals("oatr_transfer", popup.getFormShowParameter().getFormId());
        popup.setItemValue("superevalemp", carl);
        popup.click("confirm");
        assertEquals(carl, new HRBaseServiceHelper("oatr_reviewobject").queryOne(s.obj1).getLong("superevalemp.id"));
        assertTrue(view.getMessages().contains("success: 转交成功。"), view.getMessages().toString());
        // reloaded: only Bob is left to the user
        assertEquals("评估名单（1）", ((Label) view.getControl("evacount")).getText());
        assertEquals("Bob", ((Label) view.getControl("name")).getText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void mapPreviewPlacesTheListFromTheQuestionnairesAndAPickSwitchesToBatch() {
        EvalSeed s = EvalSeed.seed();
        FormView view = open(s);
        view.click("save");
        view.sendCustomEvent("evacontrol", "saveData", reply("evacontrol", answers(s)));
        view.click("previewmap");
        FormView map = view.getChildren().get(0);
        assertEquals("oatr_previewmap", map.getFormShowParameter().getFormId());
        kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo info = (kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo)
                ((Map<String, Object>) ((CustomControl) map.getControl("customcontrolap")).getData()).get("data");
        // Ann's saved answers place her in block 3; Bob has none
        assertEquals("Ann", info.getGridPersonInfo()[2].getPersonInfo()[0].getPersonName());
        // Only one person is placed in total, because Bob has no saved answers.
        assertEquals(1, java.util.Arrays.stream(info.getGridPersonInfo()).mapToInt(g -> g.getPersonInfo().length).sum());

        // Picking unplaced objects closes the preview and switches the page to batch mode
        // (evamodeselect 2). Like any switch, this first requests the control's data.
        map.sendCustomEvent("customcontrolap", "openUnplacedList", "{\"reviewObjIds\":[\"" + s.obj2 + "\"]}");
        assertTrue(map.isClosed());
        assertEquals("2", view.getModel().getValue("evamodeselect"));
        assertEquals("getChangeData", lastSent(view, "evacontrol").get("eventName"));
    }

    @Test
    void listShowsOnlyTheUsersOpenObjectsWhenAsked() {
        EvalSeed s = EvalSeed.seed();
        // With Ann already submitted, the not-rated filter leaves only Bob.
        ReviewSeed.update("oatr_reviewobject", s.obj1, "superevalstatus", "B");
        FormView view = open(s);
        view.setItemValue("notratedchk", true);
        assertEquals("评估名单（1）", ((Label) view.getControl("evacount")).getText());
        // the object shown then is still the one the toolbar saves
        view.click("save");
        view.sendCustomEvent("evacontrol", "saveData", reply("evacontrol", answers(s)));
        // The save went to Bob, the object on screen, not to the first seeded object.
        assertEquals("82", question(s.obj2).getDynamicObjectCollection("evaques_dimension").get(0).getString("dimensionvalue"));
        // submitting it while another object is open again shows that one, ready to save and submit
        ReviewSeed.update("oatr_reviewobject", s.obj1, "superevalstatus", "A");
        view.click("submit");
        view.sendCustomEvent("evacontrol", "submitData", reply("evacontrol", answers(s)));
        assertEquals("Ann", ((Label) view.getControl("name")).getText());
        assertTrue(view.getControl("save").isVisible() && view.getControl("submit").isVisible());

        // a user without an employee sees the empty state
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        // User 2 has no employee record, so the list is empty and the no-data panel replaces the
        // single-object panel.
        FormView other = open(s);
        assertEquals("评估名单（0）", ((Label) other.getControl("evacount")).getText());
        assertTrue(other.getControl("nodataflex").isVisible());
        assertFalse(other.getControl("singleflex").isVisible());
    }

    @Test
    void batchPoolRecommendationIsKeptOnTheQuestionnaire() {
        EvalSeed s = EvalSeed.seed();
        long pool = ReviewSeed.save("tdcs_talentpool", "name", "Leaders").getLong("id");
        FormView view = open(s);
        view.click("save");
        view.sendCustomEvent("evacontrol", "saveData", reply("evacontrol", answers(s)));
        view.click("batcheva");
        view.sendCustomEvent("evacontrol", "changeData", reply("evacontrol", ""));
        view.sendCustomEvent("batchevalist", "openRecommendModal",
                reply("batchevalist", "{\"type\":\"pool\",\"reviewObjId\":\"" + s.obj1 + "\"}"));
        // A pool popup opened from a batch row is told to write to the questionnaire rather than
        // to a separate pool record.
        FormView popup = view.getChildren().get(0);
        assertEquals("questionnaire", popup.getFormShowParameter().getCustomParam("dataSource"));
        popup.setItemValue("talentpool", pool, 0);
        popup.click("confirm");
        // The pick lands on the questionnaire, the count sent to the list is 1, and no oatr_topool
        // record is created.
        assertEquals(pool, question(s.obj1).getDynamicObjectCollection("topool_entry").get(0).getLong("talentpool.id"));
        assertEquals(1, lastSent(view, "batchevalist").get("count"));
        assertEquals(0, new HRBaseServiceHelper("oatr_topool").query("id", new QFilter[0]).length);

        // transfer in batch mode without a ticked row
        view.click("transfer");
        // In batch mode, transfer asks the batch list rather than evacontrol for its selection.
        assertEquals("getTransferData", lastSent(view, "batchevalist").get("eventName"));
        view.sendCustomEvent("batchevalist", "transferData", reply("batchevalist", "{\"noSelection\":true}"));
        assertTrue(view.getMessages().contains("tip: 请勾选需要转交的数据。"), view.getMessages().toString());
        // The only child view is still the pool popup, so no transfer popup was opened.
        assertEquals(1, view.getChildren().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewRendersTheGivenConfigWithoutTheList() {
        EvalSeed s = EvalSeed.seed();
        // Only one scheme is seeded, so the first one found is the weighted scheme.
        long scheme = new HRBaseServiceHelper("oatr_evascheme").query("id", new QFilter[0])[0].getLong("id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_superiorevalaggre");
        // Preview mode renders the configuration passed in the custom parameters, with no review
        // list or toolbar.
        param.setCustomParam("isPreview", "true");
        param.setCustomParam("dimSchemeData", "[{\"dimId\":\"" + s.perf + "\",\"schemeId\":\"" + scheme
                + "\"},{\"dimId\":\"" + s.pot + "\"}]");
        // Potential is hidden with show false, which leaves one dimension in dimList. The second
        // entry is shown, editable and required, and the test checks this on the advantage field
        // and its panels.
        param.setCustomParam("configData", "[{\"contentType\":\"1\",\"refId\":\"" + s.pot + "\",\"show\":false},"
                + "{\"contentType\":\"2\",\"refId\":\"1\",\"show\":true,\"editable\":true,\"mustInput\":true}]");
        FormView view = FormView.open(param);
        // The caption differs from the seeded activity name "Review 2024".
        assertEquals("2024年集团总部人才盘点活动", param.getCaption());
        assertFalse(view.getControl("toolbarap").isVisible());
        List<Map<String, Object>> dims = (List<Map<String, Object>>) lastSent(view, "evacontrol").get("dimList");
        assertEquals(1, dims.size());
        // The scheme's total rule and both of its items come through for the performance
        // dimension.
        assertEquals("2", dims.get(0).get("totalRule"));
        assertEquals(2, ((List<?>) dims.get(0).get("evalDetailItems")).size());
        assertTrue(view.getControl("flexpanelap10").isVisible());
        assertFalse(view.getControl("flexpanelap9").isVisible());
        assertTrue(((kd.bos.form.field.FieldEdit) view.getControl("advantage")).isMustInput());
    }
}
