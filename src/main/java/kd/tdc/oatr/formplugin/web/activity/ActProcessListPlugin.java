/*
 * Shows a batch list of review objects in the custom control "batchevalist", saves what users
 * enter there, and records talent pool and echelon recommendations. On bind it reads the activity,
 * stores the questionnaire configuration as JSON in the page cache, then loads rows and pushes
 * them to the control with setData. A successful save operation sends the control a getSaveData
 * event. The control answers with a saveData custom event, and the handler persists each row,
 * recomputes map positions and reloads the list. Modal close callbacks save the recommendation
 * that was returned and push a fresh per-object count, with the page cache holding the
 * configuration shared between loads.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.QuestionnaireConfigService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.common.bo.DimConfigBO;
import kd.tdc.oatr.common.bo.EvalDetailItemBO;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.constants.enums.DevDirectionEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.formplugin.web.activity.eval.ReviewEvalSupport;

/**
 * The interface methods are supplied here by self(), getActivityId() and the two count loaders.
 * Helpers that are called but not declared here, such as openRecommendModal,
 * handleCalcMapPosition, buildMapEntries and buildDimSchemeList, are inherited.
 */
public final class ActProcessListPlugin extends HRDynamicFormBasePlugin implements ReviewEvalSupport {

    /**
     * Used only by parseBigDecimal to log values that cannot be parsed.
     */
    private static final Log LOG = LogFactory.getLog(ActProcessListPlugin.class);

    /** 批量评议列表控件Key */
    private static final String BATCHEVALIST_KEY = "batchevalist";

    /** 自定义事件名称 - 保存数据 */
    private static final String CUSTOM_EVENT_SAVE_DATA = "saveData";

    /** 自定义事件名称 - 获取保存数据 */
    private static final String CUSTOM_EVENT_GET_SAVE_DATA = "getSaveData";

    /** PageCache 中缓存 mapEntries 的 Key */
    private static final String CACHE_MAP_ENTRIES = "mapEntries";

    /** PageCache 中缓存测评表配置的 Key */
    private static final String CACHE_QUESTIONNAIRE_CONFIG = "questionnaireConfig";

    /**
     * 查询字段常量 - 不含分录的基础字段
     */
    private static final String SELECT_FIELDS_BASE =
            "id," +
                    "employee.name employee_name," +
                    "employee.empnumber employee_number," +
                    "superevalstatus," +
                    "reviewstatus," +
                    "advantage," +
                    "disadvantage," +
                    "devdirection," +
                    "otherdirection," +
                    "devplanexp";

    /**
     * 查询字段常量 - 含评议维度、评议项、映射后三个分录全部字段
     * 分录字段使用「分录名.字段名」格式：
     *   entryentity_dimension          —— 评议维度分录
     *   entryentity_dimeval            —— 评议项分录
     *   entryentity_mapbefore          —— 映射后分录
     *
     * <p>分录字段说明：</p>
     * <ul>
     *   <li>dimension          - 评议维度</li>
     *   <li>dimensionvalue     - 评议维度总评值</li>
     *   <li>dimorigvalue       - 评议维度原始总评值</li>
     *   <li>evaldim            - 评议项所属维度</li>
     *   <li>dimevalitem        - 评议项</li>
     *   <li>dimevalvalue       - 评议值</li>
     *   <li>mapbeforekey       - 映射图id</li>
     *   <li>mapbeforevalue     - 映射图X,Y值</li>
     * </ul>
     */
    private static final String SELECT_FIELDS_ENTRIES =
            "id," +
                    "employee.name employee_name," +
                    "employee.empnumber employee_number," +
                    "superevalstatus," +
                    "reviewstatus," +
                    "advantage," +
                    "disadvantage," +
                    "devdirection," +
                    "otherdirection," +
                    "devplanexp," +
                    "entryentity_dimension.dimension," +
                    "entryentity_dimension.dimensionvalue," +
                    "entryentity_dimension.dimorigvalue," +
                    "entryentity_dimeval.evaldim," +
                    "entryentity_dimeval.dimevalitem," +
                    "entryentity_dimeval.dimevalvalue," +
                    "entryentity_mapbefore.mapbeforekey," +
                    "entryentity_mapbefore.mapbeforevalue";

    /**
     * The questionnaire configuration must be cached before loadReviewObjectData runs, because
     * that method reads the cache at its end. With the order reversed, the first push to the
     * control would lack questionnaireConfig.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();

        Object activityId = parameter.getCustomParam("activityId");

        // 处理测评表配置
        if (activityId != null) {
            // String.valueOf followed by parseLong accepts the parameter whether it arrives as a
            // number or as a numeric string. For example, "1001" becomes 1001L. A non-numeric
            // value throws NumberFormatException.
            long activityIdLong = Long.parseLong(String.valueOf(activityId));
            QuestionnaireConfigService configService;
            DynamicObject activityObj;
            String comprehensiveEval;

            // 通过 comprehensiveeval + 维度方案 构建配置，序列化后缓存到 PageCache，
            // loadReviewObjectData() 中组装到控件数据
            activityObj = new HRBaseServiceHelper("oatr_reviewactivity")
                    .loadOne("comprehensiveeval,dimesionentry.reviewdimension,dimesionentry.evaluationscheme",
                            new QFilter[]{new QFilter("id", "=", activityIdLong)});

            // When no activity row matches, nothing is cached, and the control later receives its
            // props without a questionnaireConfig key.
            if (activityObj != null) {
                comprehensiveEval = activityObj.getString("comprehensiveeval");
                DynamicObjectCollection dimensionEntry = activityObj.getDynamicObjectCollection("dimesionentry");
                configService = new QuestionnaireConfigService();
                List<QuestionnaireConfigItem> configItems =
                        configService.buildConfigItems(dimensionEntry, comprehensiveEval, null);
                // The list is stored and later pushed as a JSON string, not as an object
                // structure.
                String configJson = JSON.toJSONString(configItems);
                // 缓存到 PageCache，loadReviewObjectData() 在后续阶段组装到 props
                this.getPageCache().put(CACHE_QUESTIONNAIRE_CONFIG, configJson);
            }
        }

        // 加载评议对象数据
        loadReviewObjectData();

    }

    /**
     * Both failed operations and operations without a result are ignored, so the control is only
     * asked for its data after a successful operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        // The source is cast to AbstractOperate to read its operation key, so the event source is
        // assumed to be a form operation.
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The save operation does not carry the grid rows itself. The control is told to send them
        // back, and it replies with the saveData custom event handled in customEvent.
        if ("save".equals(source.getOperateKey())) {
            CustomControl batchEvaList = this.getView().getControl(BATCHEVALIST_KEY);
            Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(4);
            // 通知自定义控件回传待保存数据
            mapData.put("eventName", CUSTOM_EVENT_GET_SAVE_DATA);
            mapData.put("code", 200);
            mapData.put("success", true);
            // The timestamp makes each push to the control differ from the previous one, even when
            // every other field is the same.
            mapData.put("times", System.currentTimeMillis());
            batchEvaList.setData(mapData);
        }
    }


    /**
     * 返回插件实例。
     *
     * @return 当前插件实例
     */
    @Override
    public HRDynamicFormBasePlugin self() {
        // Returns this instance so that the support interface can reach the view and page cache of
        // the form.
        return this;
    }

