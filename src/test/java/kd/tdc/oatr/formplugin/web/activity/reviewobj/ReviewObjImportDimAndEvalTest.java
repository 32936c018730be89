/*
 * Tests the update import of dimension and evaluation results for review objects. seedActivity
 * saves an activity with four dimensions, each tied to an evaluation scheme, and one group.
 * object() then adds review objects, and row() builds sheet rows that runner() sends through
 * ImportRunner as an update keyed on employee. The id fields set by seedActivity are read by
 * runner(), object() calls and the assertions, so seeding must come first. errors() groups
 * messages by row. The batch evaluation page's control data shows what each object kept.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.id;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.ImportRunner;
import kd.hr.impt.core.ImportRunner.ImportResult;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/**
 * Importing dimension and evaluation results through the dimresult_update_preset
 * template.
 */
class ReviewObjImportDimAndEvalTest extends StandInTestBase {

    /**
     * Set by seedActivity; runner() writes activityId and groupId into the import's ext params, so
     * a runner built before seeding carries zeros.
     */
    private long activityId;
    private long groupId;
    /**
     * Column key of the by-detail item: the D3 dimension id, a dot, then the item number, e.g.
     * 42.I1 when D3's id is 42.
     */
    private String itemKey;
    private long d1;
    private long d2;
    private long d3;
    /**
     * Id of item I1, compared with evalItemId in the stored dimEvals.
     */
    private long item;

