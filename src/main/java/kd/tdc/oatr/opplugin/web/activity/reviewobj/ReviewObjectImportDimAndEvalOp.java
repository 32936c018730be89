/*
 * Server side of the results import (importdimandevalsave, handed on by
 * ReviewObjImportDimAndEvalPlugin): stores each valid row's dimension results, evaluation-item
 * results and comprehensive evaluation on its review object, in the fields the superior evaluation
 * pages write. Rows refused by the import are not among the operation's records.
 */
package kd.tdc.oatr.opplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.constants.enums.DevDirectionEnum;

/**
 * 评估对象_导入维度结果和评估结果_保存
 */
public class ReviewObjectImportDimAndEvalOp extends AbstractOperationServicePlugIn {

    private static final String ENTITY_REVIEW_OBJECT = "oatr_reviewobject";
    private static final String FIELD_DEVDIRECTION = "devdirection";

    /**
     * Each record's review object is loaded and gets the non-empty cells of its row (billData,
     * matched by employee), trimmed as the import checked them: an evaluation-item column
     * (fieldInfo with an item) sets dimevalvalue of its entryentity_dimeval row, a dimension column
     * dimensionvalue and dimorigvalue of its entryentity_dimension row (rows are updated, or added
     * when missing), and a comprehensive column its field, the development direction as its code.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<ReviewImportFieldInfo> fieldInfos = JSON.parseArray(getOption().getVariableValue("fieldInfo"), ReviewImportFieldInfo.class);
        Map<Long, JSONObject> rowByEmployee = new HashMap<>(16);
        for (Object billData : JSON.parseArray(getOption().getVariableValue("billData"))) {
            JSONObject row = ((JSONObject) billData).getJSONObject("data").getJSONObject(ENTITY_REVIEW_OBJECT);
            rowByEmployee.put(row.getJSONObject("employee").getLongValue("id"), row);
        }
        List<Long> ids = Arrays.stream(e.getDataEntities()).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        DynamicObject[] reviewObjs = new ReviewObjectService().listReviewObject(ids);
        for (DynamicObject reviewObj : reviewObjs) {
            JSONObject row = rowByEmployee.get(reviewObj.getLong("employee.id"));
            for (ReviewImportFieldInfo fieldInfo : fieldInfos) {
                String value = row.getString(fieldInfo.getKey());
                if (HRStringUtils.isEmpty(value)) {
                    continue;
                }
                value = value.trim();
                if (fieldInfo.getEvalItemId() != null) {
                    entryRow(reviewObj, "entryentity_dimeval", "evaldim", fieldInfo).set("dimevalvalue", value);
                } else if (fieldInfo.getDimId() != null) {
                    DynamicObject dimRow = entryRow(reviewObj, "entryentity_dimension", "dimension", fieldInfo);
                    dimRow.set("dimensionvalue", value);
                    dimRow.set("dimorigvalue", value);
                } else {
                    reviewObj.set(fieldInfo.getKey(), FIELD_DEVDIRECTION.equals(fieldInfo.getKey()) ? getDevDirectionCode(value) : value);
                }
            }
        }
        SaveServiceHelper.save(reviewObjs);
    }

    /**
     * The entry's row of the column's dimension (and evaluation item, if any), added when missing.
     */
    private DynamicObject entryRow(DynamicObject reviewObj, String entry, String dimField, ReviewImportFieldInfo fieldInfo) {
        DynamicObjectCollection rows = reviewObj.getDynamicObjectCollection(entry);
        Long evalItemId = fieldInfo.getEvalItemId();
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getLong(dimField + ".id")).equals(fieldInfo.getDimId())
                    && (evalItemId == null || row.getLong("dimevalitem.id") == evalItemId)) {
                return row;
            }
        }
        DynamicObject row = rows.addNew();
        row.set(dimField + "_id", Long.parseLong(fieldInfo.getDimId()));
        if (evalItemId != null) {
            row.set("dimevalitem_id", evalItemId);
        }
        return row;
    }

    /**
     * The code of the development direction the template offers by name; other text as it is.
     */
    private String getDevDirectionCode(String name) {
        return Arrays.stream(DevDirectionEnum.values()).filter(direction -> direction.getName().equals(name))
                .map(DevDirectionEnum::getCode).findFirst().orElse(name);
    }
}
