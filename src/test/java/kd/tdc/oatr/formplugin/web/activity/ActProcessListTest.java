/*
 * Drives the batch evaluation page through its custom control. Each test opens the page for a
 * seeded activity, sends control events wrapped by reply, and reads back what the page last pushed
 * to the control through lastSent and rows. Saved rows are then checked in the stored review
 * objects. Recommendation popups are completed through the page's child views and checked in the
 * pool and echelon records. EvalSeed.seed supplies the activity, its objects, the dimensions and
 * the evaluation items.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;
import kd.tdc.oatr.formplugin.web.activity.eval.EvalSeed;

/** The batch evaluation list of not yet placed review objects. */
class ActProcessListTest extends StandInTestBase {

    /**
     * Builds the raw event the page receives from the batchevalist control: the control key, plus
     * the payload string as eventArgs, serialized to JSON text. Every sendCustomEvent here passes
     * its payload through this wrapper.
     */
    private static String reply(String payload) {
        JSONObject raw = new JSONObject();
        raw.put("key", "batchevalist");
        raw.put("eventArgs", payload);
        return raw.toJSONString();
    }

    /**
     * Sets only activityId, so the page lists that activity's objects; the second test also passes
     * objectIds.
     */
    private static FormView open(EvalSeed s) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_actprocesslist");
        param.setCustomParam("activityId", s.activity);
        return FormView.open(param);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastSent(FormView view) {
        // The page overwrites the control's data on each push, so this returns only the latest
        // one, and an assertion must read it right after the event it checks.
        return (Map<String, Object>) ((CustomControl) view.getControl("batchevalist")).getData();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(FormView view) {
        // Map.get gives null when the last push has no rows key, as with the countUpdate or
        // modalClosed pushes, so this is called only after a list load.
        return (List<Map<String, Object>>) lastSent(view).get("rows");
    }

    @Test
    void saveTwoRowsThenRecommendToPoolAndEchelon() {
        EvalSeed s = EvalSeed.seed();
        FormView view = open(s);
        // On open, both seeded objects are unplaced, and the questionnaire config pushed with them
        // is a JSON array.
        assertEquals(2, rows(view).size());
        assertTrue(String.valueOf(lastSent(view).get("questionnaireConfig")).startsWith("["));

        // The save click only asks the control for its data with a getSaveData push; the saveData
        // event sent below is the answer that is stored.
        view.click("save");
        assertEquals("getSaveData", lastSent(view).get("eventName"));
        // Ann: weighted items 90/70 and potential 85 place her; Bob has no potential and stays unplaced
        String rowsJson = "{\"rows\":[{\"reviewObjId\":\"" + s.obj1 + "\",\"advantage\":\"steady\","
                + "\"devdirection\":\"3\",\"otherdirection\":\"sales\",\"dims\":[{\"dimId\":\"" + s.perf
                + "\",\"evalItemId\":\"" + s.item1 + "\",\"evalValue\":\"90\",\"decimalPlaces\":\"1\",\"evalDetailItems\":["
                + "{\"id\":\"" + s.item1 + "\",\"dimevalvalue\":\"90\",\"weight\":\"60\"},"
                + "{\"id\":\"" + s.item2 + "\",\"dimevalvalue\":\"70\",\"weight\":\"40\"}]},"
                + "{\"dimId\":\"" + s.pot + "\",\"dimensionvalue\":\"85\",\"dimorigvalue\":\"85\"}]},"
                + "{\"reviewObjId\":\"" + s.obj2 + "\",\"devdirection\":\"1\",\"otherdirection\":\"lost\","
                + "\"dims\":[{\"dimId\":\"" + s.perf + "\",\"dimensionvalue\":\"50\"}]}]}";
        // The first row's stored performance value is the weighted sum of its detail items: 90 ×
        // 60% + 70 × 40% = 54 + 28 = 82. That is why 82 is asserted below rather than the 90 that
        // was sent.
        view.sendCustomEvent("batchevalist", "saveData", reply(rowsJson));

        HRBaseServiceHelper objects = new HRBaseServiceHelper("oatr_reviewobject");
        DynamicObject ann = objects.queryOne(s.obj1);
        assertEquals("steady", ann.getString("advantage"));
        assertEquals("sales", ann.getString("otherdirection"));
        assertEquals("82", ann.getDynamicObjectCollection("entryentity_dimension").get(0).getString("dimensionvalue"));
        // Two detail items were sent for the first object, yet one dimension-evaluation entry is
        // stored.
        assertEquals(1, ann.getDynamicObjectCollection("entryentity_dimeval").size());
        assertEquals("3-B3", ann.getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforevalue"));
        DynamicObject bob = objects.queryOne(s.obj2);
        // The second object sent its text with devdirection 1 and the stored text is empty, while
        // the first object's text came with devdirection 3 and was kept.
        assertEquals("", bob.getString("otherdirection"));
        assertEquals("50", bob.getDynamicObjectCollection("entryentity_dimension").get(0).getString("dimensionvalue"));
        assertTrue(view.getMessages().contains("success: 保存成功。"), view.getMessages().toString());
        // reloaded: only the unplaced Bob is left
        assertEquals(1, rows(view).size());
        // The save reloads the list, so the placed first object drops out; ids come back in the
        // rows as strings.
        assertEquals(String.valueOf(s.obj2), rows(view).get(0).get("reviewObjId"));
        // "other" sent without its text stores no text
        view.sendCustomEvent("batchevalist", "saveData",
                reply("{\"rows\":[{\"reviewObjId\":\"" + s.obj2 + "\",\"devdirection\":\"3\"}]}"));
        assertEquals("", objects.queryOne(s.obj2).getString("otherdirection"));

        // The pool record must exist before the popup so that its id can be set in the popup's
        // talentpool field.
        long pool = ReviewSeed.save("tdcs_talentpool", "name", "Leaders").getLong("id");
        view.sendCustomEvent("batchevalist", "openRecommendModal",
                reply("{\"type\":\"pool\",\"reviewObjId\":\"" + s.obj2 + "\"}"));
        // Children are kept in opening order: index 0 is the pool popup, and index 1 is the
        // echelon popup opened later.
        FormView popup = view.getChildren().get(0);
        assertEquals("oatr_singletopool", popup.getFormShowParameter().getFormId());
        popup.setItemValue("talentpool", pool, 0);
        popup.setItemValue("reason", "ready", 0);
        popup.click("confirm");
        // Confirming writes one oatr_topool record for the activity. The page then pushes
        // countUpdate with a count of 1.
        DynamicObject[] recorded = new HRBaseServiceHelper("oatr_topool").query("reviewobject.id,talentpool.id,reason",
                new QFilter[]{new QFilter("reviewactivity", "=", s.activity)});
        assertEquals(1, recorded.length);
        assertEquals(pool, recorded[0].getLong("talentpool.id"));
        assertEquals("countUpdate", lastSent(view).get("event"));
        assertEquals(1, lastSent(view).get("count"));

        long target = ReviewSeed.save("echelontarget", "name", "CFO").getLong("id");
        view.sendCustomEvent("batchevalist", "openRecommendModal",
                reply("{\"type\":\"echelon\",\"reviewObjId\":\"" + s.obj2 + "\"}"));
        FormView echelonPopup = view.getChildren().get(1);
        assertEquals("oatr_singletoechelonpop", echelonPopup.getFormShowParameter().getFormId());
        echelonPopup.setItemValue("echelontarget", target, 0);
        echelonPopup.click("confirm");
        DynamicObject[] echelons = new HRBaseServiceHelper("oatr_toechelon").query("echelontarget.id,echelonreferrer.id",
                new QFilter[]{new QFilter("reviewobject", "=", s.obj2)});
        assertEquals(1, echelons.length);
        assertEquals(target, echelons[0].getLong("echelontarget.id"));
        // The echelon confirm push carries a type key instead of an event key, and again a count
        // of 1.
        assertEquals("echelon", lastSent(view).get("type"));
        assertEquals(1, lastSent(view).get("count"));
    }

    @Test
    void rowsOfAnotherActivityAreSkippedAndAClosedPopupOnlyNotifies() {
        EvalSeed s = EvalSeed.seed();
        // Adding 1000 puts this object in another activity. Its known advantage value shows
        // whether saveData touched it.
        long stranger = ReviewSeed.save("oatr_reviewobject", "reviewactivity", s.activity + 1000, "advantage", "old").getLong("id");
        FormView view = open(s);
        view.sendCustomEvent("batchevalist", "saveData",
                reply("{\"rows\":[{\"reviewObjId\":\"" + stranger + "\",\"advantage\":\"new\"}]}"));
        // The stored value is unchanged, so the row outside the page's activity was skipped
        // without an error.
        assertEquals("old", new HRBaseServiceHelper("oatr_reviewobject").queryOne(stranger).getString("advantage"));

        view.sendCustomEvent("batchevalist", "openRecommendModal",
                reply("{\"type\":\"pool\",\"reviewObjId\":\"" + s.obj1 + "\"}"));
        // Closing the popup without confirming pushes modalClosed and writes no pool record.
        view.getChildren().get(0).close();
        assertEquals("modalClosed", lastSent(view).get("event"));
        assertEquals(0, new HRBaseServiceHelper("oatr_topool").query("id", new QFilter[0]).length);

        // opened for picked objects: only those in a review group are listed
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_actprocesslist");
        param.setCustomParam("activityId", s.activity);
        // objectIds is passed as a list serialized to Base64 by SerializationUtils.
        param.setCustomParam("objectIds", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(s.obj2, stranger))));
        FormView picked = FormView.open(param);
        // The foreign object is dropped, so one row is left, and it is the second seeded object.
        assertEquals(1, rows(picked).size());
        assertEquals(String.valueOf(s.obj2), rows(picked).get(0).get("reviewObjId"));
    }
}
