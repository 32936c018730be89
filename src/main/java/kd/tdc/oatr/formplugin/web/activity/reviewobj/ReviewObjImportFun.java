/*
 * The row validators of the review object import: the employee must fall in the activity's person
 * and permission scope, must not already be a review object in a group, must be put into one of
 * the activity's review groups, and the activity must not have ended.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

public final class ReviewObjImportFun {

    private static final String APP = "tdc-oatr-formplugin";

    private ReviewObjImportFun() {
    }

    /**
     * The employee needs a talent file within the admin-org and permission scope (othParam
     * talentFile) and, when the activity limits its persons, within that scope (talentFileRange).
     */
    @SuppressWarnings("unchecked")
    public static ReviewImportFun personPermitRangeVerify() {
        return bo -> {
            DynamicObject talentFile = bo.findByRowEmployee((DynamicObject[]) bo.getOthParam("talentFile"));
            if (talentFile == null) {
                return ReviewImportFun.fail(ResManager.loadKDString("该人员不在活动适用范围内或无权限。",
                        "ReviewObjImportFun_0", APP));
            }
            Pair<Boolean, DynamicObject[]> range = (Pair<Boolean, DynamicObject[]>) bo.getOthParam("talentFileRange");
            if (range != null && range.getValue() != null) {
                boolean inRange = Arrays.stream(range.getValue()).filter(Objects::nonNull)
                        .anyMatch(file -> file.getLong("id") == talentFile.getLong("id"));
                if (!inRange) {
                    return ReviewImportFun.fail(ResManager.loadKDString("该人员不在活动人员范围内。",
                            "ReviewObjImportFun_1", APP));
                }
            }
            return ReviewImportFun.pass();
        };
    }

    /**
     * The employee must not already be a review object in a group of the activity.
     */
    public static ReviewImportFun existVerify() {
        return bo -> {
            boolean exists = bo.findByRowEmployee((DynamicObject[]) bo.getOthParam("reviewObjDys")) != null;
            return exists ? ReviewImportFun.fail(ResManager.loadKDString("该人员已是本活动的评估对象。",
                    "ReviewObjImportFun_2", APP)) : ReviewImportFun.pass();
        };
    }

    /**
     * The row's review group (by id, number or name) must be one of the activity's groups.
     */
    public static ReviewImportFun reviewGroupVerify() {
        return bo -> {
            JSONObject group = bo.getRowJson() == null ? null : bo.getRowJson().getJSONObject("reviewgroup");
            DynamicObject[] groups = (DynamicObject[]) bo.getOthParam("reviewGroup");
            boolean found = group != null && groups != null && Arrays.stream(groups).filter(Objects::nonNull)
                    .anyMatch(g -> namesGroup(group, g));
            return found ? ReviewImportFun.pass() : ReviewImportFun.fail(ResManager.loadKDString(
                    "评估组不属于当前评估活动。", "ReviewObjImportFun_3", APP));
        };
    }

    // The row's group value names the group by its id, number or name.
    private static boolean namesGroup(JSONObject rowGroup, DynamicObject group) {
        long id = rowGroup.getLongValue("id");
        String number = rowGroup.getString("number");
        String name = rowGroup.getString("name");
        return (id != 0L && id == group.getLong("id"))
                || (HRStringUtils.isNotEmpty(number) && number.equals(group.getString("number")))
                || (HRStringUtils.isNotEmpty(name) && name.equals(group.getString("name")));
    }

    /**
     * No review objects can be imported into an ended activity.
     */
    public static ReviewImportFun actStatusVerify() {
        return ReviewImportFun.activityStatusVerify();
    }
}
