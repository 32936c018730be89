/*
 * Drives the edit form of an evaluation scheme by keeping the data source, evaluation type,
 * scoring method and total rule header fields consistent, showing or requiring the fields that
 * depend on them, and maintaining the evaluation item entry. A change cascades from data source to
 * evaluation type to scoring method. Each step resets the fields and entries below it before
 * applying its own display rules. Adding rows is redirected to a list picker, whose close callback
 * creates one row per newly chosen item and fills its grade names and scores from a batch query.
 * While the type is by-detail, the score bounds are derived from the items' grade scores,
 * optionally weighted, and written into locked fields.
 */
package kd.tdc.oatr.formplugin.web.configure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationItemQueryService;
import kd.tdc.oatr.common.constants.configure.EvaluationSchemeConstants;
import kd.tdc.oatr.common.enums.DataSourceEnum;
import kd.tdc.oatr.common.enums.DimEvalMethodEnum;
import kd.tdc.oatr.common.enums.EvalTypeEnum;
import kd.tdc.oatr.common.enums.TotalRuleEnum;
import kd.tdc.oatr.common.utils.StringUtil;

/**
 * Holds no fields of its own. All state lives in the form model and view, so every helper re-reads
 * current values through getModel and getView instead of caching them.
 */
public final class EvaluationSchemeEdit extends HRDataBaseEdit implements EvaluationSchemeConstants {

