/*
 * Builds a going review activity through HRBaseServiceHelper saves: two talent-map entries, one
 * dimension row with an evaluation item, and a calibration session over the first map. It also
 * adds two employees, each with a review object and an online-calibration row, and keeps every
 * generated id in its fields for tests to query. Each save goes through saveOne, which reloads the
 * record, so later sets and the ids read back come from the stored state. open builds its list
 * parameters from the activity, session and first-map ids the constructor stored, and row reloads
 * a calibration row by one of the ids in rowIds.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridTextInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.MapBlockRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.MapDistributionRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;

/** Seeds an activity (going) with a 2-block map, a session over it and two persons, and opens its calibration list. */
final class OnlineCalibrationSeed {
    /**
     * Primary key of the activity as reloaded after saving.
     */
    long activityId;
    /**
     * Id of the first talentmapentry row, kept as a String because the session's talentmap field
     * and the mapbeforekey rows store it in that form.
     */
    String mapId;
    /**
     * Id of the second map entry; every review object carries a before-entry keyed by it with the
     * same value for both persons.
     */
    String map2Id;
    long dimXId;
    long itemId;
    long sessionId;
    /**
     * One id per person, in the order of the persons table; empIds, objIds and rowIds share
     * indexes, so index 0 is the first person in all three.
     */
    final List<Long> empIds = new ArrayList<>();
    final List<Long> objIds = new ArrayList<>();
    final List<Long> rowIds = new ArrayList<>();

    /** Session status (A wait, B going), the comprehensive-evaluation options of the activity. */
    OnlineCalibrationSeed(String sessionStatus, String comprehensiveEval) {
        // The two dimensions cross over: the first map takes dimX and dimY as x and y, and the
        // second map swaps them; only dimX gets a dimension row with an evaluation item.
        DynamicObject dimX = save("oatr_reviewdimension", "name", "绩效");
        DynamicObject dimY = save("oatr_reviewdimension", "name", "潜力");
        DynamicObject activity = empty("oatr_reviewactivity");
        activity.set("name", "2026年度盘点");
        // The status is fixed to B whatever the constructor receives; only comprehensiveeval comes
        // from the arguments.
        activity.set("activitystatus", "B");
        activity.set("comprehensiveeval", comprehensiveEval);
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", dimX);
        map.set("yaxisdim", dimY);
        // Only the first map gets a serialized grid config; map2 has axes but no
        // talentmapconfig_tag.
        map.set("talentmapconfig_tag", mapConfig());
        // a second map, placed before this session
        DynamicObject map2 = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map2.set("xaxisdim", dimY);
        map2.set("yaxisdim", dimX);
        DynamicObject dimRow = activity.getDynamicObjectCollection("dimesionentry").addNew();
        dimRow.set("reviewdimension", dimX);
        DynamicObject item = save("oatr_evaitem", "name", "业绩达成");
        itemId = item.getLong("id");
        dimRow.getDynamicObjectCollection("dimevaluation").addNew().set("fbasedataid", item);
        // Reassigned to the reloaded record so the entry rows carry their generated ids, which the
        // next lines read at positions 0 and 1.
        activity = saveOne("oatr_reviewactivity", activity);
        activityId = activity.getLong("id");
        mapId = activity.getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        map2Id = activity.getDynamicObjectCollection("talentmapentry").get(1).getString("id");
        dimXId = dimX.getLong("id");

        DynamicObject session = empty("oatr_calibratesession");
        session.set("name", "一组校准会");
        session.set("reviewactivity", activity);
        session.set("calibratestatus", sessionStatus);
        // The session refers to the first map by its entry id string, not by a DynamicObject.
        session.set("talentmap", mapId);
        // a started session holds its map and its records their positions before calibration (begin writes them)
        boolean started = !"A".equals(sessionStatus);
        if (started) {
            session.set("talentmapconfig_tag", mapConfig());
            session.set("xaxisdim", dimX);
            session.set("yaxisdim", dimY);
        }
        session.set("calibratereason", "1");
        sessionId = saveOne("oatr_calibratesession", session).getLong("id");

        // Each row holds a name, an employee number and the first map's before-calibration block
        // value, which becomes that person's mapbeforevalue for mapId and, when started,
        // calibratebefore.
        String[][] persons = {{"张三", "E001", "9-明星"}, {"李四", "E002", "5-中坚"}};
        for (String[] p : persons) {
            DynamicObject emp = empty("hrpi_employee");
            emp.set("name", p[0]);
            emp.set("empnumber", p[1]);
            emp = saveOne("hrpi_employee", emp);
            empIds.add(emp.getLong("id"));
            DynamicObject obj = empty("oatr_reviewobject");
            obj.set("reviewactivity", activity);
            obj.set("employee", emp);
            // Two before-entries per object: the first is keyed by mapId with the person's own
            // block, and the second by map2Id with a value shared by both persons.
            DynamicObject before = obj.getDynamicObjectCollection("entryentity_mapbefore").addNew();
            before.set("mapbeforekey", mapId);
            before.set("mapbeforevalue", p[2]);
            DynamicObject before2 = obj.getDynamicObjectCollection("entryentity_mapbefore").addNew();
            before2.set("mapbeforekey", map2Id);
            before2.set("mapbeforevalue", "1-待提升");
            DynamicObject dim = obj.getDynamicObjectCollection("entryentity_dimension").addNew();
            dim.set("dimension", dimX);
            dim.set("dimensionvalue", "A");
            DynamicObject eval = obj.getDynamicObjectCollection("entryentity_dimeval").addNew();
            eval.set("evaldim", dimX);
            eval.set("dimevalitem", item);
            // The evaluation value is built from the employee number, so E001 and E002 give each
            // object a different value.
            eval.set("dimevalvalue", p[1] + "良好");
            obj = saveOne("oatr_reviewobject", obj);
            objIds.add(obj.getLong("id"));
            DynamicObject row = empty("oatr_onlinecalibration");
            row.set("calibratesession", session);
            row.set("reviewactivity", activity);
            row.set("reviewobject", obj);
            row.set("employee", emp);
            // With status A calibratebefore stays empty; otherwise it repeats p[2], matching the
            // object's before-entry for mapId. calibrateresult is empty in both cases.
            row.set("calibratebefore", started ? p[2] : "");
            row.set("calibrateresult", "");
            // Filled in the order of the persons table, so rowIds.get(1) is the second person's
            // row.
            rowIds.add(saveOne("oatr_onlinecalibration", row).getLong("id"));
        }
    }