    /**
     * 从 FormShowParameter 自定义参数中提取活动 ID。
     *
     * @return 活动 ID（无参数时返回 0）
     */
    @Override
    public long getActivityId() {
        // Reads the same show parameter as afterBindData on every call rather than caching it.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object activityId = parameter.getCustomParam("activityId");
        // Returns 0 when the parameter is absent. For example, an activityId of "2048" yields
        // 2048L.
        return activityId != null ? Long.parseLong(String.valueOf(activityId)) : 0L;
    }


    /**
     * Routes control events by name. saveData is accepted from any source, whereas
     * openRecommendModal and calcMapPosition are only handled when the source key is the batch
     * list control and the arguments are non-empty.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        String eventName = args.getEventName();
        String rawEventArgs = args.getEventArgs();
        // 从原始事件参数中提取内层 eventArgs 和 sourceKey
        String eventArgs = extractInnerEventArgs(rawEventArgs);
        String sourceKey = extractSourceKey(rawEventArgs);

        if (CUSTOM_EVENT_SAVE_DATA.equals(eventName)) {
            // 前端回传的评议数据
            saveReviewObjectData(eventArgs);
        } else if ("openRecommendModal".equals(eventName)) {
            // 打开推荐到人才池/梯队弹窗
            if (BATCHEVALIST_KEY.equals(sourceKey) && HRStringUtils.isNotEmpty(eventArgs)) {
                // The payload is expected to be a JSON object with type and reviewObjId. A missing
                // key becomes the text "null" through String.valueOf.
                Map<String, Object> params = JSON.parseObject(eventArgs, new TypeReference<Map<String, Object>>() {}, new Feature[0]);
                String type = String.valueOf(params.get("type"));
                String reviewObjIdStr = String.valueOf(params.get("reviewObjId"));
                // The literal "midtable" is passed through to the inherited modal opener
                // unchanged.
                openRecommendModal(type, reviewObjIdStr, "midtable");
            }
        } else if ("calcMapPosition".equals(eventName) && BATCHEVALIST_KEY.equals(sourceKey) && HRStringUtils.isNotEmpty(eventArgs)) {
            // 根据回传的维度数据计算映射图位置
            handleCalcMapPosition(eventArgs, BATCHEVALIST_KEY);
        }
    }

    /**
     * Each recommendation modal reports back under its own action ID. Both branches follow the
     * same pattern: with no data, the control is only notified; with data, the result is saved and
     * the updated count is then pushed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        // 推荐到人才池弹窗关闭回调
        if ("recTalentPoolCloseCallback".equals(actionId)) {
            Object returnData = event.getReturnData();
            // 无返回数据时仅通知控件弹窗已关闭，不执行保存
            if (returnData == null) {
                notifyControlModalClosed();
                return;
            }
            // 保存推荐结果后，向控件推送最新数量
            if (returnData instanceof Map) {
                // Only a Map payload is persisted.
                handleSingleToPoolCallback((Map<String, Object>) returnData);
            }
            // The count is queried after the save, so it already includes the rows just written.
            pushCountUpdate((Map<String, Object>) event.getReturnData(), "pool");
        } else if ("recEchelonCloseCallback".equals(actionId)) {
            // 推荐到梯队弹窗关闭回调
            Object returnData = event.getReturnData();
            // 无返回数据时仅通知控件弹窗已关闭，不执行保存
            if (returnData == null) {
                notifyControlModalClosed();
                return;
            }
            // 保存推荐结果后，向控件推送最新数量
            if (returnData instanceof Map) {
                // The echelon branch mirrors the pool branch but saves through
                // ToEchelonQueryService.
                handleSingleToEchelonCallback((Map<String, Object>) returnData);
            }
            // The type "echelon" sends pushCountUpdate to the echelon count query.
            pushCountUpdate((Map<String, Object>) event.getReturnData(), "echelon");
        }
    }

    /**
     * 关闭弹窗时，向自定义控件推送 countUpdate 事件
     *
     * @param data 弹窗回传的数据Map（含 reviewobject）
     * @param type "pool" 或 "echelon"
     */
    private void pushCountUpdate(Map<String, Object> data, String type) {
        // Does nothing when the payload is absent or carries no reviewobject, so the control
        // receives no countUpdate event in those cases.
        if (data == null) {
            return;
        }
        Object reviewObjIdObj = data.get("reviewobject");
        if (reviewObjIdObj == null) {
            return;
        }
        // The review object ID is parsed from its string form and is sent back to the control as a
        // string.
        long reviewObjId = Long.parseLong(String.valueOf(reviewObjIdObj));
        long activityId = getActivityId();

        Map<String, Object> countUpdate = Maps.newHashMapWithExpectedSize(4);
        countUpdate.put("event", "countUpdate");
        countUpdate.put("reviewObjId", String.valueOf(reviewObjId));
        countUpdate.put("type", type);
        // 实时查询最新数量
        if ("pool".equals(type)) {
            Map<Long, Integer> poolCountMap = this.batchLoadPoolCounts(activityId,
                    Collections.singletonList(reviewObjId));
            // The loaders leave out objects without counted rows, so a missing key is reported as
            // 0.
            countUpdate.put("count", poolCountMap.getOrDefault(reviewObjId, 0));
        } else {
            Map<Long, Integer> echelonCountMap = this.batchLoadEchelonCounts(activityId,
                    Collections.singletonList(reviewObjId));
            countUpdate.put("count", echelonCountMap.getOrDefault(reviewObjId, 0));
        }
        CustomControl batchEvaList = this.getView().getControl(BATCHEVALIST_KEY);
        // This payload uses the key "event", whereas the save request in afterDoOperation uses
        // "eventName".
        batchEvaList.setData(countUpdate);
    }

    /**
     * 弹窗关闭且无返回数据时，通知自定义控件弹窗已关闭
     */
    private void notifyControlModalClosed() {
        // Carries only the event name and a timestamp. The timestamp makes repeated close notices
        // differ from one another.
        Map<String, Object> modalClosed = Maps.newHashMapWithExpectedSize(2);
        modalClosed.put("event", "modalClosed");
        modalClosed.put("times", System.currentTimeMillis());
        CustomControl batchEvaList = this.getView().getControl(BATCHEVALIST_KEY);
        batchEvaList.setData(modalClosed);
    }

    /**
     * 弹窗确认后，将单个评议对象的人才池推荐结果交由 RecommendToPoolService 同步保存。
     *
     * @param data 弹窗回传的Map（含 reviewobject/entryData）
     */
    @SuppressWarnings("unchecked")
    private void handleSingleToPoolCallback(Map<String, Object> data) {
        // The reviewobject value is parsed from its string form into a Long key.
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        // The cast is not checked element by element, because of generic erasure. A null list
        // means nothing is saved, although the caller still pushes a count.
        List<Map<String, Object>> entryData = (List<Map<String, Object>>) data.get("entryData");
        if (entryData == null) {
            return;
        }
        long activityId = getActivityId();
        // The single object is wrapped in a one-entry map so that the batch service can be reused
        // for one object.
        Map<Long, List<Map<String, Object>>> reviewObjEntryMap = new HashMap<>(1);
        reviewObjEntryMap.put(reviewObjId, entryData);
        RecommendToPoolService service = new RecommendToPoolService();
        // Persistence is delegated to RecommendToPoolService, together with the activity ID taken
        // from the show parameter.
        service.batchSyncToPoolData(activityId, reviewObjEntryMap);
    }

