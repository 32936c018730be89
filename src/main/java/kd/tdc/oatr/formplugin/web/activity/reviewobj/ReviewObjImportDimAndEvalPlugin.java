/*
 * Imports dimension results, evaluation-item results and comprehensive-evaluation text for the
 * review objects of one review activity. Every hook reads the activity id, review group ids and
 * collaborator flag from the JSON extension-parameter string. getFieldKeyList rebuilds the same
 * dynamic column list from the activity and its evaluation schemes each time it is called. The
 * template hooks add these columns and exempt them from template checks, and beforeLoadEntity
 * narrows loading to the activity. beforeValidate lets extension plugins convert the rows, the
 * custom validator checks values and business rules, and beforeCallOperation passes the rows and
 * columns to the importdimandevalsave operation. The class holds only static final fields, so each
 * hook works from its own arguments.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.tdc.oatr.business.args.reviewobject.UseEvalImportConvertorEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.DimResultImportEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.DimValueConvertEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.EvalImportEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimResultImportExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IEvalImportExtPlugin;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.bo.ValidateResult;
import kd.tdc.oatr.common.constants.enums.DevDirectionEnum;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.oatr.common.enums.DataSourceEnum;
import kd.tdc.oatr.common.enums.DimEvalMethodEnum;
import kd.tdc.oatr.common.enums.EvalTypeEnum;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ImportIgnoreValidateHandler;

/**
 * 评估对象_已确定范围人员_导入维度结果和评估结果
 */
public class ReviewObjImportDimAndEvalPlugin implements HRImportPlugin, ReviewActivityDetailCommon, Serializable {
    /**
     * Shared repositories for the review object and review activity entities; they are static and
     * reused by every hook.
     */
    private final static HRBaseServiceHelper REVIEW_OBJ_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");
    private final static HRBaseServiceHelper ACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_reviewactivity");
    /**
     * Properties loaded for existing review objects in getReviewObjectByEmpIds. The loaded objects
     * are handed to every row validator, so a validator needing another property only finds it if
     * it is added here.
     */
    private final static String SELECT_PROP = String.join(",", "employee", "reviewactivity", "entryentity_dimension",
            "dimension", "dimensionvalue", "dimorigvalue", "entryentity_dimeval", "evaldim", "dimevalitem",
            "dimevalvalue", "entryentity_mapbefore", "mapbeforekey", "mapbeforename", "mapbeforevalue", "reviewstatus",
            "reviewgroup", "talentfile", "advantage", "disadvantage", "devdirection", "otherdirection", "devplanexp");
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(ReviewObjImportDimAndEvalPlugin.class);
    /**
     * The five COMP_FIELD_* keys serve three roles: template column keys, keys read from each
     * imported row's JSON, and values compared in beforeCreateHeaderColumn to pick the column
     * input type.
     */
    private static final String COMP_FIELD_ADVANTAGE = "advantage";
    private static final String COMP_FIELD_DISADVANTAGE = "disadvantage";
    private static final String COMP_FIELD_DEVDIRECTION = "devdirection";
    private static final String COMP_FIELD_OTHERDIRECTION = "otherdirection";
    private static final String COMP_FIELD_DEVPLANEXP = "devplanexp";

