/*
 * Covers recommending review objects to talent pools in the batch dialog and the single-object
 * popup. seed builds an activity with three objects and one stored oatr_topool record placing ann
 * in pool1, recommended by user 1. storedPools reads back the activity's stored records so the
 * tests can see what confirm wrote. The batch tests trace seeding, picking, deleting, the
 * duplicate check, the per-object failures confirm reports, and the parent that blocks operations.
 * The single-popup tests trace where the rows come from (stored records, a questionnaire, or one
 * blank row of the current user) and when confirm returns data.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.activity;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.object;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.openChild;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.parent;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Recommending review objects to talent pools, in the batch dialog and the single-person popup. */
class RecommendToPoolTest extends StandInTestBase {

    /**
     * Filled by seed before each test; storedRecord is the id of ann's stored pool record, which
     * her batch row carries as midid.
     */
    private long activityId;
    private long ann;
    private long bob;
    private long cid;
    private long pool1;
    private long pool2;
    private long storedRecord;

    @BeforeEach
    void seed() {
        activityId = activity("B", ",3,4,");
        long group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", activityId);
        ann = object(activityId, group, "Ann", "C");
        bob = object(activityId, group, "Bob", "C");
        cid = object(activityId, group, "Cid", "D");
        pool1 = save("tdcs_talentpool", "name", "Pool 1");
        pool2 = save("tdcs_talentpool", "name", "Pool 2");
        storedRecord = save("oatr_topool", "reviewactivity", activityId, "reviewobject", ann, "talentpool", pool1,
                "reason", "strong", "recommenduser", 1L);
    }

    /**
     * ids is bracketed id text such as "[1,2]", giving one row per id in that order.
     */
    private FormView openBatch(FormView parent, String ids) {
        return openChild(parent, "oatr_batchtopool", "reviewObjectIds", ids, "activityId", activityId);
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    /**
     * Ordered by object name, so with bob and cid stored, bob is at index 0.
     */
    private DynamicObject[] storedPools() {
        return new HRBaseServiceHelper("oatr_topool").query("reviewobject,talentpool",
                new QFilter[]{new QFilter("reviewactivity.id", "=", activityId)}, "reviewobject.name");
    }

    @Test
    void batchDialogSeedsAddsDeletesAndConfirms() {
        // ann's row is filled from the stored record; bob has none, so his pool is empty (id 0).
        FormView dialog = openBatch(parent(0), "[" + ann + "," + bob + "]");
        assertEquals(2, rows(dialog).size());
        assertEquals(pool1, rows(dialog).get(0).getLong("talentpool.id"));
        assertEquals(storedRecord, rows(dialog).get(0).getLong("midid"));
        assertEquals(0L, rows(dialog).get(1).getLong("talentpool.id"));

        dialog.click("add");
        // add opens a picker as the dialog's first child; picking cid appends a third row.
        ListView picker = (ListView) dialog.getChildren().get(0);
        picker.selectRows(cid);
        picker.click("btnok");
        assertEquals(3, rows(dialog).size());
        assertEquals(cid, rows(dialog).get(2).getLong("reviewobject.id"));

        // Pools are set on bob (row 1) and cid (row 2) before row 0, ann's, is deleted, so two
        // rows remain to confirm.
        dialog.setItemValue("talentpool", pool2, 1);
        dialog.setItemValue("talentpool", pool1, 2);
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0);
        dialog.click("delete");
        assertEquals(2, rows(dialog).size());
        dialog.click("confirm");

        assertTrue(dialog.isClosed());
        List<Map<String, Object>> returned = (List<Map<String, Object>>) dialog.getReturnData();
        assertEquals(2, returned.size());
        assertEquals("Bob", returned.get(0).get("reviewObjName"));
        assertEquals("Pool 2", returned.get(0).get("recommendPoolName"));
        // Only the two confirmed rows are stored afterwards, so ann's original record is no longer
        // present for this activity.
        DynamicObject[] stored = storedPools();
        assertEquals(2, stored.length);
        assertEquals(bob, stored[0].getLong("reviewobject.id"));
        assertEquals(pool2, stored[0].getLong("talentpool.id"));
        assertEquals(cid, stored[1].getLong("reviewobject.id"));
    }

    @Test
    void duplicatePoolAndEmptyDeleteAreRefused() {
        FormView dialog = openBatch(parent(0), "[" + ann + "]");
        dialog.click("add");
        ListView picker = (ListView) dialog.getChildren().get(0);
        // ann is picked again as a second row; giving it pool1, which her first row already holds,
        // is the duplicate.
        picker.selectRows(ann);
        picker.click("btnok");
        // Row 1 is made the current row before its pool is set.
        dialog.getModel().setEntryCurrentRowIndex("entryentity", 1);
        dialog.setItemValue("talentpool", pool1, 1);
        assertEquals("error: 当前列表中已存在重复数据，请勿重复维护。", dialog.getMessages().get(0));
        // The refused value is not kept: the pool on row 1 goes back to empty.
        assertEquals(0L, rows(dialog).get(1).getLong("talentpool.id"));

        // With no row selected, delete stops at a tip and the two rows stay.
        dialog.click("delete");
        assertEquals("tip: 请选择要执行的数据。", dialog.getMessages().get(1));
        assertEquals(2, rows(dialog).size());
    }