    /**
     * 弹窗确认后，将单个评议对象的梯队推荐结果交由 ToEchelonQueryService 保存。
     *
     * @param data 弹窗回传的Map（含 reviewobject/entryData）
     */
    @SuppressWarnings("unchecked")
    private void handleSingleToEchelonCallback(Map<String, Object> data) {
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        // The list elements are typed as EchelonInfo only by this cast and are not checked here. A
        // null list returns without saving.
        List<EchelonInfo> entryData = (List<EchelonInfo>) data.get("entryData");
        if (entryData == null) {
            return;
        }
        long activityId = getActivityId();
        // A one-entry map fits the batch save API, just as in the pool callback.
        Map<Long, List<EchelonInfo>> reviewObjEchelonMap = new HashMap<>(1);
        reviewObjEchelonMap.put(reviewObjId, entryData);
        ToEchelonQueryService service = new ToEchelonQueryService();
        service.batchSaveToEchelon(activityId, reviewObjEchelonMap);
    }

    /**
     * 批量加载各评议对象在账人才池数量（oatr_topool 表）。
     *
     * @param activityId   评议活动ID
     * @param reviewObjIds 评议对象ID列表
     * @return Map：评议对象ID -> 在账人才池数量
     */
    @Override
    public Map<Long, Integer> batchLoadPoolCounts(long activityId, List<Long> reviewObjIds) {
        // An empty or null ID list returns an empty map without running a query with an empty "in"
        // filter.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Rows are selected by review object ID only.
        QFilter objFilter = new QFilter("reviewobject.id", "in", reviewObjIds);
        DynamicObject[] poolRows = new HRBaseServiceHelper("oatr_topool").query(
                "reviewobject.id,talentpool.id", new QFilter[]{objFilter});
        if (poolRows == null || poolRows.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> result = Maps.newHashMapWithExpectedSize(poolRows.length);
        for (DynamicObject row : poolRows) {
            long reviewObjId = row.getLong("reviewobject.id");
            long talentpoolId = row.getLong("talentpool.id");
            // Rows whose talent pool reference is 0 are not counted. For example, the rows (7,11),
            // (7,12) and (8,0) give {7=2}, and callers then default object 8 to 0.
            if (talentpoolId > 0L) {
                // merge starts each object at 1 and adds 1 for each further qualifying row.
                result.merge(reviewObjId, 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * 批量加载各评议对象在账梯队数量（oatr_toechelon 表）。
     *
     * @param activityId   评议活动ID
     * @param reviewObjIds 评议对象ID列表
     * @return Map：评议对象ID -> 在账梯队数量
     */
    @Override
    public Map<Long, Integer> batchLoadEchelonCounts(long activityId, List<Long> reviewObjIds) {
        // Follows the same rules as the pool counter, but reads oatr_toechelon and checks
        // echelontarget instead of talentpool.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter objFilter = new QFilter("reviewobject.id", "in", reviewObjIds);
        DynamicObject[] echelonRows = new HRBaseServiceHelper("oatr_toechelon").query(
                "reviewobject.id,echelontarget.id", new QFilter[]{objFilter});
        if (echelonRows == null || echelonRows.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> result = Maps.newHashMapWithExpectedSize(echelonRows.length);
        for (DynamicObject row : echelonRows) {
            long reviewObjId = row.getLong("reviewobject.id");
            long targetId = row.getLong("echelontarget.id");
            // Only rows with a positive echelon target ID are counted, so rows without a target do
            // not add to the total.
            if (targetId > 0L) {
                result.merge(reviewObjId, 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * 加载评议对象数据，组装后通过setData推送给自定义控件渲染。
     *
     * <p><b>流程说明</b></p>
     * <ol>
     *   <li>若存在 objectIds 参数：按ID批量加载已关联评议组的评议对象</li>
     *   <li>否则若存在 activityId：查询当前活动下未定位的评议对象</li>
     *   <li>获取映射图配置列表（mapEntries），优先取 PageCache</li>
     *   <li>批量查询「评议维度+评议项+映射后」三个分录数据，构建 dimEvals / dimTotals / mapResults</li>
     *   <li>批量查询 oatr_topool / oatr_toechelon 各人才池/梯队数量</li>
     *   <li>排序：待提意见→进行中→其他，同组按 superevalstatus 升序</li>
     * </ol>
     */
    private void loadReviewObjectData() {
        // Also called after every save, so rows, counts and positions are reloaded from the
        // database each time. Only the two page cache entries are reused.
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // 步骤1：根据入参查询评议对象
        Object objectIdsParam = parameter.getCustomParam("objectIds");
        Object activityId = parameter.getCustomParam("activityId");
        DynamicObject[] reviewObjs;

        // objectIds takes precedence over activityId. It arrives as a Base64-serialized list, and
        // an empty list stops the load without pushing anything.
        if (objectIdsParam != null) {
            List<Object> objectIdList = (List<Object>) SerializationUtils.deSerializeFromBase64(String.valueOf(objectIdsParam));
            if (objectIdList == null || objectIdList.isEmpty()) {
                return;
            }
            // In this path, only objects that belong to a review group are returned.
            reviewObjs = this.loadReviewObjectsByIds(objectIdList);
        } else if (activityId != null) {
            // Without explicit IDs, the list shows the objects of the activity that have no map
            // position yet. An object saved with a position therefore drops out of the list on the
            // next reload.
            reviewObjs = this.queryNotLocatedReviewObjects(activityId);
        } else {
            return;
        }

        // When no objects are found, setData is not called at all.
        if (reviewObjs.length == 0) {
            return;
        }

        long activityIdLong = this.getActivityId();

        // 步骤2：构建映射图配置列表（从 PageCache 取，无则计算并缓存）
        List<Map<String, Object>> mapEntries;
        // The map configuration is built once per page and kept Base64-serialized in the page
        // cache. Later reloads, such as those after a save, reuse it.
        String cachedMapEntries = this.getPageCache().get(CACHE_MAP_ENTRIES);
        if (HRStringUtils.isNotEmpty(cachedMapEntries)) {
            mapEntries = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cachedMapEntries);
        } else {
            mapEntries = buildMapEntries(activityIdLong);
            this.getPageCache().put(CACHE_MAP_ENTRIES,
                    SerializationUtils.serializeToBase64(mapEntries));
        }

        // 步骤3：批量加载各评议对象的分录数据（三个分录通过 select fields 一次性获取）
        List<Long> reviewObjIds = new ArrayList<>(reviewObjs.length);
        // The IDs are collected in the order of the base query, for the batch lookups that follow.
        for (DynamicObject obj : reviewObjs) {
            reviewObjIds.add(obj.getLong("id"));
        }

        // A second query is needed because the base rows were loaded with SELECT_FIELDS_BASE,
        // which carries no entry data.
        Map<Long, DynamicObject> objWithEntriesMap = batchLoadReviewObjectEntries(reviewObjIds);

        // 步骤4：批量查询人才池/梯队数量
        Map<Long, Integer> poolCountMap = batchLoadPoolCounts(activityIdLong, reviewObjIds);
        // Both counts are loaded in one query per table for all rows, rather than one query per
        // row.
        Map<Long, Integer> echelonCountMap = batchLoadEchelonCounts(activityIdLong, reviewObjIds);

        // 步骤5：组装每个评议对象的行数据
        List<Map<String, Object>> editableRows = Lists.newArrayListWithExpectedSize(reviewObjs.length);
        List<Map<String, Object>> readonlyRows = Lists.newArrayListWithExpectedSize(reviewObjs.length);

        for (DynamicObject obj : reviewObjs) {
            long objId = obj.getLong("id");
            Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);
            // The ID is sent as a string. saveReviewObjectData reads it back with toString() and
            // parses it.
            row.put("reviewObjId", String.valueOf(objId));

            // 从基础数据取姓名、工号、状态、评语
            row.put("name", obj.getString("employee_name"));
            row.put("workNo", obj.getString("employee_number"));
            row.put("superevalStatus", obj.getString("superevalstatus"));
            row.put("advantage", obj.getString("advantage"));
            row.put("disadvantage", obj.getString("disadvantage"));
            row.put("devdirection", obj.getString("devdirection"));
            row.put("otherdirection", obj.getString("otherdirection"));
            row.put("devplanexp", obj.getString("devplanexp"));

            // 从批量查询的分录对象中提取维度/评议项/映射后数据
            DynamicObject objWithEntries = objWithEntriesMap.get(objId);
            // An object missing from the entry query still gets all three keys, with empty values,
            // so every row has the same shape.
            if (objWithEntries != null) {
                row.put("dimEvals", buildDimEvals(objWithEntries));      // 评议项明细
                row.put("dimTotals", buildDimTotals(objWithEntries));    // 维度总评值
                row.put("mapResults", buildMapResults(objWithEntries));  // 映射图区间值
            } else {
                row.put("dimEvals", Collections.emptyList());
                row.put("dimTotals", Collections.emptyList());
                row.put("mapResults", Collections.emptyMap());
            }

            // 人才池/梯队数量（从批量查询结果取）
            row.put("poolCount", poolCountMap.getOrDefault(objId, 0));
            row.put("echelonCount", echelonCountMap.getOrDefault(objId, 0));

            // 可编辑状态：待提意见/进行中 可编辑，其他状态只读
            String reviewStatus = obj.getString("reviewstatus");
            // Only the GOING_UNCHECK and GOING_CHECK codes make a row editable. Any other code,
            // including null, makes it read-only.
            boolean editable = ObjectStatusEnum.GOING_UNCHECK.getCode().equals(reviewStatus)
                    || ObjectStatusEnum.GOING_CHECK.getCode().equals(reviewStatus);
            row.put("editable", editable);
            // reviewStatus carries the display name, while the raw code travels separately in
            // reviewStatusCode.
            row.put("reviewStatus", ObjectStatusEnum.getName(reviewStatus));
            // reviewstatus 原始代码，供 statusMode="reviewStatus" 匹配状态分组用
            row.put("reviewStatusCode", reviewStatus != null ? reviewStatus : "");

            // Rows are first split into editable and read-only groups, and the sort below then
            // sets the final order.
            if (editable) {
                editableRows.add(row);
            } else {
                readonlyRows.add(row);
            }
        }

        // 步骤6：按状态排序：待提意见→进行中→其他，同组按 superevalstatus 升序
        List<Map<String, Object>> rows = Lists.newArrayListWithExpectedSize(reviewObjs.length);
        // Example: the codes OTHER/"1", GOING_CHECK/"2", GOING_UNCHECK/"3" and GOING_CHECK/"1"
        // sort as GOING_UNCHECK "3", then GOING_CHECK "1", then GOING_CHECK "2", then OTHER "1".
        rows.addAll(editableRows);
        rows.addAll(readonlyRows);
        // The weight is derived from reviewStatusCode, which is the empty string when the status
        // was null. An empty code weighs 2.
        rows.sort((a, b) -> {
            String codeA = String.valueOf(a.getOrDefault("reviewStatusCode", ""));
            String codeB = String.valueOf(b.getOrDefault("reviewStatusCode", ""));
            // 优先级：待提意见=0 → 进行中=1 → 其他=2
            int weightA = ObjectStatusEnum.GOING_UNCHECK.getCode().equals(codeA) ? 0
                    : ObjectStatusEnum.GOING_CHECK.getCode().equals(codeA) ? 1 : 2;
            int weightB = ObjectStatusEnum.GOING_UNCHECK.getCode().equals(codeB) ? 0
                    : ObjectStatusEnum.GOING_CHECK.getCode().equals(codeB) ? 1 : 2;
            // A lower weight comes first, so the difference of two weights in the range 0 to 2
            // cannot overflow.
            if (weightA != weightB) {
                return weightA - weightB;
            }
            // 同组内按 superevalstatus 升序（字符串比较）
            String supA = String.valueOf(a.getOrDefault("superevalStatus", ""));
            String supB = String.valueOf(b.getOrDefault("superevalStatus", ""));
            // This is a plain string comparison, so "10" sorts before "9". A null status stored in
            // the row compares as the text "null".
            return supA.compareTo(supB);
        });

        // 步骤7：构建维度配置列表（每个维度下的评议项）
        List<DimConfigBO> dimSchemeList = this.buildDimSchemeList(activityIdLong);

        // 步骤8：通过 setData 推送数据给自定义控件
        Map<String, Object> ctlProps = Maps.newHashMapWithExpectedSize(8);
        ctlProps.put("dimList", dimSchemeList);
        ctlProps.put("rows", rows);
        // A new timestamp on each push means that a reload with unchanged data still differs from
        // the previous payload.
        ctlProps.put("times", System.currentTimeMillis());
        ctlProps.put("mapEntries", mapEntries);
        ctlProps.put("statusMode", "reviewStatus");
        // 从 PageCache 取配置推送到前端
        String cachedQuestionnaireConfig = this.getPageCache().get(CACHE_QUESTIONNAIRE_CONFIG);
        // The key is present only when afterBindData found the activity and cached the
        // configuration.
        if (HRStringUtils.isNotEmpty(cachedQuestionnaireConfig)) {
            ctlProps.put("questionnaireConfig", cachedQuestionnaireConfig);
        }
        CustomControl batchEvaList = this.getView().getControl(BATCHEVALIST_KEY);
        // A single setData call replaces the control's props with the whole list.
        batchEvaList.setData(ctlProps);
    }

    /**
     * 批量加载评议对象及其三个分录的全量数据。
     * 通过 select fields 直接查询分录字段（格式：分录标识.字段名）。
     *
     * <ul>
     *   <li>entryentity_dimension   → 评议维度分录（dimension/dimensionvalue/dimorigvalue）</li>
     *   <li>entryentity_dimeval     → 评议项分录（evaldim/dimevalitem/dimevalvalue）</li>
     *   <li>entryentity_mapbefore   → 映射后分录（mapbeforekey/mapbeforevalue）</li>
     * </ul>
     *
     * @param reviewObjIds 评议对象 ID 列表
     * @return Map：评议对象ID -> DynamicObject（含完整分录数据）
     */
    private Map<Long, DynamicObject> batchLoadReviewObjectEntries(List<Long> reviewObjIds) {
        // With no IDs, an empty map is returned and no query runs.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter idFilter = new QFilter("id", "in", reviewObjIds);
        // The entry fields in SELECT_FIELDS_ENTRIES bring the three entry collections back on each
        // object.
        DynamicObject[] objsWithEntries = new HRBaseServiceHelper("oatr_reviewobject").query(
                SELECT_FIELDS_ENTRIES,
                new QFilter[]{idFilter});

        // The map is sized to the result count, or 0 when the query returns null.
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(
                objsWithEntries != null ? objsWithEntries.length : 0);
        if (objsWithEntries != null) {
            for (DynamicObject obj : objsWithEntries) {
                // Objects are keyed by ID so that the row loop can match them to the base objects.
                result.put(obj.getLong("id"), obj);
            }
        }
        return result;
    }

    /**
     * 从已加载的评议对象（含分录）构建评议项明细列表
     * 数据来源：entryentity_dimeval（评议项分录）
     *
     * @param reviewObj 含分录数据的评议对象 DynamicObject
     * @return 评议项明细列表，格式 [{dimId, evalItemId, evalValue}, ...]
     */
    private List<Map<String, Object>> buildDimEvals(DynamicObject reviewObj) {
        // 评议项分录标识：entryentity_dimeval，字段：evaldim/dimevalitem/dimevalvalue
        DynamicObjectCollection dimEvalEntry = reviewObj.getDynamicObjectCollection("entryentity_dimeval");
        // A missing or empty evaluation item entry gives an empty list, never null.
        if (dimEvalEntry == null || dimEvalEntry.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> dimEvals = Lists.newArrayListWithExpectedSize(dimEvalEntry.size());
        for (DynamicObject row : dimEvalEntry) {
            Map<String, Object> dimEval = Maps.newHashMapWithExpectedSize(4);
            // An unset reference becomes an empty ID string. For example, a dimension with ID 5
            // becomes "5".
            DynamicObject evalDim = row.getDynamicObject("evaldim");
            dimEval.put("dimId", evalDim != null ? String.valueOf(evalDim.getLong("id")) : "");
            DynamicObject evalItem = row.getDynamicObject("dimevalitem");
            dimEval.put("evalItemId", evalItem != null ? String.valueOf(evalItem.getLong("id")) : "");
            // The value is passed as stored, which may be null.
            dimEval.put("evalValue", row.getString("dimevalvalue"));
            dimEvals.add(dimEval);
        }
        return dimEvals;
    }

    /**
     * 从已加载的评议对象（含分录）构建维度总评值列表
     * 数据来源：entryentity_dimension（评议维度分录）
     *
     * @param reviewObj 含分录数据的评议对象 DynamicObject
     * @return 维度总评值列表，格式 [{dimId, dimensionvalue, dimorigvalue}, ...]
     */
    private List<Map<String, Object>> buildDimTotals(DynamicObject reviewObj) {
        // 评议维度分录标识：entryentity_dimension，字段：dimension/dimensionvalue/dimorigvalue
        DynamicObjectCollection dimEntry = reviewObj.getDynamicObjectCollection("entryentity_dimension");
        // Returns an empty list, never null, when there are no dimension rows.
        if (dimEntry == null || dimEntry.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> dimTotals = Lists.newArrayListWithExpectedSize(dimEntry.size());
        for (DynamicObject row : dimEntry) {
            Map<String, Object> dimTotal = Maps.newHashMapWithExpectedSize(4);
            DynamicObject dim = row.getDynamicObject("dimension");
            // The dimension ID is sent as a string, and an unset reference is sent as "".
            dimTotal.put("dimId", dim != null ? String.valueOf(dim.getLong("id")) : "");
            dimTotal.put("dimensionvalue", row.getString("dimensionvalue"));
            dimTotal.put("dimorigvalue", row.getString("dimorigvalue"));
            dimTotals.add(dimTotal);
        }
        return dimTotals;
    }

    /**
     * 从已加载的评议对象（含分录）构建映射图区间值
     * 数据来源：entryentity_mapbefore（映射后分录）
     *
     * @param reviewObj 含分录数据的评议对象 DynamicObject
     * @return 映射图区间值，格式 {mapKey -> mapValue}
     */
    private Map<String, String> buildMapResults(DynamicObject reviewObj) {
        // 映射后分录标识：entryentity_mapbefore，字段：mapbeforekey/mapbeforevalue
        DynamicObjectCollection mapEntries = reviewObj.getDynamicObjectCollection("entryentity_mapbefore");
        // With no mapping rows, an empty map is returned.
        if (mapEntries == null || mapEntries.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> result = Maps.newHashMapWithExpectedSize(mapEntries.size());
        for (DynamicObject entry : mapEntries) {
            String mapKey = entry.getString("mapbeforekey");
            String mapValue = entry.getString("mapbeforevalue");
            // Rows with an empty key are dropped, and a null value becomes "". For example, the
            // rows (101,"2,3") and ("", "1,1") give {101="2,3"}.
            if (HRStringUtils.isNotEmpty(mapKey)) {
                result.put(mapKey, mapValue != null ? mapValue : "");
            }
        }
        return result;
    }

    // ================================
    // 加载评议对象（按activityId或objectIds）
    // ================================

    /**
     * 根据objectIds参数批量加载已关联评议组的评议对象基础信息
     *
     * @param objectIds 评议对象记录ID列表
     * @return DynamicObject[] 评议对象数组
     */
    private DynamicObject[] loadReviewObjectsByIds(List<Object> objectIds) {
        // Accepts both Numbers and numeric strings and skips null elements. A non-numeric string
        // throws NumberFormatException.
        List<Long> idList = new ArrayList<>();
        for (Object idObj : objectIds) {
            if (idObj instanceof Number) {
                idList.add(((Number) idObj).longValue());
            } else if (idObj != null) {
                idList.add(Long.parseLong(String.valueOf(idObj)));
            }
        }
        // If every element was null, an empty array is returned without a query.
        if (idList.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter idFilter = new QFilter("id", "in", idList);
        // A reviewgroup of 0 means the object belongs to no group. Such IDs are dropped without
        // any notice.
        QFilter joinedFilter = new QFilter("reviewgroup", "!=", 0L);
        // queryOriginalArray is used with the base fields only, so entry data is loaded separately
        // afterwards.
        DynamicObject[] objs = new HRBaseServiceHelper("oatr_reviewobject").queryOriginalArray(
                SELECT_FIELDS_BASE,
                new QFilter[]{idFilter, joinedFilter});
        return objs != null ? objs : new DynamicObject[0];
    }

    /**
     * 查询当前活动下未定位的评议对象。
     *
     * <p><b>执行流程</b></p>
     * <ol>
     *   <li>第一步：在数据库中过滤已关联评议组的数据集</li>
     *   <li>第二步：在程序侧判断是否未定位</li>
     *   <li>第三步：只对未定位对象做一次按ID查询，获取完整基础信息</li>
     * </ol>
     *
     * @param activityId 评议活动ID
     * @return DynamicObject[] 未定位的评议对象数组
     */
    private DynamicObject[] queryNotLocatedReviewObjects(Object activityId) {
        // The raw activityId parameter goes into the filter unparsed.
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        QFilter joinedFilter = new QFilter("reviewgroup", "!=", 0L);

        // 第一步只查ID+状态+映射分录
        DynamicObject[] allObjs = new HRBaseServiceHelper("oatr_reviewobject").query(
                "id,superevalstatus,reviewstatus,entryentity_mapbefore,entryentity_mapbefore.mapbeforevalue",
                new QFilter[]{activityFilter, joinedFilter});

        // An activity with no grouped objects gives an empty array, which makes the caller return
        // early.
        if (allObjs == null || allObjs.length == 0) {
            return new DynamicObject[0];
        }

        // 程序侧遍历，只保留未定位的对象 ID
        List<Long> notLocatedIds = new ArrayList<>();
        // Deciding which objects are not located needs the entry values, so it is done here in the
        // program rather than in the filter.
        for (DynamicObject obj : allObjs) {
            if (isNotLocated(obj)) {
                notLocatedIds.add(obj.getLong("id"));
            }
        }

        // When every object already has a position, an empty array is returned and no second query
        // is made.
        if (notLocatedIds.isEmpty()) {
            return new DynamicObject[0];
        }

        // 对未定位对象做一次按ID查询，获取完整基础信息
        QFilter idFilter = new QFilter("id", "in", notLocatedIds);
        // Only the not-located IDs are re-queried with the base fields, which matches the shape
        // returned by loadReviewObjectsByIds.
        DynamicObject[] baseInfoObjs = new HRBaseServiceHelper("oatr_reviewobject").queryOriginalArray(
                SELECT_FIELDS_BASE,
                new QFilter[]{idFilter});
        return baseInfoObjs != null ? baseInfoObjs : new DynamicObject[0];
    }

    /**
     * 判断评议对象是否未定位：
     * 映射后分录无任何行，或所有行 mapbeforevalue 均为空，则视为未定位；任一行有值则视为已定位
     *
     * @param reviewObj 评议对象 DynamicObject
     * @return true-未定位；false-已定位
     */
    private boolean isNotLocated(DynamicObject reviewObj) {
        // A null object counts as not located.
        if (reviewObj == null) {
            return true;
        }
        DynamicObjectCollection mapEntries = reviewObj.getDynamicObjectCollection("entryentity_mapbefore");
        if (mapEntries == null || mapEntries.isEmpty()) {
            return true;
        }
        // The first non-empty value ends the loop. For example, the values "", null, "2,3" return
        // false at the third row.
        for (DynamicObject entry : mapEntries) {
            String mapValue = entry.getString("mapbeforevalue");
            if (HRStringUtils.isNotEmpty(mapValue)) {
                return false;
            }
        }
        return true;
    }

    // ================================
    // 保存评议数据
    // ================================

    /**
     * 处理自定义控件回传的保存事件（eventName="saveData"），保存评议数据到数据库。
     *
     * <p>逐行保存评语、发展方向、维度及评议项等数据，并重算映射后分录；
     * 处理完成后提示保存成功，并重新加载数据推送给自定义控件。</p>
     *
     * @param rowsJson 前端回传的评议数据（JSON格式，形如 { rows: [...] }）
     */
    @SuppressWarnings("unchecked")
    private void saveReviewObjectData(String rowsJson) {

        // An empty payload returns with no notification and no reload.
        if (HRStringUtils.isEmpty(rowsJson)) {
            return;
        }

        // 第一层解析：从外层对象中提取 rows 数组
        Map<String, Object> payload = JSON.parseObject(rowsJson, new TypeReference<Map<String, Object>>() {}, new Feature[0]);
        // A payload without rows is ignored.
        Object rowsObj = payload.get("rows");
        if (rowsObj == null) {
            return;
        }

        // 第二层解析：rows 重新序列化后按 List<Map> 强类型解析
        List<Map<String, Object>> rows = JSON.parseObject(
                JSON.toJSONString(rowsObj),
                new TypeReference<List<Map<String, Object>>>() {},
                new Feature[0]);
        // An empty rows array saves nothing and shows no notification.
        if (rows.isEmpty()) {
            return;
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object activityIdParam = parameter.getCustomParam("activityId");
        // Without an activity, nothing can be checked for ownership, so the whole save is skipped
        // silently.
        if (activityIdParam == null) {
            return;
        }
        long activityIdLong = Long.parseLong(String.valueOf(activityIdParam));

        // 表格加载时 reviewObjId 以字符串存入行数据，此处用 toString() 读取后解析
        // 逐行处理保存
        for (Map<String, Object> row : rows) {
            // A row without reviewObjId is skipped, while the other rows still save.
            String reviewObjIdStr = row.get("reviewObjId") != null ? row.get("reviewObjId").toString() : null;
            if (HRStringUtils.isEmpty(reviewObjIdStr)) {
                continue;
            }
            // Each row is saved by its own saveOne. If a later row throws, the earlier rows remain
            // saved, and the notification and reload do not run.
            long reviewObjId = Long.parseLong(reviewObjIdStr);
            saveReviewObjectRow(activityIdLong, reviewObjId, row);
        }

        // 提示保存成功
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "ActProcessListPlugin_1", "tdc-oatr-formplugin"));
        // 重新加载评议对象数据，刷新表格回显
        loadReviewObjectData();
    }

    /**
     * 保存单个评议对象行的评议数据：
     * 保存个人小结/发展计划（advantage/disadvantage/devdirection/otherdirection/devplanexp）、
     * 评议维度及评议项（若前端提供dims），并重算映射后分录。
     * 评议对象不存在时直接跳过。
     *
     * @param activityId  评议活动ID
     * @param reviewObjId 评议对象ID
     * @param rowData     前端回传的当前行数据（含advantage/disadvantage及可选的dims明细）
     */
    private void saveReviewObjectRow(long activityId, long reviewObjId, Map<String, Object> rowData) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        // 仅处理属于当前评议活动的评议对象
        DynamicObject[] ownedObjs = helper.query("id", new QFilter[]{
                new QFilter("id", "=", reviewObjId),
                new QFilter("reviewactivity", "=", activityId)});
        // Objects that do not belong to this activity are skipped without an error.
        if (ownedObjs == null || ownedObjs.length == 0) {
            return;
        }
        // 全量查询，保留完整分录用于后续读写
        DynamicObject reviewObj = helper.queryOne(SELECT_FIELDS_ENTRIES, reviewObjId);
        // The object is re-read with all three entries, because the entries are rebuilt in memory
        // before saving.
        if (reviewObj == null) {
            return;
        }

        // 1. 个人小结（advantage/disadvantage 从前端获取）
        reviewObj.set("advantage", rowData.get("advantage"));
        // The values from the front end overwrite the stored ones as sent, including null.
        reviewObj.set("disadvantage", rowData.get("disadvantage"));

        // 2. 发展计划（devdirection/otherdirection/devplanexp 从前端获取）
        Object devdirection = rowData.get("devdirection");
        // The direction is stored as received, either as a DynamicObject or as a plain code.
        reviewObj.set("devdirection", devdirection);
        // 仅当发展方向选"其他"时才保存otherdirection，否则置空
        String otherdirection = DevDirectionEnum.OTHER.getCode().equals(getDevDirectionCode(devdirection))
                && rowData.get("otherdirection") != null ? String.valueOf(rowData.get("otherdirection")) : "";
        // Only the "other" code keeps the free-text direction. Any other choice clears it to "".
        reviewObj.set("otherdirection", otherdirection);
        reviewObj.set("devplanexp", rowData.get("devplanexp"));

        // 3. 更新评议维度/评议项分录（若前端回传了dims）
        Object dimsObj = rowData.get("dims");
        // Without dims, the existing dimension and evaluation item entries stay as they are, and
        // the map position is still recomputed from them.
        if (dimsObj != null) {
            // 先序列化为 JSON 字符串，再按 DimConfigBO 解析
            List<DimConfigBO> dims = JSON.parseArray(JSON.toJSONString(dimsObj), DimConfigBO.class);
            // The dimension entry is rebuilt first, because calcAndWriteMapBefore reads its
            // values. Both calls clear their entries before writing.
            updateDimensionEntry(reviewObj, dims);
            updateDimEvalEntry(reviewObj, dims);
        }

        // 4. 按最新维度分录值重算并回写映射后分录
        calcAndWriteMapBefore(reviewObj, activityId, reviewObjId);

        // 5. 执行保存
        helper.saveOne(reviewObj);
    }

    /**
     * 更新评议项分录（entryentity_dimeval）：dims 中每条有 dimId 和 evalItemId 的记录对应一行。
     * 清空既有行后按 dims 全量重建。
     *
     * @param reviewObj 评议对象动态实体
     * @param dims      评议维度/评议项数据列表
     */
    private void updateDimEvalEntry(DynamicObject reviewObj, List<DimConfigBO> dims) {
        // 写入： 评议项分录
        DynamicObjectCollection dimEvalEntry = reviewObj.getDynamicObjectCollection("entryentity_dimeval");
        // 写入前全量清空既有行（保存语义为全量覆盖），再按 dims 中每条有 evalItemId 的记录新增
        dimEvalEntry.clear();
        // Both helpers only create empty objects carrying an ID, which serve as references in the
        // entry rows.
        HRBaseServiceHelper reviewDimHelper = new HRBaseServiceHelper("oatr_reviewdimension");
        HRBaseServiceHelper evaItemHelper = new HRBaseServiceHelper("oatr_evaitem");
        // Every dims element that has both IDs becomes one row. Duplicate pairs produce duplicate
        // rows.
        for (DimConfigBO dim : dims) {
            String dimId = dim.getDimId();
            // evalItemId 为空表示该维度无评议项，跳过不新增
            String evalItemId = dim.getEvalItemId();
            // Dims without a dimension ID are skipped, and so are dims without an item ID.
            if (HRStringUtils.isEmpty(dimId)) {
                continue;
            }

            if (HRStringUtils.isEmpty(evalItemId)) {
                continue;
            }
            // The row is added only after both ID checks pass, so no partial rows are created.
            DynamicObject row = dimEvalEntry.addNew();
            // evaldim：评议项所属维度
            DynamicObject evaldimDO = reviewDimHelper.generateEmptyDynamicObject();
            // A non-numeric ID throws NumberFormatException and aborts the save of this object.
            evaldimDO.set("id", Long.parseLong(dimId));
            row.set("evaldim", evaldimDO);
            // dimevalitem：评议项
            DynamicObject dimevalitemDO = evaItemHelper.generateEmptyDynamicObject();
            dimevalitemDO.set("id", Long.parseLong(evalItemId));
            row.set("dimevalitem", dimevalitemDO);
            // dimevalvalue：评议项评议值
            row.set("dimevalvalue", dim.getEvalValue());
        }
    }

    /**
     * 更新评议维度分录（entryentity_dimension）：清空既有行后按 dims 重建。
     * 若维度下有评议项明细，则按「评议值 × 权重/100」加权求和（权重无效时按原值计入），
     * 按维度配置的小数位数四舍五入后作为 dimensionvalue 和 dimorigvalue；
     * 否则沿用 dims 中的 dimensionvalue / dimorigvalue。两者都为空的维度不写入。
     *
     * @param reviewObj 评议对象动态实体
     * @param dims      评议维度/评议项数据列表
     */
    private void updateDimensionEntry(DynamicObject reviewObj, List<DimConfigBO> dims) {
        // 写入： 评议维度分录
        DynamicObjectCollection dimEntry = reviewObj.getDynamicObjectCollection("entryentity_dimension");
        // 写入前全量清空既有行（保存语义为全量覆盖），再按 dims 中每个维度重新计算加权总分并新增
        dimEntry.clear();

        // 遍历每个维度（取 dimId 作为维度 ID）
        for (DimConfigBO dim : dims) {
            String dimId = dim.getDimId();
            // A dimension without an ID is skipped.
            if (HRStringUtils.isEmpty(dimId)) {
                continue;
            }
            long dimIdLong = Long.parseLong(dimId);

            // These values from the front end are used when no item scores can be computed.
            String dimensionValue = dim.getDimensionvalue();
            String dimOrigValue = dim.getDimorigvalue();
            List<EvalDetailItemBO> evalDetailItems = dim.getEvalDetailItems();

            // Example: the items 80 with weight 60 and 90 with weight 40 give 48 + 36 = 84. With
            // one decimal place this is 84.0, which stripTrailingZeros turns into "84".
            if (evalDetailItems != null && !evalDetailItems.isEmpty()) {
                BigDecimal total = BigDecimal.ZERO;
                boolean hasValue = false;
                // 遍历当前维度下所有评议项，按「评议值 × 权重/100」加权求和
                for (EvalDetailItemBO item : evalDetailItems) {
                    String evalValue = item.getDimevalvalue();
                    // Empty values and values that cannot be parsed are ignored and do not set
                    // hasValue.
                    if (HRStringUtils.isEmpty(evalValue)) {
                        continue;
                    }


                    // 评议值解析为 BigDecimal，无法解析时跳过
                    BigDecimal score = parseBigDecimal(evalValue);
                    if (score == null) {
                        continue;
                    }
                    // hasValue marks that at least one item supplied a number, so the computed
                    // total replaces the values sent.
                    hasValue = true;
                    // 权重为百分比；缺失时为0
                    String weightStr = item.getWeight();
                    // A weight that is missing, unparseable, zero or negative adds the raw score
                    // unchanged. For example, 85.5 at 30 plus 70 without a weight gives 25.65 + 70
                    // = 95.65.
                    BigDecimal weight = HRStringUtils.isNotEmpty(weightStr)? parseBigDecimal(weightStr) : BigDecimal.ZERO;
                    if (weight != null && weight.compareTo(BigDecimal.ZERO) > 0) {
                        // 加权分值 = 评议值 × 权重 / 100
                        total = total.add(score.multiply(weight).divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                    } else {
                        // 权重无效时按原值计入
                        total = total.add(score);
                    }
                }

                // 至少有一个有效值时，维度总评值取加权求和结果，并按维度配置保留对应小数位
                if (hasValue) {
                    // With decimal places "1", 95.65 rounds HALF_UP to 95.7. toPlainString keeps
                    // 100 as "100" rather than "1E+2" after stripping zeros.
                    int scale = parseDecimalPlaces(dim.getDecimalPlaces());
                    dimensionValue = total.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                    // The computed total also overwrites the original value, so both fields hold
                    // the same number.
                    dimOrigValue = dimensionValue;
                }
            }

            // 维度值与原始值都为空时不写入
            if (HRStringUtils.isEmpty(dimensionValue) && HRStringUtils.isEmpty(dimOrigValue)) {
                // A dimension with neither value gets no row.
                continue;
            }
            DynamicObject newRow = dimEntry.addNew();
            // A reference object carrying only the dimension ID links the row to its dimension.
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("oatr_reviewdimension");
            DynamicObject dimDO = dimHelper.generateEmptyDynamicObject();
            dimDO.set("id", dimIdLong);
            newRow.set("dimension", dimDO);
            newRow.set("dimensionvalue", dimensionValue);
            newRow.set("dimorigvalue", dimOrigValue);
        }
    }

    /**
     * 按维度ID -> 评议值映射构造 personDimensionData，调用
     * ReviewTalentMapConfigApplicationService.getTalentMapGridPosition 计算映射图落位，
     * 将结果重写到 entryentity_mapbefore 分录（每个映射图一行：
     * mapbeforekey=映射图ID，mapbeforevalue=位置值）。
     * 维度分录为空或无有效维度值时不做处理。
     *
     * @param reviewObj    评议对象动态实体（已写入维度分录）
     * @param activityId   评议活动ID
     * @param reviewObjId  评议对象ID（personDimensionData 的key需为String）
     */
    private void calcAndWriteMapBefore(DynamicObject reviewObj, long activityId, long reviewObjId) {
        // 维度ID -> 评议值 映射
        DynamicObjectCollection dimEntry = reviewObj.getDynamicObjectCollection("entryentity_dimension");
        // An empty dimension entry returns before the mapping entry is cleared, so any existing
        // position rows are kept.
        if (dimEntry == null || dimEntry.isEmpty()) {
            return;
        }
        Map<Long, Object> dimValueMap = Maps.newHashMapWithExpectedSize(dimEntry.size());
        for (DynamicObject row : dimEntry) {
            long dimId = row.getLong("dimension.id");
            // 优先取 dimensionvalue，无则取 dimorigvalue
            String dimValue = row.getString("dimensionvalue");
            // An empty dimensionvalue falls back to dimorigvalue.
            if (HRStringUtils.isEmpty(dimValue)) {
                dimValue = row.getString("dimorigvalue");
            }
            // Only dimensions with a positive ID and a value are sent for positioning.
            if (dimId > 0 && HRStringUtils.isNotEmpty(dimValue)) {
                dimValueMap.put(dimId, dimValue);
            }
        }
        // Without any usable value, the method returns, again leaving the old mapping rows in
        // place.
        if (dimValueMap.isEmpty()) {
            return;
        }

        // personDimensionData：String(reviewObjId) -> {维度ID -> 评议值}
        Map<String, Map<Long, Object>> personDimensionData = Maps.newHashMapWithExpectedSize(1);
        // Only this one object is placed, keyed by its ID as a string.
        personDimensionData.put(String.valueOf(reviewObjId), dimValueMap);

        ReviewTalentMapConfigApplicationService mapConfigService = new ReviewTalentMapConfigApplicationService();
        // 返回 Map<String(reviewObjId), Map<Long(映射图ID), String(位置值)>>
        Map<String, Map<Long, String>> talentMapGridPosition = mapConfigService.getTalentMapGridPosition(
                personDimensionData,Long.valueOf(activityId));

        // 重写映射后分录：清空既有行，按返回的每个映射图各新增一行
        DynamicObjectCollection mapEntry = reviewObj.getDynamicObjectCollection("entryentity_mapbefore");
        // The entry is cleared before the result is checked. If no position comes back, the entry
        // stays empty and isNotLocated treats the object as not located.
        mapEntry.clear();
        Map<Long, String> positionInfo = talentMapGridPosition.get(String.valueOf(reviewObjId));
        if (positionInfo == null || positionInfo.isEmpty()) {
            return;
        }
        // Each map in the result adds one row.
        positionInfo.forEach((mapId, positionValue) -> {
            // Empty positions are skipped, so a map without a position gets no row.
            if (HRStringUtils.isEmpty(positionValue)) {
                return;
            }
            DynamicObject mapRow = mapEntry.addNew();
            // mapbeforekey：映射图ID
            mapRow.set("mapbeforekey", mapId);
            // mapbeforevalue：映射图位置值
            mapRow.set("mapbeforevalue", positionValue);
        });
    }


    /**
     * 将小数位编码解析为小数位数（"1"/"2"/"3"，其他值返回0）
     *
     * @param decimalPlacesStr 小数位编码
     * @return 小数位数
     */
    private int parseDecimalPlaces(String decimalPlacesStr) {
        // A null code means zero decimal places.
        if (decimalPlacesStr == null) {
            return 0;
        }
        // The code is trimmed first. " 2 " gives 2, while "4" and "" give 0.
        switch (decimalPlacesStr.trim()) {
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

    /**
     * 将字符串解析为 BigDecimal，用于保存时维度加权计算。
     *
     * @param value 待解析的值
     * @return 解析后的 BigDecimal，为空或无法解析时返回 null
     */
    private BigDecimal parseBigDecimal(String value) {
        // An empty value returns null without logging.
        if (HRStringUtils.isEmpty(value)) {
            return null;
        }
        try {
            // BigDecimal also accepts exponent notation, so "1e2" parses as 100.
            BigDecimal result = new BigDecimal(value);
            return result;
        } catch (NumberFormatException exp) {
            // Text that cannot be parsed is logged with its value and returns null. Callers treat
            // null as a missing score or weight.
            LOG.error("parseBigDecimal###value:{}", value, exp);
            return null;
        }
    }


    /**
     * 从发展方向值中提取code：
     * DynamicObject 取 enumvalue，其他值取字符串形式，null 返回空串。
     */
    private String getDevDirectionCode(Object devdirectionObj) {
        // A null direction gives "", which never equals the "other" code.
        if (devdirectionObj == null) {
            return "";
        }
        // A reference object supplies its enumvalue field as the code.
        if (devdirectionObj instanceof DynamicObject) {
            return ((DynamicObject) devdirectionObj).getString("enumvalue");
        }
        // Any other value is used in its string form as the code.
        return String.valueOf(devdirectionObj);
    }


}