    /**
     * Saves the scheme right away, so its id exists before the activity refers to it. The three
     * codes go straight into datasource, evaltype and dimevalmethod, and each extra argument
     * becomes one grade entry. The score range is fixed at 0 to 100, which later shows up in the
     * header's InputDesc and in the range error.
     */
    private static DynamicObject scheme(String dataSource, String evalType, String method, String... grades) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_evascheme");
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("datasource", dataSource);
        scheme.set("evaltype", evalType);
        scheme.set("dimevalmethod", method);
        scheme.set("scorelower", "0");
        scheme.set("scoreupper", "100");
        for (String grade : grades) {
            scheme.getDynamicObjectCollection("schemegradeentry").addNew().set("gradename", grade);
        }
        helper.saveOne(scheme);
        return scheme;
    }

    /**
     * An activity with a score dimension D1, a grade dimension D2, a by-detail dimension D3 with
     * item I1 (grades A, B), an externally fed dimension D4 and all comprehensive fields.
     */
    private void seedActivity(String status) {
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("oatr_evaitem");
        DynamicObject item = itemHelper.generateEmptyDynamicObject();
        item.set("number", "I1");
        item.set("name", "Coding");
        item.getDynamicObjectCollection("gradeentry").addNew().set("gradename", "A");
        item.getDynamicObjectCollection("gradeentry").addNew().set("gradename", "B");
        itemHelper.saveOne(item);
        this.item = id(item);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = helper.generateEmptyDynamicObject();
        activity.set("name", "Annual");
        activity.set("activitystatus", status);
        activity.set("comprehensiveeval", "1,2");
        // Each entry is a dimension number, a name and a scheme that scheme() has already saved.
        Object[][] dims = {
            {"D1", "Performance", scheme("1", "2", "1")},
            {"D2", "Potential", scheme("1", "2", "2", "High", "Low")},
            {"D3", "Skill", scheme("1", "1", "1")},
            {"D4", "Sales", scheme("2", "2", "1")}};
        for (Object[] dim : dims) {
            DynamicObject dimension = save("oatr_reviewdimension", "number", dim[0], "name", dim[1]);
            DynamicObject row = activity.getDynamicObjectCollection("dimesionentry").addNew();
            row.set("reviewdimension", id(dimension));
            row.set("evaluationscheme", id((DynamicObject) dim[2]));
            // The ternaries keep the earlier value on other rows, so d1 and d2 end as the ids of
            // D1 and D2 whatever the loop order.
            d1 = "D1".equals(dim[0]) ? id(dimension) : d1;
            d2 = "D2".equals(dim[0]) ? id(dimension) : d2;
            if ("D3".equals(dim[0])) {
                d3 = id(dimension);
                // Only D3 is given evaluation items, here the stored I1 reloaded by id; this is
                // what puts the itemKey column into the template.
                row.set("dimevaluation", new DynamicObject[]{itemHelper.queryOne(id(item))});
            }
        }
        helper.saveOne(activity);
        activityId = id(activity);
        itemKey = d3 + ".I1";
        groupId = ReviewSeed.group(activityId, "G1", 1);
    }

    /**
     * Creates an employee whose number and name are both empNumber, then a review object linking
     * activity, group and employee with the given reviewstatus. Returns the object's id.
     */
    private long object(long activity, long group, String empNumber, String status) {
        long emp = id(save("hrpi_employee", "empnumber", empNumber, "name", empNumber));
        return id(save("oatr_reviewobject", "reviewactivity", activity, "reviewgroup", group, "employee", emp,
                "reviewstatus", status));
    }

    /**
     * keyValues must come as key/value pairs; an odd count fails on the missing value. Start and
     * end index are both set to index, which is the key errors() groups by.
     */
    private static ImportBillData row(int index, String empNumber, Object... keyValues) {
        JSONObject fields = new JSONObject();
        JSONObject emp = new JSONObject();
        emp.put("empnumber", empNumber);
        fields.put("employee", emp);
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put((String) keyValues[i], keyValues[i + 1]);
        }
        JSONObject data = new JSONObject();
        data.put("oatr_reviewobject", fields);
        return new ImportBillData("sheet1", index, index, data);
    }

    private ImportRunner runner() {
        // With activityId 7 and groupId 9 this gives
        // {"activityId":7,"groupId":[9],"isCollaborator":"0"}. Each call builds a fresh runner
        // from the current fields.
        String ext = "{\"activityId\":" + activityId + ",\"groupId\":[" + groupId + "],\"isCollaborator\":\"0\"}";
        return ImportRunner.ofTemplate("dimresult_update_preset", ext).importType("update").updateKey("employee");
    }

    /**
     * A row without messages has no key, so get returns null for it. A TreeMap orders rows by
     * index, and each list keeps the log's order.
     */
    private static Map<Integer, List<String>> errors(ImportResult result) {
        Map<Integer, List<String>> byRow = new TreeMap<>();
        for (ImportRowErrorLog log : result.getImportLog().getRowLogs()) {
            byRow.computeIfAbsent(log.getStartIndex(), k -> new ArrayList<>()).add(log.getMessage());
        }
        return byRow;
    }

    // The template's columns come from the activity's schemes; of three objects the two valid
    // ones get their results stored where the batch evaluation page reads them, the third fails on
    // its values and keeps none.
    @Test
    @SuppressWarnings("unchecked")
    void importResultsOfThreeObjects() {
        seedActivity("B");
        // Only o1 is given status "C"; o2 and o3 are "B".
        long o1 = object(activityId, groupId, "E01", "C");
        long o2 = object(activityId, groupId, "E02", "B");
        long o3 = object(activityId, groupId, "E03", "B");
        HRBaseServiceHelper objects = new HRBaseServiceHelper("oatr_reviewobject");
        DynamicObject first = objects.queryOne(o1);
        // o1 starts with a stored D1 value of 10, so the later 80 on the page shows the import
        // replaced it.
        DynamicObject old = first.getDynamicObjectCollection("entryentity_dimension").addNew();
        old.set("dimension_id", d1);
        old.set("dimensionvalue", "10");
        objects.saveOne(first);

        ExportHeaderWriterFormat header = runner().createTemplateHeaders().get(0);
        // Only the fields from D1 on are compared, because the template's fixed columns come
        // before it. D4 is missing from the expected list even though it is on the activity.
        List<String> dynamic = header.getFields().subList(header.getFields().indexOf("D1"), header.getFields().size());
        assertEquals(List.of("D1", "D2", itemKey, "advantage", "disadvantage", "devdirection", "otherdirection", "devplanexp"), dynamic);
        assertEquals(List.of("High", "Low"), header.getProperties().get("D2").get("DropdownValues"));
        assertEquals(List.of("A", "B"), header.getProperties().get(itemKey).get("DropdownValues"));
        // The range text is built from the scheme's bounds, 0 and 100.
        assertEquals("取值范围：[0,100]", header.getProperties().get("D1").get("InputDesc"));

        // Row 2 breaks three rules: 120 is above 100, Mid is not a grade, and the direction needs
        // an other-direction text it lacks. Row 3 pads 55 with spaces and sets both direction
        // fields.
        ImportResult result = runner().run(List.of(
                row(1, "E01", "D1", "80", "D2", "High", itemKey, "A", "advantage", "calm"),
                row(2, "E02", "D1", "120", "D2", "Mid", "devdirection", "其他"),
                row(3, "E03", "D1", " 55 ", "devdirection", "其他", "otherdirection", "sales")));
        // Row 2 gets two messages in this order: one joining its range, grade and direction
        // faults, then a separate dropdown check on D2.
        assertEquals(List.of("Performance不在要求范围内：[0,100]。Potential不在有效等级选项中：High,Low。发展方向为其他时，其他发展方向必须填写。",
                "Potential的值不在可选项中：High,Low。"), errors(result).get(2));
        assertNull(errors(result).get(1));
        // A set operation key shows the save ran for the rows that passed, even though row 2
        // failed.
        assertEquals("importdimandevalsave", result.getOperationKey());

        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_actprocesslist");
        param.setCustomParam("activityId", activityId);
        Map<String, Map<String, Object>> rows = new TreeMap<>();
        // The page's rows are indexed by reviewObjId, a string, so object ids go through
        // String.valueOf before lookup.
        for (Map<String, Object> row : (List<Map<String, Object>>) ((Map<String, Object>) ((CustomControl) FormView.open(param)
                .getControl("batchevalist")).getData()).get("rows")) {
            rows.put((String) row.get("reviewObjId"), row);
        }
        Map<String, Object> ann = rows.get(String.valueOf(o1));
        assertEquals("calm", ann.get("advantage"));
        // D1 and D2 land in dimTotals in dimension order. D3's graded item goes to dimEvals
        // instead.
        assertEquals(List.of(Map.of("dimId", String.valueOf(d1), "dimensionvalue", "80", "dimorigvalue", "80"),
                Map.of("dimId", String.valueOf(d2), "dimensionvalue", "High", "dimorigvalue", "High")), ann.get("dimTotals"));
        assertEquals(List.of(Map.of("dimId", String.valueOf(d3), "evalItemId", String.valueOf(item), "evalValue", "A")), ann.get("dimEvals"));
        Map<String, Object> carl = rows.get(String.valueOf(o3));
        // The direction text imported for o3 is stored as its option value 3.
        assertEquals("3", carl.get("devdirection"));
        assertEquals("sales", carl.get("otherdirection"));
        // The padded " 55 " is stored trimmed, as both the value and the original value.
        assertEquals(List.of(Map.of("dimId", String.valueOf(d1), "dimensionvalue", "55", "dimorigvalue", "55")), carl.get("dimTotals"));
        Map<String, Object> bob = rows.get(String.valueOf(o2));
        // o2's row failed, so it keeps no totals and an empty direction.
        assertEquals(List.of(), bob.get("dimTotals"));
        assertEquals("", bob.get("devdirection"));
    }

    // Loading is limited to the activity (and to objects not ended); business rules: a grade of an
    // item outside its options, an ended object, an ended activity; the preset object template is
    // hidden.
    @Test
    void loadingLimitedAndBusinessRules() {
        seedActivity("B");
        // E03's object belongs to another activity, so this activity's import cannot find it.
        long other = ReviewSeed.activity("Other", "B", false);
        object(other, ReviewSeed.group(other, "G9", 1), "E03", "C");
        // E04's object has status "E"; its row, like E03's, is reported as not existing.
        object(activityId, groupId, "E04", "E");
        object(activityId, groupId, "E05", "C");

        // Row 3 has two faults, reported with the number error before the item-grade error.
        ImportResult result = runner().run(List.of(row(1, "E03", "D1", "50"), row(2, "E04", "D1", "50"),
                row(3, "E05", itemKey, "Z", "D1", "abc")));
        assertEquals(List.of("要更新的数据不存在。"), errors(result).get(1));
        assertEquals(List.of("要更新的数据不存在。"), errors(result).get(2));
        assertEquals(List.of("Performance不是有效数字。", "Skill-Coding的值不在可选项中：A,B。"), errors(result).get(3));
        // Every row failed, so no save operation runs and the key stays null.
        assertNull(result.getOperationKey());

        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity").queryOne(activityId);
        // Setting the activity to "C" makes the next run refuse even a valid row with the
        // ended-activity message.
        activity.set("activitystatus", "C");
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(activity);
        ImportResult ended = runner().run(List.of(row(1, "E05", "D1", "50")));
        assertEquals(List.of("评估活动已结束，无法导入。"), errors(ended).get(1));

        // The template picker's first filter excludes reviewobject_new_preset with "not in".
        List<QFilter> templates = runner().templateSelectFilters();
        assertEquals(List.of("reviewobject_new_preset"), templates.get(0).getValue());
        assertTrue("not in".equals(templates.get(0).getCP()));
    }
}