    @Test
    void confirmRefusesRemovedObjectsAndObjectsOutsideTheDataRule() {
        // A fourth object, Dan, with group 0 and status A, for which confirm reports that the data
        // no longer exists.
        long gone = object(activityId, 0L, "Dan", "A");
        // The rule admits only status C, so cid (status D) fails for lack of the add-to-pool
        // right.
        Host.setDataRule("oatr_reviewobject", new QFilter("reviewstatus", "=", "C"));
        FormView dialog = openBatch(parent(0), "[" + gone + "," + cid + "]");
        dialog.click("confirm");

        // Confirm stays open, gathers every failure into one tip, and stores nothing new: the
        // seeded record is still the only one.
        assertFalse(dialog.isClosed());
        String tip = dialog.getMessages().get(0);
        // Neither row has a pool set, so the pool name in each failure reads "null".
        assertTrue(tip.startsWith("tip: “Dan”推荐至储备池“null”失败。原因：数据已不存在"), tip);
        assertTrue(tip.contains("“Cid”推荐至储备池“null”失败。原因：你没有“加入人才池”"), tip);
        assertEquals(1, storedPools().length);
    }

    @Test
    void cancelRightOnTheParentBlocksEveryOperation() {
        // Under parent(1) the batch confirm gets a data-permission-changed prompt instead of
        // closing.
        FormView dialog = openBatch(parent(1), "[" + ann + "]");
        dialog.click("confirm");
        assertFalse(dialog.isClosed());
        assertTrue(dialog.getMessages().get(0).startsWith("confirm: 你的数据权限已发生变更"));

        FormView single = openChild(parent(1), "oatr_singletopool", "reviewobject", ann);
        // In the single popup under parent(1), newentry adds nothing: the popup keeps its one row.
        single.click("newentry");
        assertEquals(1, rows(single).size());
    }

    @Test
    void singlePopupFillsFromStoredRecordsAndReturnsItsRows() {
        // With dataSource "midtable" the popup fills from ann's stored record and echoes the
        // source back on confirm.
        FormView popup = openChild(parent(0), "oatr_singletopool", "reviewobject", ann, "dataSource", "midtable");
        assertEquals(1, rows(popup).size());
        assertEquals("strong", rows(popup).get(0).getString("reason"));
        popup.click("newentry");
        // newentry adds a row whose recommender is user 1.
        assertEquals(1L, rows(popup).get(1).getLong("recommenduser.id"));
        popup.setItemValue("talentpool", pool2, 1);
        popup.click("confirm");

        Map<String, Object> returned = (Map<String, Object>) popup.getReturnData();
        assertEquals(ann, returned.get("reviewobject"));
        assertEquals("midtable", returned.get("dataSource"));
        // entryData holds one map per row, the stored row first, each giving its pool id under
        // "talentpool".
        List<Map<String, Object>> entry = (List<Map<String, Object>>) returned.get("entryData");
        assertEquals(pool1, entry.get(0).get("talentpool"));
        assertEquals(pool2, entry.get(1).get("talentpool"));
    }

    @Test
    void singlePopupEmptiedOfItsStoredRowsReturnsNoRowsAndAnEmptiedBlankOneJustCloses() {
        // Without a dataSource ann's popup still opens on her stored row; once that row is
        // cleared, confirm closes with an empty entryData.
        FormView popup = openChild(parent(0), "oatr_singletopool", "reviewobject", ann);
        ((EntryGrid) popup.getControl("entryentity")).selectRows(0);
        popup.click("deleteentry");
        popup.click("confirm");
        assertTrue(popup.isClosed());
        assertTrue(((List<?>) ((Map<String, Object>) popup.getReturnData()).get("entryData")).isEmpty());

        // bob has no stored record, so his popup starts with one blank row; clearing it and
        // confirming closes with no return data at all.
        FormView blank = openChild(parent(0), "oatr_singletopool", "reviewobject", bob);
        ((EntryGrid) blank.getControl("entryentity")).selectRows(0);
        blank.click("deleteentry");
        blank.click("confirm");
        assertTrue(blank.isClosed());
        assertNull(blank.getReturnData());
    }

    @Test
    void singlePopupFillsFromTheQuestionnaireOrStartsWithOneRowOfTheCurrentUser() {
        // A questionnaire record for bob with one pool row; dataSource "questionnaire" fills the
        // popup from it.
        HRBaseServiceHelper questions = new HRBaseServiceHelper("oatr_evaquestion");
        DynamicObject question = questions.generateEmptyDynamicObject();
        question.set("reviewobject", bob);
        DynamicObject row = question.getDynamicObjectCollection("topool_entry").addNew();
        row.set("talentpool", pool2);
        row.set("reason", "asked");
        questions.saveOne(question);
        FormView fromQuestion = openChild(parent(0), "oatr_singletopool", "reviewobject", bob, "dataSource", "questionnaire");
        assertEquals(1, rows(fromQuestion).size());
        assertEquals(pool2, rows(fromQuestion).get(0).getLong("talentpool.id"));

        // With no source data, bob's popup opens with one row whose recommender is user 1, and
        // nothing is returned before confirm.
        FormView popup = openChild(parent(0), "oatr_singletopool", "reviewobject", bob);
        assertEquals(1, rows(popup).size());
        assertEquals(1L, rows(popup).get(0).getLong("recommenduser.id"));
        assertNull(popup.getReturnData());
    }
}