    @Override
    public void afterBindData(EventObject evt) {
        // The visibility correction must run after initSchemeAreas, because that pass applies the
        // total rule rules even when the type is not by-detail and can leave weight and percent
        // shown.
        super.afterBindData(evt);
        // 类型
        initSchemeAreas();
        // 按明细评估/评分的百分比显隐校准
        ensureWeightPercentVisibility();
    }

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        // Rebuilds each saved row's capacity item and its grade and score text from the current
        // evaluation item data.
        initEntryData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // Routes each field change to its cascade. scorelower and scoreupper, which
        // recalcScoreBounds writes, are not routed here, so a recalculation does not come back
        // into this switch.
        switch (propName) {
            case "datasource":
                onDataSourceChanged();
                break;
            case "evaltype":
                onEvalTypeChanged();
                break;
            case "dimevalmethod":
                onDimEvalMethodChanged();
                break;
            case "totalrule":
                onTotalRuleChanged();
                break;
            case "weight":
                // Weights only affect the bounds in by-detail mode; for other types
                // applyEvalTypeRules hides the weight column.
                if (isEvalTypeByDetail()) {
                    recalcScoreBounds();
                }
                break;
            case "dimension":
                onDimensionChanged();
                break;
            case "decimalplaces":
                // Recalculated for every type because both bounds take their scale from
                // decimalplaces; recalcScoreBounds writes zeros itself when the entry is empty.
                recalcScoreBounds();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();

        if (HRStringUtils.equals(key, "addrow")) {
            // 不使用默认业务，弹出F7窗口
            args.setCancel(true);
            showEvaluationItemF7();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();

        // 删除行后更新评分区间
        if (HRStringUtils.equals(key, "deleterow") && isEvalTypeByDetail()) {
            // Deleting a row changes the sums, so the bounds are rebuilt from the remaining rows,
            // becoming zero when none are left.
            recalcScoreBounds();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        if (HRStringUtils.equals(actionId, "action_addEvaluationItem")) {
            // Only a non-null selection is processed; otherwise the entry is left as it was.
            if (evt.getReturnData() != null) {
                handleAddEvaluationItemCallback(evt);
            }
        }
    }

    /**
     * 数据区域初始化
     */
    private void initSchemeAreas() {
        // All four header values are read before any rule runs, so the later rules use these
        // captured values rather than anything applyDataSourceRules or applyEvalTypeRules writes
        // to evaltype or dimevalmethod.
        String dataSource = getStringValue("datasource");
        String evalType = getStringValue("evaltype");
        String dimEvalMethod = getStringValue("dimevalmethod");
        String totalRule = getStringValue("totalrule");

        // 动态设置数据来源选项
        updateDataSourceOptions();

        // 按数据来源首次对齐 UI 与必录性
        applyDataSourceRules(dataSource);

        // 按类型首次对齐 UI 与必录性
        applyEvalTypeRules(evalType);

        // 按得分方式首次对齐 UI 与必录性
        applyDimEvalMethodRules(dimEvalMethod, evalType);

        // 按汇总规则首次对齐 UI 与必录性
        applyTotalRuleRules(totalRule);

        // 按类型首次对齐明细区显隐
        applyEntryAreaVisibility(evalType, dataSource);
    }

    /**
     * 初始化评估项及其档次/得分明细并显示
     */
    private void initEntryData() {
        // With no rows there is nothing to derive, and the method returns before touching the
        // model or the data-changed flag.
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        if (entryRowCount == 0) {
            return;
        }

        // 收集评估项ID
        List<Long> allItemIds = new ArrayList<>();
        // Rows without an evaluation item are skipped here and again in the fill loop, so their
        // grade and score text stays empty.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject evaluationItem = (DynamicObject) getModel().getValue("evaluationitem", i);
            if (evaluationItem != null) {
                allItemIds.add(evaluationItem.getLong("id"));
            }
        }

        // 批量查询评估项及其档次/得分明细
        Map<Long, DynamicObject> itemGradeMap = new HashMap<>();
        if (!allItemIds.isEmpty()) {
            EvaluationItemQueryService queryService = new EvaluationItemQueryService();
            // One batch query covers all rows instead of one query per row, and the results are
            // keyed by id for the lookup below.
            DynamicObject[] itemsWithGrades = queryService.queryEvaluationItemWithGrades(allItemIds);
            for (DynamicObject item : itemsWithGrades) {
                itemGradeMap.put(item.getLong("id"), item);
            }
        }

        // 逐行设置档次/得分明细并显示
        getModel().beginInit();
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject evaluationItem = (DynamicObject) getModel().getValue("evaluationitem", i);
            if (evaluationItem != null) {
                // 设置能力项
                long capacityItemId = evaluationItem.getLong("capacityitem.id");
                // The capacity item is copied from the evaluation item's own reference on every
                // load, so the row shows whatever capacity item that item currently links to.
                getModel().setValue("capacityitem", capacityItemId, i);

                // 设置档次/得分明细并显示
                DynamicObject itemWithGrades = itemGradeMap.get(evaluationItem.getLong("id"));
                if (itemWithGrades != null) {
                    // An item missing from the query result keeps whatever grade and score text
                    // the row already had.
                    fillItemGradesAndScores(itemWithGrades, i);
                }
            }
        }

        // 结束初始化并更新视图
        getModel().endInit();
        // The grid is redrawn once after the batch of setValue calls rather than once per row.
        getView().updateView("entryentity");

        // 加载时的填充不算作数据修改
        getModel().setDataChanged(false);
    }

    // 数据来源
    private void onDataSourceChanged() {
        String dataSource = getStringValue("datasource");

        // 按来源对齐评估类型与类型字段
        applyDataSourceRules(dataSource);

        // 来源既不是外部系统也不是目标绩效时，清空评估类型
        if (!StringUtil.anyMatchStr(dataSource, new String[]{DataSourceEnum.EXTERNAL_SYSTEM.getValue(), DataSourceEnum.TARGET_PERF.getValue()})) {
            // For any other source, including an empty one, the type is cleared so the user picks
            // it again; the two fixed sources already had evaltype set by applyDataSourceRules.
            getModel().setValue("evaltype", null);
        }

        // 清空下游相关页签数据
        clearDownstreamData();

        // Called directly so that the type rules, the entry visibility and the method cascade all
        // run even when the evaltype value itself did not change.
        onEvalTypeChanged();
    }

