/*
 * Checks the per-activity columns that the review object list adds when it opens, and that their
 * cells are filled from each object's stored entry rows. activityWithMap seeds an activity with
 * one talent map and one dimension. score writes placement, dimension score and evaluation rows
 * onto a saved object. columns reads back the field keys of an opened list. Each test stores
 * everything it needs before opening the list, then checks column keys and cell values.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.object;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.openList;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** Per-activity placement, dimension and evaluation columns on the object list. */
class ReviewObjectDynamicColumnTest extends StandInTestBase {

    /** An activity with one talent map (x: perf, y: potential) and the dimension perf with one evaluation item. */
    static DynamicObject activityWithMap(String status, String comprehensiveEval, long perf, long potential, long item) {
        // The activity is saved and then loaded again, so the caller gets the stored entry rows,
        // including the talent map entry id that the tests use as the map key in column names.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject act = helper.generateEmptyDynamicObject();
        act.set("name", "Review");
        act.set("activitystatus", status);
        act.set("comprehensiveeval", comprehensiveEval);
        DynamicObject map = act.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", perf);
        map.set("yaxisdim", potential);
        map.set("isdefaultmap", true);
        // The test expects exactly one evaluation column from this entry, keyed by this dimension
        // and item as eval_<perf>_<item>.
        DynamicObject dim = act.getDynamicObjectCollection("dimesionentry").addNew();
        dim.set("reviewdimension", perf);
        dim.set("dimevaluation", Collections.singletonList(item));
        helper.saveOne(act);
        return helper.loadOne(act.getPkValue());
    }

    /** Places an object on a map (calibrated and before) and gives its dimension score and evaluation. */
    static void score(long objectId, String mapKey, String before, String after, long dim, String value, long item, String eval) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        DynamicObject obj = helper.loadOne(objectId);
        // Before and after placements are each optional and a null skips that row; Bob, for
        // example, gets only a before placement.
        if (before != null) {
            DynamicObject row = obj.getDynamicObjectCollection("entryentity_mapbefore").addNew();
            row.set("mapbeforekey", mapKey);
            row.set("mapbeforevalue", before);
        }
        if (after != null) {
            DynamicObject row = obj.getDynamicObjectCollection("entryentity_map").addNew();
            row.set("mapkey", mapKey);
            row.set("mapvalue", after);
        }
        // A dimension score row and an evaluation row are always added, and both point at the same
        // dimension id.
        DynamicObject d = obj.getDynamicObjectCollection("entryentity_dimension").addNew();
        d.set("dimension", dim);
        d.set("dimensionvalue", value);
        DynamicObject e = obj.getDynamicObjectCollection("entryentity_dimeval").addNew();
        e.set("evaldim", dim);
        e.set("dimevalitem", item);
        e.set("dimevalvalue", eval);
        helper.saveOne(obj);
    }

    /**
     * Returns the list field key of each column, which the tests match by exact key or by prefix.
     */
    private static List<String> columns(ListView list) {
        return list.getBillList().getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    void addsThePlacementDimensionAndEvaluationColumnsFilledPerRow() {
        long perf = save("oatr_reviewdimension", "name", "Performance");
        long potential = save("oatr_reviewdimension", "name", "Potential");
        long item = save("oatr_evaitem", "name", "Teamwork");
        // With status B and "1,3" as the comprehensive evaluation setting, the test expects the
        // advantage and pool-count columns but not devdirection or echelonnum.
        DynamicObject act = activityWithMap("B", "1,3", perf, potential, item);
        long actId = act.getLong("id");
        // The map key is the map entry id, read from the reloaded activity; the af_, be_ and fi_
        // column keys are built from it.
        String mapKey = act.getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        long group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", actId);
        long ann = object(actId, group, "Ann", "C");
        long bob = object(actId, group, "Bob", "C");
        score(ann, mapKey, "5-1", "6-1", perf, "88", item, "A");
        score(bob, mapKey, "3-1", null, perf, "70", item, "B");
        // Only Bob gets a pool recommendation record, so the pool-count cell reads 0 for Ann and 1
        // for Bob.
        save("oatr_topool", "reviewactivity", actId, "reviewobject", bob, "talentpool", save("tdcs_talentpool", "name", "P"));

        ListView list = openList(actId, "oatr_reviewobject");
        List<String> cols = columns(list);
        // Column keys join a prefix with ids: with map key K, dimension id D and item id I, the
        // expected keys are af_K, be_K, dim_D and eval_D_I.
        assertTrue(cols.containsAll(List.of("af_" + mapKey, "be_" + mapKey, "dim_" + perf, "eval_" + perf + "_" + item)), cols.toString());
        assertFalse(cols.contains("fi_" + mapKey));
        assertTrue(cols.contains("advantage"));
        assertFalse(cols.contains("devdirection"));
        assertTrue(cols.contains("rectalentpoolnum"));
        assertFalse(cols.contains("echelonnum"));

        // Row 0 is Ann and row 1 is Bob: Ann's after placement 6-1, before placement 5-1 and score
        // 88 come back exactly as passed to score.
        assertEquals("6-1", list.getBillList().getCellValue(0, "af_" + mapKey));
        assertEquals("5-1", list.getBillList().getCellValue(0, "be_" + mapKey));
        assertEquals("88", list.getBillList().getCellValue(0, "dim_" + perf));
        assertEquals("B", list.getBillList().getCellValue(1, "eval_" + perf + "_" + item));
        assertEquals("0", list.getBillList().getCellValue(0, "rectalentpoolnum"));
        assertEquals("1", list.getBillList().getCellValue(1, "rectalentpoolnum"));
    }

    @Test
    void groupPagesAndActivitiesWithoutRecommendationsGetNoExtraColumns() {
        long perf = save("oatr_reviewdimension", "name", "Performance");
        // Status C with an empty evaluation setting; the same dimension id serves both axes.
        long actId = activityWithMap("C", "", perf, perf, save("oatr_evaitem", "name", "I")).getLong("id");
        save("oatr_reviewgroup", "name", "G1", "reviewactivity", actId);

        // On the object page this activity gets no pool-count or advantage column, but it does get
        // a column whose key starts with fi_.
        List<String> objectPage = columns(openList(actId, "oatr_reviewobject"));
        assertFalse(objectPage.contains("rectalentpoolnum"));
        assertFalse(objectPage.contains("advantage"));
        assertTrue(objectPage.stream().anyMatch(c -> c.startsWith("fi_")), objectPage.toString());

        // The group page of the same activity is expected to carry no dimension columns.
        List<String> groupPage = columns(openList(actId, "oatr_reviewgroup"));
        assertFalse(groupPage.stream().anyMatch(c -> c.startsWith("dim_")), groupPage.toString());
    }
}
