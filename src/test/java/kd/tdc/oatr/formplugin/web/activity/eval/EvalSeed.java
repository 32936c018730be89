/*
 * Builds one complete review activity through the data-service helpers and returns the ids of its
 * records in public fields for the tests to look up. The activity has evaluation items, a weighted
 * scheme, two dimensions, one talent map and two review objects. Records are saved in dependency
 * order, because each later record stores ids read back from earlier saves. Items come before the
 * scheme that lists them, and the scheme and dimensions come before the activity that points at
 * them. The activity is saved before the objects that reference it.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridTextInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisDivideScaleInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisValueTypeInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;

/**
 * Seed data of the superior-evaluation tests: an activity with a weighted "performance" dimension
 * (items A-graded and scored, weights 60/40), an unscored "potential" dimension, one 3x3 score map
 * of both, and two review objects evaluated by the current user's employee (user 1).
 */
public final class EvalSeed {

    /**
     * Ids filled in by seed(). map is the id of the activity's talent-map entry row, not of a
     * separate record.
     */
    public long activity;
    public long perf;
    public long pot;
    public long item1;
    public long item2;
    public long map;
    /**
     * Employee set as the superior evaluator on both review objects.
     */
    public long evaluator;
    public long obj1;
    public long obj2;

    public static EvalSeed seed() {
        EvalSeed s = new EvalSeed();
        // Linked to user 1, so a page opened by user 1 lists both objects. A user with no employee
        // record gets an empty list instead.
        s.evaluator = save("hrpi_employee", "name", "Boss", "user", 1L).getLong("id");
        long empA = save("hrpi_employee", "name", "Ann", "number", "E01", "empnumber", "E01").getLong("id");
        long empB = save("hrpi_employee", "name", "Bob", "number", "E02", "empnumber", "E02").getLong("id");
        DynamicObject item1 = BusinessDataServiceHelper.newDynamicObject("oatr_evaitem");
        item1.set("name", "Result");
        // Grade A carries 90, so answering A on this item counts 90 toward the weighted total.
        DynamicObjectCollection grades = item1.getDynamicObjectCollection("gradeentry");
        DynamicObject a = grades.addNew();
        a.set("gradename", "A");
        a.set("gradescore", "90");
        DynamicObject b = grades.addNew();
        b.set("gradename", "B");
        b.set("gradescore", "80");
        // The id is read from the object after this save, so the save has to come before s.item1
        // is assigned.
        SaveServiceHelper.save(new DynamicObject[]{item1});
        s.item1 = item1.getLong("id");
        s.item2 = save("oatr_evaitem", "name", "Quality").getLong("id");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("oatr_evascheme");
        scheme.set("name", "Weighted");
        // The tests read this total rule back as the performance dimension's totalRule, "2", in
        // preview mode.
        scheme.set("totalrule", "2");
        scheme.set("decimalplaces", "1");
        DynamicObjectCollection items = scheme.getDynamicObjectCollection("entryentity");
        // With weights 60 and 40, grade A (90) and a score of 70 give 0.6 × 90 + 0.4 × 70 = 54 +
        // 28 = 82, the performance value the tests expect.
        items.addNew().set("evaluationitem", s.item1);
        items.get(0).set("weight", "60");
        items.addNew().set("evaluationitem", s.item2);
        items.get(1).set("weight", "40");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        s.perf = save("oatr_reviewdimension", "number", "D1", "name", "Performance").getLong("id");
        s.pot = save("oatr_reviewdimension", "number", "D2", "name", "Potential").getLong("id");

        DynamicObject act = BusinessDataServiceHelper.newDynamicObject("oatr_reviewactivity");
        act.set("number", "ACT-1");
        act.set("name", "Review 2024");
        // Only the performance row gets a scheme and items. The potential row has neither, so the
        // tests answer it with a plain value (85).
        DynamicObjectCollection dims = act.getDynamicObjectCollection("dimesionentry");
        DynamicObject d1 = dims.addNew();
        d1.set("reviewdimension", s.perf);
        d1.set("evaluationscheme", scheme.getLong("id"));
        d1.set("dimevaluation", Arrays.asList(s.item1, s.item2));
        dims.addNew().set("reviewdimension", s.pot);
        DynamicObject mapRow = act.getDynamicObjectCollection("talentmapentry").addNew();
        mapRow.set("xaxisdim", s.perf);
        mapRow.set("yaxisdim", s.pot);
        // The map config is stored as JSON text on the entry row, with performance on the x axis
        // and potential on the y axis.
        mapRow.set("talentmapconfig_tag", SerializationUtils.toJsonString(scoreMap()));
        SaveServiceHelper.save(new DynamicObject[]{act});
        s.activity = act.getLong("id");
        // The entry row has an id only after the activity save, so it is read back here.
        s.map = act.getDynamicObjectCollection("talentmapentry").get(0).getLong("id");

        long group = save("oatr_reviewgroup", "name", "G1").getLong("id");
        long dept = save("haos_adminorghr", "name", "Sales").getLong("id");
        // Both objects share one group and one department and differ only in employee: obj1 is Ann
        // and obj2 is Bob.
        s.obj1 = object(s, group, empA, dept);
        s.obj2 = object(s, group, empB, dept);
        return s;
    }

    /**
     * Saves a review object of the seeded activity with s.evaluator as superior evaluator and
     * superevalstatus "A", the value the tests see before any submit. s.activity must already be
     * set.
     */
    private static long object(EvalSeed s, long group, long emp, long dept) {
        return save("oatr_reviewobject", "reviewactivity", s.activity, "reviewgroup", group, "employee", emp, "adminorg", dept,
                "superevalemp", s.evaluator, "reviewstatus", "C", "superevalstatus", "A").getLong("id");
    }

    /** Both axes scored with bounds 60/80/100; blocks "1".."9" row by row from the top. */
    private static TalentMapConfigInfo scoreMap() {
        // Each axis is split at 60/80/100 into three bands. The pair 82 and 85 therefore lies in
        // the 80-100 band on both axes, which the tests expect to land in block 3, named B3.
        TalentMapConfigInfo config = new TalentMapConfigInfo();
        config.setxAxisInfo(axis());
        config.setyAxisInfo(axis());
        GridConfigInfo grid = new GridConfigInfo();
        grid.setxAxisScales(3);
        grid.setyAxisScales(3);
        List<GridBlockInfo> blocks = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            GridBlockInfo block = new GridBlockInfo();
            // Number and custom number are the same value, so either one identifies block i.
            block.setNumber(String.valueOf(i));
            block.setCustomNumber(String.valueOf(i));
            GridTextInfo name = new GridTextInfo();
            name.setText("B" + i);
            block.setName(name);
            blocks.add(block);
        }
        grid.setGridBlocks(blocks);
        config.setGridData(grid);
        return config;
    }

    private static AxisInfo axis() {
        AxisInfo axis = new AxisInfo();
        AxisValueTypeInfo type = new AxisValueTypeInfo();
        type.setType("score");
        axis.setValueType(type);
        AxisDivideScaleInfo scale = new AxisDivideScaleInfo();
        // Three bound values match the three scales per axis set in scoreMap.
        scale.setValues(new String[]{"60", "80", "100"});
        axis.setDivideScale(scale);
        return axis;
    }
}
