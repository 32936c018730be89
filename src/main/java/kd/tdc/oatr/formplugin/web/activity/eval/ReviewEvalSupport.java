/*
 * Supplies shared logic for review-activity evaluation form plugins as an interface whose default
 * methods use self() for the current view and getActivityId() for the activity. Activity dimension
 * rows become dimension configs in three steps: scheme ids are collected, then schemes and their
 * evaluation items are loaded in two batched queries, then the loaded fields are copied onto each
 * row. Talent map placement turns dimension values into a per-object map and passes it to
 * ReviewTalentMapConfigApplicationService. The returned positions are then reshaped for a
 * front-end custom control or saved into review objects' pre-map entries. Event-argument helpers
 * unwrap custom-control JSON payloads, and the recommendation modal sets callback ids that
 * handleRecommendCallback recognises.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.QuestionnaireConfigService;
import kd.tdc.oatr.common.bo.DimConfigBO;
import kd.tdc.oatr.common.bo.EvalDetailItemBO;
import kd.tdc.oatr.common.bo.GradeOptionBO;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;

/**
 * 综合评估功能共用接口
 * 公共方法使用 default 实现，差异方法定义abstract方法由各插件实现
 */
public interface ReviewEvalSupport {

    // ==================== 抽象方法（需要由各插件实现） ====================

    /**
     * 获取基础插件实例（用于获取视图）
     */
    HRDynamicFormBasePlugin self();

    /**
     * 获取活动ID
     */
    long getActivityId();

    /**
     * 批量查询人才库数量（差异方法，由各插件实现）
     * @param activityId 活动ID
     * @param reviewObjIds 审核对象ID列表
     * @return 审核对象ID -> 人才库数量
     */
    Map<Long, Integer> batchLoadPoolCounts(long activityId, List<Long> reviewObjIds);

    /**
     * 批量查询梯队数量（差异方法，由各插件实现）
     * @param activityId 活动ID
     * @param reviewObjIds 审核对象ID列表
     * @return 审核对象ID -> 梯队数量
     */
    Map<Long, Integer> batchLoadEchelonCounts(long activityId, List<Long> reviewObjIds);

    // ==================== 公共方法（使用 default 方法） ====================

    /**
     * 构建维度方案列表
     * @param activityId 活动ID
     * @return 维度方案列表
     */
    default List<DimConfigBO> buildDimSchemeList(long activityId) {
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = activityHelper.loadOne(
                "dimesionentry,dimesionentry.reviewdimension,dimesionentry.evaluationscheme",
                new QFilter[]{new QFilter("id", "=", activityId)});
        // Only the dimension entry and its two references are loaded; a missing activity or an
        // empty entry yields an empty list rather than an error.
        if (activity == null) {
            return Lists.newArrayListWithCapacity(0);
        }
        DynamicObjectCollection dimEntry = activity.getDynamicObjectCollection("dimesionentry");
        if (dimEntry == null || dimEntry.isEmpty()) {
            return Lists.newArrayListWithCapacity(0);
        }

        // 第一步：收集所有评估方案ID
        List<Long> schemeIds = Lists.newArrayListWithExpectedSize(dimEntry.size());
        // This first pass only gathers ids, so every scheme is fetched in one query instead of
        // once per row; ids of zero or below are ignored.
        for (DynamicObject dimRow : dimEntry) {
            DynamicObject evaluationScheme = dimRow.getDynamicObject("evaluationscheme");
            if (evaluationScheme != null) {
                long schemeId = evaluationScheme.getLong("id");
                if (schemeId > 0) {
                    schemeIds.add(schemeId);
                }
            }
        }

        // 第二步：批量加载评估方案完整数据
        Map<Long, DimConfigBO> schemeDataMap = batchLoadSchemeFullData(schemeIds);

        // 第三步：构建维度方案列表
        List<DimConfigBO> dimSchemeList = Lists.newArrayListWithExpectedSize(dimEntry.size());
        // The second pass keeps entry order, but rows with no review dimension are dropped, so the
        // list can be shorter than the entry: three rows where the second lacks a dimension give
        // two configs.
        for (DynamicObject dimRow : dimEntry) {
            DynamicObject reviewDimension = dimRow.getDynamicObject("reviewdimension");
            DynamicObject evaluationScheme = dimRow.getDynamicObject("evaluationscheme");
            if (reviewDimension == null) {
                continue;
            }

            DimConfigBO dimInfo = new DimConfigBO();
            // The dimension id is sent as the string form of its long id; number and name are
            // copied as stored.
            dimInfo.setDimId(String.valueOf(reviewDimension.getLong("id")));
            dimInfo.setDimNum(reviewDimension.getString("number"));
            dimInfo.setDimName(reviewDimension.getString("name"));

            // A row without a scheme still produces a config, with data source fixed to "2" and
            // all scheme fields blanked, so each dimension is still represented.
            if (evaluationScheme == null) {
                dimInfo.setDataSource("2");
                fillEmptySchemeFields(dimInfo);
                dimSchemeList.add(dimInfo);
                continue;
            }

            String schemeId = String.valueOf(evaluationScheme.getLong("id"));
            dimInfo.setSchemeId(schemeId);

            // 从批量加载结果中获取评估方案数据
            if (HRStringUtils.isNotEmpty(schemeId)) {
                // The lookup misses when the scheme id was not positive or the scheme was not
                // returned by the batch load; the fields are then blanked and the data source is
                // left unset.
                DimConfigBO schemeFullData = schemeDataMap.get(Long.parseLong(schemeId));
                if (schemeFullData != null) {
                    dimInfo.setDataSource(schemeFullData.getDataSource());
                    dimInfo.setEvalType(schemeFullData.getEvalType());
                    dimInfo.setDimEvalMethod(schemeFullData.getDimEvalMethod());
                    dimInfo.setTotalRule(schemeFullData.getTotalRule());
                    dimInfo.setDecimalPlaces(schemeFullData.getDecimalPlaces());
                    dimInfo.setScoreLower(schemeFullData.getScoreLower());
                    dimInfo.setScoreUpper(schemeFullData.getScoreUpper());
                    dimInfo.setGradeOptions(schemeFullData.getGradeOptions());
                    dimInfo.setEvalDetailItems(schemeFullData.getEvalDetailItems());
                } else {
                    fillEmptySchemeFields(dimInfo);
                }
            } else {
                fillEmptySchemeFields(dimInfo);
            }
            dimSchemeList.add(dimInfo);
        }
        return dimSchemeList;
    }

