/*
 * A row validator of the review imports, and the validators of the dimension and evaluation
 * import. A validator gets the row (its import type and field JSON) and the data the import loaded
 * once per batch (review objects of the rows, other parameters by key), and answers with a
 * ValidateResult: passed, or failed with the message written to the row's import log.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.bo.ValidateResult;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.enums.DimEvalMethodEnum;

@FunctionalInterface
public interface ReviewImportFun extends Serializable {

    String APP = "tdc-oatr-formplugin";

    ValidateResult execute(ReviewImportFunBO bo);

    /**
     * The row's employee must be a review object of the imported groups, visible to the user and,
     * for a collaborator, in one of the groups the user collaborates on.
     */
    static ReviewImportFun personRangeVerify() {
        return bo -> {
            DynamicObject reviewObject = bo.findReviewObject();
            if (reviewObject == null) {
                return fail(ResManager.loadKDString("该人员不在评估对象范围内。", "ReviewImportFun_0", APP));
            }
            DynamicObject[] permitted = (DynamicObject[]) bo.getOthParam("permVerify");
            if (permitted != null && Arrays.stream(permitted).noneMatch(obj -> obj.getLong("id") == reviewObject.getLong("id"))) {
                return fail(ResManager.loadKDString("无该评估对象的权限。", "ReviewImportFun_1", APP));
            }
            if (Boolean.TRUE.equals(bo.getOthParam("isCollaborator"))) {
                String groupJson = (String) bo.getOthParam("collaborator_group");
                List<Long> groupIds = HRStringUtils.isEmpty(groupJson) ? null : JSONArray.parseArray(groupJson, Long.class);
                DynamicObject group = reviewObject.getDynamicObject("reviewgroup");
                if (group != null && (groupIds == null || !groupIds.contains(group.getLong("id")))) {
                    return fail(ResManager.loadKDString("该评估对象不在你协作的评估组中。", "ReviewImportFun_2", APP));
                }
            }
            return pass();
        };
    }

    /**
     * A graded dimension result must be one of the dimension's grades.
     */
    static ReviewImportFun dimValueVerify() {
        return bo -> checkOptions(bo, true);
    }

    /**
     * A graded evaluation-item result must be one of the item's grades.
     */
    static ReviewImportFun evalValueExistVerify() {
        return bo -> checkOptions(bo, false);
    }

    /**
     * The evaluation items of the filled item columns must still exist.
     */
    static ReviewImportFun evaluationItemExistVerify() {
        return bo -> {
            HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("oatr_evaitem");
            for (ReviewImportFieldInfo fieldInfo : bo.getFieldInfos()) {
                if (fieldInfo.getEvalItemId() == null || HRStringUtils.isEmpty(bo.getRowValue(fieldInfo.getKey()))) {
                    continue;
                }
                if (!itemHelper.isExists(new QFilter[]{new QFilter("id", "=", fieldInfo.getEvalItemId())})) {
                    return fail(String.format(ResManager.loadKDString("评估项“%s”已不存在。", "ReviewImportFun_3", APP),
                            fieldInfo.getName()));
                }
            }
            return pass();
        };
    }

    /**
     * Nothing can be imported into an ended activity.
     */
    static ReviewImportFun activityStatusVerify() {
        return bo -> Boolean.TRUE.equals(bo.getOthParam("activityEnd"))
                ? fail(ResManager.loadKDString("评估活动已结束，无法导入。", "ReviewImportFun_4", APP))
                : pass();
    }

    /**
     * Results are imported only for review objects that are waiting or going.
     */
    static ReviewImportFun reviewStatusVerify() {
        return bo -> {
            DynamicObject reviewObject = bo.findReviewObject();
            if (reviewObject == null) {
                return pass();
            }
            String status = reviewObject.getString("reviewstatus");
            boolean allowed = ObjectStatusEnum.WAIT_START.getCode().equals(status)
                    || ObjectStatusEnum.GOING_UNCHECK.getCode().equals(status)
                    || ObjectStatusEnum.GOING_CHECK.getCode().equals(status);
            return allowed ? pass()
                    : fail(ResManager.loadKDString("该评估对象当前状态不允许导入评估结果。", "ReviewImportFun_5", APP));
        };
    }

    static ValidateResult pass() {
        return new ValidateResult(true, null);
    }

    static ValidateResult fail(String errorMsg) {
        return new ValidateResult(false, errorMsg);
    }

    // Graded columns: dimension columns (no item id, grade method) or item columns (item id).
    static ValidateResult checkOptions(ReviewImportFunBO bo, boolean dimensionColumns) {
        for (ReviewImportFieldInfo fieldInfo : bo.getFieldInfos()) {
            boolean isDimensionColumn = fieldInfo.getEvalItemId() == null
                    && HRStringUtils.equals(DimEvalMethodEnum.GRADE.getValue(), fieldInfo.getDimEvalMethod());
            boolean isItemColumn = fieldInfo.getEvalItemId() != null;
            if ((dimensionColumns ? !isDimensionColumn : !isItemColumn)
                    || fieldInfo.getGradeOptions() == null || fieldInfo.getGradeOptions().isEmpty()) {
                continue;
            }
            String value = bo.getRowValue(fieldInfo.getKey());
            if (HRStringUtils.isNotEmpty(value) && !fieldInfo.getGradeOptions().contains(value.trim())) {
                return fail(String.format(ResManager.loadKDString("%s的值不在可选项中：%s。", "ReviewImportFun_6", APP),
                        fieldInfo.getName(), String.join(",", fieldInfo.getGradeOptions())));
            }
        }
        return pass();
    }

    /**
     * What a validator gets: the row and the batch's shared data.
     */
    class ReviewImportFunBO implements Serializable {

        private static final long serialVersionUID = 1L;

        private String rowImportType;
        private JSONObject rowJson;
        private DynamicObject[] dynamicObjects;
        private final Map<String, Object> othParams = new HashMap<>(16);

        public void setRowImportType(String rowImportType) {
            this.rowImportType = rowImportType;
        }

        public JSONObject getRowJson() {
            return rowJson;
        }

        public void setRowJson(JSONObject rowJson) {
            this.rowJson = rowJson;
        }

        public void setDynamicObjects(DynamicObject[] dynamicObjects) {
            this.dynamicObjects = dynamicObjects;
        }

        public void addOthParam(String key, Object value) {
            othParams.put(key, value);
        }

        public Object getOthParam(String key) {
            return othParams.get(key);
        }

        /** The employee id of the row (its employee reference), 0 when absent. */
        public long getRowEmployeeId() {
            JSONObject employee = rowJson == null ? null : rowJson.getJSONObject("employee");
            return employee == null ? 0L : employee.getLongValue("id");
        }

        /** A cell of the row as text. */
        public String getRowValue(String key) {
            return rowJson == null ? null : rowJson.getString(key);
        }

        /** The review object of the row's employee among the loaded ones, or null. */
        public DynamicObject findReviewObject() {
            return getRowEmployeeId() == 0L ? null : findByRowEmployee(dynamicObjects);
        }

        /** The first of the records (review objects, talent files) of the row's employee, or null. */
        public DynamicObject findByRowEmployee(DynamicObject[] records) {
            long employeeId = getRowEmployeeId();
            if (records == null) {
                return null;
            }
            return Arrays.stream(records).filter(Objects::nonNull)
                    .filter(obj -> obj.getLong("employee.id") == employeeId)
                    .findFirst().orElse(null);
        }

        /** The dynamic columns of the import (othParam dyFieldInfo). */
        @SuppressWarnings("unchecked")
        public List<ReviewImportFieldInfo> getFieldInfos() {
            Object fieldInfos = othParams.get("dyFieldInfo");
            return fieldInfos == null ? Collections.emptyList() : (List<ReviewImportFieldInfo>) fieldInfos;
        }
    }
}