    /** The calibration list as the session's detail page opens it (list of oatr_onlinecalibration with its params). */
    ListView open(String currentView) {
        // The custom params are typed differently: activityId goes in as a long, the session id as
        // a String, and the map key as the first map's entry id.
        ListShowParameter p = ShowFormHelper.createShowListForm("oatr_onlinecalibration", true, 0, false);
        p.setCustomParam("activityId", activityId);
        p.setCustomParam("calSessionId", String.valueOf(sessionId));
        p.setCustomParam("talentMapKey", mapId);
        ListView view = (ListView) FormView.open(p);
        // A null currentView keeps the list's default view and skips the refresh.
        if (currentView != null) {
            // the view switch of the page (list or card view) lives in the page cache
            view.getPageCache().put("currentView", currentView);
            // Refreshes after the cache write, so the view is reloaded with the switch already in
            // place.
            view.refresh();
        }
        return view;
    }

    /**
     * Loads the stored state of a calibration row by id, e.g. row(rowIds.get(0)), so a test sees
     * what an operation persisted rather than the seed's in-memory copy.
     */
    static DynamicObject row(long id) {
        return new HRBaseServiceHelper("oatr_onlinecalibration").loadOne(id);
    }

    /**
     * Serializes a config with empty axis infos, two grid blocks numbered 1 and 2 with custom
     * numbers 9 and 5, and a distribution of 20% on block 1 and 80% on block 2. The custom numbers
     * match the leading digits of the persons' block values, 9 and 5.
     */
    private static String mapConfig() {
        TalentMapConfigInfo config = new TalentMapConfigInfo();
        config.setxAxisInfo(new AxisInfo());
        config.setyAxisInfo(new AxisInfo());
        GridConfigInfo grid = new GridConfigInfo();
        grid.setGridBlocks(Arrays.asList(block("1", "9", "明星"), block("2", "5", "中坚")));
        config.setGridData(grid);
        MapDistributionRatioInfo ratio = new MapDistributionRatioInfo();
        ratio.setValues(new MapBlockRatioInfo[]{ratio("1", "20%"), ratio("2", "80%")});
        config.setDistributionRatio(ratio);
        return SerializationUtils.toJsonString(config);
    }

    private static GridBlockInfo block(String number, String customNumber, String name) {
        GridBlockInfo block = new GridBlockInfo();
        block.setNumber(number);
        block.setCustomNumber(customNumber);
        GridTextInfo text = new GridTextInfo();
        text.setText(name);
        block.setName(text);
        return block;
    }

    /**
     * A ratio entry points at a block by its number, not its custom number, and holds the ratio as
     * a percent string.
     */
    private static MapBlockRatioInfo ratio(String blockNo, String value) {
        MapBlockRatioInfo info = new MapBlockRatioInfo();
        info.setGridBlockNo(blockNo);
        info.setRatio(value);
        return info;
    }

    /**
     * Creates an unsaved record through a fresh helper; nothing is persisted until saveOne.
     */
    private static DynamicObject empty(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    /**
     * Record with a single field set, then saved and reloaded.
     */
    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject obj = empty(entity);
        obj.set(field, value);
        return saveOne(entity, obj);
    }

    /**
     * Saves, then loads by the primary key the save left on obj, so callers get the stored record
     * with its generated ids.
     */
    private static DynamicObject saveOne(String entity, DynamicObject obj) {
        new HRBaseServiceHelper(entity).saveOne(obj);
        return new HRBaseServiceHelper(entity).loadOne(obj.getPkValue());
    }
}
