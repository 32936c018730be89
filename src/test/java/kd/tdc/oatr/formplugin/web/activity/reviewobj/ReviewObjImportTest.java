/*
 * Tests the import of new review objects through the reviewobject_new_preset template. Each test
 * seeds an activity, groups and employees with talent files, runs rows through ImportRunner with
 * ext params naming the activity and, optionally, the collaborator flag, then checks the messages
 * per row. A row that passes every chain check is refused by the licence check with the employee's
 * name followed by LICENCE. So a LICENCE message marks a row that cleared all the other checks.
 * The last test checks the variables handed to the save operation.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.id;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.ImportRunner;
import kd.hr.impt.core.ImportRunner.ImportResult;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/**
 * Importing review objects through the reviewobject_new_preset template.
 */
class ReviewObjImportTest extends StandInTestBase {

    /**
     * Appended to the employee's name in each per-person licence refusal, e.g. "Ann" + LICENCE.
     */
    private static final String LICENCE = "许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。";

    private long activityId;

    /** An employee with a current talent file (primary assignment and position relation). */
    private static long employee(String number, String name) {
        return employee(number, name, null);
    }

    /** The same, its talent file in an admin organisation. */
    private static long employee(String number, String name, Object adminOrg) {
        // Saves the employee, a primary assignment, a current primary position relation and a
        // talent file linking them with the flag values shown. Returns the employee id, not the
        // talent file's id. adminOrg, when not null, places the file under that organisation.
        DynamicObject emp = save("hrpi_employee", "empnumber", number, "name", name);
        DynamicObject assignment = save("hrpi_assignment", "isprimary", "1", "assignmentstatus", "1", "isdeleted", "0");
        DynamicObject posRel = save("hrpi_empposorgrel", "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0");
        save("tdcs_talentfile", "employee", id(emp), "assignment", assignment, "empposrel", posRel, "datastatus", "1",
                "affiliateadminorg", adminOrg);
        return id(emp);
    }

    /**
     * A null groupNumber leaves reviewgroup out of the row. That row skips the chain's checks in
     * chainMessagesAndSaveParameters.
     */
    private static ImportBillData row(int index, String empNumber, String groupNumber) {
        JSONObject fields = new JSONObject();
        fields.put("employee", new JSONObject(new HashMap<>(Map.of("empnumber", empNumber))));
        if (groupNumber != null) {
            fields.put("reviewgroup", new JSONObject(new HashMap<>(Map.of("number", groupNumber))));
        }
        JSONObject data = new JSONObject();
        data.put("oatr_reviewobject", fields);
        return new ImportBillData("sheet1", index, index, data);
    }

    /**
     * No import type is set here, unlike the update runner used for dimension results.
     */
    private ImportResult runImport(String extParams, ImportBillData... rows) {
        return ImportRunner.ofTemplate("reviewobject_new_preset", extParams).run(List.of(rows));
    }

    /** Row start index to its messages, in order. */
    private static Map<Integer, List<String>> errors(ImportResult result) {
        Map<Integer, List<String>> byRow = new TreeMap<>();
        for (ImportRowErrorLog log : result.getImportLog().getRowLogs()) {
            byRow.computeIfAbsent(log.getStartIndex(), k -> new ArrayList<>()).add(log.getMessage());
        }
        return byRow;
    }

    private String ext(boolean collaborator) {
        // For activityId 5 this gives {"activityId":5} or {"activityId":5,"isCollaborator":1}.
        return "{\"activityId\":" + activityId + (collaborator ? ",\"isCollaborator\":1}" : "}");
    }

    // Two rows pass the chain and are refused by the licence check per person; a third row is
    // stopped by the chain with its own message; the preset result templates are hidden.
    @Test
    void importRowsMarkedByLicenceAndChain() {
        activityId = ReviewSeed.activity("Annual", "B", true);
        long g1 = ReviewSeed.group(activityId, "G1", 1);
        employee("E01", "Ann");
        employee("E02", "Bob");
        long e03 = employee("E03", "Cy");
        // E03 is already an object of this activity; E01 and E02 are not.
        save("oatr_reviewobject", "reviewactivity", activityId, "reviewgroup", g1, "employee", e03);

        ImportResult result = runImport(ext(false), row(1, "E01", "G1"), row(2, "E02", "G1"), row(3, "E03", "G1"));
        // All three rows fail, so nothing is saved. The count stays at the one object seeded
        // above.
        assertEquals(Map.of(1, List.of("Ann" + LICENCE), 2, List.of("Bob" + LICENCE), 3, List.of("该人员已是本活动的评估对象。")),
                errors(result));
        assertNull(result.getOperationKey());
        assertEquals(1, new HRBaseServiceHelper("oatr_reviewobject").count(null));

        // The new-object template's picker hides the three dimension-result presets with one "not
        // in" filter.
        List<QFilter> templates = ImportRunner.ofTemplate("reviewobject_new_preset", ext(false)).templateSelectFilters();
        assertEquals(1, templates.size());
        assertEquals("not in", templates.get(0).getCP());
        assertEquals(List.of("dimresult_new_preset", "dimresult_update_preset", "dimresult_updateandnew_preset"),
                templates.get(0).getValue());
    }