    /**
     * @param args args
     * @full.signature public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
     * @desc <pre>
     * 导出模板时，根据当前评估活动动态添加维度、评估项及综合评估字段列；
     * 字段表头属性示例
     * {
     *         "DisplayName": "字段名称",
     *         "PropType": null,
     *         "InputType": "dropdownList",
     *         "DropdownValues": [
     *             "等级1",
     *             "等级2"
     *         ],
     *         "InputDesc": "下拉"
     *     }
     * </pre>
     * @see HRImportPlugin#beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs)
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRImportPlugin.super.beforeCreateHeaderColumn(args);
        // 获取当前分录模板
        Optional<ExportHeaderWriterFormat> formatOptional = args.getHeaderWriterFormats().stream()
                .filter(format -> HRStringUtils.equals(format.getEnityName(), "oatr_reviewobject")).findFirst();
        // When no export format belongs to oatr_reviewobject, no dynamic columns are added and the
        // template keeps only its fixed fields.
        if (!formatOptional.isPresent()) {
            return;
        }
        ExportHeaderWriterFormat exportHeaderWriterFormat = formatOptional.get();
        // 根据当前活动动态获取模板字段
        List<ReviewImportFieldInfo> fieldInfoList = getFieldKeyList(args.getExtParams());
        // 遍历添加字段
        for (ReviewImportFieldInfo fieldInfo : fieldInfoList) {
            // The key is registered in the field list and also used as the properties-map key at
            // the end of the loop. Both must match for the column to get its header settings.
            exportHeaderWriterFormat.getFields().add(fieldInfo.getKey());
            // 拼装字段表头属性
            Map<String, Object> dimResultProp = new HashMap<>(8);
            dimResultProp.put("DisplayName", fieldInfo.getName());
            dimResultProp.put("PropType", null);

            // The branches are checked in order and only the first match applies. Development
            // direction always becomes a three-item dropdown. An evaluation item with grades
            // becomes a dropdown of its grade names. A grade-evaluated dimension with grades
            // becomes a dropdown. A score dimension with both bounds becomes text with a range
            // hint. Everything else, including evaluation items without grades, becomes plain
            // text.
            if (HRStringUtils.equals(COMP_FIELD_DEVDIRECTION, fieldInfo.getKey())) {
                dimResultProp.put("InputType", "dropdownList");
                dimResultProp.put("DropdownValues", Arrays.asList(DevDirectionEnum.EXPERT.getName(), DevDirectionEnum.MANAGEMENT.getName(), DevDirectionEnum.OTHER.getName()));
                dimResultProp.put("InputDesc", ResManager.loadKDString("下拉","ReviewObjImportDimAndEvalPlugin_1", "tdc-oatr-formplugin"));
            } else if (fieldInfo.getGradeOptions() != null && !fieldInfo.getGradeOptions().isEmpty() && fieldInfo.getEvalItemId() != null) {
                // 评估项字段：有等级选项
                dimResultProp.put("InputType", "dropdownList");
                // Reached only for evaluation-item columns, because only those get an evaluation
                // item id in getFieldKeyList. The grade names come from the item's gradeentry, in
                // entry order.
                dimResultProp.put("DropdownValues", fieldInfo.getGradeOptions());
                // 填写提示：下拉
                dimResultProp.put("InputDesc", ResManager.loadKDString("下拉","ReviewObjImportDimAndEvalPlugin_2", "tdc-oatr-formplugin"));
            } else if (HRStringUtils.equals(DimEvalMethodEnum.GRADE.getValue(), fieldInfo.getDimEvalMethod()) && fieldInfo.getGradeOptions() != null && !fieldInfo.getGradeOptions().isEmpty()) {
                // 维度字段-等级评估：设为下拉
                dimResultProp.put("InputType", "dropdownList");
                // Reached only for dimension columns, whose dimEvalMethod comes from the scheme.
                // The grade names are the scheme's schemegradeentry names.
                dimResultProp.put("DropdownValues", fieldInfo.getGradeOptions());
                // 填写提示：下拉
                dimResultProp.put("InputDesc", ResManager.loadKDString("下拉","ReviewObjImportDimAndEvalPlugin_3", "tdc-oatr-formplugin"));
            } else if (HRStringUtils.equals(DimEvalMethodEnum.SCORE.getValue(), fieldInfo.getDimEvalMethod()) && HRStringUtils.isNotEmpty(fieldInfo.getScoreLower()) && HRStringUtils.isNotEmpty(fieldInfo.getScoreUpper())) {
                // 维度字段-分数评估：设为文本
                dimResultProp.put("InputType", "varchar");
                // 填写提示：取值范围：[scoreLower, scoreUpper]
                dimResultProp.put("InputDesc", ResManager.loadKDString("取值范围："+"["+fieldInfo.getScoreLower()+","+fieldInfo.getScoreUpper()+"]","ReviewObjImportDimAndEvalPlugin_4", "tdc-oatr-formplugin"));
            } else {
                // 其他情况：设为文本
                dimResultProp.put("InputType", "varchar");
                // 填写提示：文本
                dimResultProp.put("InputDesc", ResManager.loadKDString("文本","ReviewObjImportDimAndEvalPlugin_5", "tdc-oatr-formplugin"));
            }

            // Adds the header settings (display name, input type, dropdown values, hint) under the
            // same key added to the field list above.
            exportHeaderWriterFormat.getProperties().put(fieldInfo.getKey(), dimResultProp);
        }
    }

    /**
     * @full.signature public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
     * @param args args
     * @desc 导入时忽略动态插入的字段列
     * @see HRImportPlugin#beforeTemplateValidate(BeforeTemplateValidateEventArgs)
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        // The columns added at export are exempted from template validation for oatr_reviewobject.
        // The list is rebuilt from the current activity, so it must match the columns produced at
        // export time.
        HRImportPlugin.super.beforeTemplateValidate(args);
        // 忽略模板字段校验
        args.setIgnoreValidateMap(ImmutableMap.of("oatr_reviewobject",
                getFieldKeyList(args.getExtParams()).stream().map(ReviewImportFieldInfo::getKey)
                        .collect(Collectors.toList())));
    }

    /**
     * Builds the ordered dynamic column list. Dimension and evaluation-item columns come in
     * dimension-entry order, followed by the comprehensive fields. The activity row must exist,
     * because its dimesionentry collection is read directly. Schemes and evaluation items are each
     * loaded in one batch query before the main loop.
     */
    private List<ReviewImportFieldInfo> getFieldKeyList(String extParams) {
        DynamicObject reviewActivityDO = getActivityDO(extParams);
        // Each row of this collection pairs a review dimension with an evaluation scheme and a
        // multi-select of evaluation items (dimevaluation).
        DynamicObjectCollection evalEntryEntity = reviewActivityDO.getDynamicObjectCollection("dimesionentry");
        // 先批量收集需要使用的 schemeId 和 evalItemId，避免循环内 load
        List<Long> schemeIds = new ArrayList<>();
        List<Long> evalItemIds = new ArrayList<>();
        // The first pass only gathers ids, so the schemes and items can be loaded with one "in"
        // query each instead of one query per row.
        for (DynamicObject dimEntryRow : evalEntryEntity) {
            DynamicObject scheme = dimEntryRow.getDynamicObject("evaluationscheme");
            // Rows without a scheme, or whose scheme id is not positive, are left out of the
            // batch. Such rows produce no column in the second loop.
            if (scheme != null && scheme.getLong("id") > 0L) {
                schemeIds.add(scheme.getLong("id"));
            }
            // 收集评估项 id
            DynamicObjectCollection dimEvaluation = dimEntryRow.getDynamicObjectCollection("dimevaluation");
            for (DynamicObject mulEvaluationItem : dimEvaluation) {
                DynamicObject evaluationItem = mulEvaluationItem.getDynamicObject("fbasedataid");
                if (evaluationItem != null) {
                    evalItemIds.add(evaluationItem.getLong("id"));
                }
            }
        }
        // 批量加载评估方案并以 id 建立映射
        Map<Long, DynamicObject> schemeMap = new HashMap<>();
        // Both maps are filled from the loaded schemes. Weights are keyed by evaluation item id
        // alone, so when one item appears in several loaded schemes, the weight from the scheme
        // processed last is kept.
        Map<Long, String> evalItemWeightBySchemeMap = new HashMap<>();
        Map<Long, String> schemeTotalRuleMap = new HashMap<>();
        // Skipping the query when there are no ids avoids running an empty "in" filter.
        if (!schemeIds.isEmpty()) {
            HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("oatr_evascheme");
            DynamicObject[] schemes = schemeHelper.load(
                "id,datasource,evaltype,dimevalmethod,scorelower,scoreupper,totalrule,decimalplaces,schemegradeentry.gradename,entryentity,entryentity.evaluationitem,entryentity.weight",
                    new QFilter("id", "in", schemeIds).toArray());
            for (DynamicObject s : schemes) {
                schemeMap.put(s.getLong("id"), s);
                schemeTotalRuleMap.put(s.getLong("id"), s.getString("totalrule"));
                DynamicObjectCollection entryEntity = s.getDynamicObjectCollection("entryentity");
                if (entryEntity != null) {
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject evalItem = entry.getDynamicObject("evaluationitem");
                        if (evalItem != null && evalItem.getLong("id") > 0L) {
                            // The weight is kept as the raw string from the scheme entry and
                            // copied onto each evaluation-item column that uses the item.
                            evalItemWeightBySchemeMap.put(evalItem.getLong("id"), entry.getString("weight"));
                        }
                    }
                }
            }
        }
        // 批量加载评估项对应的等级信息，避免在循环中单条 load
        Map<Long, DynamicObject> evalItemGradeMap = new HashMap<>();
        // Loads the grade name and grade score of every referenced evaluation item in one query.
        // Items missing from the result simply get no grade options later.
        if (!evalItemIds.isEmpty()) {
            HRBaseServiceHelper evaItemRepo = new HRBaseServiceHelper("oatr_evaitem");
            DynamicObject[] evaItemArr = evaItemRepo.load("id,gradeentry.gradename,gradeentry.gradescore", new QFilter("id", "in", evalItemIds).toArray());
            for (DynamicObject item : evaItemArr) {
                evalItemGradeMap.put(item.getLong("id"), item);
            }
        }
        List<ReviewImportFieldInfo> fieldInfoList = new ArrayList<>();
        // Second pass: each dimension row becomes zero, one or several columns depending on its
        // scheme's data source and evaluation type.
        for (DynamicObject dimEntryRow : evalEntryEntity) {
            String dimNumber = dimEntryRow.getString(PropUtils.getNumberDot("reviewdimension"));
            String dimName = dimEntryRow.getString(PropUtils.getNameDot("reviewdimension"));
            String dimId = String.valueOf(dimEntryRow.getLong("reviewdimension.id"));
            DynamicObject scheme = dimEntryRow.getDynamicObject("evaluationscheme");
            // Only rows whose scheme was found in the batch load are processed. Otherwise the row
            // adds nothing.
            if (scheme != null && schemeMap.get(scheme.getLong("id")) != null) {
                DynamicObject schemeDetail = schemeMap.get(scheme.getLong("id"));
                String dataSource = schemeDetail.getString("datasource");
                String evalType = schemeDetail.getString("evaltype");
                String dimEvalMethod = schemeDetail.getString("dimevalmethod");
                // 增加剔除条件
                if (HRStringUtils.equals(DataSourceEnum.EXTERNAL_SYSTEM.getValue(), dataSource) ||
                    HRStringUtils.equals(DataSourceEnum.TARGET_PERF.getValue(), dataSource) ||
                    (HRStringUtils.equals(DataSourceEnum.INVENTORY_EVAL.getValue(), dataSource) &&
                     HRStringUtils.equals(EvalTypeEnum.EXTERNAL_RESULT.getValue(), evalType))) {
                    // Schemes fed from an external system or target performance, and
                    // inventory-evaluation schemes with external results, get no import column.
                    continue;
                }
                // At most one of these flags is true. Only inventory-evaluation schemes with
                // by-detail or by-dimension evaluation add columns. Any other combination falls
                // through and adds nothing.
                boolean isByDetail = HRStringUtils.equals(DataSourceEnum.INVENTORY_EVAL.getValue(), dataSource) && HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType);
                boolean isByDimension = HRStringUtils.equals(DataSourceEnum.INVENTORY_EVAL.getValue(), dataSource) && HRStringUtils.equals(EvalTypeEnum.BY_DIMENSION.getValue(), evalType);
                // 按维度评估：添加维度字段
                if (isByDimension) {
                    // The dimension column's key is the dimension number and its header is the
                    // dimension name. The number becomes the key the row validator reads values
                    // from.
                    ReviewImportFieldInfo dimTotalFieldInfo = new ReviewImportFieldInfo(dimNumber, dimName);
                    dimTotalFieldInfo.setDimId(dimId);
                    dimTotalFieldInfo.setDimEvalMethod(dimEvalMethod);
                    // 维度评估方式为 分数评估
                    if (HRStringUtils.equals(DimEvalMethodEnum.SCORE.getValue(), dimEvalMethod)) {
                        // The bounds stay as strings. They are turned into BigDecimal only during
                        // validation, and both must be non-empty for the range hint or range check
                        // to apply.
                        dimTotalFieldInfo.setScoreLower(schemeDetail.getString("scorelower"));
                        dimTotalFieldInfo.setScoreUpper(schemeDetail.getString("scoreupper"));
                        // 维度评估方式为 等级评估时
                    } else if (HRStringUtils.equals(DimEvalMethodEnum.GRADE.getValue(), dimEvalMethod)) {
                        // 设置维度等级数据
                        DynamicObjectCollection gradeEntries = schemeDetail.getDynamicObjectCollection("schemegradeentry");
                        // If the scheme has no grade entries, gradeOptions stays unset, and the
                        // header falls back to a text column.
                        if (gradeEntries != null) {
                            List<String> grades = new ArrayList<>();
                            for (DynamicObject g : gradeEntries) {
                                grades.add(g.getString("gradename"));
                            }
                            dimTotalFieldInfo.setGradeOptions(grades);
                        }
                    }
                    fieldInfoList.add(dimTotalFieldInfo);
                }
                // By-detail evaluation adds one column per evaluation item chosen on the dimension
                // row. The dimension itself gets no total column.
                if (isByDetail) {
                    DynamicObjectCollection dimEvaluation = dimEntryRow.getDynamicObjectCollection("dimevaluation");
                    for (DynamicObject mulEvaluationItem : dimEvaluation) {
                        DynamicObject evaluationItem = mulEvaluationItem.getDynamicObject("fbasedataid");
                        // Item slots with no base data are skipped, so they produce no column.
                        if (evaluationItem == null) {
                            continue;
                        }
                        ReviewImportFieldInfo evalFieldInfo = new ReviewImportFieldInfo();
                        // The key is dimension id plus item number, for example dimension id 1001
                        // with item number E01 gives "1001.E01". Using the id keeps item columns
                        // unique across dimensions. keyMap keeps both parts so consumers can split
                        // them without parsing.
                        evalFieldInfo.setKey(String.join(".", dimId, evaluationItem.getString("number")));
                        evalFieldInfo.setKeyMap(ImmutableMap.of("dimId", dimId, "evaluationItemNum", evaluationItem.getString("number")));
                        evalFieldInfo.setName(String.join("-", dimName, evaluationItem.getString("name")));
                        evalFieldInfo.setNameMap(ImmutableMap.of("dimName", dimName, "evaluationItemName", evaluationItem.getString("name")));
                        evalFieldInfo.setDimId(dimId);
                        evalFieldInfo.setEvalItemId(evaluationItem.getLong("id"));

                        // 从预加载的 evalItemGradeMap 获取等级和分数，避免循环内加载
                        DynamicObject itemWithGrades = evalItemGradeMap.get(evaluationItem.getLong("id"));
                        // grades and scores are filled from the same entries in step, so index i
                        // in both lists refers to the same grade.
                        if (itemWithGrades != null) {
                            List<String> grades = new ArrayList<>();
                            List<String> scores = new ArrayList<>();
                            DynamicObjectCollection gradeEntry = itemWithGrades.getDynamicObjectCollection("gradeentry");
                            if (gradeEntry != null) {
                                for (DynamicObject g : gradeEntry) {
                                    grades.add(g.getString("gradename"));
                                    scores.add(g.getString("gradescore"));
                                }
                            }
                            evalFieldInfo.setGradeOptions(grades);
                            evalFieldInfo.setGradeScores(scores);
                        }
                        // 添加权重信息
                        String weight = evalItemWeightBySchemeMap.get(evaluationItem.getLong("id"));
                        // Left unset when the item was not found in any loaded scheme entry.
                        if (weight != null) {
                            evalFieldInfo.setWeight(weight);
                        }
                        // 添加总和规则和小数位数信息
                        if (scheme.getLong("id") > 0L) {
                            // The scheme id is known to be positive here, because only such ids
                            // were batch-loaded and the row passed the map lookup above.
                            evalFieldInfo.setTotalRule(schemeTotalRuleMap.get(scheme.getLong("id")));
                        }
                        // Decimal places come from the scheme and are copied onto every item
                        // column of this dimension row.
                        evalFieldInfo.setDecimalPlaces(schemeDetail.getString("decimalplaces"));
                        fieldInfoList.add(evalFieldInfo);
                    }
                }
            }
        }
        // 获取评估活动综合评估配置
        String comprehensiveEval = reviewActivityDO.getString("comprehensiveeval");
        // 综合评估配置不为空时才添加这一批字段
        if (HRStringUtils.isNotEmpty(comprehensiveEval)) {
            // A substring test on the activity's stored comprehensive-evaluation value. Each
            // option adds its own group of columns, and having both adds all five.
            if (comprehensiveEval.contains(ComprehensiveEvalEnum.STRENGTHS_WEAKNESSES.getValue())) {
                fieldInfoList.add(new ReviewImportFieldInfo(COMP_FIELD_ADVANTAGE, ResManager.loadKDString("优势","ReviewObjImportDimAndEvalPlugin_6", "tdc-oatr-formplugin")));
                fieldInfoList.add(new ReviewImportFieldInfo(COMP_FIELD_DISADVANTAGE, ResManager.loadKDString("劣势","ReviewObjImportDimAndEvalPlugin_7", "tdc-oatr-formplugin")));
            }
            // The development-plan option adds direction, other direction and explanation columns.
            // The validator later links the first two.
            if (comprehensiveEval.contains(ComprehensiveEvalEnum.DEVELOPMENT_PLAN.getValue())) {
                fieldInfoList.add(new ReviewImportFieldInfo(COMP_FIELD_DEVDIRECTION, ResManager.loadKDString("发展方向","ReviewObjImportDimAndEvalPlugin_8", "tdc-oatr-formplugin")));
                fieldInfoList.add(new ReviewImportFieldInfo(COMP_FIELD_OTHERDIRECTION, ResManager.loadKDString("其他发展方向","ReviewObjImportDimAndEvalPlugin_9", "tdc-oatr-formplugin")));
                fieldInfoList.add(new ReviewImportFieldInfo(COMP_FIELD_DEVPLANEXP, ResManager.loadKDString("发展规划说明","ReviewObjImportDimAndEvalPlugin_10", "tdc-oatr-formplugin")));
            }
        }
        // May be empty when no scheme qualifies and no comprehensive option is set. The header and
        // validation hooks then have nothing to add or check.
        return fieldInfoList;
    }

    /**
     * @full.signature public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
     * @param args args
     * @desc 导入时添加过滤条件
     * @see HRImportPlugin#beforeLoadEntity(BeforeLoadEntityEventArgs)
     */
    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        HRImportPlugin.super.beforeLoadEntity(args);
        // Each existing filter is ANDed with "same activity and reviewstatus not E". If the
        // framework passes no filters, nothing is added.
        QFilter qFilterAdd = getCommonQFilter(args.getExtParams());
        // QFilter.and is applied to each filter object in the array, so the existing filters gain
        // the extra condition.
        for (QFilter qFilter : args.getqFilters()) {
            qFilter.and(qFilterAdd);
        }
    }

    /**
     * beforeShowTemplateSelectList.
     * @full.signature public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
     * @param args args
     * @see HRImportPlugin#beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs)
     */
    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        HRImportPlugin.super.beforeShowTemplateSelectList(args);
        List<String> templateNumbers = new ArrayList<>(5);
        // 定制导入模板-排除-默认模板
        templateNumbers.add("reviewobject_new_preset");
        // Hides the template numbered reviewobject_new_preset from the template picker.
        QFilter filter = new QFilter("number", "not in", templateNumbers);
        // Replaces the whole filter list with this single exclusion rather than appending to it.
        args.setqFilterList(new ArrayList<>(Collections.singletonList(filter)));
    }


    /**
     * 按评估活动过滤，并排除评估状态为 E 的评估对象
     *
     * @param extParam 扩展参数
     * @return 过滤条件
     */
    private QFilter getCommonQFilter(String extParam) {
        // An empty extParam gives activity id 0, so the filter matches objects of activity 0 only.
        return new QFilter("reviewactivity", "=", getActivityId(extParam)).and(new QFilter("reviewstatus", "!=", "E"));
    }

    /**
     * 按评估活动过滤，不过滤评估状态
     * @param extParam 扩展参数
     * @return 过滤条件
     */
    private QFilter getCommonQFilterNoStatus(String extParam) {
        // Used when looking up existing objects for validation, so rows whose review object has
        // status E are still found and checked.
        return new QFilter("reviewactivity", "=", getActivityId(extParam));
    }

    /**
     * @full.signature public void beforeValidate(BeforeValidateEventArgs args) {
     * @param args args
     * @desc <pre>
     * 导入前处理业务规则,
     * 1.维度结果导入转换，
     * 2.自定义的评估导入转换。
     * </pre>
     * @ps 在导入前一步进行一个数据的转换处理
     * @see HRImportPlugin#beforeValidate(BeforeValidateEventArgs)
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);
        // 没有导入数据时不做转换
        if (args.getBillDatas().isEmpty()) {
            // Skipping here means the extension plugins are never called for an empty import.
            return;
        }
        String extParamsStr = args.getExtParams();
        JSONObject extParams = JSONObject.parseObject(extParamsStr);
        // Collects each row's oatr_reviewobject JSON in bill order. These are the objects the
        // extension plugins receive for conversion before any validator reads them.
        List<JSONObject> dimData = args.getBillDatas().stream().map(importBillData -> importBillData.getData().getJSONObject("oatr_reviewobject")).collect(Collectors.toList());

        // 维度结果导入转换
        HRPluginProxy<IDimResultImportExtPlugin> dimPluginProxy = HRPlugInProxyFactory.create(null, IDimResultImportExtPlugin.class,
            "kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimResultImportExtPlugin", null);
        // Dimension-result conversion always runs before the evaluation-result conversion below.
        // The callback returns null because no result is needed.
        dimPluginProxy.callReplaceIfPresent(proxyPlugin -> {
            IDimResultImportExtPlugin plugin = ((IDimResultImportExtPlugin) proxyPlugin);
            if (plugin != null) {
                DimResultImportEventArgs eventArgs = new DimResultImportEventArgs(extParams, dimData);
                plugin.onDimResultImportConvert(eventArgs);
            }
            return null;
        });
        // 评估结果导入转换，由扩展插件决定是否使用
        HRPluginProxy<IEvalImportExtPlugin> evalPluginProxy = HRPlugInProxyFactory.create(null,
            IEvalImportExtPlugin.class,
            "kd.sdk.tdc.oatr.business.extpoint.reviewobject.IEvalImportExtPlugin", null);
        // The evaluation plugin is first asked whether to convert. onEvalImportConvert runs only
        // when that check sets useConvertor, so a plugin can take part without changing data.
        evalPluginProxy.callReplaceIfPresent(proxyPlugin -> {
            IEvalImportExtPlugin plugin = ((IEvalImportExtPlugin) proxyPlugin);
            if (plugin != null) {
                UseEvalImportConvertorEventArgs checkEventArgs = new UseEvalImportConvertorEventArgs(extParams);
                plugin.onCheckUseEvalImportConvertor(checkEventArgs);
                // The same row JSON list used for dimension conversion is passed here, after the
                // dimension plugin has run.
                if (checkEventArgs.isUseConvertor()) {
                    EvalImportEventArgs eventArgs = new EvalImportEventArgs(extParams, dimData);
                    plugin.onEvalImportConvert(eventArgs);
                }
            }
            return null;
        });

    }

    /**
     * @full.signature public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
     * @param args args
     * @desc 添加自定义校验规则，并忽略数据权限校验
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // The custom validator runs with the default order role. Further down, the data-rule
        // permission validator is replaced with an ignore handler, so row access depends on the
        // permission-filtered review objects passed as permVerify.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.DEFAULT;
            }

            // Data shared by all rows is loaded once here: existing review objects,
            // permission-filtered objects, the activity-end flag, the activity, dynamic fields and
            // dimensions. Then each row gets its range checks and the validator chain.
            @Override
            public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
                // 获取真实的员工id
                List<JSONObject> empJsonObj = billDataList.stream().map(data -> data.getData().getJSONObject("oatr_reviewobject").getJSONObject("employee")).collect(Collectors.toList());
                // Rows with no employee object or no id are left out of the lookup. Their review
                // object is then absent from the loaded array, and the validators see that.
                List<Long> empIds = empJsonObj.stream().filter(empObj -> empObj != null && empObj.get("id") != null).map(empObj -> empObj.getLong("id")).collect(Collectors.toList());
                // 去获取该评估活动评估范围的对象数据
                DynamicObject[] reviewObjectDOArr = getReviewObjectByEmpIds(args.getExtParams(), empIds);
                // 校验函数的参数对象
                ReviewImportFun.ReviewImportFunBO reviewImportFunBO = new ReviewImportFun.ReviewImportFunBO();
                // 增加校验协助人员
                boolean isCollaborator = HRStringUtils.equals("1", getCollaboratorParam(args.getExtParams()));
                // 校验是否有权限
                DynamicObject[] reviewObjectWithPerm = new ReviewActivityQueryService().getReviewObjectWithPerm(getActivityId(args.getExtParams()));
                // reviewObjectWithPerm holds the activity's review objects visible to the current
                // user. The permission check uses them in place of the data-rule validator.
                reviewImportFunBO.addOthParam("permVerify", reviewObjectWithPerm);
                // 获取活动结束标识
                reviewImportFunBO.addOthParam("activityEnd", new ReviewActivityQueryService().getReviewActivityEnd(getActivityId(args.getExtParams())));
                // 获取评估活动单
                reviewImportFunBO.addOthParam("activity", getActivityDO(args.getExtParams()));
                // 是否是协助人员的标识
                reviewImportFunBO.addOthParam("isCollaborator", isCollaborator);
                // 获取动态字段
                reviewImportFunBO.addOthParam("dyFieldInfo", getFieldKeyList(args.getExtParams()));
                // 获取活动下的评估维度
                reviewImportFunBO.addOthParam("reviewDimension", getReviewDimensionActivity(args.getExtParams()));
                // The collaborator group list is added only when the flag equals "1". It holds the
                // ids of the activity's review groups where the current user is an active
                // collaborator, serialized as a JSON string.
                if (isCollaborator) {
                    reviewImportFunBO.addOthParam("collaborator_group", JSONObject.toJSONString(getCollaboratorGroup(args.getExtParams())));
                }
                // The column list comes from the same activity, so the keys read from row JSON
                // match the columns created at export.
                List<ReviewImportFieldInfo> fieldInfoList = getFieldKeyList(args.getExtParams());
                // Each row is checked in its own try block. An exception in one row is logged for
                // that row only, and the rest of the batch continues.
                for (ImportBillData importBillData : billDataList) {
                    try {
                        // Holds the row's values keyed by field key, for example "1001.E01" or
                        // "advantage".
                        JSONObject fieldJson = importBillData.getData().getJSONObject("oatr_reviewobject");
                        // All range and rule messages for the row are collected here and written
                        // as one row log, before the validator chain adds its own entries.
                        List<String> rangeErrorList = new ArrayList<>();

                        for (ReviewImportFieldInfo fieldInfo : fieldInfoList) {
                            String dimValue = fieldJson.getString(fieldInfo.getKey());
                            // Empty cells are not checked here. Whether a value is required is
                            // left to the validator chain.
                            if (HRStringUtils.isEmpty(dimValue)) {
                                continue;
                            }
                            // Values are trimmed, so " 80 " is checked as "80" and a grade name
                            // with surrounding spaces still matches its option.
                            dimValue = dimValue.trim();

                            // 判断维度评估方式为分数评估的情形
                            if (HRStringUtils.equals(DimEvalMethodEnum.SCORE.getValue(), fieldInfo.getDimEvalMethod())){
                                // 取值范围是否为空
                                String lowerStr = fieldInfo.getScoreLower();
                                // Only dimension columns carry a dimEvalMethod, so evaluation-item
                                // and comprehensive columns never enter the score or grade
                                // branches.
                                String upperStr = fieldInfo.getScoreUpper();
                                // Without both bounds no range can be checked, so the column is
                                // skipped and the grade branch below is not reached.
                                if (HRStringUtils.isEmpty(lowerStr) || HRStringUtils.isEmpty(upperStr)) {
                                    continue;
                                }

                                // Any value parsing or bound parsing failure is reported as an
                                // invalid number for the column.
                                try {
                                    // BigDecimal parsing accepts forms like "80", "80.5" and
                                    // "8E1". compareTo ignores scale, so "80.0" equals a bound of
                                    // "80".
                                    BigDecimal val = new BigDecimal(dimValue);
                                    BigDecimal lower = new BigDecimal(lowerStr.trim());
                                    BigDecimal upper = new BigDecimal(upperStr.trim());
                                    // The bounds are inclusive. With bounds 0 and 100, the value
                                    // 100 passes, and 100.01 or -1 adds the "not in range [0,100]"
                                    // message.
                                    if (val.compareTo(lower) < 0 || val.compareTo(upper) > 0) {
                                        rangeErrorList.add(String.format(ResManager.loadKDString("%s不在要求范围内：[%s,%s]。", "ReviewObjImportDimAndEvalPlugin_11", "tdc-oatr-formplugin"), fieldInfo.getName(), lowerStr, upperStr));
                                    }
                                } catch (NumberFormatException e) {
                                    // For example, "abc" throws NumberFormatException and adds the
                                    // "is not a valid number" message for the column name.
                                    rangeErrorList.add(String.format(ResManager.loadKDString("%s不是有效数字。", "ReviewObjImportDimAndEvalPlugin_12", "tdc-oatr-formplugin"), fieldInfo.getName()));
                                }
                            }
                            // 判断维度评估方式为等级评估的情形
                            if (HRStringUtils.equals(DimEvalMethodEnum.GRADE.getValue(), fieldInfo.getDimEvalMethod())) {
                                // Grade options come from the scheme's schemegradeentry when
                                // getFieldKeyList built the dimension column.
                                List<String> gradeOptions = fieldInfo.getGradeOptions();

                                    // The match is exact and case-sensitive against the trimmed
                                    // value. If the dimension has no grade options, no check is
                                    // made.
                                    if (gradeOptions != null && !gradeOptions.isEmpty() && !gradeOptions.contains(dimValue)) {
                                        rangeErrorList.add(String.format(ResManager.loadKDString("%s不在有效等级选项中：%s。", "ReviewObjImportDimAndEvalPlugin_15", "tdc-oatr-formplugin"),
                                            fieldInfo.getName(), String.join(",", gradeOptions)));
                                    }

                            }
                        }


                        // 验证发展方向、其他发展方向的联动规则
                        String devDirection = fieldJson.getString(COMP_FIELD_DEVDIRECTION);
                        // Both values are read from the row JSON whether or not the activity
                        // enables development-plan columns. Absent keys give null, which passes
                        // the rule.
                        String otherDirection = fieldJson.getString(COMP_FIELD_OTHERDIRECTION);
                        // 联动规则：当【发展方向】字段选择为"其他"时，【其他发展方向】必须填写；
                        if (HRStringUtils.equals(DevDirectionEnum.OTHER.getName(), devDirection)
                            && HRStringUtils.isEmpty(otherDirection)) {
                            // Fires only when the direction equals the OTHER enum name and the
                            // other-direction cell is empty. Any other direction needs nothing
                            // further.
                            rangeErrorList.add(ResManager.loadKDString("发展方向为其他时，其他发展方向必须填写。","ReviewObjImportDimAndEvalPlugin_13", "tdc-oatr-formplugin"));
                        }

                        // Row logs are written only when at least one message was collected, so a
                        // clean row adds nothing to the import log.
                        if (!rangeErrorList.isEmpty()) {
                            // The messages are joined with no separator. Each one already ends
                            // with a full stop, for example "X不在要求范围内：[0,100]。Y不是有效数字。".
                            String errMsg = String.join("", rangeErrorList);
                            // The error is tied to the row's sheet name and start and end indexes,
                            // so the import log can point at the source rows.
                            ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errMsg, importLog);
                            importLog.writeRowLog(importRowErrorLog);
                        }



                        // 遍历获取校验验证函数
                        for (ReviewImportFun reviewImportFun : getValidatorList()) {
                            // The shared parameter object is reset with this row's import type,
                            // existing objects and row JSON before each validator call. The order
                            // of these setters relative to execute must be kept.
                            String importType = args.getContext().getImporttype();
                            reviewImportFunBO.setRowImportType(importType);
                            reviewImportFunBO.setDynamicObjects(reviewObjectDOArr);
                            reviewImportFunBO.setRowJson(fieldJson);
                            // Every validator runs even after another fails, so one row can
                            // collect several error entries.
                            ValidateResult result = reviewImportFun.execute(reviewImportFunBO);
                            // Each failing validator writes its own row log entry with its own
                            // message.
                            if (!result.getResult()) {
                                // 记录错误
                                ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), result.getErrorMsg(), importLog);
                                importLog.writeRowLog(importRowErrorLog);
                            }
                        }
                    } catch (Exception exception) {
                        // The user sees a generic message, while the exception and stack trace go
                        // to the server log.
                        String errMsg = ResManager.loadKDString("当前行数据处理异常，请查看日志。","ReviewObjImportDimAndEvalPlugin_14", "tdc-oatr-formplugin");
                        LOG.error("errMsg:{}", errMsg, exception);
                        // 记录错误
                        ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errMsg, importLog);
                        importLog.writeRowLog(importRowErrorLog);
                    }
                }

            }
        });
        // 忽略数据权限校验
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new ImportIgnoreValidateHandler());
    }

    /**
     * Passes the import payload to the save operation through operation variables and names
     * importdimandevalsave as the submit operation for oatr_reviewobject. The operation reads
     * these variables by name, so renaming a key here means changing it there too.
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // 在这里通过给 option 塞参数(可选)和提交的操作编号(必须),来实现使用我们自定义的操作去执行
        HRImportPlugin.super.beforeCallOperation(args);
        OperateOption option = OperateOption.create();
        // All imported bills are sent as one JSON string and rebuilt by the operation.
        option.setVariableValue("billData", JSONObject.toJSONString(args.getImportBillDatas()));
        option.setVariableValue("activityId", String.valueOf(getActivityId(args.getExtParams())));
        // The group id list from extParams is sent as a JSON array string.
        option.setVariableValue("groupId", JSONObject.toJSONString(getGroupId(args.getExtParams())));
        option.setVariableValue("isCollaborator", getCollaboratorParam(args.getExtParams()));
        option.setVariableValue("importtype", args.getContext().getImporttype());
        // The same dynamic column list used for headers and validation is serialized, so saving
        // interprets keys like "1001.E01" the same way.
        option.setVariableValue("fieldInfo", JSONObject.toJSONString(getFieldKeyList(args.getExtParams())));
        // Only the activity id from the dimension query is sent, as a string.
        option.setVariableValue("reviewDimension", getReviewDimensionActivity(args.getExtParams()).getString("id"));
        // Both maps are keyed by the oatr_reviewobject entity, the only entity this plugin
        // imports.
        args.setOperateOptions(ImmutableMap.of("oatr_reviewobject", option));
        args.setSubmitOPs(ImmutableMap.of("oatr_reviewobject", "importdimandevalsave"));
    }

    /**
     * 获取是否是协助的参数
     *
     * @param extParam 扩展参数
     * @return 协助标识
     */
    private String getCollaboratorParam(String extParam) {
        // An empty extParam gives "" instead of null, and "" never equals "1", so the caller
        // treats it as not a collaborator.
        if (HRStringUtils.isEmpty(extParam)) {
            return "";
        }
        // A missing isCollaborator key gives null. That compares unequal to "1" in validation, and
        // null is passed as the operation variable.
        JSONObject jsonObject = JSONObject.parseObject(extParam);
        return jsonObject.getString("isCollaborator");
    }

    /**
     * Returns ids of the activity's review groups where at least one entry row has colstatus "1"
     * and a collaborator equal to the current user. For example, a group whose entry has colstatus
     * "1" and collaborator id equal to the user id is included, while a matching collaborator with
     * any other colstatus is not.
     */
    private List<Long> getCollaboratorGroup(String extParam) {
        long activityId = getActivityId(extParam);
        // The current user comes from the request context, so the result depends on who runs the
        // import.
        long currUserId = RequestContext.get().getCurrUserId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter qFilter = new QFilter("reviewactivity", "=", activityId);
        DynamicObject[] dynamicObjects = serviceHelper.query("entryentity,colstatus,collaborator", new QFilter[]{qFilter});
        // anyMatch stops at the first matching entry, so each group appears once even if the user
        // is listed several times.
        return Arrays.stream(dynamicObjects).filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(dy -> HRStringUtils.equals(dy.getString("colstatus"), "1") && dy.getLong(PropUtils.getIdDot("collaborator")) == currUserId)).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取验证器列表，根据不同的开关参数来判断是否需要执行，对应的校验逻辑
     *
     * @return List<ReviewImportFun>
     */
    protected List<ReviewImportFun> getValidatorList() {
        // Builds a new list for each row, in fixed order: person range, optional dimension-value
        // dictionary check, evaluation value, evaluation item existence, activity status, review
        // status. The method is protected so subclasses can change the chain.
        List<ReviewImportFun> validatorList = new LinkedList<>();
        // 校验员工是否在评估对象范围内
        validatorList.add(ReviewImportFun.personRangeVerify());
        // 获取扩展服务的所有数据参数
        Map<String, Object> extendArgs = getExtendServiceData();
        // The flag is true by default and only an extension plugin's onDimValueConvert can switch
        // it off. The cast works because a boolean is always stored under this key.
        boolean isEnableDimValueValidator = (boolean) extendArgs.get("isEnableDimValueValidator");
        if (isEnableDimValueValidator) {
            // 校验维度值是否在字典
            validatorList.add(ReviewImportFun.dimValueVerify());
        }
        // 校验评估结果是否在评估项选项中存在
        validatorList.add(ReviewImportFun.evalValueExistVerify());
        // 评估项导入时，评估项是否存在
        validatorList.add(ReviewImportFun.evaluationItemExistVerify());
        // 校验活动是否存活
        validatorList.add(ReviewImportFun.activityStatusVerify());
        // 校验评估状态
        validatorList.add(ReviewImportFun.reviewStatusVerify());
        // The caller runs every validator in this order for each row and does not stop at the
        // first failure.
        return validatorList;
    }

    /**
     * 获取评估活动单
     *
     * @param extParam 扩展参数
     * @return {@link DynamicObject }
     */
    private DynamicObject getActivityDO(String extParam) {
        // With an empty extParam, the lookup runs for activity id 0.
        long activityId = getActivityId(extParam);
        return getActivityDO(activityId);
    }

    private DynamicObject getActivityDO(long activityId) {
        // Loads the dimension entries with scheme and evaluation-item selection plus
        // comprehensiveeval. That is all getFieldKeyList needs and what the validators receive as
        // the activity.
        return ACTIVITY_REPOSITORY.queryOne(
                "dimesionentry,reviewdimension,selectstatus,dimesionentry.evaluationscheme,dimesionentry.dimevaluation,comprehensiveeval",
                activityId);
    }

    /**
     * 获取评估活动下的评估维度
     * @param extParams 扩展参数
     * @return 评估活动
     */
    private DynamicObject getReviewDimensionActivity(String extParams){
        // Unlike getActivityDO, this query also loads each entry's reviewdimension. The result is
        // passed to the validators and its id to the save operation.
        long activityId = getActivityId(extParams);
        QFilter qFilter = new QFilter("id", "=", activityId);
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        // Filters by id instead of passing the id directly, and returns the single matching
        // activity.
        return activityHelper.queryOne("dimesionentry,dimesionentry.reviewdimension,dimesionentry.evaluationscheme,dimesionentry.dimevaluation", qFilter.toArray());
    }

    /**
     * 获取评估活动id
     *
     * @param extParam 扩展参数
     * @return long
     */
    private long getActivityId(String extParam) {
        // Empty parameters give 0 instead of failing, so the filters built from the id still run.
        if (HRStringUtils.isEmpty(extParam)) {
            return 0L;
        }
        JSONObject jsonObject = JSONObject.parseObject(extParam);
        // getLongValue gives 0 when activityId is absent.
        return jsonObject.getLongValue("activityId");
    }

    /**
     * 获取该评估活动评估范围的对象数据
     *
     * @param extParam 扩展参数
     * @param empIds 员工id
     * @return {@link DynamicObject[] }
     */
    private DynamicObject[] getReviewObjectByEmpIds(String extParam, List<Long> empIds) {
        // Narrows the lookup to the groups listed in extParams. With an empty group list the "in"
        // filter has no values to match.
        QFilter groupQF = new QFilter("reviewgroup", "in", getGroupId(extParam));
        // Several rows for the same employee share the same id, so the query returns that object
        // once.
        QFilter empQF = new QFilter("employee", "in", empIds);
        // 按评估范围队伍、员工和活动查询，不过滤评估状态
        return REVIEW_OBJ_REPOSITORY.load(SELECT_PROP, new QFilter[]{groupQF, empQF, getCommonQFilterNoStatus(extParam)});
    }

    /**
     * 获取所有的评估范围队伍id
     *
     * @param extParam 扩展参数
     * @return {@link List }<{@link Long }>
     */
    private List<Long> getGroupId(String extParam) {
        // An empty extParam gives an immutable empty list.
        if (HRStringUtils.isEmpty(extParam)) {
            return Collections.emptyList();
        }
        JSONObject jsonObject = JSONObject.parseObject(extParam);
        // groupId is read as a JSON array and converted element by element to Long.
        return jsonObject.getJSONArray("groupId").toJavaList(Long.class);
    }

    /**
     * 获取扩展插件的字段
     *
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    private Map<String, Object> getExtendServiceData() {
        // Returns a fresh map each time, so the flag reflects the extension plugin at the moment
        // of the call.
        Map<String, Object> extendArgs = new HashMap<>(16);
        // 默认开启维度值是否在字典值中
        extendArgs.put("isEnableDimValueValidator", true);
        // 校验维度值是否在字典中
        HRPluginProxy<IDimensionOriginalValueExtPlugin> pluginProxy = HRPlugInProxyFactory.create(null,
                IDimensionOriginalValueExtPlugin.class,
                "kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin", null);
        // The callback result is ignored; the plugin's choice is written into extendArgs, which
        // the lambda captures.
        pluginProxy.callReplaceIfPresent(proxyPlugin -> {
            IDimensionOriginalValueExtPlugin plugin = ((IDimensionOriginalValueExtPlugin) proxyPlugin);
            if (plugin != null) {
                // The event is built with null arguments. In this call it only carries the
                // isEnableDimValueValidator flag back from the plugin.
                DimValueConvertEventArgs eventArgs = new DimValueConvertEventArgs(null, null);
                plugin.onDimValueConvert(eventArgs);
                // Whatever the plugin leaves in the event replaces the default true, including
                // leaving it unchanged.
                boolean enableValidator = eventArgs.isEnableDimValueValidator();
                extendArgs.put("isEnableDimValueValidator", enableValidator);
            }
            return null;
        });
        // Currently the map holds only isEnableDimValueValidator, which getValidatorList reads.
        return extendArgs;
    }

}