    /**
     * 批量加载评估方案完整数据
     * @param schemeIds 评估方案ID列表
     * @return 评估方案ID -> 完整数据（包含等级选项和评估明细项）
     */
    default Map<Long, DimConfigBO> batchLoadSchemeFullData(List<Long> schemeIds) {
        // Empty input returns an immutable empty map, so callers may only read from it.
        if (schemeIds == null || schemeIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // 1. 批量加载评估方案信息
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("oatr_evascheme");
        // One query fetches every scheme with its grade rows and item rows; schemes not found in
        // storage simply have no key in the result.
        DynamicObject[] schemes = schemeHelper.load(
                "id,name,datasource,evaltype,dimevalmethod,totalrule,decimalplaces,scorelower,scoreupper,"
                        + "schemegradeentry.gradename,schemegradeentry.gradescore,"
                        + "entryentity.evaluationitem,entryentity.weight",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
        if (schemes == null || schemes.length == 0) {
            return Collections.emptyMap();
        }

        // 2. 收集所有评估项ID和方案-评估项映射
        List<Long> allEvaItemIds = Lists.newArrayListWithExpectedSize(schemes.length * 4);
        for (DynamicObject scheme : schemes) {
            DynamicObjectCollection evalEntries = scheme.getDynamicObjectCollection("entryentity");
            if (evalEntries != null) {
                for (DynamicObject entry : evalEntries) {
                    DynamicObject evaItem = entry.getDynamicObject("evaluationitem");
                    if (evaItem != null) {
                        long itemId = evaItem.getLong("id");
                        if (itemId > 0) {
                            allEvaItemIds.add(itemId);
                        }
                    }
                }
            }
        }

        // 3. 批量加载评估项定义（包含等级选项和分值）
        Map<Long, DynamicObject> evaItemMap = Maps.newHashMapWithExpectedSize(allEvaItemIds.size());
        // Item definitions live in a separate entity and are fetched in a second single query,
        // which is skipped when no item ids were collected.
        if (!allEvaItemIds.isEmpty()) {
            HRBaseServiceHelper evaItemHelper = new HRBaseServiceHelper("oatr_evaitem");
            DynamicObject[] evaItems = evaItemHelper.load(
                    "id,name,description,gradeentry.gradename,gradeentry.gradescore",
                    new QFilter[]{new QFilter("id", "in", allEvaItemIds)});
            if (evaItems != null) {
                for (DynamicObject item : evaItems) {
                    // Items are keyed by their own id so each scheme row can find its definition.
                    evaItemMap.put(item.getLong("id"), item);
                }
            }
        }

        // 4. 构建返回结果
        Map<Long, DimConfigBO> result = Maps.newHashMapWithExpectedSize(schemes.length);
        // Every loaded scheme gets an entry, even one with no grades or items; its lists are then
        // empty rather than null.
        for (DynamicObject scheme : schemes) {
            long schemeId = scheme.getLong("id");
            DimConfigBO schemeData = new DimConfigBO();

            // 设置评估方案基础信息
            schemeData.setDataSource(scheme.getString("datasource"));
            schemeData.setEvalType(scheme.getString("evaltype"));
            schemeData.setDimEvalMethod(scheme.getString("dimevalmethod"));
            schemeData.setTotalRule(scheme.getString("totalrule"));
            schemeData.setDecimalPlaces(scheme.getString("decimalplaces"));
            schemeData.setScoreLower(scheme.getString("scorelower"));
            schemeData.setScoreUpper(scheme.getString("scoreupper"));

            // 设置等级选项
            DynamicObjectCollection gradeEntries = scheme.getDynamicObjectCollection("schemegradeentry");
            // The fallback of 4 is only an initial capacity; with no grade rows the list stays
            // empty.
            List<GradeOptionBO> gradeList = Lists.newArrayListWithExpectedSize(
                    gradeEntries != null ? gradeEntries.size() : 4);
            if (gradeEntries != null) {
                for (DynamicObject grade : gradeEntries) {
                    GradeOptionBO gradeMap = new GradeOptionBO();
                    gradeMap.setLabel(grade.getString("gradename"));
                    // Label and value are both the grade name, so grades are selected and stored
                    // by name; the score stays a string.
                    gradeMap.setValue(grade.getString("gradename"));
                    gradeMap.setScore(grade.getString("gradescore"));
                    gradeList.add(gradeMap);
                }
            }
            schemeData.setGradeOptions(gradeList);

            // 设置评估明细项
            DynamicObjectCollection evalEntries = scheme.getDynamicObjectCollection("entryentity");
            List<EvalDetailItemBO> evalDetailList = Lists.newArrayListWithExpectedSize(
                    evalEntries != null ? evalEntries.size() : 4);
            if (evalEntries != null) {
                for (DynamicObject entry : evalEntries) {
                    DynamicObject evaItem = entry.getDynamicObject("evaluationitem");
                    if (evaItem == null) {
                        continue;
                    }
                    long itemId = evaItem.getLong("id");
                    DynamicObject item = evaItemMap.get(itemId);
                    // Items referenced by the scheme but not returned by the item query are
                    // skipped, so the detail list can be shorter than the scheme's item rows.
                    if (item == null) {
                        continue;
                    }

                    DynamicObjectCollection gradeEntry = item.getDynamicObjectCollection("gradeentry");
                    List<String> grades = Lists.newArrayListWithExpectedSize(
                            gradeEntry != null ? gradeEntry.size() : 4);
                    List<String> scores = Lists.newArrayListWithExpectedSize(
                            gradeEntry != null ? gradeEntry.size() : 4);
                    // Grades and scores fill in the same loop, so index i of each list describes
                    // one grade, e.g. grades [A, B] with scores [90, 80].
                    if (gradeEntry != null) {
                        for (DynamicObject g : gradeEntry) {
                            grades.add(g.getString("gradename"));
                            scores.add(g.getString("gradescore"));
                        }
                    }

                    EvalDetailItemBO detailMap = new EvalDetailItemBO();
                    detailMap.setId(String.valueOf(itemId));
                    detailMap.setName(item.getString("name"));
                    detailMap.setDesc(item.getString("description"));
                    // The weight is read from this scheme's own row for the item.
                    detailMap.setWeight(entry.getString("weight"));
                    detailMap.setGrades(grades);
                    detailMap.setScores(scores);
                    evalDetailList.add(detailMap);
                }
            }
            schemeData.setEvalDetailItems(evalDetailList);

            result.put(schemeId, schemeData);
        }
        return result;
    }

    /**
     * 填充空评估方案字段
     * @param dimInfo 维度配置对象
     */
    default void fillEmptySchemeFields(DimConfigBO dimInfo) {
        // Blank strings and immutable empty lists are used instead of nulls; data source and ids
        // are not touched, so callers set those themselves.
        dimInfo.setEvalType("");
        dimInfo.setDimEvalMethod("");
        dimInfo.setTotalRule("");
        dimInfo.setDecimalPlaces("");
        dimInfo.setScoreLower("");
        dimInfo.setScoreUpper("");
        dimInfo.setGradeOptions(Collections.emptyList());
        dimInfo.setEvalDetailItems(Collections.emptyList());
    }

    /**
     * 获取问卷配置
     * @param activityId 活动ID
     * @return 问卷配置JSON字符串
     */
    default String getQuestionnaireConfig(long activityId) {
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = activityHelper.loadOne(
                "questionnaireconfig_tag,comprehensiveeval,dimesionentry,"
                        + "dimesionentry.reviewdimension,dimesionentry.evaluationscheme",
                new QFilter[]{new QFilter("id", "=", activityId)});
        // A missing activity yields null, unlike the builders that return empty collections, so
        // callers must check for null.
        if (activity == null) {
            return null;
        }
        String configJson = activity.getString("questionnaireconfig_tag");
        // A saved configuration string wins. Only when it is empty is one generated from the
        // dimension entry and the comprehensive-eval value, with null as the third argument, and
        // serialised with fastjson. The generated result is not stored, so it is rebuilt on every
        // call.
        if (HRStringUtils.isNotEmpty(configJson)) {
            return configJson;
        }
        String comprehensiveEval = activity.getString("comprehensiveeval");
        DynamicObjectCollection dimensionEntry = activity.getDynamicObjectCollection("dimesionentry");
        QuestionnaireConfigService configService = new QuestionnaireConfigService();
        List<QuestionnaireConfigItem> configItems = configService.buildConfigItems(dimensionEntry, comprehensiveEval, null);
        return JSON.toJSONString(configItems);
    }

    /**
     * 打开推荐弹窗（人才库/梯队）
     * @param type 类型："pool" 为人才库，其他为梯队
     * @param reviewObjIdStr 审核对象ID
     * @param dataSource 数据来源
     */
    default void openRecommendModal(String type, String reviewObjIdStr, String dataSource) {
        // Activity id and create org come from the current form's custom parameters, not from
        // getActivityId(), and are forwarded as they are, null included.
        FormShowParameter parameter = self().getView().getFormShowParameter();
        Object activityId = parameter.getCustomParam("activityId");
        Object createOrg = parameter.getCustomParam("createorg");
        FormShowParameter formShowParameter = new FormShowParameter();
        // Any type other than exactly "pool", including null, opens the echelon form.
        if ("pool".equals(type)) {
            formShowParameter.setFormId("oatr_singletopool");
            // These callback ids must match the two strings checked in handleRecommendCallback, or
            // the modal's close will not be recognised.
            formShowParameter.setCloseCallBack(
                    new CloseCallBack(self(), "recTalentPoolCloseCallback"));
        } else {
            formShowParameter.setFormId("oatr_singletoechelonpop");
            formShowParameter.setCloseCallBack(
                    new CloseCallBack(self(), "recEchelonCloseCallback"));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("activityId", activityId);
        formShowParameter.setCustomParam("createorg", createOrg);
        formShowParameter.setCustomParam("reviewobject", reviewObjIdStr);
        formShowParameter.setCustomParam("dataSource", dataSource);
        self().getView().showForm(formShowParameter);
    }

    /**
     * 处理推荐弹窗关闭回调
     * @param actionId 回调ID
     * @return 如果是推荐回调返回true
     */
    default boolean handleRecommendCallback(String actionId) {
        // Only identifies the action; any refresh after the modal closes is left to the caller.
        return "recTalentPoolCloseCallback".equals(actionId) || "recEchelonCloseCallback".equals(actionId);
    }

    /**
     * 从事件参数JSON中提取key字段的值
     * @param rawEventArgs 原始事件参数JSON
     * @return key字段的值，为空时返回null
     */
    default String extractSourceKey(String rawEventArgs) {
        if (HRStringUtils.isEmpty(rawEventArgs)) {
            return null;
        }
        // Text that is not a JSON object makes fastjson throw, so only the empty check returns
        // null without parsing.
        JSONObject outerMap = JSON.parseObject(rawEventArgs);
        Object key = outerMap.get("key");
        // A non-string key is converted with toString, e.g. {"key":5} returns "5".
        return key != null ? key.toString() : null;
    }

    /**
     * 从事件参数JSON中提取内层的数据部分
     * 原始格式：{"key":"eventName","eventArgs":"实际数据JSON字符串"}
     * 提取后：返回实际数据JSON字符串
     * @param rawEventArgs 原始事件参数JSON
     * @return 提取后的数据JSON，无内层数据时返回原始字符串
     */
    default String extractInnerEventArgs(String rawEventArgs) {
        if (HRStringUtils.isEmpty(rawEventArgs)) {
            return rawEventArgs;
        }
        // Example: {"key":"calcMapPosition","eventArgs":"{...}"} returns the inner string. When
        // eventArgs is absent or null, the raw string comes back unchanged. A nested object value
        // is turned into text with String.valueOf.
        Map<String, Object> map = JSON.parseObject(rawEventArgs,
                new TypeReference<Map<String, Object>>() {});
        Object inner = map.get("eventArgs");
        return inner != null ? String.valueOf(inner) : rawEventArgs;
    }

    /**
     * 根据评估数据计算人才地图落位（单个审核对象）
     * @param activityId 审核活动ID
     * @param reviewObjIdStr 审核对象ID
     * @param dimData 维度数据 {维度ID: 维度值}
     * @return 各地图落位值以逗号拼接的字符串
     */
    default String calcMapPosition(long activityId, String reviewObjIdStr, Map<String, Object> dimData) {
        // Returns an empty string, never null, for empty input, for no usable values and for no
        // placement.
        if (dimData == null || dimData.isEmpty()) {
            return "";
        }

        // 1. 将dimData转换为维度值Map：{维度ID(Long): 维度值}
        Map<Long, Object> dimValueMap = Maps.newHashMapWithExpectedSize(dimData.size());
        // Blank ids, null values and values that print as empty are dropped, and the rest are
        // stored as strings: {"101":"A","102":""} becomes {101:"A"}. A non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        for (Map.Entry<String, Object> entry : dimData.entrySet()) {
            String dimIdStr = entry.getKey();
            Object dimValue = entry.getValue();
            if (HRStringUtils.isEmpty(dimIdStr) || dimValue == null) {
                continue;
            }
            String dimValueStr = String.valueOf(dimValue);
            if (HRStringUtils.isEmpty(dimValueStr)) {
                continue;
            }
            long dimId = Long.parseLong(dimIdStr);
            dimValueMap.put(dimId, dimValueStr);
        }

        if (dimValueMap.isEmpty()) {
            return "";
        }

        // 2. 构建 personDimensionData 参数（只包含单个审核对象）
        // 格式：{审核对象ID: {维度ID(Long): 维度值}}
        Map<String, Map<Long, Object>> personDimensionData = Maps.newHashMapWithExpectedSize(1);
        // The service works on a batch keyed by review object id, so a one-entry batch is built
        // and the same id string reads the result back.
        personDimensionData.put(reviewObjIdStr, dimValueMap);

        // 3. 调用人才地图Service获取落位位置
        ReviewTalentMapConfigApplicationService mapConfigService = new ReviewTalentMapConfigApplicationService();
        // false is passed as the third argument here, while calcPercentMapPosition passes true.
        Map<String, Map<Long, String>> talentMapGridPosition = mapConfigService
                .getTalentMapGridPosition(personDimensionData, Long.valueOf(activityId), false);

        // 4. 从返回结果中获取当前审核对象的落位信息
        Map<Long, String> positionInfo = talentMapGridPosition.get(reviewObjIdStr);
        // An object the service did not place yields an empty string.
        if (positionInfo == null || positionInfo.isEmpty()) {
            return "";
        }

        // 5. 转换为字符串格式："落位值1,落位值2,..."
        StringBuilder sb = new StringBuilder();
        // Positions are joined in the returned map's iteration order, and empty ones are skipped
        // without leaving gaps: {5:"3", 6:"", 7:"1"} gives "3,1". Map ids are dropped, so
        // calcMapPositionByMap is the variant to use when they matter.
        for (Map.Entry<Long, String> posEntry : positionInfo.entrySet()) {
            String positionValue = posEntry.getValue();
            if (HRStringUtils.isNotEmpty(positionValue)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(positionValue);
            }
        }

        return sb.toString();
    }

    /**
     * 根据维度值Map计算人才地图落位
     * 返回 Map<String, String>，key 为人才地图ID，value 为落位值
     * @param activityId 审核活动ID
     * @param reviewObjIdStr 审核对象ID
     * @param dimData 维度数据 {维度ID: 维度值}
     * @return 每个地图的落位信息，key为地图ID，value为落位值
     */
    default Map<String, String> calcMapPositionByMap(long activityId, String reviewObjIdStr, Map<String, Object> dimData) {
        // Same conversion and service call as calcMapPosition, but the map id is kept; every empty
        // outcome returns an immutable empty map.
        if (dimData == null || dimData.isEmpty()) {
            return Collections.emptyMap();
        }

        // 1. 将dimData转换为维度值Map：{维度ID(Long): 维度值}
        Map<Long, Object> dimValueMap = Maps.newHashMapWithExpectedSize(dimData.size());
        for (Map.Entry<String, Object> entry : dimData.entrySet()) {
            String dimIdStr = entry.getKey();
            Object dimValue = entry.getValue();
            if (HRStringUtils.isEmpty(dimIdStr) || dimValue == null) {
                continue;
            }
            String dimValueStr = String.valueOf(dimValue);
            if (HRStringUtils.isEmpty(dimValueStr)) {
                continue;
            }
            long dimId = Long.parseLong(dimIdStr);
            dimValueMap.put(dimId, dimValueStr);
        }

        if (dimValueMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // 2. 构建 personDimensionData 参数（只包含单个审核对象）
        Map<String, Map<Long, Object>> personDimensionData = Maps.newHashMapWithExpectedSize(1);
        personDimensionData.put(reviewObjIdStr, dimValueMap);

        // 3. 调用人才地图Service获取落位位置
        ReviewTalentMapConfigApplicationService mapConfigService = new ReviewTalentMapConfigApplicationService();
        Map<String, Map<Long, String>> talentMapGridPosition = mapConfigService
                .getTalentMapGridPosition(personDimensionData, Long.valueOf(activityId), false);

        // 4. 从返回结果中获取当前审核对象的落位信息
        Map<Long, String> positionInfo = talentMapGridPosition.get(reviewObjIdStr);
        if (positionInfo == null || positionInfo.isEmpty()) {
            return Collections.emptyMap();
        }

        // 5. 转换为 Map<String, String> 格式
        Map<String, String> result = Maps.newHashMapWithExpectedSize(positionInfo.size());
        for (Map.Entry<Long, String> posEntry : positionInfo.entrySet()) {
            // Ids become strings and null positions become "", so every placed map keeps an entry:
            // {5:"3", 6:null} gives {"5":"3","6":""}.
            result.put(String.valueOf(posEntry.getKey()), posEntry.getValue() != null ? posEntry.getValue() : "");
        }
        return result;
    }

    /**
     * 计算百分比类型地图的落位位置
     * 根据审核对象的维度值计算落位值，写入地图前落位并保存数据库
     * @param activityId 活动ID
     * @param reviewObjIds 审核对象ID列表
     * @return 成功保存的数量
     */
    default int calcPercentMapPosition(long activityId, List<Long> reviewObjIds) {
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return 0;
        }

        // 1. 查询所有审核对象的维度数据
        Map<String, Map<Long, Object>> personDimensionData = Maps.newHashMapWithExpectedSize(reviewObjIds.size());
        // Each review object is queried separately, one query per id; objects not found or without
        // dimension rows are left out of the batch.
        for (Long reviewObjId : reviewObjIds) {
            HRBaseServiceHelper soHelper = new HRBaseServiceHelper("oatr_reviewobject");
            DynamicObject reviewObj = soHelper.queryOne(
                    "entryentity_dimension.dimension,entryentity_dimension.dimensionvalue,"
                            + "entryentity_dimension.dimorigvalue",
                    new QFilter[]{new QFilter("id", "=", reviewObjId)});
            if (reviewObj == null) {
                continue;
            }
            DynamicObjectCollection dimEntry = reviewObj.getDynamicObjectCollection("entryentity_dimension");
            if (dimEntry == null || dimEntry.isEmpty()) {
                continue;
            }
            Map<Long, Object> dimValueMap = Maps.newHashMapWithExpectedSize(dimEntry.size());
            for (DynamicObject row : dimEntry) {
                long dimId = row.getLong("dimension.id");
                String dimValue = row.getString("dimensionvalue");
                // dimensionvalue is preferred and dimorigvalue is the fallback when it is empty;
                // rows with a non-positive dimension id or no value in either field are dropped.
                if (HRStringUtils.isEmpty(dimValue)) {
                    dimValue = row.getString("dimorigvalue");
                }
                if (dimId > 0 && HRStringUtils.isNotEmpty(dimValue)) {
                    dimValueMap.put(dimId, dimValue);
                }
            }
            if (!dimValueMap.isEmpty()) {
                // Keys are the decimal form of the id, so Long.parseLong can turn them back into
                // ids after the service call.
                personDimensionData.put(String.valueOf(reviewObjId), dimValueMap);
            }
        }

        if (personDimensionData.isEmpty()) {
            return 0;
        }

        // 2. 调用人才地图Service获取落位位置
        ReviewTalentMapConfigApplicationService mapConfigService = new ReviewTalentMapConfigApplicationService();
        // The whole batch goes in one call with true as the third argument, where the
        // single-object methods pass false.
        Map<String, Map<Long, String>> talentMapGridPosition = mapConfigService
                .getTalentMapGridPosition(personDimensionData, Long.valueOf(activityId), true);

        // 3. 遍历结果，更新数据库中的地图前落位字段
        int savedCount = 0;
        // Each object with a non-empty placement is reloaded with only its pre-map entry, updated
        // and saved; the return value counts saved objects, not changed map rows.
        for (Map.Entry<String, Map<Long, String>> entry : talentMapGridPosition.entrySet()) {
            String reviewObjKey = entry.getKey();
            Map<Long, String> positionInfo = entry.getValue();
            if (positionInfo == null || positionInfo.isEmpty()) {
                continue;
            }

            // The object is queried again because the earlier query selected only the dimension
            // fields.
            long reviewObjId = Long.parseLong(reviewObjKey);

            // 查询审核对象并更新地图前落位
            HRBaseServiceHelper soHelper = new HRBaseServiceHelper("oatr_reviewobject");
            DynamicObject reviewObj = soHelper.queryOne(
                    "entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue",
                    new QFilter[]{new QFilter("id", "=", reviewObjId)});
            if (reviewObj == null) {
                continue;
            }
            DynamicObjectCollection mapEntry = reviewObj.getDynamicObjectCollection("entryentity_mapbefore");

            // Each map is upserted: a row whose mapbeforekey equals the map id is overwritten,
            // otherwise a row is appended. An empty position leaves any stored value as it is.
            for (Map.Entry<Long, String> posEntry : positionInfo.entrySet()) {
                String mapId = String.valueOf(posEntry.getKey());
                String positionValue = posEntry.getValue();
                if (HRStringUtils.isEmpty(positionValue)) {
                    continue;
                }

                // 查找对应的地图记录
                boolean found = false;
                for (DynamicObject mapRow : mapEntry) {
                    if (mapId.equals(mapRow.getString("mapbeforekey"))) {
                        mapRow.set("mapbeforevalue", positionValue);
                        found = true;
                        break;
                    }
                }

                // 如果没有找到对应的地图记录，新增一条
                if (!found) {
                    DynamicObject newRow = mapEntry.addNew();
                    newRow.set("mapbeforekey", mapId);
                    newRow.set("mapbeforevalue", positionValue);
                }
            }

            // 保存
            new HRBaseServiceHelper("oatr_reviewobject").saveOne(reviewObj);
            // The count rises after each save, so a save that throws ends the loop with the
            // earlier objects already saved.
            savedCount++;
        }

        return savedCount;
    }

    /**
     * 构建人才地图列表（精简版，用于前端选择下拉）
     * 排除X轴或Y轴为百分比类型的地图
     * @param activityId 活动ID
     * @return 人才地图列表 [{mapId, mapName, xAxisDimId, yAxisDimId}]
     */
    default List<Map<String, Object>> buildMapEntries(long activityId) {
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = activityHelper.loadOne(
                "talentmapentry,talentmapentry.xaxisdim,talentmapentry.yaxisdim,talentmapentry.talentmapconfig_tag",
                new QFilter[]{new QFilter("id", "=", activityId)});
        if (activity == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection(
                "talentmapentry");
        if (talentMapEntry == null || talentMapEntry.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(talentMapEntry.size());
        // An axis whose value type equals this PERCENT value excludes the map.
        String percentValue = MapAxisValueTypeEnum.PERCENT.getValue();

        for (DynamicObject mapEntry : talentMapEntry) {
            DynamicObject xDim = mapEntry.getDynamicObject("xaxisdim");
            DynamicObject yDim = mapEntry.getDynamicObject("yaxisdim");
            // Entries missing either axis dimension are skipped, because the name and axis ids
            // below need both.
            if (xDim == null || yDim == null) {
                continue;
            }

            // 检查X轴或Y轴是否为百分比类型，如果是则跳过
            String configData = mapEntry.getString("talentmapconfig_tag");
            // An entry with empty config, or config that deserialises to null, is kept; a map is
            // excluded only when an axis is known to be percent type.
            if (HRStringUtils.isNotEmpty(configData)) {
                TalentMapConfigInfo configInfo = (TalentMapConfigInfo) SerializationUtils.fromJsonString(
                        configData, TalentMapConfigInfo.class);
                if (configInfo != null) {
                    AxisInfo xAxis = configInfo.getxAxisInfo();
                    AxisInfo yAxis = configInfo.getyAxisInfo();
                    // X轴或Y轴为百分比类型则跳过
                    boolean xIsPercent = xAxis != null && xAxis.getValueType() != null
                            && percentValue.equals(xAxis.getValueType().getType());
                    boolean yIsPercent = yAxis != null && yAxis.getValueType() != null
                            && percentValue.equals(yAxis.getValueType().getType());
                    if (xIsPercent || yIsPercent) {
                        continue;
                    }
                }
            }

            Map<String, Object> mapInfo = Maps.newHashMapWithExpectedSize(6);
            mapInfo.put("mapId", String.valueOf(mapEntry.getLong("id")));
            // The display name is the x dimension name, then the y name, then a localised suffix,
            // with no separator between them.
            String mapName = xDim.getString("name") + yDim.getString("name") + ResManager.loadKDString("落位",
                    "ReviewEvalSupport_0", "tdc-oatr-formplugin");
            mapInfo.put("mapName", mapName);
            mapInfo.put("xAxisDimId", String.valueOf(xDim.getLong("id")));
            mapInfo.put("yAxisDimId", String.valueOf(yDim.getLong("id")));
            result.add(mapInfo);
        }
        return result;
    }

    /**
     * 处理calcMapPosition事件
     *
     * @param eventArgs  原始事件参数
     * @param controlKey 自定义控件Key
     */
    default void handleCalcMapPosition(String eventArgs, String controlKey) {
        // The payload must be a JSON object holding reviewObjId and dimData. A missing reviewObjId
        // becomes the text "null" through String.valueOf, and a dimData that is not a JSON object
        // makes the cast throw.
        Map<String, Object> params = JSON.parseObject(eventArgs,
                new com.alibaba.fastjson.TypeReference<Map<String, Object>>() {});
        String reviewObjIdStr = String.valueOf(params.get("reviewObjId"));

        @SuppressWarnings("unchecked")
        Map<String, Object> dimData = (Map<String, Object>) params.get("dimData");

        // 使用 Map 格式计算，只返回非百分比地图
        long activityIdLong = getActivityId();
        // Placement is computed for every map first, and percent maps are removed afterwards by
        // map id.
        Map<String, String> mapResults = calcMapPositionByMap(activityIdLong, reviewObjIdStr, dimData);

        // 过滤掉百分比地图（只保留非百分比地图）
        if (!mapResults.isEmpty()) {
            List<Map<String, Object>> nonPercentEntries = buildMapEntries(activityIdLong);
            if (!nonPercentEntries.isEmpty()) {
                // Allowed ids are the string map ids from buildMapEntries, matching the result
                // keys. The merge function in toMap never fires because the keys are already
                // unique, and no value is null because calcMapPositionByMap replaces nulls with
                // "".
                Set<String> allowedMapIds = new HashSet<>();
                for (Map<String, Object> entry : nonPercentEntries) {
                    Object mapId = entry.get("mapId");
                    if (mapId != null) {
                        allowedMapIds.add(String.valueOf(mapId));
                    }
                }
                // 过滤结果Map，只保留非百分比地图
                mapResults = mapResults.entrySet().stream()
                        .filter(e -> allowedMapIds.contains(e.getKey()))
                        .collect(java.util.stream.Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (v1, v2) -> v1));
            } else {
                mapResults = Collections.emptyMap();
            }
        }

        // The current time is included, so each push to the control carries different data even
        // when the results repeat.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        result.put("eventName", "calcMapPositionResult");
        result.put("reviewObjId", reviewObjIdStr);
        result.put("mapResults", mapResults);  // 非百分比地图的结果
        result.put("times", System.currentTimeMillis());
        // The cast requires controlKey to name a CustomControl on the current view.
        CustomControl batchEvaList = (CustomControl) self().getView().getControl(controlKey);
        batchEvaList.setData(result);
    }
}