    // The activity's org entry: a row with include-sub takes the talent files of the organisations
    // below it; a file of another organisation is out of the activity's scope.
    @Test
    void orgEntryWithIncludeSubTakesSubOrgFiles() {
        activityId = ReviewSeed.activity("Annual", "B", true);
        ReviewSeed.group(activityId, "G1", 1);
        // The struct long number T!S puts sub below top; O is outside it.
        long top = id(save("haos_adminorghr", "structlongnumber", "T"));
        long sub = id(save("haos_adminorghr", "structlongnumber", "T!S"));
        long other = id(save("haos_adminorghr", "structlongnumber", "O"));
        DynamicObject activity = ReviewSeed.load("oatr_reviewactivity", activityId);
        DynamicObject orgRow = activity.getDynamicObjectCollection("adminorgentry").addNew();
        orgRow.set("adminorgvid", top);
        // With includesub set, the org row covers the organisations under top, so a file in sub is
        // in scope.
        orgRow.set("includesub", true);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(activity);
        employee("E01", "Ann", sub);
        employee("E02", "Bob", other);

        // Ann's file is in sub and reaches the licence check. Bob's is in the unrelated org and
        // fails on scope.
        Map<Integer, List<String>> result = errors(runImport(ext(false), row(1, "E01", "G1"), row(2, "E02", "G1")));
        assertEquals(List.of("Ann" + LICENCE), result.get(1));
        assertEquals(List.of("该人员不在活动适用范围内或无权限。"), result.get(2));
    }

    // Groups are looked up within the activity, and for a collaborator within the user's groups.
    @Test
    void groupsNarrowedToActivityAndCollaboratorGroups() {
        activityId = ReviewSeed.activity("Annual", "B", true);
        long user = ReviewSeed.user("col");
        // The user is attached only to G1. G9 below belongs to another activity.
        ReviewSeed.group(activityId, "G1", 1, new Object[]{user, "1"});
        ReviewSeed.group(activityId, "G2", 2);
        ReviewSeed.group(ReviewSeed.activity("Other", "B", true), "G9", 1);
        employee("E01", "Ann");
        // The collaborator run narrows the group lookup to this current user's groups.
        RequestContext.get().setCurrUserId(user);

        // Without the flag, G2 of the same activity is found. G9 is not, and the message echoes
        // the lookup key.
        Map<Integer, List<String>> plain = errors(runImport(ext(false), row(1, "E01", "G2"), row(2, "E01", "G9")));
        assertEquals(List.of("Ann" + LICENCE), plain.get(1));
        assertEquals(List.of("reviewgroup：引用的数据不存在或无权使用 {\"number\":\"G9\"}"), plain.get(2));

        // With the flag, G1 is found but G2 is not, since the user is attached only to G1.
        Map<Integer, List<String>> col = errors(runImport(ext(true), row(1, "E01", "G1"), row(2, "E01", "G2")));
        assertEquals(List.of("Ann" + LICENCE), col.get(1));
        assertEquals(List.of("reviewgroup：引用的数据不存在或无权使用 {\"number\":\"G2\"}"), col.get(2));
    }

    // Chain failures: no talent file in scope, an ended activity; a row without a group is not
    // checked and reaches importobjsave with the activity id, the rows and the talent-file ids.
    @Test
    void chainMessagesAndSaveParameters() {
        // The activity is created with status "C", so every checked row also gets the
        // ended-activity message.
        activityId = ReviewSeed.activity("Annual", "C", true);
        ReviewSeed.group(activityId, "G1", 1);
        employee("E01", "Ann");
        // E04 has an employee record but no talent file, so it fails the scope check.
        save("hrpi_employee", "empnumber", "E04", "name", "Dee");

        ImportResult result = runImport(ext(false), row(1, "E01", "G1"), row(2, "E04", "G1"), row(3, "E01", null));
        assertEquals(List.of("评估活动已结束，无法导入。"), errors(result).get(1));
        // E04 gets the scope message before the ended-activity message.
        assertEquals(List.of("该人员不在活动适用范围内或无权限。", "评估活动已结束，无法导入。"), errors(result).get(2));
        // Row 3 has no group and passes unchecked; it is the one row handed to importobjsave.
        assertNull(errors(result).get(3));
        assertEquals("importobjsave", result.getOperationKey());
        Map<String, String> vars = result.getOperateOption().getVariables();
        assertEquals(String.valueOf(activityId), vars.get("activityId"));
        // E01's is the only talent file seeded, so the first query result is its id. talentFiles
        // holds just that id.
        long fileId = new HRBaseServiceHelper("tdcs_talentfile").query("id", null)[0].getLong("id");
        assertEquals("[" + fileId + "]", vars.get("talentFiles"));
        assertEquals(1, JSON.parseArray(vars.get("successData")).size());
    }
}
