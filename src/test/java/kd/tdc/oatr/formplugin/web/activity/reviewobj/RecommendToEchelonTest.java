/*
 * Covers recommending review objects to succession echelons through the batch dialog and the
 * single-object popup. seed makes an activity with three objects (cid with status D, the others
 * C), two echelon targets, one readiness level, and a single stored recommendation of ann to
 * target1 by user 1. The batch tests check that the dialog opens with one row per passed id, fills
 * in the row that has a stored record, takes extra objects from a picker and returns one map per
 * row left. The single-popup tests check filling from the stored table or from an online
 * calibration record, and the map that confirm returns.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.activity;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.object;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.openChild;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.parent;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Recommending review objects to succession echelons, batch and single. */
class RecommendToEchelonTest extends StandInTestBase {

    /**
     * Filled by seed before each test. stored is the id of the saved oatr_toechelon record, which
     * dialog rows carry as midid.
     */
    private long activityId;
    private long ann;
    private long bob;
    private long cid;
    private long target1;
    private long target2;
    private long stored;

    @BeforeEach
    void seed() {
        activityId = activity("B", ",3,4,");
        long group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", activityId);
        ann = object(activityId, group, "Ann", "C");
        bob = object(activityId, group, "Bob", "C");
        cid = object(activityId, group, "Cid", "D");
        target1 = save("echelontarget", "name", "Managers");
        target2 = save("echelontarget", "name", "Directors");
        long ready = save("echelonready", "name", "Ready now");
        // The only stored recommendation, so ann's row is the only one that opens prefilled.
        stored = save("oatr_toechelon", "reviewactivity", activityId, "reviewobject", ann, "echelontarget", target1,
                "echelonready", ready, "echelonreason", "leads well", "echelonreferrer", 1L);
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void batchDialogSeedsAddsBareRowsDeletesAndReturnsRows() {
        // The ids are passed as bracketed text, one row per id in the order given.
        FormView dialog = openChild(parent(0), "oatr_batchtoechelonpop", "activityId", activityId,
                "reviewObjIds", "[" + ann + "," + bob + "]");
        assertEquals(2, rows(dialog).size());
        assertEquals(stored, rows(dialog).get(0).getLong("midid"));
        assertEquals(target1, rows(dialog).get(0).getLong("echelontarget.id"));
        assertEquals("Bob", rows(dialog).get(1).getString("reviewobjname"));
        // bob has no stored record, so his row opens with no target (id 0).
        assertEquals(0L, rows(dialog).get(1).getLong("echelontarget.id"));

        // add opens a picker as the dialog's first child; the object picked there is appended as a
        // new row.
        dialog.click("add");
        ListView picker = (ListView) dialog.getChildren().get(0);
        picker.selectRows(cid);
        picker.click("btnok");
        assertEquals(3, rows(dialog).size());
        assertEquals(cid, rows(dialog).get(2).getLong("reviewobjectid"));
        // cid has no stored record, so its new row carries midid 0.
        assertEquals(0L, rows(dialog).get(2).getLong("midid"));

        ((EntryGrid) dialog.getControl("entryentity")).selectRows(1);
        // Deleting row 1 (bob) moves cid up to row 1, which is why the target is then set on index
        // 1.
        dialog.click("deleteentry");
        dialog.setItemValue("echelontarget", target2, 1);
        dialog.click("confirm");

        assertTrue(dialog.isClosed());
        List<Map<String, Object>> returned = (List<Map<String, Object>>) dialog.getReturnData();
        assertEquals(2, returned.size());
        assertEquals(ann, returned.get(0).get("reviewObjectId"));
        assertEquals(stored, returned.get(0).get("midid"));
        // ann's stored reason comes back under the key "recommandop", spelled as the dialog writes
        // it.
        assertEquals("leads well", returned.get(0).get("recommandop"));
        assertEquals(cid, returned.get(1).get("reviewObjectId"));
        assertEquals(target2, returned.get(1).get("targetId"));
        assertEquals("Cid", returned.get(1).get("reviewObjName"));
    }

    @Test
    void emptyDialogOrCancelRightRefusesConfirm() {
        // With no ids the dialog has no rows, so confirm stops at a tip and the dialog stays open.
        FormView empty = openChild(parent(0), "oatr_batchtoechelonpop", "activityId", activityId);
        empty.click("confirm");
        assertFalse(empty.isClosed());
        assertEquals("tip: 没有需要执行的数据。", empty.getMessages().get(0));

        // Under parent(1), confirm is met with a data-permission-changed prompt instead of
        // returning rows.
        FormView blocked = openChild(parent(1), "oatr_batchtoechelonpop", "activityId", activityId,
                "reviewObjIds", "[" + ann + "]");
        blocked.click("confirm");
        assertFalse(blocked.isClosed());
        assertTrue(blocked.getMessages().get(0).startsWith("confirm: 你的数据权限已发生变更"));
    }

    @Test
    void singlePopupFillsFromStoredRecordsAndReturnsEchelonInfos() {
        // Without a dataSource the popup fills from ann's stored record: one row with target1.
        FormView popup = openChild(parent(0), "oatr_singletoechelonpop", "reviewobject", ann);
        assertEquals(1, rows(popup).size());
        assertEquals(target1, rows(popup).get(0).getLong("echelontarget.id"));
        popup.click("newentry");
        // newentry adds a row whose referrer is user 1.
        assertEquals(1L, rows(popup).get(1).getLong("echelonreferrer.id"));
        popup.setItemValue("echelontarget", target2, 1);
        popup.click("confirm");

        Map<String, Object> returned = (Map<String, Object>) popup.getReturnData();
        assertEquals(ann, returned.get("reviewobject"));
        // entryData is a list of EchelonInfo: the stored row first, then the added one with
        // target2.
        List<EchelonInfo> infos = (List<EchelonInfo>) returned.get("entryData");
        assertEquals(2, infos.size());
        assertEquals("leads well", infos.get(0).getReason());
        assertEquals(target2, infos.get(1).getTargetId());
    }

    @Test
    void singlePopupReadsAnEndedCalibrationAndAnEmptiedOneReturnsNoRows() {
        // An online calibration record for bob with one echelon row; the popup reads it when
        // dataSource is "calibration" and gets the record id as a string.
        HRBaseServiceHelper calibrations = new HRBaseServiceHelper("oatr_onlinecalibration");
        DynamicObject calibration = calibrations.generateEmptyDynamicObject();
        calibration.set("reviewobject", bob);
        DynamicObject row = calibration.getDynamicObjectCollection("toechelon_entry").addNew();
        row.set("echelontarget", target2);
        row.set("echelonreason", "calibrated");
        calibrations.saveOne(calibration);
        long calId = calibration.getLong("id");
        FormView popup = openChild(parent(0), "oatr_singletoechelonpop", "reviewobject", String.valueOf(bob),
                "dataSource", "calibration", "onlineCalibrationId", String.valueOf(calId));
        assertEquals(target2, rows(popup).get(0).getLong("echelontarget.id"));
        popup.click("confirm");
        // The return map carries the calibration id back as a long.
        assertEquals(calId, ((Map<String, Object>) popup.getReturnData()).get("onlineCalibrationId"));

        // Clearing ann's stored row and confirming still closes the popup, returning an empty
        // entryData.
        FormView emptied = openChild(parent(0), "oatr_singletoechelonpop", "reviewobject", ann);
        ((EntryGrid) emptied.getControl("entryentity")).selectRows(0);
        emptied.click("deleteentry");
        emptied.click("confirm");
        assertTrue(emptied.isClosed());
        assertTrue(((List<?>) ((Map<String, Object>) emptied.getReturnData()).get("entryData")).isEmpty());
    }
}