    // 评估类型
    private void onEvalTypeChanged() {
        String evalType = getStringValue("evaltype");
        String dataSource = getStringValue("datasource");

        // 按类型对齐 UI 与必录性
        applyEvalTypeRules(evalType);

        // 切换明细区显隐（按明细评估显示；外部系统获取结果也显示）
        applyEntryAreaVisibility(evalType, dataSource);

        // 类型切换为按明细评估时强制默认；否则清空方式交由联动处理
        if (HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType)) {
            // Entering by-detail seeds the score method, arithmetic average and zero decimal
            // places, so the bounds can be computed at once when onDimEvalMethodChanged runs
            // below.
            getModel().setValue("dimevalmethod", DimEvalMethodEnum.SCORE.getValue());
            getModel().setValue("totalrule", TotalRuleEnum.ARITHMETIC_AVG.getValue());
            getModel().setValue("decimalplaces", "0");
        } else {
            // For other types the method is cleared and must be chosen again; either way,
            // clearDownstreamData then empties the item entry, the grade entry and both bounds.
            getModel().setValue("dimevalmethod", null);
        }

        // 清空下游数据
        clearDownstreamData();

        // 触发方式以应用联动
        onDimEvalMethodChanged();
    }

    // 得分方式
    private void onDimEvalMethodChanged() {
        // Every cascade ends here: the grade entry and the bounds are emptied first, and then
        // applyDimEvalMethodRules may refill the bounds when the type is by-detail.
        String dimEvalMethod = getStringValue("dimevalmethod");
        String evalType = getStringValue("evaltype");

        // 切换方式时清空得分与档次数据
        clearScoreAndGradeData();

        // 按得分方式对齐 UI 与必录性
        applyDimEvalMethodRules(dimEvalMethod, evalType);
    }

    // 汇总规则
    private void onTotalRuleChanged() {
        String totalRule = getStringValue("totalrule");

        // 按汇总对齐必录性
        applyTotalRuleRules(totalRule);

        // 切换到算术平均时：清空所有权重
        if (HRStringUtils.equals(TotalRuleEnum.ARITHMETIC_AVG.getValue(), totalRule)) {
            // Arithmetic average ignores weights, so leftover weights are removed rather than left
            // in hidden cells.
            clearWeightValues();
        }

        // 按明细评估时重算评分区间
        if (isEvalTypeByDetail()) {
            recalcScoreBounds();
        }

    }

    // 评估维度
    private void onDimensionChanged() {
        updateDataSourceOptions();

        // 检测是否因预定义基础数据导致"目标绩效"不被支持
        String dataSource = getStringValue("datasource");
        // A new dimension can drop TARGET_PERF from the source list; a scheme still set to that
        // source is reset, and the full data source cascade runs with an empty source.
        if (HRStringUtils.equals(DataSourceEnum.TARGET_PERF.getValue(), dataSource) && !isPerformanceDimension()) {
            getModel().setValue("datasource", null);
            onDataSourceChanged();
        }
    }

    /**
     * 按数据来源联动类型与字段
     */
    private void applyDataSourceRules(String dataSource) {
        // The two fixed sources pin evaltype and lock the field. Passing true keeps
        // EXTERNAL_RESULT in the list, so the value pinned for EXTERNAL_SYSTEM is still one of the
        // options.
        if (HRStringUtils.equals(DataSourceEnum.EXTERNAL_SYSTEM.getValue(), dataSource)) {
            // 外部系统：固定评估类型为“从外部系统获取结果”
            getModel().setValue("evaltype", EvalTypeEnum.EXTERNAL_RESULT.getValue());
            getView().setEnable(false, "evaltype");
            updateEvalTypeOptions(true);
        } else if (HRStringUtils.equals(DataSourceEnum.TARGET_PERF.getValue(), dataSource)) {
            // 目标绩效：固定评估类型为“按维度评估”
            getModel().setValue("evaltype", EvalTypeEnum.BY_DIMENSION.getValue());
            getView().setEnable(false, "evaltype");
            updateEvalTypeOptions(true);
        } else {
            // 其他：评估类型可编辑，不含外部系统选项
            getView().setEnable(true, "evaltype");
            // Other sources unlock the type and remove EXTERNAL_RESULT from the choices without
            // changing the current value.
            updateEvalTypeOptions(false);
        }
    }

    /**
     * 评估类型联动
     */
    private void applyEvalTypeRules(String evalType) {
        boolean isByDetail = HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType);
        // 得分方式：按明细评估时固定为按评分，禁用
        if (isByDetail) {
            getModel().setValue("dimevalmethod", DimEvalMethodEnum.SCORE.getValue());
            getView().setEnable(false, "dimevalmethod");
        } else {
            getView().setEnable(true, "dimevalmethod");
        }
        // 汇总规则/小数位数：按明细评估时显示为必录
        getView().setVisible(isByDetail, "totalrule", "decimalplaces");
        setFieldMustInput(isByDetail, "totalrule", "decimalplaces");

        // 加权百分比：明细评估时按汇总规则再联动一次，其余类型隐藏
        if (isByDetail) {
            // In by-detail mode the total rule decides whether the weight columns show; otherwise
            // they are hidden whatever the rule is.
            applyTotalRuleRules(getStringValue("totalrule"));
        } else {
            getView().setVisible(false, "weight", "percent");
        }
    }

    /**
     * 得分方式联动
     */
    private void applyDimEvalMethodRules(String dimEvalMethod, String evalType) {
        // An empty or unknown method makes both flags false, which hides the bounds and the grade
        // panel.
        boolean isScore = HRStringUtils.equals(DimEvalMethodEnum.SCORE.getValue(), dimEvalMethod);
        boolean isGrade = HRStringUtils.equals(DimEvalMethodEnum.GRADE.getValue(), dimEvalMethod);
        boolean isByDetail = HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType);

        // 评分区间：按评分显示并必录，按明细评估禁用并自动计算
        getView().setVisible(isScore, "scorelower", "scoreupper");
        setFieldMustInput(isScore, "scorelower", "scoreupper");

        // 评估档次：按档次显示，其余隐藏
        getView().setVisible(isGrade, "dimgradepanel");

        // Only score plus by-detail computes the bounds. A method other than score leaves the
        // enable state untouched, which has no effect while the fields are hidden.
        if (isScore && isByDetail) {
            // 按评分且按明细评估：禁用编辑，由系统自动生成
            getView().setEnable(false, "scorelower", "scoreupper");
            recalcScoreBounds();
        } else if (isScore) {
            // For other types the score method lets the user type both bounds by hand.
            getView().setEnable(true, "scorelower", "scoreupper");
        }
    }

    /**
     * 汇总规则联动
     */
    private void applyTotalRuleRules(String totalRule) {
        boolean isWeighted = HRStringUtils.equals(TotalRuleEnum.WEIGHTED_AVG.getValue(), totalRule);
        // Only WEIGHTED_AVG shows and requires weight; percent is shown alongside it but is never
        // made required.
        getView().setVisible(isWeighted, "weight", "percent");
        setFieldMustInput(isWeighted, "weight");
    }

    /**
     * 校准加权百分比显隐
     */
    private void ensureWeightPercentVisibility() {
        // Unlike applyTotalRuleRules, this shows weight and percent only when both by-detail and
        // weighted hold, so it can correct whatever the initial rule pass left visible.
        String evalType = getStringValue("evaltype");
        String totalRule = getStringValue("totalrule");
        boolean isByDetail = HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType);
        boolean isWeighted = HRStringUtils.equals(TotalRuleEnum.WEIGHTED_AVG.getValue(), totalRule);
        boolean visible = isByDetail && isWeighted;
        getView().setVisible(visible, "weight", "percent");
    }

    /**
     * 清空评分区间、评估明细和档次数据
     */
    private void clearDownstreamData() {
        // Empties both bounds and both entries on source and type changes, whereas
        // clearScoreAndGradeData keeps the item entry when only the method changes.
        getModel().setValue("scorelower", null);
        getModel().setValue("scoreupper", null);
        clearEntryData("entryentity");
        clearEntryData("schemegradeentry");
    }

    /**
     * 清空得分和档次数据
     */
    private void clearScoreAndGradeData() {
        getModel().setValue("scorelower", null);
        getModel().setValue("scoreupper", null);
        clearEntryData("schemegradeentry");
    }

    /**
     * 清空指定的分录数据
     */
    private void clearEntryData(String entryKey) {
        int rowCount = getModel().getEntryRowCount(entryKey);
        // The row count check avoids deleting and redrawing an entry that is already empty.
        if (rowCount > 0) {
            getModel().deleteEntryData(entryKey);
            getView().updateView(entryKey);
        }
    }

    /**
     * 清空权重值
     */
    private void clearWeightValues() {
        int rowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            getModel().setValue("weight", null, i);
        }

        // The grid is redrawn only if there were rows to clear.
        if (rowCount > 0) {
            getView().updateView("entryentity");
        }
    }

    /**
     * 按评估类型控制评估明细页签显隐
     */
    private void applyEntryAreaVisibility(String evalType, String dataSource) {
        boolean isByDetail = HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType);
        boolean isExternalResult = HRStringUtils.equals(EvalTypeEnum.EXTERNAL_RESULT.getValue(), evalType);
        // 当类型为按明细评估或外部系统获取结果时显示，否则隐藏
        getView().setVisible(isByDetail || isExternalResult, "evaldetailpanel");
    }

    /**
     * 重算评分区间（按评分 + 按明细评估）
     */
    private void recalcScoreBounds() {
        // Every exit writes both bounds, so no stale range remains. The bounds are zero for an
        // empty entry, a weight total other than 100, or no item ids; otherwise they hold the
        // computed range.
        int rowCount = getModel().getEntryRowCount("entryentity");
        if (rowCount == 0) {
            getModel().setValue("scorelower", BigDecimal.ZERO);
            getModel().setValue("scoreupper", BigDecimal.ZERO);
            return;
        }

        String totalRule = getStringValue("totalrule");
        boolean isWeighted = HRStringUtils.equals(TotalRuleEnum.WEIGHTED_AVG.getValue(), totalRule);

        // 加权平均校验权重（总和必须为100）
        if (isWeighted) {
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // allNotZero holds only when every row has a non-null, non-zero weight, while the sum
            // adds only the non-null weights.
            boolean allNotZero = collection.stream().allMatch(val -> val.getBigDecimal("weight") != null &&
                    val.getBigDecimal("weight").doubleValue() != 0);
            double sum = collection.stream().filter(val -> val.getBigDecimal("weight") != null)
                    .mapToDouble(val -> val.getBigDecimal("weight").doubleValue()).sum();
            // If every weight is filled but the total is not 100, for example 60 and 30 giving 90,
            // the bounds are zeroed and an error notice is shown.
            if (allNotZero && sum != Double.parseDouble("100")) {
                getModel().setValue("scorelower", BigDecimal.ZERO);
                getModel().setValue("scoreupper", BigDecimal.ZERO);
                getView().showErrorNotification(ResManager.loadKDString("评估明细权重加总必须等于100%。", "EvaluationSchemeEdit_6", "tdc-oatr-opplugin", new Object[0]));
                return;
            }
            // While some weight is still blank or zero and the total is not 100, for example 60
            // and a blank giving 60, the bounds are zeroed without a notice.
            if (sum != Double.parseDouble("100")) {
                getModel().setValue("scorelower", BigDecimal.ZERO);
                getModel().setValue("scoreupper", BigDecimal.ZERO);
                return;
            }
        }

        // 收集评估项ID
        List<Long> itemIds = getExistItemIds();
        if (itemIds.isEmpty()) {
            getModel().setValue("scorelower", BigDecimal.ZERO);
            getModel().setValue("scoreupper", BigDecimal.ZERO);
            return;
        }

        // 批量查询评估项及其档次/得分明细
        EvaluationItemQueryService queryService = new EvaluationItemQueryService();
        DynamicObject[] items = queryService.queryEvaluationItemWithGrades(itemIds);

        // 构建评估项ID到评估项对象的映射（处理重复key，保留最后一个）
        Map<Long, DynamicObject> itemMap = Arrays.stream(items)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item,
                        (v1, v2) -> v2));

        BigDecimal totalMin = BigDecimal.ZERO;
        BigDecimal totalMax = BigDecimal.ZERO;

        // 累加各评估明细的最低分和最高分
        for (int i = 0; i < rowCount; i++) {
            DynamicObject evaluationItem = (DynamicObject) getModel().getValue("evaluationitem", i);
            if (evaluationItem == null) {
                continue;
            }

            long itemId = evaluationItem.getLong("id");
            DynamicObject itemWithGrades = itemMap.get(itemId);
            if (itemWithGrades == null) {
                continue;
            }

            // 获取该评估项的最低分值和最高分值
            DynamicObjectCollection gradeEntries = itemWithGrades.getDynamicObjectCollection("gradeentry");
            if (gradeEntries == null || gradeEntries.isEmpty()) {
                continue;
            }

            BigDecimal minScore = null;
            BigDecimal maxScore = null;

            for (DynamicObject grade : gradeEntries) {
                BigDecimal score = grade.getBigDecimal("gradescore");
                if (score == null) {
                    continue;
                }

                if (minScore == null || score.compareTo(minScore) < 0) {
                    minScore = score;
                }
                if (maxScore == null || score.compareTo(maxScore) > 0) {
                    maxScore = score;
                }
            }

            if (minScore == null) {
                continue;
            }

            // Weighted example: an item scored 1 to 5 at weight 60 and one scored 0 to 10 at
            // weight 40 give 0.6 and 7.0. Arithmetic example: the raw extremes are summed, so the
            // same items give 1 and 15.
            if (isWeighted) {
                // 加权平均：按权重加权累加
                BigDecimal weight = (BigDecimal) getModel().getValue("weight", i);
                if (weight == null) {
                    weight = BigDecimal.ZERO;
                }

                // Weights are percentages, so 60 becomes a ratio of 0.6 kept to ten decimal places
                // before multiplying.
                BigDecimal weightRatio = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                totalMin = totalMin.add(minScore.multiply(weightRatio));
                totalMax = totalMax.add(maxScore.multiply(weightRatio));
            } else {
                // 简单算术平均：直接累加
                totalMin = totalMin.add(minScore);
                totalMax = totalMax.add(maxScore);
            }
        }

        // 根据小数位数设置精度
        int scale = parseDecimalPlaces(getStringValue("decimalplaces"));
        // The lower bound rounds down and the upper bound rounds up, so the range never narrows:
        // 0.6 and 7.2 at zero places become 0 and 8.
        totalMin = totalMin.setScale(scale, RoundingMode.FLOOR);
        totalMax = totalMax.setScale(scale, RoundingMode.CEILING);

        // 设置结果
        getModel().setValue("scorelower", totalMin);
        getModel().setValue("scoreupper", totalMax);
    }

    /**
     * 填充评估明细的档次与得分信息
     */
    private void fillItemGradesAndScores(DynamicObject evaluationItem, int row) {
        DynamicObjectCollection gradeEntries = evaluationItem.getDynamicObjectCollection("gradeentry");

        // With no grades both text columns are blanked and percent is left unset.
        if (gradeEntries == null || gradeEntries.isEmpty()) {
            getModel().setValue("itemgrades", "", row);
            getModel().setValue("itemscores", "", row);
            return;
        }

        StringJoiner gradeJoiner = new StringJoiner(";");
        StringJoiner scoreJoiner = new StringJoiner(";");

        for (DynamicObject grade : gradeEntries) {
            String gradeName = grade.getString("gradename");
            BigDecimal gradeScore = grade.getBigDecimal("gradescore");

            if (gradeName != null) {
                gradeJoiner.add(gradeName);
            }
            if (gradeScore != null) {
                // Scores are shown without trailing zeros and never in exponent form, so grades A
                // at 10.00 and B at 3.50 give A;B and 10;3.5.
                scoreJoiner.add(gradeScore.stripTrailingZeros().toPlainString());
            }
        }

        // 设置字段值
        getModel().setValue("itemgrades", gradeJoiner.toString(), row);
        getModel().setValue("itemscores", scoreJoiner.toString(), row);
        // Every row that has grades gets the percent sign label, which is visible together with
        // weight.
        getModel().setValue("percent", "%", row);
    }

    /**
     * 弹出添加评估明细F7窗口
     */
    private void showEvaluationItemF7() {
        DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
        // The picker is scoped to the organization held in createorg on the scheme.
        long orgId = HRDyObjectPropUtil.getId(createOrg);
        // Opened as a multi-select list of oatr_evaitem so several items can be added in one pass.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_evaitem", true);
        showListForm.setUseOrgId(orgId);

        // 预选已存在的评估项
        List<Long> itemIds = getExistItemIds();
        if (!CollectionUtils.isEmpty(itemIds)) {
            // Items already in the entry are preselected; the callback still removes them from the
            // result, so they are never added twice.
            showListForm.setSelectedRows(itemIds.toArray());
        }

        // 添加过滤条件：iscurrentversion = 1 and datastatus = 1
        showListForm.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
        showListForm.getListFilterParameter().getQFilters().add(new QFilter("datastatus", "=", "1"));

        // The action id links this window to closedCallBack, which dispatches on the same string.
        showListForm.setCloseCallBack(new CloseCallBack(this, "action_addEvaluationItem"));
        getView().showForm(showListForm);
    }

    /**
     * 处理添加评估明细窗口返回数据
     */
    private void handleAddEvaluationItemCallback(ClosedCallBackEvent evt) {
        EvaluationItemQueryService queryService = new EvaluationItemQueryService();
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();

        // 收集选中的评估项ID
        List<Long> returnItemIds = selectedRows.stream().map(selectedRow ->
                Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());

        // 计算新增评估项ID
        List<Long> existItemIds = getExistItemIds();
        // Items already in the entry are dropped, so choosing them again creates no duplicate
        // rows; if nothing new remains, the method stops.
        returnItemIds.removeAll(existItemIds);

        if (returnItemIds.isEmpty()) {
            return;
        }

        // 批量查询评估项基本信息
        DynamicObject[] evaluationItemObjs = queryService.queryEvaluationItem(returnItemIds);

        // 构建评估项ID到能力项ID的映射（处理重复key，保留最后一个）
        Map<Long, Long> capacityItemIdMap = Arrays.stream(evaluationItemObjs).collect(
                Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("capacityitem.id"),
                        (v1, v2) -> v2));

        // 构建评估项到源版本（sourcevid）的映射（若非当前版本则使用自身）
        Map<Long, Long> sourceVidMap = Arrays.stream(evaluationItemObjs).collect(
                Collectors.toMap(
                        item -> item.getLong("id"),
                        item -> item.getBoolean("iscurrentversion") ? item.getLong("sourcevid") : item.getLong("id"),
                        (v1, v2) -> v2));

        // 批量查询评估项及其档次/得分明细
        DynamicObject[] itemsWithGrades = queryService.queryEvaluationItemWithGrades(returnItemIds);

        // 构建评估项ID到评估项对象的映射（处理重复key，保留最后一个）
        Map<Long, DynamicObject> itemGradeMap = Arrays.stream(itemsWithGrades).collect(
                Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v2));

        getModel().beginInit();
        // 创建新行并设置基础信息
        int[] newEntryRow = getModel().batchCreateNewEntryRow("entryentity", returnItemIds.size());

        // 为每个新行设置评估项和能力项，并填充档次与得分
        for (int i = 0; i < newEntryRow.length; i++) {
            int row = newEntryRow[i];
            Long itemId = returnItemIds.get(i);

            // 设置评估项与能力项（evaluationitem使用源版本sourcevid）
            getModel().setValue("evaluationitem", sourceVidMap.get(itemId), row);
            getModel().setValue("capacityitem", capacityItemIdMap.get(itemId), row);

            // 取出对应评估项档次/得分明细并填充
            DynamicObject itemWithGrades = itemGradeMap.get(itemId);
            if (itemWithGrades != null) {
                fillItemGradesAndScores(itemWithGrades, row);
            }
        }

        getModel().endInit();
        getView().updateView("entryentity");

        // 仅在按明细评估时重算评分区间
        if (isEvalTypeByDetail()) {
            recalcScoreBounds();
        }
    }

    /**
     * 更新评估类型下拉框选项
     */
    private void updateEvalTypeOptions(boolean includeExternalResult) {
        // The whole list is rebuilt on each call; BY_DETAIL and BY_DIMENSION are always offered.
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按评估明细评估", "EvaluationSchemeEdit_3", "tdc-oatr-formplugin", new Object[0])), EvalTypeEnum.BY_DETAIL.getValue()));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按维度评估", "EvaluationSchemeEdit_4", "tdc-oatr-formplugin", new Object[0])), EvalTypeEnum.BY_DIMENSION.getValue()));
        if (includeExternalResult) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("从外部系统获取结果", "EvaluationSchemeEdit_5", "tdc-oatr-formplugin", new Object[0])), EvalTypeEnum.EXTERNAL_RESULT.getValue()));
        }

        ComboEdit evalTypeEdit = (ComboEdit) getView().getControl("evaltype");
        evalTypeEdit.setComboItems(items);
    }

    /**
     * 更新数据来源下拉项
     */
    private void updateDataSourceOptions() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("盘点评估", "EvaluationSchemeEdit_0", "tdc-oatr-formplugin", new Object[0])), DataSourceEnum.INVENTORY_EVAL.getValue()));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("外部系统", "EvaluationSchemeEdit_1", "tdc-oatr-formplugin", new Object[0])), DataSourceEnum.EXTERNAL_SYSTEM.getValue()));
        // TARGET_PERF is offered only while the selected dimension passes isPerformanceDimension;
        // the other two sources are always listed.
        if (isPerformanceDimension()) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("目标绩效云", "EvaluationSchemeEdit_2", "tdc-oatr-formplugin", new Object[0])), DataSourceEnum.TARGET_PERF.getValue()));
        }

        ComboEdit dataSourceEdit = (ComboEdit) getView().getControl("datasource");
        dataSourceEdit.setComboItems(items);
    }

    /**
     * 判断评估维度是否为绩效维度（通过基础数据定义，而非字段显隐）
     */
    private boolean isPerformanceDimension() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject dimension = dataEntity.getDynamicObject("dimension");
        if (dimension == null) {
            return false;
        }

        // 绩效维度基础数据编码固定为 1030_S
        String dimNumber = dimension.getString("number");
        // Decided by the dimension's number alone; no selected dimension counts as false.
        return HRStringUtils.equals("1030_S", dimNumber);
    }

    /**
     * 设置字段必录性
     */
    private void setFieldMustInput(boolean mustInput, String... fieldKeys) {
        for (String fieldKey : fieldKeys) {
            FieldEdit fieldEdit = (FieldEdit) getView().getControl(fieldKey);
            // Keys with no matching control are skipped rather than failing.
            if (fieldEdit != null) {
                fieldEdit.setMustInput(mustInput);
            }
        }
    }

    /**
     * 获取已存在的评估项ID列表
     */
    private List<Long> getExistItemIds() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Returns one id per row, in entry order, read directly from the entry data rather than
        // through getValue.
        return entryEntity.stream()
                .map(entity -> entity.getLong("evaluationitem.id"))
                .collect(Collectors.toList());
    }

    /**
     * 获取字符串值，null转换为空字符串
     */
    private String getStringValue(String key) {
        Object value = getModel().getValue(key);

        // Never returns null, which keeps the string switch in parseDecimalPlaces and the
        // HRStringUtils comparisons free of null values.
        return value == null ? "" : value.toString();
    }

    /**
     * 评估类型是否为按明细评估
     */
    private boolean isEvalTypeByDetail() {
        return HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), getStringValue("evaltype"));
    }

    /**
     * 解析小数位数字符串
     *
     * @param decimalPlacesStr 小数位数字符串
     * @return 解析后的整数值，默认返回0
     */
    private int parseDecimalPlaces(String decimalPlacesStr) {
        // Accepts only 0 to 3; anything else, including an empty field, gives scale 0.
        switch (decimalPlacesStr) {
            case "0":
                return 0;
            case "1":
                return 1;
            case "2":
                return 2;
            case "3":
                return 3;
            default:
                return 0;
        }
    }
}
