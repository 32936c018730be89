/*
 * Drives the superior-evaluation questionnaire page, which has a list of review objects assigned
 * to the current user and a custom control that shows the questionnaire for one object, or a batch
 * control for all of them. On bind it caches the dimension configs, the map entries and a
 * percent-axis flag in the page cache, fills the list, and pushes one object's saved answers to
 * the control through setData. Every save, submit, row switch or mode switch is a round trip: the
 * plugin sends a "get…" event, and the control answers in customEvent with JSON. The page-cache
 * keys currObjId, nextReviewObjId and pendingSwitchMode record which round trip is in flight.
 * Answers are written to oatr_evaquestion with dimension totals and map positions recomputed;
 * submit also copies them to oatr_reviewobject and marks it evaluated.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.bo.DimConfigBO;
import kd.tdc.oatr.common.bo.EvalDetailItemBO;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.DevDirectionEnum;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.common.enums.TotalRuleEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 盘点评估 - 问卷调查页面插件
 *
 * <p>展示评估名单（左侧）和问卷详情（右侧交互页面）</p>
 * <p>点击评估名单行 → 切换当前评估对象 → 加载对应问卷调查数据</p>
 */
public final class ReviewEvalQuestionPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ReviewEvalSupport {

    /**
     * Shared logger; written to when a map key in evaques_map cannot be parsed as a long, and when
     * an evaluation value is not a plain number.
     */
    private static final Log LOG = LogFactory.getLog(ReviewEvalQuestionPlugin.class);

    /** 工具栏转交按钮标识 */
    private static final String TRANSFER_BTN_KEY = "transfer";

    /**
     * Action id for the transfer popup's close callback; closedCallBack matches on it to show the
     * success tip and reload the current evaluation mode.
     */
    private static final String TRANSFER_CALLBACK = "transferCallback";

    /** 工具栏查看盘点地图按钮标识 */
    private static final String VIEW_MAP_BTN_KEY = "previewmap";

    /** 只看未评估复选框标识 */
    private static final String NOT_RATED_CHK_KEY = "notratedchk";

    /** 评估模式选择标识 */
    private static final String EVAL_MODE_SELECT_KEY = "evamodeselect";

    /** 单人评估模式按钮标识 */
    private static final String SINGLE_EVA_BTN_KEY = "singleeva";

    /** 批量评估模式按钮标识 */
    private static final String BATCH_EVA_BTN_KEY = "batcheva";

    /** 批量评估名单自定义控件标识 */
    private static final String BATCHEVALIST_KEY = "batchevalist";

    /** 评估模式 - 单人评估 */
    private static final String EVAL_MODE_SINGLE = "1";

    /** 评估模式 - 批量评估 */
    private static final String EVAL_MODE_BATCH = "2";

    /** 自定义控件标识 */
    private static final String EVACONTROL_KEY = "evacontrol";

    /** 评估人数标签标识 */
    private static final String EVACOUNT_KEY = "evacount";

    /** 当前评估对象ID */
    public static final String CURR_OBJ_ID = "currObjId";

    /** 自定义事件 - 获取变化的数据 */
    private static final String CUSTOM_EVENT_GET_CHANGE_DATA = "getChangeData";

    /** 自定义事件 - 切换数据（控件向容器发送数据） */
    private static final String CUSTOM_EVENT_CHANGE_DATA = "changeData";

    /** 自定义事件 - 获取保存数据 */
    private static final String CUSTOM_EVENT_GET_SAVE_DATA = "getSaveData";

    /** 自定义事件 - 保存数据（控件向容器发送数据） */
    private static final String CUSTOM_EVENT_SAVE_DATA = "saveData";

    /** 自定义事件 - 获取提交数据 */
    private static final String CUSTOM_EVENT_GET_SUBMIT_DATA = "getSubmitData";

    /** 自定义事件 - 提交数据（控件向容器发送数据） */
    private static final String CUSTOM_EVENT_SUBMIT_DATA = "submitData";

    /** 缓存键 - 下一个将要显示的评估对象ID */
    private static final String CACHE_NEXT_REVIEW_OBJ_ID = "nextReviewObjId";

    /** 缓存键 - 待切换的评估模式（保存后自动执行模式切换） */
    private static final String CACHE_PENDING_SWITCH_MODE = "pendingSwitchMode";

    /** 缓存键 - 维度配置列表 */
    private static final String CACHE_DIM_SCHEME_LIST = "dimSchemeList";

    /** 缓存键 - 问卷调查配置（JSON字符串，空字符串表示null） */
    private static final String CACHE_QUESTIONNAIRE_CONFIG = "questionnaireConfig";

    /** 缓存键 - 盘点地图预计算数据 */
    private static final String CACHE_MAP_ENTRIES = "mapEntries";

    /**
     * 获取当前插件类实例
     */
    @Override
    public HRDynamicFormBasePlugin self() {
        // Hands this plugin to the ReviewEvalSupport contract, typed as the
        // HRDynamicFormBasePlugin base class.
        return this;
    }

    /**
     * 从页面参数获取活动ID
     */
    @Override
    public long getActivityId() {
        // The custom parameter may arrive as a number or a string, so it goes through
        // String.valueOf before parsing; a non-numeric value throws NumberFormatException.
        Object activityId = getView().getFormShowParameter().getCustomParam("activityId");
        // A missing activityId yields 0L instead of failing; pushCountUpdate passes this value on
        // to the count loaders.
        return activityId != null ? Long.parseLong(String.valueOf(activityId)) : 0L;
    }

    /**
     * 打开页面前，动态设置页面标题
     * 预览模式（isPreview=true）下固定显示「2024年集团总部人才盘点活动」
     * 正式模式下根据活动ID查询活动名称动态设置
     *
     * @param e 预打开表单事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base preOpenForm runs first so the caption set below is the last one written.
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // 检查是否为预览模式
        if ("true".equals(formShowParameter.getCustomParam("isPreview"))) {
            // Preview mode uses a fixed localized caption and returns before any database lookup,
            // so no activity record is needed.
            formShowParameter.setCaption(ResManager.loadKDString(
                    "2024年集团总部人才盘点活动", "ReviewEvalQuestionPlugin_1", "tdc-oatr-formplugin"));
            return;
        }
        // activityName stays empty when the parameter or the activity record is missing; the
        // caption template is still filled, just with an empty name.
        Object activityId = formShowParameter.getCustomParam("activityId");
        String activityName = "";
        if (activityId != null) {
            // Only the name field is read, by primary key, through a read-only original query.
            DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity")
                    .queryOriginalOne("name", Long.parseLong(String.valueOf(activityId)));
            if (activity != null) {
                activityName = activity.getString("name");
            }
        }
        formShowParameter.setCaption(ResManager.loadKDString(
                "{0}的盘点评估", "ReviewEvalQuestionPlugin_0", "tdc-oatr-formplugin", activityName));
    }

    /**
     * 注册事件监听器
     * - 为entryentity分录注册行点击监听器
     * - 为工具栏按钮注册点击事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // The row listener must be on the grid before any click, because entryRowClick is what
        // starts the save-before-switch round trip.
        super.registerListener(e);
        // 为entryentity注册行点击事件
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Left-list row clicks reach entryRowClick, which reads the clicked row's reviewobject
        // reference by row index.
        entryGrid.addRowClickListener(this);
        // 注册工具栏按钮点击事件
        addItemClickListeners("toolbarap");
        // 注册单人评估/批量评估按钮点击事件
        addClickListeners(SINGLE_EVA_BTN_KEY, BATCH_EVA_BTN_KEY);
    }

    /**
     * 预览模式 - 控制UI元素显隐，隐藏容器级按钮（保留控件内自有按钮）
     * <p>隐藏：工具栏、评估名单、单人/批量评估按钮</p>
     * <p>保留：问卷调查区域（含控件内自有按钮）</p>
     */
    private void handlePreviewMode() {
        // Hides every container-level region: the list, the batch area, the empty-state panel, the
        // mode buttons and the toolbar. Buttons rendered inside the questionnaire control are
        // untouched.
        getView().setVisible(false,
                "pageflex", "batchflex", "nodataflex", "entryflex",
                "singleeva", "batcheva", "toolbarap");
        // quesflex is switched on explicitly, so in preview the questionnaire area is always
        // shown.
        getView().setVisible(true, "quesflex");
    }

    /**
     * 数据绑定之前，初始化数据
     * 预览模式下走独立分支
     * 正式模式下加载活动名称、维度配置列表（缓存）
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs once before the first bind; everything the later handlers read from the page cache
        // is first written here.
        super.beforeBindData(e);

        // The same parameter object is read for the preview flag and for activityId.
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // 检查是否为预览模式
        if ("true".equals(formShowParameter.getCustomParam("isPreview"))) {
            // Preview returns early, so the page cache keys (dim list, map entries, percent flag)
            // are never filled; the lazy getters rebuild on demand if they are ever reached.
            handlePreviewMode();
            handlePreviewBindData(formShowParameter);
            return;
        }

        // Without an activityId nothing is bound: no labels, no cache and no list, and the mode
        // buttons keep their design-time state.
        Object activityId = formShowParameter.getCustomParam("activityId");
        if (activityId == null) {
            return;
        }
        // Parsed once here and passed down, since buildDimSchemeList, buildMapEntries and
        // isAllMapAxesPercent all need the long value.
        long activityIdLong = Long.parseLong(String.valueOf(activityId));

        // 查询活动名称和编码
        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity")
                .queryOriginalOne("number,name", activityIdLong);
        // The header labels are set only when the activity exists; otherwise they keep their
        // design-time text.
        if (activity != null) {
            Label activeNumLabel = getView().getControl("activenum");
            activeNumLabel.setText(activity.getString("number"));
            Label activeNameLabel = getView().getControl("activename");
            activeNameLabel.setText(activity.getString("name"));
        }

        // 构建并缓存维度配置列表
        List<DimConfigBO> dimSchemeList = buildDimSchemeList(activityIdLong);
        // Serialized to Base64 so later requests can rebuild the list through
        // getOrBuildDimSchemeList. Every read deserializes from this string, so values filled in
        // for one review object are not carried into the cached copy.
        getPageCache().put(CACHE_DIM_SCHEME_LIST, SerializationUtils.serializeToBase64(dimSchemeList));

        // 预构建盘点地图数据缓存
        List<Map<String, Object>> mapEntries = buildMapEntries(activityIdLong);
        // Read back only by loadBatchEvaControl; calcAndSaveEvaquesMap and batchSyncToReviewObject
        // call buildMapEntries again instead of using this cache.
        getPageCache().put(CACHE_MAP_ENTRIES, SerializationUtils.serializeToBase64(mapEntries));

        // 检查盘点地图所有轴是否均为百分比类型，全百分比类型时隐藏查看盘点地图按钮
        boolean allMapAxesPercent = isAllMapAxesPercent(activityIdLong);
        // Hidden only when every map has at least one percent axis; see isAllMapAxesPercent for
        // the exact rule.
        if (allMapAxesPercent) {
            // Only the toolbar map button is hidden here; updateToolbarByEvalStatus re-applies
            // this same flag each time an object is selected.
            getView().setVisible(false, VIEW_MAP_BTN_KEY);
        }
        // Stored as the text "true" or "false". updateToolbarByEvalStatus reads it with
        // Boolean.parseBoolean, so a missing key counts as false and the map button stays visible.
        getPageCache().put("allMapAxesPercent", String.valueOf(allMapAxesPercent));

        // 初始化评估模式为单人评估按钮样式
        updateEvalModeBtnStyle(SINGLE_EVA_BTN_KEY);

        // 加载评估名单并选中行
        refreshNavEntry();
    }

    /**
     * 预览模式的数据绑定
     * 从客户端参数提取问卷调查配置JSON，调控件setData渲染问卷
     * 综合评估区域根据配置控制显隐/编辑/必填
     *
     * @param formShowParameter 表单打开参数
     */
    private void handlePreviewBindData(FormShowParameter formShowParameter) {
        // 从formShowParameter中提取客户端传入的数据，直接调控件setData渲染
        loadPreviewData(formShowParameter);

        // 解析配置数据，用于控制综合评估区域
        String configDataJson = (String) formShowParameter.getCustomParam("configData");
        // configItems stays null when no config was passed; controlComprehensiveArea then finds no
        // item and hides all four comprehensive areas.
        List<QuestionnaireConfigItem> configItems = null;
        // The same configData JSON is also parsed in loadPreviewData; here it only drives the
        // comprehensive-area switches.
        if (HRStringUtils.isNotEmpty(configDataJson)) {
            // Anonymous TypeReference subclass keeps the generic element type so fastjson builds
            // QuestionnaireConfigItem objects, not maps.
            configItems = JSON.parseObject(configDataJson,
                    new TypeReference<List<QuestionnaireConfigItem>>() {
                    });
        }
        // 根据问卷调查配置控制综合评估区域
        controlComprehensiveArea(configItems);
    }

    /**
     * 加载预览数据
     * 从formShowParameter中提取维度数据和配置数据，直接调控件setData渲染问卷
     *
     * @param formShowParameter 表单打开参数，包含dimSchemeData和configData
     */
    private void loadPreviewData(FormShowParameter formShowParameter) {
        // Both parameters are cast directly to String, so any other runtime type throws
        // ClassCastException.
        String dimSchemeDataJson = (String) formShowParameter.getCustomParam("dimSchemeData");
        // Used for two things below: hiding dimensions, and the filtered config handed to the
        // control.
        String configDataJson = (String) formShowParameter.getCustomParam("configData");

        // Without dimension data nothing is pushed to the control. The caller still applies the
        // comprehensive-area config afterwards.
        if (HRStringUtils.isEmpty(dimSchemeDataJson)) {
            return;
        }

        // 解析维度配置数据
        List<Map<String, Object>> dimSchemeList = JSON.parseObject(dimSchemeDataJson,
                new TypeReference<List<Map<String, Object>>>() {
                });

        // 解析问卷调查配置（用于过滤隐藏的维度字段）
        List<QuestionnaireConfigItem> configItems = null;
        // An empty config means no dimension is hidden, because findConfigItemByDimId then returns
        // null for every dimension.
        if (HRStringUtils.isNotEmpty(configDataJson)) {
            configItems = JSON.parseObject(configDataJson,
                    new TypeReference<List<QuestionnaireConfigItem>>() {
                    });
        }

        // 查询评估方案完整信息
        EvaluationSchemeQueryService schemeQueryService = new EvaluationSchemeQueryService();

        // 构建dimList：补充评估配置信息、过滤隐藏维度
        List<Map<String, Object>> dimDataList = new ArrayList<>(dimSchemeList.size());
        // Each dimension is copied into a new map, so the parsed input list is never changed.
        for (Map<String, Object> dimInfo : dimSchemeList) {
            // dimId must be a JSON string; a numeric dimId in the payload would throw
            // ClassCastException on this cast.
            String dimId = (String) dimInfo.get("dimId");
            // 从配置数据中查找该维度的显隐状态
            QuestionnaireConfigItem configItem = findConfigItemByDimId(configItems, dimId);
            // Only an explicit config item with isShow false drops a dimension; dimensions that
            // have no config item are kept and shown.
            if (configItem != null && !configItem.isShow()) {
                // 该维度设置为不显示，跳过
                continue;
            }
            // 复制基础维度信息
            Map<String, Object> dimData = new HashMap<>(dimInfo);

            // 补充评估配置信息
            String schemeIdStr = (String) dimInfo.get("schemeId");
            // Scheme details are added only when the dimension carries a non-empty schemeId;
            // without one the control gets just the client-supplied fields.
            if (HRStringUtils.isNotEmpty(schemeIdStr)) {
                // A schemeId that is not numeric throws NumberFormatException and aborts the whole
                // preview load.
                long schemeIdLong = Long.parseLong(schemeIdStr);
                // One service call per dimension; a null result leaves the dimension without
                // evalType, grades or limits.
                Map<String, Object> schemeFullData = schemeQueryService.getSchemeFullDataForPreview(schemeIdLong);
                // The copied fields overwrite any same-named keys the client sent, except
                // dataSource, which is handled below.
                if (schemeFullData != null) {
                    dimData.put("evalType", schemeFullData.get("evalType"));
                    dimData.put("dimEvalMethod", schemeFullData.get("dimEvalMethod"));
                    dimData.put("totalRule", schemeFullData.get("totalRule"));
                    dimData.put("decimalPlaces", schemeFullData.get("decimalPlaces"));
                    dimData.put("scoreLower", schemeFullData.get("scoreLower"));
                    dimData.put("scoreUpper", schemeFullData.get("scoreUpper"));
                    dimData.put("gradeOptions", schemeFullData.get("gradeOptions"));
                    dimData.put("evalDetailItems", schemeFullData.get("evalDetailItems"));
                    // 数据来源：优先使用客户端传入的值，如果为空则使用从数据库查询到的值
                    if (HRStringUtils.isEmpty((String) dimData.get("dataSource"))) {
                        // The scheme map uses the lower-case key datasource while the control
                        // reads dataSource; the value is used only when the client did not send
                        // one.
                        dimData.put("dataSource", schemeFullData.get("datasource"));
                    }
                }
            }

            // The list keeps the client's dimension order, minus the hidden entries.
            dimDataList.add(dimData);
        }

        // 过滤配置数据：只保留维度字段显隐配置，去除综合评估区域配置
        String filteredConfig = HRStringUtils.isEmpty(configDataJson) ? "" : filterDimensionConfigOnly(configDataJson);

        // 构造控件数据Map，直接调控件setData
        Map<String, Object> ctlProps = new HashMap<>(4);
        // dimList carries the enriched dimensions; the two config keys both get the same filtered
        // JSON, so the control sees no comprehensive-area items.
        ctlProps.put("dimList", dimDataList);
        ctlProps.put("configDataJson", filteredConfig);
        ctlProps.put("questionnaireConfig", filteredConfig);

        // Preview pushes everything in one setData call; there is no editable flag, and no "times"
        // key as the normal load has.
        CustomControl evacontrol = getView().getControl(EVACONTROL_KEY);
        // From here on the control renders on its own; preview never starts the save or submit
        // round trips.
        evacontrol.setData(ctlProps);
    }

    /**
     * 根据问卷调查配置控制综合评估区域（flexpanelap61）
     * 控制四个综合评估区域的显隐、编辑状态和必填
     * - flexpanelap10：优势特长/不足之处（refId=1）
     * - flexpanelap9：发展方向（refId=2）
     * - topoolflex：储备池分录（refId=3）
     * - toechelonflex：继任梯队分录（refId=4）
     *
     * @param configItems 问卷调查配置列表
     */
    private void controlComprehensiveArea(List<QuestionnaireConfigItem> configItems) {
        // 查找四个综合评估区域的配置
        QuestionnaireConfigItem strengthConfig = findComprehensiveConfigItem(configItems, "1");
        // refId "2" is the development-direction block; "3" and "4" below are the pool and echelon
        // entries, matching the panels in the method doc.
        QuestionnaireConfigItem devDirConfig = findComprehensiveConfigItem(configItems, "2");
        QuestionnaireConfigItem poolConfig = findComprehensiveConfigItem(configItems, "3");
        QuestionnaireConfigItem echelonConfig = findComprehensiveConfigItem(configItems, "4");

        // 判断显隐状态
        boolean showStrength = strengthConfig != null && strengthConfig.isShow();
        // A missing item and an item with isShow false both hide the block; nothing is visible by
        // default.
        boolean showDevDirection = devDirConfig != null && devDirConfig.isShow();
        boolean showTalentPool = poolConfig != null && poolConfig.isShow();
        boolean showSuccession = echelonConfig != null && echelonConfig.isShow();

        // 控制子面板显隐
        getView().setVisible(showStrength, "flexpanelap10");
        // Each sub-panel is toggled independently; the outer panel flexpanelap61 is handled after
        // all four.
        getView().setVisible(showDevDirection, "flexpanelap9");
        getView().setVisible(showTalentPool, "topoolflex");
        getView().setVisible(showSuccession, "toechelonflex");

        // 四个区域全不显示时整体不显示
        boolean showComprehensiveArea = showStrength || showDevDirection || showTalentPool || showSuccession;
        // Example: only refId "1" shown gives showComprehensiveArea = true; all four hidden or
        // null config hides flexpanelap61 completely.
        getView().setVisible(showComprehensiveArea, "flexpanelap61");

        // 控制编辑状态
        boolean strengthEditable = strengthConfig != null && strengthConfig.isEditable();
        // Editable needs an explicit item with isEditable; with no config both text fields are
        // disabled as well as hidden.
        getView().setEnable(strengthEditable, "advantage", "disadvantage");

        // Covers the direction choice and the plan text; otherdirection is not switched here and
        // is handled by updateToolbarByEvalStatus.
        boolean devDirEditable = devDirConfig != null && devDirConfig.isEditable();
        getView().setEnable(devDirEditable, "devdirection", "devplanexp");

        // Disabling the entry alone leaves the row operate icons, so setEntryEditable and the
        // button panel below are also needed.
        boolean poolEditable = poolConfig != null && poolConfig.isEditable();
        // setEnable on the entry key blocks cell edits; the next two steps remove the ways of
        // adding and deleting rows.
        getView().setEnable(poolEditable, "topool_entry");
        // Removes the operate column and icon only when not editable; a true value changes
        // nothing.
        setEntryEditable("topool_entry", poolEditable);
        // The add/delete button panel is only ever hidden here, never shown again, so editability
        // cannot come back within the same page.
        if (!poolEditable) {
            getView().setVisible(false, "topool_entry_btnflex");
        }

        // Same three-step lock as the pool entry: disable, strip operate metadata, hide the button
        // panel.
        boolean echelonEditable = echelonConfig != null && echelonConfig.isEditable();
        getView().setEnable(echelonEditable, "toechelon_entry");
        setEntryEditable("toechelon_entry", echelonEditable);
        if (!echelonEditable) {
            getView().setVisible(false, "toechelon_entry_btnflex");
        }

        // 控制必填（通过FieldEdit.setMustInput动态修改）
        boolean strengthMust = strengthConfig != null && strengthConfig.isMustInput();
        // Must-input is applied even when the block is hidden or disabled; it follows only
        // isMustInput of the matching item.
        setComprehensiveFieldMustInput(strengthMust, "advantage", "disadvantage");
        boolean devDirMust = devDirConfig != null && devDirConfig.isMustInput();
        // Pool and echelon entries get no must-input handling; only the four text fields are
        // affected.
        setComprehensiveFieldMustInput(devDirMust, "devdirection", "devplanexp");
    }

    /**
     * 设置分录的可编辑状态
     * 当分录不可编辑时，隐藏操作列和悬浮操作图标
     *
     * @param entryKey 分录标识
     * @param editable 是否可编辑
     */
    private void setEntryEditable(String entryKey, boolean editable) {
        // Acts only on false: true leaves the metadata as it is, so once the operate icon and
        // column are removed they do not return.
        if (!editable) {
            // Two metadata flags; updateControlMetadata merges them into the entry control's
            // client metadata.
            Map<String, Object> entryMeta = new HashMap<>(2);
            entryMeta.put("hasOperateIcon", false);
            entryMeta.put("hasOperateColumn", false);
            getView().updateControlMetadata(entryKey, entryMeta);
        }
    }

    /**
     * 设置综合评估文本字段的必填属性
     * 通过 FieldEdit 控件的 setMustInput 方法动态控制
     *
     * @param mustInput 是否必填
     * @param fieldKeys 字段标识数组
     */
    private void setComprehensiveFieldMustInput(boolean mustInput, String... fieldKeys) {
        // Each key is looked up separately; a key with no FieldEdit control is skipped.
        for (String fieldKey : fieldKeys) {
            FieldEdit fieldEdit = getView().getControl(fieldKey);
            // getControl can return null for an unknown key, so the null check keeps a missing
            // field from failing the loop.
            if (fieldEdit != null) {
                fieldEdit.setMustInput(mustInput);
            }
        }
    }

    /**
     * 从配置列表中查找综合评估条目配置（contentType=2）
     *
     * @param configItems 配置列表
     * @param refId       综合评估类型标识（1/2/3/4）
     * @return 匹配的配置项，未找到返回null
     */
    private QuestionnaireConfigItem findComprehensiveConfigItem(List<QuestionnaireConfigItem> configItems, String refId) {
        // A null or empty list returns null, which every caller reads as hidden, not editable and
        // not required.
        if (configItems == null || configItems.isEmpty()) {
            return null;
        }
        // Returns the first match; later duplicates with the same contentType and refId are
        // ignored.
        for (QuestionnaireConfigItem item : configItems) {
            // contentType "2" marks comprehensive items and "1" marks dimension items; refId is
            // compared as a string.
            if ("2".equals(item.getContentType())
                    && refId.equals(item.getRefId())) {
                return item;
            }
        }
        // No match gives null, and the caller's flags become false.
        return null;
    }

    /**
     * 根据维度ID从配置列表中查找对应配置（contentType=1）
     *
     * @param configItems 配置列表
     * @param dimId       维度ID
     * @return 匹配的配置项，未找到返回null
     */
    private QuestionnaireConfigItem findConfigItemByDimId(List<QuestionnaireConfigItem> configItems, String dimId) {
        // A blank dimId never matches, so a dimension without an id is always shown.
        if (configItems == null || configItems.isEmpty() || HRStringUtils.isEmpty(dimId)) {
            return null;
        }
        // The first dimension item with the same refId wins.
        for (QuestionnaireConfigItem item : configItems) {
            // Only contentType "1" items are dimension configs; a comprehensive item that shares a
            // refId is ignored.
            if ("1".equals(item.getContentType())
                    && dimId.equals(item.getRefId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 过滤配置数据，只保留维度类型配置（contentType=1）
     * 移除综合评估类型配置，避免控件内部误渲染综合评估区域
     *
     * @param configDataJson 原始配置JSON字符串
     * @return 仅包含维度配置的JSON字符串
     */
    private String filterDimensionConfigOnly(String configDataJson) {
        // Parsed a second time so the filtered list can be written back out; malformed JSON throws
        // here.
        List<QuestionnaireConfigItem> configItems = JSON.parseObject(configDataJson,
                new TypeReference<List<QuestionnaireConfigItem>>() {
                });
        // A literal JSON null gives "[]", so the control always receives a JSON array.
        if (configItems == null) {
            return "[]";
        }
        // Order is kept from the input; only contentType "1" items pass.
        List<QuestionnaireConfigItem> dimItems = new ArrayList<>();
        // Items with a null contentType fail the equals check and are dropped.
        for (QuestionnaireConfigItem item : configItems) {
            if ("1".equals(item.getContentType())) {
                dimItems.add(item);
            }
        }
        // Serialized with fastjson defaults, so field names follow QuestionnaireConfigItem's
        // getters.
        return JSON.toJSONString(dimItems);
    }

    /**
     * 刷新评估名单并选中行
     * 优先选中缓存中的当前评估对象，其次选中第一个评估中的对象，并刷新问卷调查区
     */
    private void refreshNavEntry() {
        // Queried fresh on every refresh; already ordered by the database, not by status.
        DynamicObject[] reviewObjs = listReviewObjects();
        // 按评估状态排序：评估中在前，其余在后
        reviewObjs = Arrays.stream(reviewObjs)
                .sorted(Comparator.comparing(obj -> {
                    // Sort key: 0 for evaluating, 1 for everything else. Stream.sorted is stable
                    // for ordered streams, so query order is kept within each group.
                    String status = obj.getString("superevalstatus");
                    // Example: statuses [evaluated, evaluating, evaluated] become [evaluating,
                    // evaluated, evaluated].
                    return SuperEvalStatusEnum.EVALUATING.getCode().equals(status) ? 0 : 1;
                }))
                .toArray(DynamicObject[]::new);
        // 只看未评估：只保留评估中的
        boolean notRatedChk = getModel().getDataEntity().getBoolean("notratedchk");
        // "Only not rated" keeps just evaluating objects; the count label then shows the filtered
        // size.
        if (notRatedChk) {
            // Filtering after sorting keeps the evaluating-first order.
            reviewObjs = Arrays.stream(reviewObjs)
                    .filter(obj -> SuperEvalStatusEnum.EVALUATING.getCode().equals(obj.getString("superevalstatus")))
                    .toArray(DynamicObject[]::new);
        }

        // The label is set before the empty check, so "(0)" is shown even when the list is empty.
        Label evacountLabel = getView().getControl(EVACOUNT_KEY);
        // The count comes from the filtered array, not from the raw query.
        evacountLabel.setText(ResManager.loadKDString("评估名单（{0}）", "ReviewEvalQuestionPlugin_11", "tdc-oatr-formplugin", String.valueOf(reviewObjs.length)));

        // With no rows, only the empty-state panel is shown. Entry rows and CURR_OBJ_ID are left
        // as they were, and nothing is loaded into the control.
        if (reviewObjs.length == 0) {
            getView().setVisible(false,
                    "singleflex", "batchflex",
                    "flexpanelap4", SINGLE_EVA_BTN_KEY, BATCH_EVA_BTN_KEY, "toolbarap");
            getView().setVisible(true, "nodataflex");
            return;
        }

        // The previously hidden regions are restored, since an earlier refresh may have hit the
        // empty case.
        getView().setVisible(false, "nodataflex");
        // singleflex and batchflex are both made visible here; the mode switch decides what the
        // controls inside them show.
        getView().setVisible(true, "singleflex", "batchflex",
                "flexpanelap4", SINGLE_EVA_BTN_KEY, BATCH_EVA_BTN_KEY, "toolbarap");

        // Same control key as in registerListener, fetched here as CardEntry for row selection.
        CardEntry entryGrid = getView().getControl("entryentity");

        // Rows are fully rebuilt each call, so row index i always holds reviewObjs[i];
        // getCurrentRowClickReviewObjId relies on this.
        getModel().deleteEntryData("entryentity");
        // All rows are created first, then filled by index.
        getModel().batchCreateNewEntryRow("entryentity", reviewObjs.length);
        for (int rowIndex = 0; rowIndex < reviewObjs.length; rowIndex++) {
            DynamicObject obj = reviewObjs[rowIndex];
            long reviewObjId = obj.getLong("id");
            // Only the reference is set; the displayed employee fields come through the
            // reference's own properties.
            getModel().setValue("reviewobject", reviewObjId, rowIndex);
        }

        // Row 0 is the fallback when neither the cached object nor an evaluating object is found.
        int matchSelectRow = 0;
        boolean selectRowDetermine = false;
        // Selection priority: the cached current object if still listed, then the first evaluating
        // object, then row 0.
        String targetReviewObjIdStr = getPageCache().get(CURR_OBJ_ID);
        if (StringUtils.isNotEmpty(targetReviewObjIdStr)) {
            // The cached id is always written from a long, so the parse is expected to succeed.
            long targetReviewObjId = Long.parseLong(targetReviewObjIdStr);
            for (int rowIndex = 0; rowIndex < reviewObjs.length; rowIndex++) {
                DynamicObject obj = reviewObjs[rowIndex];
                long curId = obj.getLong("id");
                // If the cached object was filtered out (for example by "only not rated"),
                // selectRowDetermine stays false.
                if (curId == targetReviewObjId) {
                    matchSelectRow = rowIndex;
                    selectRowDetermine = true;
                    getPageCache().put(CURR_OBJ_ID, String.valueOf(targetReviewObjId));
                    break;
                }
            }
        }

        // 默认选中评估中的
        if (!selectRowDetermine) {
            // Because evaluating rows were sorted first, this finds row 0 whenever any evaluating
            // object exists.
            for (int rowIndex = 0; rowIndex < reviewObjs.length; rowIndex++) {
                DynamicObject obj = reviewObjs[rowIndex];
                String superEvalStatus = obj.getString("superevalstatus");
                // Example: statuses [evaluating, evaluated] give matchSelectRow = 0; all evaluated
                // leaves it at 0 too.
                if (SuperEvalStatusEnum.EVALUATING.getCode().equals(superEvalStatus)) {
                    matchSelectRow = rowIndex;
                    getPageCache().put(CURR_OBJ_ID, String.valueOf(obj.getLong("id")));
                    break;
                }
            }
        }

        // Selection is changed only when it differs, so an already-selected row is not
        // re-selected.
        int[] selectRows = entryGrid.getSelectRows();
        // 选中匹配行，然后刷新右侧问卷调查区
        if (ArrayUtils.isEmpty(selectRows) || selectRows[0] != matchSelectRow) {
            // selectRows is a UI call only; entryRowClick is not invoked here, and loading happens
            // directly below.
            entryGrid.selectRows(matchSelectRow);
        }

        // matchSelectRow is always a valid index, since the array is non-empty at this point.
        DynamicObject firstObj = reviewObjs[matchSelectRow];
        long firstReviewObjId = firstObj.getLong("id");
        // Written again unconditionally, so CURR_OBJ_ID always matches the highlighted row after a
        // refresh.
        getPageCache().put(CURR_OBJ_ID, String.valueOf(firstReviewObjId));

        // 重新加载头部信息
        DynamicObject dynamicObject = loadHeaderInfo(firstReviewObjId);
        // 评估对象状态为已评估时，问卷为只读
        boolean editable = true;
        // A missing record keeps editable true and leaves the toolbar unchanged.
        if (dynamicObject != null) {
            String status = dynamicObject.getString("superevalstatus");
            // Only EVALUATED makes the questionnaire read-only; any other status stays editable.
            editable = !SuperEvalStatusEnum.EVALUATED.getCode().equals(status);
            // 根据评估状态控制工具栏按钮显隐
            updateToolbarByEvalStatus(dynamicObject);
        }
        // 重新加载问卷调查区
        loadEvaControl(firstReviewObjId, editable);
    }

    /**
     * 加载评估对象列表（左侧评估名单）
     *
     * @return 评估对象动态对象数组
     */
    private DynamicObject[] listReviewObjects() {
        // 通过当前登录用户查询当前登录人对应的员工ID
        long currentUserId = RequestContext.get().getCurrUserId();
        // Maps the logged-in user to an employee id; the evaluator filter below is on employees,
        // not users.
        Map<Long, Long> empUserMap = IEmployeeService.getInstance()
                .getEmpUserIdMapping(Collections.singletonList(currentUserId), EmpUserMappingEnum.EMP_BY_USER);
        // The map is keyed by the user id that was passed in.
        Long empId = empUserMap.get(currentUserId);
        // A user with no employee, or mapped to 0, sees an empty list rather than an error.
        if (empId == null || empId == 0L) {
            return new DynamicObject[0];
        }

        // 从activityId参数获取当前活动
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Read again from the show parameter instead of getActivityId, with the same null rule.
        Object activityId = formShowParameter.getCustomParam("activityId");
        // No activity gives an empty list, which refreshNavEntry shows as the no-data state.
        if (activityId == null) {
            return new DynamicObject[0];
        }
        // All five filters are ANDed: activity, review status, evaluation status, evaluator and
        // joined group.
        QFilter activityFilter = new QFilter("reviewactivity", "=",
                Long.parseLong(String.valueOf(activityId)));

        // 过滤1：评估对象的盘点状态
        QFilter reviewStatusFilter = new QFilter("reviewstatus", "in",
                Arrays.asList(ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode()));
        // 过滤2：评估状态 in 评估中、已评估
        QFilter superEvalStatusFilter = new QFilter("superevalstatus", "in",
                Arrays.asList(SuperEvalStatusEnum.EVALUATING.getCode(), SuperEvalStatusEnum.EVALUATED.getCode()));
        // 过滤3：评估人 = 当前登录人对应的员工
        QFilter superEvalEmpFilter = new QFilter("superevalemp.id", "=", empId);
        // 过滤4：盘点单元 != 0（排除未关联盘点单元的数据）
        QFilter joinedFilter = new QFilter("reviewgroup", "!=", 0L);

        // employee_name and employee_number are aliases that loadBatchEvaControl reads back by
        // those names.
        DynamicObject[] reviewObjects = new HRBaseServiceHelper("oatr_reviewobject")
                .queryOriginalArray("id,employee.name employee_name,employee.number employee_number,superevalstatus",
                        new QFilter[]{activityFilter, reviewStatusFilter, superEvalStatusFilter, superEvalEmpFilter, joinedFilter});
        // The null check turns a null query result into an empty array, so callers can stream over
        // it without checks.
        if (reviewObjects == null || reviewObjects.length == 0) {
            return new DynamicObject[0];
        }
        return reviewObjects;
    }

    /**
     * 获取或构建维度配置列表（惰性初始化 + 缓存）
     * 优先从页面缓存读取，缓存未命中时构建并存入缓存
     *
     * @param activityId 活动ID
     * @return 维度配置列表
     */
    private List<DimConfigBO> getOrBuildDimSchemeList(long activityId) {
        // Any non-empty cached string is trusted; the cast is unchecked and relies on
        // buildDimSchemeList having produced a List of DimConfigBO.
        String cached = getPageCache().get(CACHE_DIM_SCHEME_LIST);
        if (HRStringUtils.isNotEmpty(cached)) {
            // Each call returns a freshly deserialized list, so callers may fill values into it.
            return (List<DimConfigBO>) SerializationUtils.deSerializeFromBase64(cached);
        }
        // Reached only when beforeBindData did not run its normal branch, or the cache entry is
        // gone.
        List<DimConfigBO> dimSchemeList = buildDimSchemeList(activityId);
        // Cached in the same form as in beforeBindData, so later reads behave the same.
        getPageCache().put(CACHE_DIM_SCHEME_LIST, SerializationUtils.serializeToBase64(dimSchemeList));
        return dimSchemeList;
    }

    /**
     * 获取或构建问卷调查配置（惰性初始化 + 缓存）
     * 缓存中存储的是JSON字符串或空字符串（表示null）
     *
     * @param activityId 活动ID
     * @return 问卷调查配置JSON字符串，可能为null
     */
    private String getOrBuildQuestionnaireConfig(long activityId) {
        // A present but empty string means "looked up, no config"; null from the cache means
        // "never looked up".
        String cached = getPageCache().get(CACHE_QUESTIONNAIRE_CONFIG);
        if (cached != null) {
            // Example: no questionnaire config caches "" and every later call returns null without
            // querying again.
            return cached.isEmpty() ? null : cached;
        }
        // getQuestionnaireConfig may return null; that case is stored as "" so it is not queried
        // again.
        String configJson = getQuestionnaireConfig(activityId);
        // Stores the empty-string sentinel for a null config.
        getPageCache().put(CACHE_QUESTIONNAIRE_CONFIG, configJson != null ? configJson : "");
        return configJson;
    }

    /**
     * 加载评估问卷区域（右侧）
     * <p>维度配置列表利用页面缓存，并填充 oatr_evaquestion 中已保存的评估值后一次性推送给控件</p>
     * <p>随后加载综合评估字段、储备池分录和继任梯队分录</p>
     *
     * @param reviewObjId 评估对象ID
     * @param editable    是否可编辑，false表示该评估对象已评估
     */
    private void loadEvaControl(long reviewObjId, boolean editable) {
        // No activity makes the whole load a no-op, leaving the control with its previous data.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        if (activityId == null) {
            return;
        }
        // Shared by the dimension, pool and echelon loads below.
        long activityIdLong = Long.parseLong(String.valueOf(activityId));

        // 维度评估方案列表（利用页面缓存）
        List<DimConfigBO> dimSchemeList = getOrBuildDimSchemeList(activityIdLong);

        // 填充已评值（从oatr_evaquestion的评估详情+维度结果中读取已保存的评估值）
        fillDimValuesFromQuestion(dimSchemeList, reviewObjId);

        // Built fresh for every object, so no key from a previous object's payload remains.
        Map<String, Object> ctlProps = Maps.newHashMapWithExpectedSize(8);
        // The dimension list now holds this object's saved values, filled in by
        // fillDimValuesFromQuestion.
        ctlProps.put("dimList", dimSchemeList);
        // 每次加载时生成新的时间戳
        ctlProps.put("times", System.currentTimeMillis());
        // false when the object is already evaluated; the control renders read-only.
        ctlProps.put("editable", editable);
        // 设置问卷调查配置
        String configJson = getOrBuildQuestionnaireConfig(activityIdLong);
        // With no config the key is left out altogether rather than sent as null.
        if (configJson != null) {
            ctlProps.put("questionnaireConfig", configJson);
        }

        // 一次性设置控件数据
        CustomControl evacontrol = getView().getControl(EVACONTROL_KEY);
        // The control is pushed before the comprehensive fields and entries load, so the two
        // halves of the page fill in separate steps.
        evacontrol.setData(ctlProps);

        // 加载综合评估数据（优势特长、不足之处、发展方向、其他发展方向、发展计划说明）
        loadComprehensiveEvalFields(reviewObjId);

        // 加载储备池分录数据
        loadPoolEntry(activityIdLong, reviewObjId);

        // 加载继任梯队分录数据
        loadEchelonEntry(activityIdLong, reviewObjId);

        // 根据问卷调查配置控制综合评估区域
        List<QuestionnaireConfigItem> comprehensiveConfigItems = HRStringUtils.isNotEmpty(configJson)
                ? JSON.parseObject(configJson, new TypeReference<List<QuestionnaireConfigItem>>() {
                })
                : null;
        // The config is re-applied on every load because updateToolbarByEvalStatus, called just
        // before, re-enables or disables the same fields by status.
        controlComprehensiveArea(comprehensiveConfigItems);
    }

    /**
     * 获取发展方向的枚举编码
     * 字段值可能是DynamicObject（取enumvalue）或编码本身
     *
     * @param devdirectionObj devdirection字段值
     * @return 枚举编码，null时返回空字符串
     */
    private String getDevDirectionCode(Object devdirectionObj) {
        // null means no direction chosen; the empty string never equals the OTHER code.
        if (devdirectionObj == null) {
            return "";
        }
        if (devdirectionObj instanceof DynamicObject) {
            // Reference-typed values carry the code in enumvalue.
            return ((DynamicObject) devdirectionObj).getString("enumvalue");
        }
        // Plain values are their own code; loadComprehensiveEvalFields always passes a String from
        // getString.
        return String.valueOf(devdirectionObj);
    }

    /**
     * 加载综合评估字段数据
     * <p>从评估问卷调查表（oatr_evaquestion）按评估对象ID读取，无数据时清空字段</p>
     *
     * @param reviewObjId 评估对象ID
     */
    private void loadComprehensiveEvalFields(long reviewObjId) {
        // Matched on review object only, with no activity filter, unlike findOrCreateQuestion.
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // Reads only the five comprehensive fields, not the entries.
        DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                .queryOne("advantage,disadvantage,devdirection,otherdirection,devplanexp", new QFilter[]{objFilter});
        // All five fields are cleared, so text from the previously shown object does not stay on
        // screen.
        if (question == null) {
            getModel().setValue("advantage", "");
            getModel().setValue("disadvantage", "");
            getModel().setValue("devdirection", "");
            getModel().setValue("otherdirection", "");
            getModel().setValue("devplanexp", "");
            return;
        }
        // Values are written straight into the page model; no propertyChanged handling in this
        // plugin reacts to these keys.
        getModel().setValue("advantage", question.getString("advantage"));
        getModel().setValue("disadvantage", question.getString("disadvantage"));
        // The stored direction code is read as a string and passed to getDevDirectionCode as a
        // plain value.
        String devdirection = question.getString("devdirection");
        // The direction is set before otherdirection, which depends on it.
        getModel().setValue("devdirection", devdirection);
        // 仅当发展方向为"其他"时加载其他发展方向，否则置空
        String otherdirection = DevDirectionEnum.OTHER.getCode().equals(getDevDirectionCode(devdirection))
                ? question.getString("otherdirection")
                : "";
        // Example: a stored direction other than OTHER loads an empty otherdirection even if the
        // record holds text.
        getModel().setValue("otherdirection", otherdirection);
        // Loaded whatever the direction is.
        getModel().setValue("devplanexp", question.getString("devplanexp"));
    }

    /**
     * 从评估问卷调查表（oatr_evaquestion）的评估详情(evaques_dimeval)
     * 以及维度结果分录(evaques_dimension)中，将已保存的评估值填充到维度配置列表
     *
     * @param dimSchemeList 维度评估方案列表
     * @param reviewObjId   评估对象ID
     */
    private void fillDimValuesFromQuestion(List<DimConfigBO> dimSchemeList, long reviewObjId) {
        // Looked up by review object alone.
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // Only the two entries are fetched, not the comprehensive fields.
        DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                .queryOne("evaques_dimeval.evaldim,evaques_dimeval.dimevalitem,evaques_dimeval.dimevalvalue,"
                        + "evaques_dimension.dimension,evaques_dimension.dimensionvalue,evaques_dimension.dimorigvalue",
                        new QFilter[]{objFilter});
        // With no saved questionnaire the list keeps whatever values it was deserialized with.
        if (question == null) {
            return;
        }

        // 构建 dimId -> evalItemId -> dimevalvalue 映射（评估详情）
        Map<String, Map<String, String>> dimevalMap = Maps.newHashMapWithExpectedSize(dimSchemeList.size());
        // Detail rows become a two-level map of dimension id, then item id, then stored value.
        DynamicObjectCollection entryRows = question.getDynamicObjectCollection("evaques_dimeval");
        // A null entry collection leaves dimevalMap empty, so every item is later set to "".
        if (entryRows != null) {
            for (DynamicObject row : entryRows) {
                DynamicObject evalDim = row.getDynamicObject("evaldim");
                // Rows missing the dimension reference collect under key "" and never match a real
                // dimension.
                String dimId = evalDim != null ? String.valueOf(evalDim.getLong("id")) : "";
                DynamicObject evalItem = row.getDynamicObject("dimevalitem");
                // A missing item reference gives item key "".
                String evalItemId = evalItem != null ? String.valueOf(evalItem.getLong("id")) : "";
                String dimevalvalue = row.getString("dimevalvalue");
                // Example: rows (d1,i1,"80"), (d1,i2,"B") give {d1: {i1:"80", i2:"B"}}.
                dimevalMap.computeIfAbsent(dimId, k -> Maps.newHashMapWithExpectedSize(4))
                        .put(evalItemId, dimevalvalue);
            }
        }

        // 构建 dimId -> [dimensionvalue, dimorigvalue] 映射（维度结果）
        Map<String, String[]> dimTotalMap = Maps.newHashMapWithExpectedSize(dimSchemeList.size());
        // Result rows give one two-element array per dimension: [dimensionvalue, dimorigvalue].
        DynamicObjectCollection dimTotalRows = question.getDynamicObjectCollection("evaques_dimension");
        if (dimTotalRows != null) {
            // Later rows for the same dimension overwrite earlier ones.
            for (DynamicObject row : dimTotalRows) {
                DynamicObject dim = row.getDynamicObject("dimension");
                // Rows missing the dimension reference go under key "".
                String dimId = dim != null ? String.valueOf(dim.getLong("id")) : "";
                // Index 0 is the shown value and index 1 the raw value; the fill loop below reads
                // them by these positions.
                dimTotalMap.put(dimId, new String[]{
                        row.getString("dimensionvalue"), row.getString("dimorigvalue")});
            }
        }

        // 填充已评值和维度结果
        for (DimConfigBO dimInfo : dimSchemeList) {
            // Dimensions with no saved result get "" in both fields, overwriting anything already
            // in the list.
            String dimId = dimInfo.getDimId();
            // null when this dimension has no stored result row.
            String[] dimTotal = dimTotalMap.get(dimId);
            dimInfo.setDimensionvalue(dimTotal != null ? dimTotal[0] : "");
            dimInfo.setDimorigvalue(dimTotal != null ? dimTotal[1] : "");
            // 填充评估详情
            Map<String, String> itemValues = dimevalMap.get(dimId);
            // Dimensions without detail items keep only the totals set above.
            List<EvalDetailItemBO> evalDetailItems = dimInfo.getEvalDetailItems();
            if (evalDetailItems != null) {
                // Every item is overwritten: missing values become "".
                for (EvalDetailItemBO item : evalDetailItems) {
                    String itemId = item.getId();
                    // Item ids are compared as strings, matching the String.valueOf keys built
                    // above.
                    item.setDimevalvalue(itemValues != null ? itemValues.getOrDefault(itemId, "") : "");
                }
            }
        }
    }

    /**
     * 加载储备池分录数据
     * 从评估问卷调查表（oatr_evaquestion）的储备池分录(topool_entry)读取已保存的分录数据
     *
     * @param activityId  活动ID
     * @param reviewObjId 评估对象ID
     */
    private void loadPoolEntry(long activityId, long reviewObjId) {
        // 查询评估问卷调查表中当前评估对象的分录数据
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // Looked up by review object alone; the activityId argument is not part of this filter.
        DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                .queryOne("topool_entry.talentpool,topool_entry.reason,topool_entry.recommenduser", new QFilter[]{objFilter});

        // 清空现有分录数据
        safeDeleteEntryData("topool_entry");

        // The grid is emptied before the null check, so switching to an object with no
        // questionnaire shows an empty pool entry.
        if (question == null) {
            return;
        }

        // An empty saved entry also leaves the grid empty.
        DynamicObjectCollection poolEntry = question.getDynamicObjectCollection("topool_entry");
        // An empty or null saved collection returns here, after the grid was already cleared.
        if (poolEntry == null || poolEntry.isEmpty()) {
            return;
        }

        // 批量新增分录行并填充数据
        getModel().batchCreateNewEntryRow("topool_entry", poolEntry.size());
        // Row i lines up with saved row i because the entry was emptied before the batch creation.
        for (int i = 0; i < poolEntry.size(); i++) {
            DynamicObject pool = poolEntry.get(i);
            // Only positive ids are written; an unset reference leaves the cell blank.
            DynamicObject talentpool = pool.getDynamicObject("talentpool");
            // Pool ids that are zero or missing leave the cell empty.
            if (talentpool != null && talentpool.getLong("id") > 0) {
                // Setting by id fills the whole reference through the model.
                getModel().setValue("talentpool", talentpool.getLong("id"), i);
            }
            // The reason is written even when no pool is set.
            getModel().setValue("reason", pool.getString("reason"), i);
            DynamicObject recommendUser = pool.getDynamicObject("recommenduser");
            // Recommenders with id 0 are skipped.
            if (recommendUser != null && recommendUser.getLong("id") > 0) {
                getModel().setValue("recommenduser", recommendUser.getLong("id"), i);
            }
        }
    }

    /**
     * 加载继任梯队分录数据
     * 从评估问卷调查表（oatr_evaquestion）的继任梯队分录(toechelon_entry)读取已保存的分录数据
     *
     * @param activityId  活动ID
     * @param reviewObjId 评估对象ID
     */
    private void loadEchelonEntry(long activityId, long reviewObjId) {
        // 查询评估问卷调查表中当前评估对象的分录数据
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // Same lookup rule as loadPoolEntry: by review object only.
        DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                .queryOne("toechelon_entry.echelontarget,toechelon_entry.echelonready,toechelon_entry.echelonreason,toechelon_entry.echelonreferrer", new QFilter[]{objFilter});

        // 清空现有分录数据
        safeDeleteEntryData("toechelon_entry");

        // Cleared first, then returns: no questionnaire means an empty echelon grid.
        if (question == null) {
            return;
        }

        // An empty saved entry also leaves the grid empty.
        DynamicObjectCollection echelonEntry = question.getDynamicObjectCollection("toechelon_entry");
        if (echelonEntry == null || echelonEntry.isEmpty()) {
            return;
        }

        // 批量新增分录行并填充数据
        getModel().batchCreateNewEntryRow("toechelon_entry", echelonEntry.size());
        // Rows were created in bulk just before, so index i matches saved row i.
        for (int i = 0; i < echelonEntry.size(); i++) {
            DynamicObject echelon = echelonEntry.get(i);
            // Each of the three references is set only when its id is positive.
            DynamicObject target = echelon.getDynamicObject("echelontarget");
            if (target != null && target.getLong("id") > 0) {
                getModel().setValue("echelontarget", target.getLong("id"), i);
            }
            // Readiness is optional and left blank when unset.
            DynamicObject ready = echelon.getDynamicObject("echelonready");
            if (ready != null && ready.getLong("id") > 0) {
                getModel().setValue("echelonready", ready.getLong("id"), i);
            }
            // Written for every row, including rows with no target.
            getModel().setValue("echelonreason", echelon.getString("echelonreason"), i);
            DynamicObject referrer = echelon.getDynamicObject("echelonreferrer");
            // A referrer with id 0 is skipped.
            if (referrer != null && referrer.getLong("id") > 0) {
                getModel().setValue("echelonreferrer", referrer.getLong("id"), i);
            }
        }
    }

    /**
     * 评估名单行点击事件
     * 若已有选中对象，则通知前端控件回传当前数据，保存后再切换
     *
     * @param evt 表格行点击事件对象
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 当前行点击的评估对象
        long nextReviewObjId = getCurrentRowClickReviewObjId(evt);
        // The cache holds the object currently shown on the right.
        String currentReviewObjIdStr = getPageCache().get(CURR_OBJ_ID);
        // 已选中此人员，无需处理
        if (StringUtils.isNotEmpty(currentReviewObjIdStr) && String.valueOf(nextReviewObjId).equals(currentReviewObjIdStr)) {
            // Clicking the already-shown row does nothing; no save round trip starts.
            return;
        }
        // When an object is already shown, its unsaved answers must come back from the control
        // first, so the switch continues later in customEvent(changeData).
        if (StringUtils.isNotEmpty(currentReviewObjIdStr)) {
            // 已有选中人员，通知控件回传当前数据，保存后再切换
            getPageCache().put(CACHE_NEXT_REVIEW_OBJ_ID, String.valueOf(nextReviewObjId));
            // The control answers with a changeData event; customEvent then finds nextReviewObjId,
            // saves silently and calls showClickRowPage.
            CustomControl evacontrol = getView().getControl(EVACONTROL_KEY);
            Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(6);
            mapData.put("eventName", CUSTOM_EVENT_GET_CHANGE_DATA);
            mapData.put("code", 200);
            mapData.put("success", true);
            mapData.put("times", System.currentTimeMillis());
            // code, success and a fresh times value make up the standard request envelope sent to
            // the control.
            evacontrol.setData(mapData);
        } else {
            // 首次选中，直接处理
            showClickRowPage(nextReviewObjId);
        }
    }

    /**
     * 选中评估对象后显示问卷调查页面
     * 加载头部信息和问卷调查配置
     *
     * @param reviewObjId 评估对象ID
     */
    private void showClickRowPage(long reviewObjId) {
        // Set first so a later save or submit targets this object, even if the header lookup below
        // finds nothing.
        getPageCache().put(CURR_OBJ_ID, String.valueOf(reviewObjId));

        // 加载头部信息并获取评估状态
        DynamicObject dynamicObject = loadHeaderInfo(reviewObjId);
        // 评估对象状态为已评估时，问卷为只读
        boolean editable = true;
        // A missing record leaves the questionnaire editable and the toolbar as it was.
        if (dynamicObject != null) {
            String status = dynamicObject.getString("superevalstatus");
            // Only EVALUATED is read-only; the status read here is fresh from the database.
            editable = !SuperEvalStatusEnum.EVALUATED.getCode().equals(status);
            // 根据评估状态控制工具栏按钮显隐
            updateToolbarByEvalStatus(dynamicObject);
        }

        // 将选择的人员加载到评估问卷调查
        loadEvaControl(reviewObjId, editable);
    }

    /**
     * 加载评估对象头部基本信息
     * <p>从评估对象实体（oatr_reviewobject）的员工(employee)、行政组织(adminorg)、岗位(position)字段
     * 以及员工的性别(gender)、头像(headsculpture)获取头部显示数据</p>
     *
     * @param reviewObjId 评估对象ID
     * @return 评估对象，不存在时返回null
     */
    private DynamicObject loadHeaderInfo(long reviewObjId) {
        // 从评估对象实体查询员工、行政组织和岗位引用字段
        DynamicObject reviewObj = new HRBaseServiceHelper("oatr_reviewobject")
                .queryOne("employee,adminorg,position,superevalstatus", reviewObjId);
        // A deleted object returns null; the header labels keep the previous object's text.
        if (reviewObj == null) {
            return null;
        }

        // 员工信息
        DynamicObject employee = reviewObj.getDynamicObject("employee");
        // Every header value falls back to "" when its reference is missing.
        String name = employee != null ? employee.getString("name") : "";
        // The employee number is read from empnumber, not from the number field used in the list
        // query.
        String empNumber = employee != null ? employee.getString("empnumber") : "";
        // 性别：gender为基础资料字段，取name
        String gender = "";
        // Gender is a base-data reference, so its display name is read from the referenced object.
        if (employee != null) {
            DynamicObject genderObj = employee.getDynamicObject("gender");
            gender = genderObj != null ? genderObj.getString("name") : "";
        }

        // 部门：行政组织(adminorg)
        DynamicObject adminOrgDy = reviewObj.getDynamicObject("adminorg");
        // Department comes from the review object's own adminorg, not from the employee record.
        String dept = adminOrgDy != null ? adminOrgDy.getString("name") : "";
        // 岗位(position)
        DynamicObject position = reviewObj.getDynamicObject("position");
        // Position also comes from the review object.
        String positionName = position != null ? position.getString("name") : "";

        // 更新头部标签
        Label nameLabel = getView().getControl("name");
        // Labels are overwritten for every object, including with "" when a value is missing.
        nameLabel.setText(name);
        Label empNumberLabel = getView().getControl("number");
        empNumberLabel.setText(empNumber);
        Label genderLabel = getView().getControl("gender");
        genderLabel.setText(gender);
        Label deptLabel = getView().getControl("adminorg");
        deptLabel.setText(dept);
        Label positionLabel = getView().getControl("position");
        positionLabel.setText(positionName);

        // 加载头像
        String headSculpture = employee != null ? employee.getString("headsculpture") : "";
        // The stored head-sculpture path is turned into a full image URL; an employee without a
        // picture passes "".
        String headImgUrl = HRImageUrlUtil.getImageFullUrl(headSculpture);
        // The image control is fetched separately, so a missing one only skips the picture.
        Image personImg = getView().getControl("headsculpture");
        // The null check lets the form work without a headsculpture image control.
        if (personImg != null) {
            personImg.setUrl(headImgUrl);
        }
        // Returned so callers can read superevalstatus without another query.
        return reviewObj;
    }

    /**
     * 根据评估状态控制工具栏按钮显隐
     * 未评估时：显示保存、提交、转交及分录操作按钮
     * 已评估时：隐藏上述按钮并禁用综合评估字段和分录
     * 查看盘点地图按钮：盘点地图轴全为百分比类型时隐藏，否则显示
     *
     * @param reviewObj 评估对象动态对象，需包含superevalstatus字段
     */
    private void updateToolbarByEvalStatus(DynamicObject reviewObj) {
        // The record must include superevalstatus; both callers query that field.
        String status = reviewObj.getString("superevalstatus");
        // Only EVALUATED hides the edit actions; evaluating and any other status show them.
        boolean isEvaluated = SuperEvalStatusEnum.EVALUATED.getCode().equals(status);
        // 根据评估状态控制工具栏按钮显隐：未评估显示，已评估隐藏
        getView().setVisible(!isEvaluated,
                "save", "submit",
                TRANSFER_BTN_KEY, "deletetopool", "addtopool",
                "addtoechelonpop", "deletetoechelonpop");
        // 查看盘点地图按钮：全百分比类型时隐藏
        boolean allMapAxesPercent = Boolean.parseBoolean(getView().getPageCache().get("allMapAxesPercent"));
        // Re-applied on every selection so row changes cannot show the map button when all maps
        // are percent-based.
        getView().setVisible(!allMapAxesPercent, VIEW_MAP_BTN_KEY);
        // 已评估状态下禁用综合评估和分录的编辑
        getView().setEnable(!isEvaluated,
                "advantage", "disadvantage",
                "devdirection", "otherdirection",
                "devplanexp",
                "topool_entry", "toechelon_entry");
    }

    /**
     * 校验储备池分录和继任梯队分录是否有重复的储备池/继任目标
     *
     * @return 校验失败返回错误信息，校验通过返回null
     */
    private String validatePoolAndEchelonEntry() {
        // Reads the page's current entry data, including unsaved edits.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 储备池分录：按储备池去重
        DynamicObjectCollection poolEntry = dataEntity.getDynamicObjectCollection("topool_entry");
        // A single row cannot hold a duplicate, so collections of size 0 or 1 are skipped.
        if (poolEntry != null && poolEntry.size() > 1) {
            // Set.add returns false for an id already seen, and that is how a duplicate is found.
            Set<Long> poolIds = Sets.newHashSetWithExpectedSize(poolEntry.size());
            for (DynamicObject row : poolEntry) {
                // Rows without a pool give id 0 and are ignored, so several blank rows do not
                // count as duplicates.
                long poolId = row.getLong("talentpool.id");
                if (poolId > 0 && !poolIds.add(poolId)) {
                    // Example: pool ids [5, 0, 5] fail on the third row; the pool check runs
                    // before the echelon check, so only the first error is reported.
                    return ResManager.loadKDString("储备池分录中存在重复的储备池，请检查。", "ReviewEvalQuestionPlugin_12", "tdc-oatr-formplugin");
                }
            }
        }
        // 继任梯队分录：按继任目标去重
        DynamicObjectCollection echelonEntry = dataEntity.getDynamicObjectCollection("toechelon_entry");
        // Same rule for echelon targets: blank targets are ignored and the first duplicate target
        // fails.
        if (echelonEntry != null && echelonEntry.size() > 1) {
            Set<Long> targetIds = Sets.newHashSetWithExpectedSize(echelonEntry.size());
            for (DynamicObject row : echelonEntry) {
                long targetId = row.getLong("echelontarget.id");
                // A repeated positive target id fails; rows with no target are skipped.
                if (targetId > 0 && !targetIds.add(targetId)) {
                    return ResManager.loadKDString("继任梯队分录中存在重复的继任目标，请检查。", "ReviewEvalQuestionPlugin_13", "tdc-oatr-formplugin");
                }
            }
        }
        // null means both entries passed.
        return null;
    }

    /**
     * 根据评估对象ID查询评估状态，并更新工具栏按钮显隐
     *
     * @param reviewObjId 评估对象ID
     */
    private void updateToolbarByEvalStatus(long reviewObjId) {
        // Used after submit, when the status has just been changed to evaluated in the database.
        DynamicObject reviewObj = new HRBaseServiceHelper("oatr_reviewobject")
                .queryOne("superevalstatus", reviewObjId);
        // A deleted object leaves the toolbar as it is.
        if (reviewObj != null) {
            updateToolbarByEvalStatus(reviewObj);
        }
    }

    /**
     * 工具栏按钮点击事件
     * 转交按钮：弹出转交弹窗选择转交对象
     * 查看盘点地图按钮：打开盘点地图
     *
     * @param evt 工具栏点击事件对象
     */
    public void itemClick(ItemClickEvent evt) {
        // Only the transfer and map buttons are handled; other toolbar items fall through.
        String itemKey = evt.getItemKey();
        // Transfer needs the selected objects, and where they come from depends on the mode.
        if (TRANSFER_BTN_KEY.equals(itemKey)) {
            // 根据当前评估模式获取选中的评估对象列表
            String evalMode = getModel().getValue(EVAL_MODE_SELECT_KEY) != null
                    ? String.valueOf(getModel().getValue(EVAL_MODE_SELECT_KEY))
                    : EVAL_MODE_SINGLE;
            // The mode field may be null before it is set, which counts as single mode.
            if (EVAL_MODE_BATCH.equals(evalMode)) {
                // 批量模式：通知控件回传勾选数据，由控件触发transferData事件
                Map<String, Object> batchPayload = Maps.newHashMapWithExpectedSize(4);
                // The batch list answers with a transferData event; customEvent validates the ids
                // and opens the popup.
                batchPayload.put("eventName", "getTransferData");
                batchPayload.put("code", 200);
                batchPayload.put("success", true);
                batchPayload.put("times", System.currentTimeMillis());
                CustomControl batchEvaList = getView().getControl(BATCHEVALIST_KEY);
                // Sent through the batch control, not the questionnaire control.
                batchEvaList.setData(batchPayload);
            } else {
                // 单人模式：取当前选中的评估对象
                String targetReviewObjIdStr = getPageCache().get(CURR_OBJ_ID);
                // Single mode with nothing selected shows an error instead of opening the popup.
                if (StringUtils.isEmpty(targetReviewObjIdStr)) {
                    getView().showErrorNotification(ResManager.loadKDString("请先选择需要转交的盘点对象。", "ReviewEvalQuestionPlugin_5", "tdc-oatr-formplugin"));
                    return;
                }
                // 弹出转交弹窗选择转交对象
                showTransferPop(Collections.singletonList(Long.parseLong(targetReviewObjIdStr)));
            }
        } else if (VIEW_MAP_BTN_KEY.equals(itemKey)) {
            // 查看盘点地图
            showTalentMapAggre();
        }
    }

    /**
     * Mode buttons set the model value, run switchEvalMode, and restyle both buttons so only the
     * clicked one looks active.
     */
    @Override
    public void click(EventObject evt) {
        // The base click handler runs first.
        super.click(evt);
        // The source is always a Control for the two keys registered in registerListener.
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // 评估模式按钮点击：互斥选中，点击时直接切换
        if (SINGLE_EVA_BTN_KEY.equals(key)) {
            // The model value is what afterDoOperation and itemClick later read to tell the two
            // modes apart.
            getModel().setValue(EVAL_MODE_SELECT_KEY, EVAL_MODE_SINGLE);
            switchEvalMode(EVAL_MODE_SINGLE);
            updateEvalModeBtnStyle(SINGLE_EVA_BTN_KEY);
        } else if (BATCH_EVA_BTN_KEY.equals(key)) {
            getModel().setValue(EVAL_MODE_SELECT_KEY, EVAL_MODE_BATCH);
            switchEvalMode(EVAL_MODE_BATCH);
            updateEvalModeBtnStyle(BATCH_EVA_BTN_KEY);
        }
    }

    /**
     * 检查盘点地图是否均为百分比类型
     * 若每个盘点地图至少有一个轴为百分比类型，则隐藏查看盘点地图按钮
     *
     * @param activityId 活动ID
     * @return true-隐藏按钮，false-显示按钮
     */
    private boolean isAllMapAxesPercent(long activityId) {
        // Loads every map row of the activity together with its serialized configuration.
        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity")
                .loadOne("talentmapentry,talentmapentry.talentmapconfig_tag",
                        new QFilter[]{new QFilter("id", "=", activityId)});
        // A missing activity counts as "not all percent", so the map button stays visible.
        if (activity == null) {
            return false;
        }
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        // An activity with no maps also keeps the button visible.
        if (talentMapEntry == null || talentMapEntry.isEmpty()) {
            return false;
        }
        // The percent marker is compared as the string type of each axis's value type.
        String percentValue = MapAxisValueTypeEnum.PERCENT.getValue();
        // Any map that fails the percent test ends the scan with false.
        for (DynamicObject mapEntry : talentMapEntry) {
            String configData = mapEntry.getString("talentmapconfig_tag");
            if (HRStringUtils.isEmpty(configData)) {
                // A map without configuration counts as non-percent.
                return false;
            }
            // Configuration is JSON text parsed into TalentMapConfigInfo.
            TalentMapConfigInfo configInfo = (TalentMapConfigInfo) SerializationUtils.fromJsonString(configData, TalentMapConfigInfo.class);
            if (configInfo == null) {
                return false;
            }
            // A missing axis or value type counts as non-percent for that axis.
            AxisInfo xAxisInfo = configInfo.getxAxisInfo();
            AxisInfo yAxisInfo = configInfo.getyAxisInfo();
            // 两个轴都不是百分比类型时，不隐藏按钮
            boolean xIsPercent = xAxisInfo != null && xAxisInfo.getValueType() != null
                    && percentValue.equals(xAxisInfo.getValueType().getType());
            // The y-axis uses the same test as the x-axis.
            boolean yIsPercent = yAxisInfo != null && yAxisInfo.getValueType() != null
                    && percentValue.equals(yAxisInfo.getValueType().getType());
            // Example: map A (x percent, y score) passes; map B (score, score) returns false and
            // the button shows.
            if (!xIsPercent && !yIsPercent) {
                return false;
            }
        }
        // Reached only when every map has at least one percent axis.
        return true;
    }

    /**
     * 更新评估模式按钮样式
     * 选中按钮：主题色背景 + 白色字体
     * 未选中按钮：白色背景 + 深色字体
     *
     * @param activeBtnKey 当前选中的按钮标识
     */
    private void updateEvalModeBtnStyle(String activeBtnKey) {
        // Both buttons are restyled on every call, so exactly one looks active.
        String[] btnKeys = {SINGLE_EVA_BTN_KEY, BATCH_EVA_BTN_KEY};
        for (String btnKey : btnKeys) {
            Map<String, Object> customStyles = Maps.newHashMapWithExpectedSize(4);
            Map<String, Object> style = Maps.newHashMapWithExpectedSize(4);
            Map<String, Object> border = Maps.newHashMapWithExpectedSize(4);
            // The active button gets the theme-coloured set of values; the other gets the neutral
            // set.
            if (btnKey.equals(activeBtnKey)) {
                // 选中样式：主题色背景 + 白色字体
                customStyles.put("fc", "#ffffff");
                customStyles.put("bc", "themeColor");
                border.put("r", "1px_solid_themeColor");
                border.put("l", "1px_solid_themeColor");
                border.put("t", "1px_solid_themeColor");
                border.put("b", "1px_solid_themeColor");
            } else {
                // 未选中样式：白色背景 + 深色字体
                customStyles.put("bc", "#ffffff");
                customStyles.put("fc", "#212121");
                border.put("r", "1px_solid_#D9D9D9");
                border.put("l", "1px_solid_#D9D9D9");
                border.put("t", "1px_solid_#D9D9D9");
                border.put("b", "1px_solid_#D9D9D9");
            }
            // The border map is nested under style key "s", then "b", with one value per side.
            style.put("b", border);
            customStyles.put("s", style);
            // Metadata updates are merged into the client control, so the style does not depend on
            // the form's saved layout.
            getView().updateControlMetadata(btnKey, customStyles);
        }
    }

    /**
     * 以模态方式打开盘点地图页面（oatr_previewmap）
     * 传入活动ID、来源页面及评估名单中的评估对象
     */
    private void showTalentMapAggre() {
        // Modal form; its close is handled in closedCallBack under previewMapCallback.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_previewmap");
        // Modal, so the evaluation page waits until the map closes.
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭回调：切换到批量评估模式
        param.setCloseCallBack(new CloseCallBack(this, "previewMapCallback"));
        // 传递活动ID
        Object activityId = getView().getFormShowParameter().getCustomParam("activityId");
        // The raw parameter is passed on unparsed.
        param.setCustomParam("activityId", activityId);
        // 传递来源页面
        param.setCustomParam("sourcePage", "oatr_superiorevalaggre");

        // 从左侧评估名单中提取所有评估对象
        DynamicObjectCollection entryRows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Ids are taken from the left list as currently shown, including the "only not rated"
        // filter.
        List<Long> reviewObjIds = Lists.newArrayListWithExpectedSize(entryRows.size());
        for (DynamicObject row : entryRows) {
            // Rows without a reference give 0 and are skipped.
            long reviewObjId = row.getLong("reviewobject.id");
            // Only positive ids are passed to the map.
            if (reviewObjId > 0) {
                reviewObjIds.add(reviewObjId);
            }
        }
        // The select and success params are set only when at least one id exists; the second one
        // gets its own list copy.
        if (!reviewObjIds.isEmpty()) {
            param.setCustomParam("selectReviewObjIds", reviewObjIds);
            // A separate ArrayList, so changes the map form makes to one list do not affect the
            // other.
            param.setCustomParam("successReviewObjIds", Lists.newArrayList(reviewObjIds));
        }

        // The map form receives the ids as custom parameters only.
        getView().showForm(param);
    }

    /**
     * 操作执行后事件
     * 保存/提交操作成功后，通知对应控件回传数据，由customEvent完成保存/提交
     *
     * @param args 操作执行后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The save or submit operation itself has already run; this handler only starts the data
        // round trip.
        super.afterDoOperation(args);
        // Failed or result-less operations stop here, so the control is never asked for data.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        // The source is cast to AbstractOperate to read its key.
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Only "save" and "submit" continue.
        String operateKey = source.getOperateKey();
        // Any other operation ends here.
        if (!"save".equals(operateKey)
                && !"submit".equals(operateKey)) {
            return;
        }
        // 根据当前评估模式处理保存/提交
        String evalMode = getModel().getValue(EVAL_MODE_SELECT_KEY) != null
                ? String.valueOf(getModel().getValue(EVAL_MODE_SELECT_KEY))
                : EVAL_MODE_SINGLE;
        // Batch mode asks the batch control; its answer arrives in customEvent with sourceKey
        // batchevalist.
        if (EVAL_MODE_BATCH.equals(evalMode)) {
            // 批量模式：通知控件回传数据，由控件触发saveData/submitData事件统一处理
            String evaEventName = "save".equals(operateKey)
                    ? CUSTOM_EVENT_GET_SAVE_DATA : CUSTOM_EVENT_GET_SUBMIT_DATA;
            // Request envelope: event name, success flags and a fresh timestamp.
            Map<String, Object> batchPayload = Maps.newHashMapWithExpectedSize(4);
            batchPayload.put("eventName", evaEventName);
            batchPayload.put("code", 200);
            batchPayload.put("success", true);
            batchPayload.put("times", System.currentTimeMillis());
            CustomControl batchEvaList = getView().getControl(BATCHEVALIST_KEY);
            // The batch control answers with saveData or submitData, which customEvent routes to
            // batchSaveOrSubmit.
            batchEvaList.setData(batchPayload);
        } else {
            // 单人模式：通知问卷控件回传数据
            handleSaveOrSubmit(operateKey);
        }
    }

    /**
     * Handles every answer from the two custom controls. The sourceKey and the inner payload are
     * split out of the raw args first, then the event name and sourceKey together pick the branch:
     * a save before a row or mode switch, a toolbar save or submit, notifications, the recommend
     * popup, map recalculation, or transfer.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        // The base handler runs first.
        super.customEvent(args);
        // Event name set by the control.
        String eventName = args.getEventName();
        // The raw args wrap both the sending control and its payload.
        String rawEventArgs = args.getEventArgs();
        // The sourceKey tells batch-list events apart from questionnaire events and from the
        // showError and showInfo notifications.
        String sourceKey = extractSourceKey(rawEventArgs);
        // The inner payload is the JSON the save and submit paths parse.
        String eventArgs = extractInnerEventArgs(rawEventArgs);

        // changeData is only requested before a row switch or a switch to batch mode.
        if (CUSTOM_EVENT_CHANGE_DATA.equals(eventName)) {
            // 控件回传数据：切换前保存
            String nextReviewObjIdStr = getPageCache().get(CACHE_NEXT_REVIEW_OBJ_ID);
            // Both pending markers are read before either is removed.
            String pendingSwitchMode = getPageCache().get(CACHE_PENDING_SWITCH_MODE);
            // A pending row switch takes precedence over a pending mode switch.
            if (StringUtils.isNotEmpty(nextReviewObjIdStr)) {
                // 单人：切换人员前先保存
                getPageCache().remove(CACHE_NEXT_REVIEW_OBJ_ID);
                // Silent save; an empty payload skips saving, but the row switch still goes ahead.
                if (HRStringUtils.isNotEmpty(eventArgs)) {
                    saveOrSubmitData("save", eventArgs, true);
                }
                // Parsed from the cache value that entryRowClick wrote.
                long nextReviewObjId = Long.parseLong(nextReviewObjIdStr);
                // showClickRowPage updates CURR_OBJ_ID, so the save above must run first while it
                // still points at the old object.
                showClickRowPage(nextReviewObjId);
            } else if (StringUtils.isNotEmpty(pendingSwitchMode)) {
                // 模式切换前先保存
                getPageCache().remove(CACHE_PENDING_SWITCH_MODE);
                // Saves the single-mode answers silently before leaving single mode.
                if (HRStringUtils.isNotEmpty(eventArgs)) {
                    saveOrSubmitData("save", eventArgs, true);
                }
                // 清除当前选中评估对象后执行切换
                getPageCache().remove(CURR_OBJ_ID);
                // CURR_OBJ_ID was removed just before, so the batch load starts without a selected
                // object.
                doSwitchEvalMode(pendingSwitchMode);
            }
        } else if (CUSTOM_EVENT_SAVE_DATA.equals(eventName)) {
            // 控件回传保存数据
            if (HRStringUtils.isEmpty(eventArgs)) {
                // An empty payload returns early, and any pending mode switch stays queued.
                return;
            }
            // Read before branching so a toolbar save and a save before a mode switch can be told
            // apart.
            String pendingSwitchMode = getPageCache().get(CACHE_PENDING_SWITCH_MODE);
            // The batch list always identifies itself through the sourceKey.
            if (BATCHEVALIST_KEY.equals(sourceKey)) {
                // 批量模式：区分工具栏保存和模式切换保存
                if (StringUtils.isEmpty(pendingSwitchMode)) {
                    // 工具栏保存：逐行处理，完成后通知控件操作结果
                    batchSaveOrSubmit("save", eventArgs);
                } else {
                    // 模式切换保存：静默处理，由模式切换负责UI刷新
                    batchSaveOrSubmitSilent("save", eventArgs);
                }
            } else {
                // 单人模式：直接保存
                saveOrSubmitData("save", eventArgs);
            }
            // The pending mode switch runs after the save, whichever control sent the data.
            if (StringUtils.isNotEmpty(pendingSwitchMode)) {
                // 有待切换的模式，保存完成后执行切换
                getPageCache().remove(CACHE_PENDING_SWITCH_MODE);
                // Cleared so the next mode starts without a selected object.
                getPageCache().remove(CURR_OBJ_ID);
                // doSwitchEvalMode performs the actual UI change.
                doSwitchEvalMode(pendingSwitchMode);
            }
        } else if (CUSTOM_EVENT_SUBMIT_DATA.equals(eventName)) {
            // 控件回传提交数据
            if (HRStringUtils.isEmpty(eventArgs)) {
                // An empty submit payload is ignored.
                return;
            }
            // A batch submit validates and syncs each row in turn.
            if (BATCHEVALIST_KEY.equals(sourceKey)) {
                // 批量模式：逐行处理
                batchSaveOrSubmit("submit", eventArgs);
            } else if ("showError".equals(sourceKey)) {
                // 显示控件回传的错误提示
                Map<String, Object> payload = JSON.parseObject(eventArgs, new TypeReference<Map<String, Object>>() {
                });
                // The message text comes from the control's msg field.
                getView().showErrorNotification(String.valueOf(payload.get("msg")));
            } else if ("showInfo".equals(sourceKey)) {
                // 显示控件回传的提示信息
                Map<String, Object> payload = JSON.parseObject(eventArgs, new TypeReference<Map<String, Object>>() {
                });
                // Same shape as showError, but shown as a tip.
                getView().showTipNotification(String.valueOf(payload.get("msg")));
            } else {
                // 单人模式：校验未完成维度后提交
                String validationMsg = getValidationErrorMsg(eventArgs);
                // Unfinished dimensions stop the submit before anything is written.
                if (validationMsg != null) {
                    getView().showErrorNotification(validationMsg);
                    return;
                }
                // Non-silent submit: shows notifications and refreshes the list.
                saveOrSubmitData("submit", eventArgs);
            }
        } else if ("openRecommendModal".equals(eventName)) {
            // 前端请求打开储备池/继任梯队推荐弹窗
            if (BATCHEVALIST_KEY.equals(sourceKey) && HRStringUtils.isNotEmpty(eventArgs)) {
                // The payload must contain type and reviewObjId.
                Map<String, Object> params = JSON.parseObject(eventArgs, new TypeReference<Map<String, Object>>() {
                });
                // String.valueOf turns a missing key into "null", which is passed on as is.
                String type = String.valueOf(params.get("type"));
                // The object id is passed as a string.
                String reviewObjIdStr = String.valueOf(params.get("reviewObjId"));
                // 问卷调查场景
                openRecommendModal(type, reviewObjIdStr, "questionnaire");
            }
        } else if ("calcMapPosition".equals(eventName)) {
            // 前端请求重新计算盘点地图位置
            if (BATCHEVALIST_KEY.equals(sourceKey) && HRStringUtils.isNotEmpty(eventArgs)) {
                // Only batch-list requests are answered, and the result is pushed back to that
                // same control.
                handleCalcMapPosition(eventArgs, BATCHEVALIST_KEY);
            }
        } else if ("transferData".equals(eventName)) {
            // 控件回传勾选的评估对象ID列表，打开转交弹窗
            if (BATCHEVALIST_KEY.equals(sourceKey) && HRStringUtils.isNotEmpty(eventArgs)) {
                // Payload from the batch control's transfer request.
                Map<String, Object> params = JSON.parseObject(eventArgs, new TypeReference<Map<String, Object>>() {
                });
                // A missing noSelection flag counts as false.
                Boolean noSelection = params.get("noSelection") != null
                        ? Boolean.parseBoolean(String.valueOf(params.get("noSelection")))
                        : false;
                // The control reports an empty selection explicitly with noSelection.
                if (Boolean.TRUE.equals(noSelection)) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选需要转交的数据。", "ReviewEvalQuestionPlugin_B3", "tdc-oatr-formplugin"));
                    return;
                }
                // A null id list gets the same tip as an empty selection.
                Object idsObj = params.get("reviewObjIds");
                // Three separate checks (null, empty, all blank) all show the same tip.
                if (idsObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选需要转交的数据。", "ReviewEvalQuestionPlugin_B3", "tdc-oatr-formplugin"));
                    return;
                }
                // Round-tripped through JSON so numeric and string ids both come out as a list of
                // strings.
                List<String> idStrList = JSON.parseObject(JSON.toJSONString(idsObj), new TypeReference<List<String>>() {
                });
                // null or empty lists stop here.
                if (idStrList == null || idStrList.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选需要转交的数据。", "ReviewEvalQuestionPlugin_B3", "tdc-oatr-formplugin"));
                    return;
                }
                // Sized to the raw list; blank entries are dropped.
                List<Long> reviewObjIds = Lists.newArrayListWithExpectedSize(idStrList.size());
                for (String idStr : idStrList) {
                    // Blank ids are skipped; a non-numeric id throws NumberFormatException.
                    if (HRStringUtils.isNotEmpty(idStr)) {
                        reviewObjIds.add(Long.parseLong(idStr));
                    }
                }
                // A list that held only blank ids also stops with the tip.
                if (reviewObjIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选需要转交的数据。", "ReviewEvalQuestionPlugin_B3", "tdc-oatr-formplugin"));
                    return;
                }
                // 校验：仅评估中状态的盘点对象可转交
                Set<Long> nonOperableIds = filterNonOperableReviewObjIds(reviewObjIds);
                // One non-operable object blocks the whole transfer; nothing is transferred
                // partially.
                if (!nonOperableIds.isEmpty()) {
                    getView().showErrorNotification(ResManager.loadKDString("存在非评估中的盘点对象，不能转交。", "ReviewEvalQuestionPlugin_B5", "tdc-oatr-formplugin"));
                    return;
                }
                // Only now is the popup shown.
                showTransferPop(reviewObjIds);
            }
        }
    }

    /**
     * 处理保存/提交操作
     * 请求控件回传当前填写数据后，在customEvent中处理保存/提交逻辑
     *
     * @param opType 操作类型（save或submit）
     */
    private void handleSaveOrSubmit(String opType) {
        // 获取当前选中的评估对象ID
        String targetReviewObjIdStr = getPageCache().get(CURR_OBJ_ID);
        // Without a current object the operation has nothing to save, and the control is not
        // asked.
        if (StringUtils.isEmpty(targetReviewObjIdStr)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择盘点对象。", "ReviewEvalQuestionPlugin_7", "tdc-oatr-formplugin"));
            return;
        }
        // 通知控件回传当前填写的数据
        CustomControl evacontrol = getView().getControl(EVACONTROL_KEY);
        // Request sent to the questionnaire control, not the batch list.
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(8);
        // save sends getSaveData, answered by saveData; submit sends getSubmitData, answered by
        // submitData. customEvent then finishes the work.
        String getEventName = "save".equals(opType) ? CUSTOM_EVENT_GET_SAVE_DATA
                : CUSTOM_EVENT_GET_SUBMIT_DATA;
        mapData.put("eventName", getEventName);
        // Tells the control which operation started the request.
        mapData.put("eventStatus", opType);
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("times", System.currentTimeMillis());
        // The actual save waits for the control's answer.
        evacontrol.setData(mapData);
    }

    /**
     * 保存/提交评估问卷调查数据
     *
     * @param opType 操作类型（save保存 / submit提交）
     * @param jsonData 控件回传的数据JSON字符串
     */
    private void saveOrSubmitData(String opType, String jsonData) {
        // Non-silent variant used by the toolbar save and submit paths.
        saveOrSubmitData(opType, jsonData, false);
    }

    /**
     * 保存/提交评估问卷调查数据。
     *
     * @param opType   操作类型（save保存 / submit提交）
     * @param jsonData 控件回传的数据JSON字符串
     * @param silent   是否静默处理，true 时不弹出成功/错误提示
     */
    private void saveOrSubmitData(String opType, String jsonData, boolean silent) {
        // 获取当前选中的评估对象ID
        String targetReviewObjIdStr = getPageCache().get(CURR_OBJ_ID);
        // The target is always the cached current object; without one this is a silent no-op.
        if (StringUtils.isEmpty(targetReviewObjIdStr)) {
            return;
        }
        // Parsed from the cached id, which is always written from a long.
        long reviewObjId = Long.parseLong(targetReviewObjIdStr);
        // 校验：评估中状态才能保存/提交
        if (isReviewObjNonOperable(reviewObjId)) {
            // Silent callers (row and mode switches) drop the write without telling the user.
            if (!silent) {
                getView().showErrorNotification(ResManager.loadKDString("该盘点对象当前状态不可操作。", "ReviewEvalQuestionPlugin_10", "tdc-oatr-formplugin"));
            }
            // Non-evaluating objects are never written.
            return;
        }
        // Read from the show parameter.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        // Without an activity nothing is written.
        if (activityId == null) {
            return;
        }
        // Passed to saveQuestionnaire and to both entry syncs.
        long activityIdLong = Long.parseLong(String.valueOf(activityId));
        // 解析控件回传的数据JSON
        Map<String, Object> dataMap = JSON.parseObject(jsonData, new TypeReference<Map<String, Object>>() {
        });
        // 校验储备池分录和继任梯队分录是否有重复
        String dupMsg = validatePoolAndEchelonEntry();
        // The duplicate check reads the page model, not jsonData, so it covers the pool and
        // echelon grids on screen.
        if (HRStringUtils.isNotEmpty(dupMsg)) {
            if (!silent) {
                getView().showErrorNotification(dupMsg);
            }
            // A duplicate stops the whole save, including the dimension values.
            return;
        }
        // Written before any submit sync, so a later failure leaves a saved but not submitted
        // questionnaire.
        saveQuestionnaire(activityIdLong, reviewObjId, dataMap);
        // 提交还需同步储备池和继任梯队到独立表，并同步到评估对象（状态更新为已评估）
        if ("submit".equals(opType)) {
            // Order on submit: pool table, echelon table, then the review object, which marks it
            // evaluated.
            syncPoolEntry(activityIdLong, reviewObjId);
            syncEchelonEntry(activityIdLong, reviewObjId);
            syncToReviewObject(reviewObjId);
            // 提交后刷新左侧名单，并根据评估状态更新工具栏按钮显隐
            refreshNavEntry();
            // Targets the object the refresh now shows: the submitted one, or another one when
            // "only not rated" has filtered the submitted one out.
            updateToolbarByEvalStatus(Long.parseLong(getPageCache().get(CURR_OBJ_ID)));
            // Success tips are shown only for non-silent calls.
            if (!silent) {
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ReviewEvalQuestionPlugin_8", "tdc-oatr-formplugin"));
            }
        } else {
            // The save branch shows its own tip.
            if (!silent) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReviewEvalQuestionPlugin_9", "tdc-oatr-formplugin"));
            }
        }
    }

    /**
     * 保存评估问卷调查数据到评估问卷调查实体（oatr_evaquestion）
     * <p>包括综合评估字段、评估详情(evaques_dimeval)、维度结果(evaques_dimension)、
     * 盘点地图位置(evaques_map)以及储备池/继任梯队分录</p>
     *
     * @param activityId 活动ID
     * @param reviewObjId 评估对象ID
     * @param dataMap 控件回传的数据Map
     */
    private void saveQuestionnaire(long activityId, long reviewObjId, Map<String, Object> dataMap) {
        // Loads the stored questionnaire with all of its entries, or creates an unsaved new one.
        DynamicObject question = findOrCreateQuestion(activityId, reviewObjId);

        // 综合评估字段（优势特长、不足之处、发展方向、其他发展方向、发展计划说明）
        question.set("advantage", getModel().getValue("advantage"));
        // Comprehensive fields come from the page model, not from the control payload.
        question.set("disadvantage", getModel().getValue("disadvantage"));
        // Stored as read from the model, whatever its type.
        Object devdirection = getModel().getValue("devdirection");
        // The direction is written first; otherdirection depends on it.
        question.set("devdirection", devdirection);
        // 非"其他"时，其他发展方向设为空
        String otherdirection = DevDirectionEnum.OTHER.getCode().equals(getDevDirectionCode(devdirection))
                ? String.valueOf(getModel().getValue("otherdirection"))
                : "";
        // Any direction other than OTHER clears otherdirection.
        question.set("otherdirection", otherdirection);
        // Written for every direction.
        question.set("devplanexp", getModel().getValue("devplanexp"));

        // 处理维度评估值
        List<DimConfigBO> dims = Collections.emptyList();
        // The control sends its dimensions under the key dims.
        Object dimsObj = dataMap.get("dims");
        // Without dims the stored detail rows stay as loaded, and the totals below are recomputed
        // from them.
        if (dimsObj != null) {
            // 解析前端回传的维度列表
            dims = JSON.parseArray(JSON.toJSONString(dimsObj), DimConfigBO.class);
            // 保存评估项评估值到evaques_dimeval
            buildEvaquesDetail(question, dims);
        }

        // 计算维度结果到evaques_dimension
        calcAndSaveEvaquesDimension(question, activityId, dims);

        // 计算盘点地图位置到evaques_map
        calcAndSaveEvaquesMap(question, activityId, reviewObjId);

        // 同步储备池分录和继任梯队分录到question对象
        syncPoolEntryToQuestion(question);
        // Both entries are replaced from the page model before the single save.
        syncEchelonEntryToQuestion(question);

        // One save writes the header and every rebuilt entry together.
        SaveServiceHelper.save(new DynamicObject[]{question});
    }

    /**
     * 将前端回传的维度列表写入evaques_dimeval分录（评估详情）
     * <p>维度含评估项列表时：每个评估项写一行，值取dimevalvalue</p>
     * <p>维度无评估项列表时：使用DimConfigBO.evalItemId + evalValue作为单条记录</p>
     *
     * @param question 评估问卷调查数据对象
     * @param dims     维度列表
     */
    private void buildEvaquesDetail(DynamicObject question, List<DimConfigBO> dims) {
        // The detail entry is rebuilt completely from the payload.
        DynamicObjectCollection entryRows = question.getDynamicObjectCollection("evaques_dimeval");
        // Cleared first, so items missing from the payload are deleted, not kept.
        entryRows.clear();

        // The helpers only create empty reference objects that carry an id.
        HRBaseServiceHelper reviewDimHelper = new HRBaseServiceHelper("oatr_reviewdimension");
        HRBaseServiceHelper evaItemHelper = new HRBaseServiceHelper("oatr_evaitem");

        // Dimensions are written in payload order.
        for (DimConfigBO dim : dims) {
            // A blank dimId skips the dimension's rows.
            String dimId = dim.getDimId();
            // 优先遍历evalDetailItems（每个评估项含dimevalvalue）
            List<EvalDetailItemBO> evalDetailItems = dim.getEvalDetailItems();
            // When detail items exist they are used, and the dimension-level evalItemId is
            // ignored.
            if (evalDetailItems != null && !evalDetailItems.isEmpty()) {
                // One row per item.
                for (EvalDetailItemBO item : evalDetailItems) {
                    String evalItemId = item.getId();
                    String evalValue = item.getDimevalvalue();
                    // Rows need both ids; a blank value is still written.
                    if (HRStringUtils.isEmpty(dimId) || HRStringUtils.isEmpty(evalItemId)) {
                        continue;
                    }
                    // addNew appends to the cleared entry.
                    DynamicObject row = entryRows.addNew();
                    // A stub carrying only an id is enough to set the reference.
                    DynamicObject evaldimDO = reviewDimHelper.generateEmptyDynamicObject();
                    evaldimDO.set("id", Long.parseLong(dimId));
                    row.set("evaldim", evaldimDO);
                    DynamicObject dimevalitemDO = evaItemHelper.generateEmptyDynamicObject();
                    dimevalitemDO.set("id", Long.parseLong(evalItemId));
                    row.set("dimevalitem", dimevalitemDO);
                    row.set("dimevalvalue", evalValue);
                }
            } else {
                // 无评估项列表：使用evalItemId + evalValue单条记录
                String evalItemId = dim.getEvalItemId();
                // Fallback for dimensions answered with a single value.
                String evalValue = dim.getEvalValue();
                // Without a dimension or item id nothing is written for this dimension.
                if (HRStringUtils.isEmpty(dimId) || HRStringUtils.isEmpty(evalItemId)) {
                    continue;
                }
                // One row per such dimension.
                DynamicObject row = entryRows.addNew();
                DynamicObject evaldimDO = reviewDimHelper.generateEmptyDynamicObject();
                evaldimDO.set("id", Long.parseLong(dimId));
                row.set("evaldim", evaldimDO);
                DynamicObject dimevalitemDO = evaItemHelper.generateEmptyDynamicObject();
                dimevalitemDO.set("id", Long.parseLong(evalItemId));
                row.set("dimevalitem", dimevalitemDO);
                row.set("dimevalvalue", evalValue);
            }
        }
    }

    /**
     * 根据评估详情计算维度结果，写入维度结果分录(evaques_dimension)
     * <p>有评估详情的维度：按评估方案汇总规则对评估项分数加权平均（Σ分数×权重÷100）或求和，
     * 按方案小数位数取舍；分数无法解析时记录原始值</p>
     * <p>无评估详情的维度：使用前端回传的维度结果</p>
     *
     * @param question   评估问卷调查数据对象（含已填充的evaques_dimeval分录）
     * @param activityId 活动ID
     * @param dims       前端提交的维度列表
     */
    private void calcAndSaveEvaquesDimension(DynamicObject question, long activityId, List<DimConfigBO> dims) {
        // 从活动的维度分录读取维度、评估方案和维度评估项
        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity")
                .queryOne("dimesionentry.reviewdimension,dimesionentry.evaluationscheme,dimesionentry.dimevaluation",
                        new QFilter[]{new QFilter("id", "=", activityId)});
        // A missing activity leaves evaques_dimension as it was loaded.
        if (activity == null) {
            return;
        }

        // The activity's dimension rows define which results are computed, and in which order.
        DynamicObjectCollection dimesionEntry = activity.getDynamicObjectCollection("dimesionentry");
        // No dimension rows leaves the stored results untouched.
        if (dimesionEntry == null || dimesionEntry.isEmpty()) {
            return;
        }

        // 汇总评估方案ID
        List<Long> schemeIds = Lists.newArrayListWithExpectedSize(dimesionEntry.size());
        // Collects scheme ids for one batched load.
        for (DynamicObject dimRow : dimesionEntry) {
            DynamicObject scheme = dimRow.getDynamicObject("evaluationscheme");
            // Only positive scheme ids are queried.
            if (scheme != null && scheme.getLong("id") > 0) {
                schemeIds.add(scheme.getLong("id"));
            }
        }

        // Totals rule and decimal places are kept per scheme id.
        Map<Long, String> schemeTotalRuleMap = Maps.newHashMapWithExpectedSize(schemeIds.size());
        Map<Long, String> schemeDecimalPlacesMap = Maps.newHashMapWithExpectedSize(schemeIds.size());
        // Weights are keyed by evaluation item id alone; an item used in two schemes keeps the
        // weight of the last scheme loaded.
        Map<Long, String> evalItemWeightMap = Maps.newHashMapWithExpectedSize(schemeIds.size() * 4);
        // 评估项分级映射：evalItemId → [分级名称列表], evalItemId → [分级分数列表]
        Map<Long, List<String>> evalItemGradeOptionsMap = Maps.newHashMapWithExpectedSize(16);
        // Parallel lists: grade name i matches grade score i.
        Map<Long, List<String>> evalItemGradeScoresMap = Maps.newHashMapWithExpectedSize(16);
        // No schemes means every dimension is summed, with 0 decimal places.
        if (!schemeIds.isEmpty()) {
            // 批量查询评估方案：汇总规则、小数位数、评估项权重
            HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("oatr_evascheme");
            // A single query loads all schemes.
            DynamicObject[] schemes = schemeHelper.load(
                    "id,totalrule,decimalplaces,entryentity.evaluationitem,entryentity.weight",
                    new QFilter[]{new QFilter("id", "in", schemeIds)});
            // One pass over the loaded schemes.
            for (DynamicObject s : schemes) {
                // Both maps are filled per scheme.
                schemeTotalRuleMap.put(s.getLong("id"), s.getString("totalrule"));
                // The decimal-places code is parsed later by parseDecimalPlaces.
                schemeDecimalPlacesMap.put(s.getLong("id"), s.getString("decimalplaces"));
                // 收集评估项权重：evaluationitem → weight
                DynamicObjectCollection entryEntity = s.getDynamicObjectCollection("entryentity");
                if (entryEntity != null) {
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject evalItem = entry.getDynamicObject("evaluationitem");
                        if (evalItem != null && evalItem.getLong("id") > 0) {
                            // Weight is kept as a string and turned into a BigDecimal when used.
                            evalItemWeightMap.put(evalItem.getLong("id"), entry.getString("weight"));
                        }
                    }
                }
            }
        }

        // 收集所有维度评估项的分级条目
        Set<Long> allDimEvalItemIds = new LinkedHashSet<>();
        // Each dimension's multi-select of evaluation items.
        for (DynamicObject dimRow : dimesionEntry) {
            DynamicObjectCollection dimEvaluation = dimRow.getDynamicObjectCollection("dimevaluation");
            if (dimEvaluation != null) {
                for (DynamicObject mulItem : dimEvaluation) {
                    // fbasedataid.id is the selected item's id inside the multi-select base-data
                    // row.
                    long itemId = mulItem.getLong("fbasedataid.id");
                    // Zero ids are skipped.
                    if (itemId > 0) {
                        allDimEvalItemIds.add(itemId);
                    }
                }
            }
        }
        // Grades are loaded only for items chosen on some dimension.
        if (!allDimEvalItemIds.isEmpty()) {
            HRBaseServiceHelper evaItemHelper = new HRBaseServiceHelper("oatr_evaitem");
            // Loads the grade names and scores of every chosen item.
            DynamicObject[] evaItems = evaItemHelper.load(
                    "id,gradeentry.gradename,gradeentry.gradescore",
                    new QFilter[]{new QFilter("id", "in", Lists.newArrayList(allDimEvalItemIds))});
            // Items with no grades get no map entry, so a grade name for them resolves to null.
            for (DynamicObject item : evaItems) {
                DynamicObjectCollection grades = item.getDynamicObjectCollection("gradeentry");
                if (grades != null && !grades.isEmpty()) {
                    // Sized to the grade count.
                    List<String> options = Lists.newArrayListWithExpectedSize(grades.size());
                    List<String> scores = Lists.newArrayListWithExpectedSize(grades.size());
                    for (DynamicObject g : grades) {
                        options.add(g.getString("gradename"));
                        scores.add(g.getString("gradescore"));
                    }
                    // Both lists are stored under the same item id.
                    evalItemGradeOptionsMap.put(item.getLong("id"), options);
                    evalItemGradeScoresMap.put(item.getLong("id"), scores);
                }
            }
        }

        // 按dimId分组收集evaques_dimeval中的评估值
        DynamicObjectCollection evalEntry = question.getDynamicObjectCollection("evaques_dimeval");
        // dimId → { evalItemId → 评估值字符串 }
        Map<String, Map<Long, String>> byDetailValueMap = Maps.newHashMapWithExpectedSize(evalEntry.size());
        // Reads the detail rows just rebuilt by buildEvaquesDetail, or the loaded ones if no dims
        // were sent.
        for (DynamicObject evalRow : evalEntry) {
            String dimId = evalRow.getString("evaldim.id");
            // Rows without a dimension ("0" or empty) are skipped.
            if (HRStringUtils.isEmpty(dimId) || "0".equals(dimId)) {
                continue;
            }
            long evalItemId = evalRow.getLong("dimevalitem.id");
            String evalValue = evalRow.getString("dimevalvalue");
            // A repeated item under the same dimension keeps the last value.
            byDetailValueMap.computeIfAbsent(dimId, k -> Maps.newHashMapWithExpectedSize(4)).put(evalItemId, evalValue);
        }

        // 从前端回传的维度列表提取 dimorigvalue 和 dimensionvalue，按dimId索引
        Map<String, String> byDimOrigValueMap = Maps.newHashMapWithExpectedSize(dims.size());
        // Front-end totals are used only for dimensions that have no detail values.
        Map<String, String> byDimDimValueMap = Maps.newHashMapWithExpectedSize(dims.size());
        // Blank values are not stored, so map lookups return null for them.
        for (DimConfigBO dim : dims) {
            String dimId = dim.getDimId();
            String dimOrigValue = dim.getDimorigvalue();
            String dimensionValue = dim.getDimensionvalue();
            if (HRStringUtils.isNotEmpty(dimId)) {
                if (HRStringUtils.isNotEmpty(dimOrigValue)) {
                    byDimOrigValueMap.put(dimId, dimOrigValue);
                }
                if (HRStringUtils.isNotEmpty(dimensionValue)) {
                    byDimDimValueMap.put(dimId, dimensionValue);
                }
            }
        }

        // 重建维度结果分录(evaques_dimension)
        DynamicObjectCollection dimensionEntry = question.getDynamicObjectCollection("evaques_dimension");
        // Cleared and rebuilt from the activity's dimensions; results for dimensions no longer on
        // the activity are dropped.
        dimensionEntry.clear();

        // One result row per activity dimension, in activity order.
        for (DynamicObject dimRow : dimesionEntry) {
            DynamicObject reviewDimension = dimRow.getDynamicObject("reviewdimension");
            // Dimension rows without a reference are skipped.
            if (reviewDimension == null) {
                continue;
            }
            String dimId = String.valueOf(reviewDimension.getLong("id"));
            // A row is created even when no value can be computed, so every dimension appears with
            // blank values.
            DynamicObject newRow = dimensionEntry.addNew();
            newRow.set("dimension", reviewDimension);

            // Detail values decide between the computed total and the front-end total.
            Map<Long, String> detailValueMap = byDetailValueMap.get(dimId);
            // Non-empty detail values mean the total is computed from them.
            if (detailValueMap != null && !detailValueMap.isEmpty()) {
                // 有评估详情的维度：按评估项分数汇总
                DynamicObject scheme = dimRow.getDynamicObject("evaluationscheme");
                // A dimension without a scheme gets a null rule, which is summed.
                String totalRule = scheme != null
                        ? schemeTotalRuleMap.get(scheme.getLong("id")) : null;
                String decimalPlaces = scheme != null
                        ? schemeDecimalPlacesMap.get(scheme.getLong("id")) : null;
                // Only the weighted-average rule divides by weight; every other value sums the
                // scores.
                boolean isWeighted = HRStringUtils.equals(TotalRuleEnum.WEIGHTED_AVG.getValue(), totalRule);

                // 加权平均：Σ(分数 × 权重 ÷ 100)；求和：Σ(分数)
                DynamicObjectCollection dimEvaluation = dimRow.getDynamicObjectCollection("dimevaluation");
                // The total starts at zero; hasValue records whether any score was parsed.
                BigDecimal total = BigDecimal.ZERO;
                boolean hasValue = false;
                // Non-numeric values are collected in item order.
                List<String> rawGradeValues = Lists.newArrayListWithExpectedSize(dimEvaluation != null ? dimEvaluation.size() : 4);

                // Only items chosen on the activity dimension count; detail values for other items
                // are ignored.
                if (dimEvaluation != null) {
                    for (DynamicObject mulItem : dimEvaluation) {
                        long evalItemId = mulItem.getLong("fbasedataid.id");
                        String rawValue = detailValueMap.get(evalItemId);
                        if (HRStringUtils.isEmpty(rawValue)) {
                            continue;
                        }
                        // 评估值解析为分数（数字或分级名称对应的分数）
                        BigDecimal score = resolveScoreFromGrade(rawValue, evalItemId, evalItemGradeOptionsMap, evalItemGradeScoresMap);
                        // An unresolvable value is not counted in the total.
                        if (score == null) {
                            // 无法解析分数，收集原始值
                            rawGradeValues.add(rawValue);
                            continue;
                        }
                        // At least one parsed score switches to the numeric result.
                        hasValue = true;
                        if (isWeighted) {
                            // An item without a weight in its scheme adds 0 under the weighted
                            // rule.
                            String weightStr = evalItemWeightMap.get(evalItemId);
                            // new BigDecimal throws on a weight string that is not a number.
                            BigDecimal weight = HRStringUtils.isNotEmpty(weightStr) ? new BigDecimal(weightStr) : BigDecimal.ZERO;
                            // Example: 80 at weight 60 and 90 at weight 40 give 48 + 36 = 84; each
                            // term is divided at scale 10, HALF_UP.
                            total = total.add(score.multiply(weight).divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                        } else {
                            // Sum rule: example 3 + 4 = 7.
                            total = total.add(score);
                        }
                    }
                }
                // When a number was parsed, raw grade values that could not be resolved are
                // dropped from the result.
                if (hasValue) {
                    // 按方案小数位数格式化
                    int scale = parseDecimalPlaces(decimalPlaces);
                    // Example: 84.25 at one place becomes 84.3; 84.00 at two places is stripped to
                    // "84".
                    String totalStr = total.setScale(scale, RoundingMode.HALF_UP)
                            .stripTrailingZeros().toPlainString();
                    // The shown value and the raw value are the same computed string.
                    newRow.set("dimensionvalue", totalStr);
                    newRow.set("dimorigvalue", totalStr);
                } else if (!rawGradeValues.isEmpty()) {
                    // 评估值非数字，原始值以逗号拼接写入dimorigvalue
                    newRow.set("dimorigvalue", String.join(",", rawGradeValues));
                }
            } else {
                // 无评估详情的维度：使用前端回传的维度结果
                String origVal = byDimOrigValueMap.get(dimId);
                // Used only as a presence flag below; its own value is never written.
                String dimVal = byDimDimValueMap.get(dimId);
                // Without a front-end raw value the result row stays blank.
                if (HRStringUtils.isNotEmpty(origVal)) {
                    // When both were sent, the raw value is used for both fields.
                    if (HRStringUtils.isNotEmpty(dimVal)) {
                        // Both fields get origVal.
                        newRow.set("dimensionvalue", origVal);
                        newRow.set("dimorigvalue", origVal);
                    } else {
                        // 尝试将评估值解析为分数，保留两位小数
                        BigDecimal directScore = resolveScoreFromGrade(origVal, 0,
                                evalItemGradeOptionsMap, evalItemGradeScoresMap);
                        // Item id 0 matches no grade entry, so only a plain number resolves here.
                        if (directScore != null) {
                            // Fixed two places regardless of scheme: example "7.5" becomes "7.50".
                            String totalStr = directScore.setScale(2, RoundingMode.HALF_UP).toPlainString();
                            newRow.set("dimensionvalue", totalStr);
                            newRow.set("dimorigvalue", totalStr);
                        } else {
                            // 评估值非数字，直接使用
                            newRow.set("dimorigvalue", origVal);
                            // Non-numeric raw values are stored unchanged in both fields.
                            newRow.set("dimensionvalue", origVal);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据 evaques_dimension 中的维度结果计算盘点地图位置并写入 evaques_map
     * <p>仅处理非百分比类型的盘点地图：先移除这些地图的旧位置，再写入新位置</p>
     *
     * @param question 评估问卷调查数据对象
     * @param activityId 活动ID
     * @param reviewObjId 评估对象ID
     */
    private void calcAndSaveEvaquesMap(DynamicObject question, long activityId, long reviewObjId) {
        // Reads the results just rebuilt by calcAndSaveEvaquesDimension.
        DynamicObjectCollection dimTotalRows = question.getDynamicObjectCollection("evaques_dimension");
        // No results leaves evaques_map untouched.
        if (dimTotalRows == null || dimTotalRows.isEmpty()) {
            return;
        }

        // 构建 dimId → 维度结果（优先dimensionvalue，为空时取dimorigvalue）
        Map<Long, Object> dimValueMap = Maps.newHashMapWithExpectedSize(dimTotalRows.size());
        // Each dimension maps to its shown value, or to its raw value when the shown value is
        // blank.
        for (DynamicObject row : dimTotalRows) {
            long dimId = row.getLong("dimension.id");
            // The shown value is preferred.
            String dimValue = row.getString("dimensionvalue");
            if (HRStringUtils.isEmpty(dimValue)) {
                dimValue = row.getString("dimorigvalue");
            }
            // Dimensions without an id or without any value are left out.
            if (dimId > 0 && HRStringUtils.isNotEmpty(dimValue)) {
                dimValueMap.put(dimId, dimValue);
            }
        }
        // If no dimension has a value, the map rows stay as they were.
        if (dimValueMap.isEmpty()) {
            return;
        }

        // The service takes a map of people; here it holds only this object, keyed by its id as a
        // string.
        Map<String, Map<Long, Object>> personDimensionData = Maps.newHashMapWithExpectedSize(1);
        // Key is the id string; the inner map is dimension id to value.
        personDimensionData.put(String.valueOf(reviewObjId), dimValueMap);

        // 计算盘点地图位置
        ReviewTalentMapConfigApplicationService mapConfigService = new ReviewTalentMapConfigApplicationService();
        // Returns, per person, a map of map id to grid position.
        Map<String, Map<Long, String>> talentMapGridPosition = mapConfigService.getTalentMapGridPosition(
                personDimensionData, activityId);
        // Looked up with the same string key.
        Map<Long, String> positionInfo = talentMapGridPosition.get(String.valueOf(reviewObjId));
        // No positions means the old rows are kept.
        if (positionInfo == null || positionInfo.isEmpty()) {
            return;
        }

        // 查询非百分比盘点地图ID列表
        List<Map<String, Object>> nonPercentEntries = buildMapEntries(activityId);
        // Only maps without percent axes, as listed by buildMapEntries, are recomputed here.
        Set<Long> nonPercentMapIds = Sets.newHashSetWithExpectedSize(nonPercentEntries.size());
        for (Map<String, Object> entry : nonPercentEntries) {
            Object mapId = entry.get("mapId");
            if (mapId != null) {
                // mapId may arrive as a number or a string; it is parsed as a long.
                nonPercentMapIds.add(Long.parseLong(String.valueOf(mapId)));
            }
        }

        // 移除无效key及非百分比地图的旧数据
        DynamicObjectCollection mapEntry = question.getDynamicObjectCollection("evaques_map");
        // Removes rows with a null key, rows with a non-numeric key, and old rows for recomputed
        // maps; percent-map rows are kept.
        mapEntry.removeIf(row -> {
            Object mapKeyObj = row.get("mapbeforekey");
            if (mapKeyObj == null) {
                return true;
            }
            try {
                // The stored key is parsed back into a map id.
                long mapId = Long.parseLong(String.valueOf(mapKeyObj));
                return nonPercentMapIds.contains(mapId);
            } catch (NumberFormatException exp) {
                LOG.error("calcAndSaveEvaquesMap##exp", exp);
                // Bad keys are logged and removed.
                return true;
            }
        });

        // 写入非百分比地图的计算结果
        positionInfo.forEach((mapId, positionValue) -> {
            // Positions for percent maps and empty positions are not written.
            if (!nonPercentMapIds.contains(mapId) || HRStringUtils.isEmpty(positionValue)) {
                return;
            }
            // Appended after the removal above, so each recomputed map has one row.
            DynamicObject mapRow = mapEntry.addNew();
            mapRow.set("mapbeforekey", mapId);
            // The key is the map id; the value is its grid position.
            mapRow.set("mapbeforevalue", positionValue);
        });
    }

    /**
     * 评估值解析为分数（用于汇总计算）
     * <p>优先按数字解析；否则在评估项的分级条目中查找同名分级，取其分数</p>
     *
     * @param rawValue        评估值原始字符串（数字字符串或分级名称）
     * @param evalItemId      评估项ID，用于查询分级选项
     * @param gradeOptionsMap 评估项分级名称映射（evalItemId → [分级名称列表]）
     * @param gradeScoresMap  评估项分级分数映射（evalItemId → [分级分数列表]）
     * @return 解析后的数值，无法解析时返回null
     */
    private BigDecimal resolveScoreFromGrade(String rawValue, long evalItemId,
                                              Map<Long, List<String>> gradeOptionsMap,
                                              Map<Long, List<String>> gradeScoresMap) {
        // 优先尝试直接解析为数字
        try {
            // Plain numbers win: "85" gives 85 before any grade lookup.
            return new BigDecimal(rawValue);
        } catch (NumberFormatException e) {
            // Every non-numeric value, grade names included, is logged at error level before the
            // grade lookup.
            LOG.error("resolveScoreFromGrade##rawValue:{}", String.valueOf(rawValue));
        }
        // 通过分级名称映射到分级分数
        List<String> options = gradeOptionsMap.get(evalItemId);
        // Both lists must exist for the item.
        List<String> scores = gradeScoresMap.get(evalItemId);
        // An item with no grades makes grade names unresolvable.
        if (options != null && scores != null) {
            // Example: names [A, B] with scores ["90","80"] and rawValue "B" give index 1, so 80.
            for (int i = 0; i < options.size(); i++) {
                if (HRStringUtils.equals(rawValue, options.get(i))) {
                    // The index must also exist in the score list.
                    if (i < scores.size()) {
                        String scoreStr = scores.get(i);
                        // A blank score for the matching name moves on to later names.
                        if (HRStringUtils.isNotEmpty(scoreStr)) {
                            try {
                                // A non-numeric score ends the search with null.
                                return new BigDecimal(scoreStr);
                            } catch (NumberFormatException ex) {
                                // 分级分数不是数字，无法参与计算
                                return null;
                            }
                        }
                    }
                }
            }
        }
        // No number and no matching grade gives null; the caller then collects the raw value.
        return null;
    }

    /**
     * 加载或新建评估问卷调查实体
     *
     * @param activityId  活动ID
     * @param reviewObjId 评估对象ID
     * @return 评估问卷调查DynamicObject（新建时已填充活动ID和评估对象ID）
     */
    private DynamicObject findOrCreateQuestion(long activityId, long reviewObjId) {
        // Matched on both activity and object.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_evaquestion");
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // Loads every field the save path writes, so entries that are not rebuilt survive the
        // save.
        DynamicObject question = helper.queryOne("id,reviewactivity,reviewobject,advantage,disadvantage,devdirection,otherdirection,devplanexp,evaques_dimeval.evaldim,evaques_dimeval.dimevalitem,evaques_dimeval.dimevalvalue,evaques_dimension.dimension,evaques_dimension.dimensionvalue,evaques_dimension.dimorigvalue,evaques_map.mapbeforekey,evaques_map.mapbeforename,evaques_map.mapbeforevalue,topool_entry.talentpool,topool_entry.reason,topool_entry.recommenduser,toechelon_entry.echelontarget,toechelon_entry.echelonready,toechelon_entry.echelonreason,toechelon_entry.echelonreferrer",
                new QFilter[]{activityFilter, objFilter});
        // Not found means a new, unsaved object.
        if (question == null) {
            // Nothing is stored here; the caller's save inserts it.
            question = helper.generateEmptyDynamicObject();
            question.set("reviewactivity", activityId);
            // References are set by id.
            question.set("reviewobject", reviewObjId);
        }
        return question;
    }

    /**
     * 同步页面储备池分录数据到question对象（随question一起保存）
     *
     * @param question 评估问卷调查数据对象
     */
    private void syncPoolEntryToQuestion(DynamicObject question) {
        // Replaced completely from the page.
        DynamicObjectCollection questionPoolEntry = question.getDynamicObjectCollection("topool_entry");
        // Cleared first, so an empty page grid empties the stored entry.
        questionPoolEntry.clear();

        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Read from the page model, including unsaved edits.
        DynamicObjectCollection pagePoolEntry = dataEntity.getDynamicObjectCollection("topool_entry");
        // Nothing more to add when the page grid is empty.
        if (pagePoolEntry == null || pagePoolEntry.isEmpty()) {
            return;
        }

        for (DynamicObject row : pagePoolEntry) {
            // Rows without a pool are not stored.
            long talentpoolId = row.getLong("talentpool.id");
            if (talentpoolId <= 0) {
                continue;
            }
            DynamicObject newRow = questionPoolEntry.addNew();
            newRow.set("talentpool", talentpoolId);
            newRow.set("reason", row.getString("reason"));
            // 推荐人：未填写时默认当前登录人
            long recommendUserId = row.getLong("recommenduser.id");
            // A row without a recommender gets the current user id.
            newRow.set("recommenduser", recommendUserId > 0 ? recommendUserId : RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 同步页面继任梯队分录数据到question对象（随question一起保存）
     *
     * @param question 评估问卷调查数据对象
     */
    private void syncEchelonEntryToQuestion(DynamicObject question) {
        // Same rule as the pool entry: a full replacement.
        DynamicObjectCollection questionEchelonEntry = question.getDynamicObjectCollection("toechelon_entry");
        // Cleared first.
        questionEchelonEntry.clear();

        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Read from the page model.
        DynamicObjectCollection pageEchelonEntry = dataEntity.getDynamicObjectCollection("toechelon_entry");
        if (pageEchelonEntry == null || pageEchelonEntry.isEmpty()) {
            return;
        }

        for (DynamicObject row : pageEchelonEntry) {
            // Rows without a target are not stored.
            long targetId = row.getLong("echelontarget.id");
            if (targetId <= 0) {
                continue;
            }
            DynamicObject newRow = questionEchelonEntry.addNew();
            newRow.set("echelontarget", targetId);
            // Readiness is optional.
            long readyId = row.getLong("echelonready.id");
            if (readyId > 0) {
                newRow.set("echelonready", readyId);
            }
            newRow.set("echelonreason", row.getString("echelonreason"));
            // 推荐人：未填写时默认当前登录人
            long referrerId = row.getLong("echelonreferrer.id");
            // A row without a referrer gets the current user id.
            newRow.set("echelonreferrer", referrerId > 0 ? referrerId : RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 同步储备池分录数据到独立表（oatr_topool）
     * 先删除旧数据，再从页面分录插入新数据
     *
     * @param activityId  活动ID
     * @param reviewObjId 评估对象ID
     */
    private void syncPoolEntry(long activityId, long reviewObjId) {
        // Standalone table, written only on submit.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_topool");
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // 先删除该评估对象在独立表中的旧数据
        DynamicObject[] existing = helper.query("id", new QFilter[]{activityFilter, objFilter});
        if (existing != null && existing.length > 0) {
            // Deleted before any insert, so an empty page grid leaves the table without rows for
            // this object.
            helper.delete(existing);
        }

        // 从页面储备池分录读取数据并插入独立表
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Read from the page model.
        DynamicObjectCollection poolEntry = dataEntity.getDynamicObjectCollection("topool_entry");
        // Old rows are already deleted at this point.
        if (poolEntry == null || poolEntry.isEmpty()) {
            return;
        }

        // Read once and used for every row without a recommender.
        long currentUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : poolEntry) {
            // Only rows with a pool are inserted.
            long talentpoolId = row.getLong("talentpool.id");
            if (talentpoolId <= 0) {
                continue;
            }
            DynamicObject record = helper.generateEmptyDynamicObject();
            record.set("reviewactivity", activityId);
            record.set("reviewobject", reviewObjId);
            record.set("talentpool", talentpoolId);
            record.set("reason", row.getString("reason"));
            // 推荐人：未填写时默认当前登录人
            long recommendUserId = row.getLong("recommenduser.id");
            record.set("recommenduser", recommendUserId > 0 ? recommendUserId : currentUserId);
            // One save per row, not a single batch.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * 同步继任梯队分录数据到独立表（oatr_toechelon）
     * 先删除旧数据，再从页面分录插入新数据
     *
     * @param activityId  活动ID
     * @param reviewObjId 评估对象ID
     */
    private void syncEchelonEntry(long activityId, long reviewObjId) {
        // Standalone echelon table, written only on submit.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_toechelon");
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // 先删除该评估对象在独立表中的旧数据
        DynamicObject[] existing = helper.query("id", new QFilter[]{activityFilter, objFilter});
        if (existing != null && existing.length > 0) {
            // Deleted before the new rows are inserted.
            helper.delete(existing);
        }

        // 从页面继任梯队分录读取数据并插入独立表
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Read from the page grid.
        DynamicObjectCollection echelonEntry = dataEntity.getDynamicObjectCollection("toechelon_entry");
        // Nothing to insert when the page grid is empty.
        if (echelonEntry == null || echelonEntry.isEmpty()) {
            return;
        }

        // Used as the referrer for rows without one.
        long currentUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : echelonEntry) {
            // Rows without a target are skipped.
            long targetId = row.getLong("echelontarget.id");
            if (targetId <= 0) {
                continue;
            }
            DynamicObject record = helper.generateEmptyDynamicObject();
            record.set("reviewactivity", activityId);
            record.set("reviewobject", reviewObjId);
            record.set("echelontarget", targetId);
            long readyId = row.getLong("echelonready.id");
            // Readiness is optional.
            if (readyId > 0) {
                record.set("echelonready", readyId);
            }
            record.set("echelonreason", row.getString("echelonreason"));
            long referrerId = row.getLong("echelonreferrer.id");
            record.set("echelonreferrer", referrerId > 0 ? referrerId : currentUserId);
            // One save per row.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * 同步评估问卷调查数据到评估对象（oatr_reviewobject）
     * <p>同步综合评估字段，评估状态更新为已评估；
     * 评估详情、维度结果、盘点地图位置从评估问卷调查读取，按键匹配更新或新增</p>
     *
     * @param reviewObjId 评估对象ID
     */
    private void syncToReviewObject(long reviewObjId) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        // A missing activity gives 0, which skips the entry sync but still marks the object
        // evaluated.
        long activityIdLong = activityId != null ? Long.parseLong(String.valueOf(activityId)) : 0L;

        // Loads the object with its three entries so they can be updated in place.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        // 查询评估对象，包含评估详情、维度结果和盘点地图分录
        DynamicObject reviewObj = helper.queryOne(
                "id,advantage,disadvantage,devdirection,otherdirection,devplanexp,superevalstatus,"
                        + "entryentity_dimeval.evaldim,entryentity_dimeval.dimevalitem,entryentity_dimeval.dimevalvalue,"
                        + "entryentity_dimension.dimension,entryentity_dimension.dimensionvalue,entryentity_dimension.dimorigvalue,"
                        + "entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue,entryentity_mapbefore.mapbeforename",
                reviewObjId);
        // A missing object means nothing is synced.
        if (reviewObj == null) {
            return;
        }

        // 同步综合评估字段
        reviewObj.set("advantage", getModel().getValue("advantage"));
        // Values come from the page model, as in saveQuestionnaire.
        reviewObj.set("disadvantage", getModel().getValue("disadvantage"));
        Object devdirection = getModel().getValue("devdirection");
        // Direction is written as read from the model.
        reviewObj.set("devdirection", devdirection);
        // 非"其他"时，其他发展方向置空
        String otherdirection = DevDirectionEnum.OTHER.getCode().equals(getDevDirectionCode(devdirection))
                ? String.valueOf(getModel().getValue("otherdirection"))
                : "";
        // Cleared unless the direction is OTHER.
        reviewObj.set("otherdirection", otherdirection);
        // Written for every direction.
        reviewObj.set("devplanexp", getModel().getValue("devplanexp"));
        // 更新评估状态为已评估
        reviewObj.set("superevalstatus", SuperEvalStatusEnum.EVALUATED.getCode());

        // Entries are copied only when the activity is known.
        if (activityIdLong > 0) {
            // The questionnaire just saved by saveQuestionnaire is the source of the copy.
            QFilter actFilter = new QFilter("reviewactivity", "=", activityIdLong);
            // Matched on both activity and object.
            QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
            // 从评估问卷调查读取评估详情、维度结果和盘点地图位置
            DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                    .queryOne("evaques_dimeval.evaldim,evaques_dimeval.dimevalitem,evaques_dimeval.dimevalvalue,"
                                    + "evaques_dimension.dimension,evaques_dimension.dimensionvalue,evaques_dimension.dimorigvalue,"
                                    + "evaques_map.mapbeforekey,evaques_map.mapbeforevalue",
                            new QFilter[]{actFilter, objFilter});
            // No questionnaire means no entry sync.
            if (question != null) {
                // 同步评估详情：按维度ID+评估项ID匹配，已存在的更新评估值，不存在的新增行
                DynamicObjectCollection evaquesDimEval = question.getDynamicObjectCollection("evaques_dimeval");
                // The target entry on the review object.
                DynamicObjectCollection reviewObjDimEval = reviewObj.getDynamicObjectCollection("entryentity_dimeval");
                // Upsert only: rows that exist only on the review object are kept.
                for (DynamicObject evalRow : evaquesDimEval) {
                    long evalDimId = evalRow.getLong("evaldim.id");
                    long dimEvalItemId = evalRow.getLong("dimevalitem.id");
                    // Source rows without an item are skipped.
                    if (dimEvalItemId <= 0) {
                        continue;
                    }
                    // Copied as stored.
                    String dimEvalValue = evalRow.getString("dimevalvalue");
                    // 查找目标表中是否已存在相同维度ID+评估项ID的行
                    boolean updated = false;
                    // Matched on dimension id plus item id; the first match is updated.
                    for (DynamicObject existRow : reviewObjDimEval) {
                        if (existRow.getLong("evaldim.id") == evalDimId
                                && existRow.getLong("dimevalitem.id") == dimEvalItemId) {
                            existRow.set("dimevalvalue", dimEvalValue);
                            updated = true;
                            break;
                        }
                    }
                    // 不存在则新增行
                    if (!updated) {
                        // Unmatched rows are appended with the source references.
                        DynamicObject newRow = reviewObjDimEval.addNew();
                        newRow.set("evaldim", evalRow.getDynamicObject("evaldim"));
                        newRow.set("dimevalitem", evalRow.getDynamicObject("dimevalitem"));
                        newRow.set("dimevalvalue", dimEvalValue);
                    }
                }
                // 同步维度结果：按维度ID匹配，已存在的更新，不存在的新增行
                DynamicObjectCollection evaquesDimension = question.getDynamicObjectCollection("evaques_dimension");
                // Result upsert, matched on dimension id.
                DynamicObjectCollection reviewObjDimension = reviewObj.getDynamicObjectCollection("entryentity_dimension");
                // Every source result row is copied, including blank ones.
                for (DynamicObject evaquesRow : evaquesDimension) {
                    long dimId = evaquesRow.getLong("dimension.id");
                    String dimValue = evaquesRow.getString("dimensionvalue");
                    String dimOrigValue = evaquesRow.getString("dimorigvalue");
                    // 查找目标表中是否已存在相同维度的行
                    boolean updated = false;
                    // The first target row with the same dimension is updated.
                    for (DynamicObject existRow : reviewObjDimension) {
                        if (existRow.getLong("dimension.id") == dimId) {
                            existRow.set("dimensionvalue", dimValue);
                            existRow.set("dimorigvalue", dimOrigValue);
                            updated = true;
                            break;
                        }
                    }
                    // 不存在则新增行
                    if (!updated) {
                        // Unmatched dimensions are appended.
                        DynamicObject newRow = reviewObjDimension.addNew();
                        newRow.set("dimension", evaquesRow.getDynamicObject("dimension"));
                        newRow.set("dimensionvalue", dimValue);
                        newRow.set("dimorigvalue", dimOrigValue);
                    }
                }

                // 同步盘点地图位置：按地图key匹配，已存在的更新，不存在的新增行
                DynamicObjectCollection evaquesMap = question.getDynamicObjectCollection("evaques_map");
                // Map upsert covering all maps, percent ones included.
                DynamicObjectCollection reviewObjMapBefore = reviewObj.getDynamicObjectCollection("entryentity_mapbefore");
                for (DynamicObject evaquesMapRow : evaquesMap) {
                    String mapKey = evaquesMapRow.getString("mapbeforekey");
                    String mapValue = evaquesMapRow.getString("mapbeforevalue");
                    // Rows with an empty position are skipped.
                    if (HRStringUtils.isEmpty(mapValue)) {
                        continue;
                    }
                    boolean updated = false;
                    for (DynamicObject existRow : reviewObjMapBefore) {
                        // Compared by key string.
                        if (mapKey.equals(existRow.getString("mapbeforekey"))) {
                            existRow.set("mapbeforevalue", mapValue);
                            updated = true;
                            break;
                        }
                    }
                    // Unmatched keys are appended.
                    if (!updated) {
                        DynamicObject newMapRow = reviewObjMapBefore.addNew();
                        newMapRow.set("mapbeforekey", mapKey);
                        newMapRow.set("mapbeforevalue", mapValue);
                    }
                }
            }
        }

        // One save writes the header, the status and all three entries.
        SaveServiceHelper.save(new DynamicObject[]{reviewObj});
    }

    /**
     * 批量保存/提交
     * <p>逐行保存问卷数据，提交时同步到评估对象；完成后通知控件操作结果</p>
     *
     * @param opType 操作类型（save保存 / submit提交）
     * @param jsonData 控件回传的批量操作数据JSON（含rows数组）
     */
    private void batchSaveOrSubmit(String opType, String jsonData) {
        // Show-parameter activity.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        // Without an activity nothing is processed.
        if (activityId == null) {
            return;
        }

        // Used for every row.
        long activityIdLong = Long.parseLong(String.valueOf(activityId));
        // Payload from the batch control.
        Map<String, Object> payload = JSON.parseObject(jsonData, new TypeReference<Map<String, Object>>() {
        });
        // The rows array is required.
        Object rowsObj = payload.get("rows");
        if (rowsObj == null) {
            return;
        }

        // Round-tripped through JSON to get plain maps.
        List<Map<String, Object>> rows = JSON.parseObject(JSON.toJSONString(rowsObj), new TypeReference<List<Map<String, Object>>>() {
        });
        // An empty submit gets a tip; an empty save stays silent.
        if (rows.isEmpty()) {
            if ("submit".equals(opType)) {
                getView().showTipNotification(ResManager.loadKDString("请勾选需要操作的数据。", "ReviewEvalQuestionPlugin_B2", "tdc-oatr-formplugin"));
            }
            return;
        }

        // 校验：提交时发展方向为其他，其他发展方向必填
        if ("submit".equals(opType)) {
            // Submit checks every row first, so one missing reason blocks the whole batch.
            for (Map<String, Object> row : rows) {
                Object devdirection = row.get("devdirection");
                if (DevDirectionEnum.OTHER.getCode().equals(getDevDirectionCode(devdirection))) {
                    Object otherdirection = row.get("otherdirection");
                    // Whitespace-only text counts as empty.
                    if (otherdirection == null || HRStringUtils.isEmpty(String.valueOf(otherdirection).trim())) {
                        getView().showErrorNotification(ResManager.loadKDString("发展方向为其他时，其他发展方向必填。", "ReviewEvalQuestionPlugin_B4", "tdc-oatr-formplugin"));
                        return;
                    }
                }
            }
        }

        // 校验：仅评估中状态的盘点对象可操作
        List<Long> allReviewObjIds = Lists.newArrayListWithExpectedSize(rows.size());
        // Ids are collected for one status check.
        for (Map<String, Object> row : rows) {
            String reviewObjIdStr = row.get("reviewObjId") != null ? row.get("reviewObjId").toString() : null;
            if (HRStringUtils.isNotEmpty(reviewObjIdStr)) {
                allReviewObjIds.add(Long.parseLong(reviewObjIdStr));
            }
        }
        // Non-operable means not evaluating, or not in the current user's list.
        Set<Long> nonOperableIds = filterNonOperableReviewObjIds(allReviewObjIds);
        // The two operations handle this case differently.
        if (!nonOperableIds.isEmpty()) {
            // Submit is all-or-nothing.
            if ("submit".equals(opType)) {
                // 提交：存在非评估中数据则整批拦截
                getView().showErrorNotification(ResManager.loadKDString("存在非评估中的盘点对象，不能提交。", "ReviewEvalQuestionPlugin_B1", "tdc-oatr-formplugin"));
                return;
            }
            // 保存：跳过非评估中数据，仅处理可操作数据
            rows = rows.stream()
                    .filter(row -> {
                        // Save keeps only operable rows.
                        String reviewObjIdStr = row.get("reviewObjId") != null ? row.get("reviewObjId").toString() : null;
                        return HRStringUtils.isNotEmpty(reviewObjIdStr) && !nonOperableIds.contains(Long.parseLong(reviewObjIdStr));
                    })
                    .collect(Collectors.toList());
            // Nothing left means silence, with no result event sent.
            if (rows.isEmpty()) {
                return;
            }
        }

        // 逐行处理
        for (Map<String, Object> row : rows) {
            // Rows without an id are skipped.
            String reviewObjIdStr = row.get("reviewObjId") != null ? row.get("reviewObjId").toString() : null;
            if (HRStringUtils.isEmpty(reviewObjIdStr)) {
                continue;
            }
            long reviewObjId = Long.parseLong(reviewObjIdStr);
            // Questionnaire first, then the review-object sync, one row at a time.
            saveBatchRow(activityIdLong, reviewObjId, row);
            if ("submit".equals(opType)) {
                // The batch path does not write the pool or echelon tables.
                batchSyncToReviewObject(activityIdLong, reviewObjId, row);
            }
        }

        // 批量操作完成后，通知控件更新行状态
        List<String> operatedIds = rows.stream()
                .map(row -> row.get("reviewObjId") != null ? row.get("reviewObjId").toString() : null)
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toList());
        // Result event for the control to update its row states.
        Map<String, Object> resultPayload = Maps.newHashMapWithExpectedSize(6);
        resultPayload.put("eventName", "batchOperateResult");
        resultPayload.put("opType", opType);
        // Only the rows actually processed are listed.
        resultPayload.put("reviewObjIds", operatedIds);
        resultPayload.put("code", 200);
        resultPayload.put("success", true);
        resultPayload.put("times", System.currentTimeMillis());
        CustomControl batchEvaList = getView().getControl(BATCHEVALIST_KEY);
        // Sent before the success tip.
        batchEvaList.setData(resultPayload);

        // The tip matches the operation.
        if ("submit".equals(opType)) {
            getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ReviewEvalQuestionPlugin_8", "tdc-oatr-formplugin"));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReviewEvalQuestionPlugin_9", "tdc-oatr-formplugin"));
        }
    }

    /**
     * 批量保存/提交（静默模式）
     * <p>与 {@link #batchSaveOrSubmit} 类似，但不显示提示、不通知控件操作结果，跳过非评估中数据，
     * 用于模式切换前的自动保存</p>
     *
     * @param opType   操作类型（save保存）
     * @param jsonData 控件回传的批量操作数据JSON（含rows数组和noSelection标记）
     */
    private void batchSaveOrSubmitSilent(String opType, String jsonData) {
        // Silent twin used before leaving batch mode.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        // No activity means no work.
        if (activityId == null) {
            return;
        }
        // Parsed for every row.
        long activityIdLong = Long.parseLong(String.valueOf(activityId));
        // Payload from the batch control.
        Map<String, Object> payload = JSON.parseObject(jsonData, new TypeReference<Map<String, Object>>() {
        });
        // 解析无选中数据标记
        Boolean noSelection = payload.get("noSelection") != null
                ? Boolean.parseBoolean(String.valueOf(payload.get("noSelection")))
                : false;
        // An empty selection is skipped without any tip.
        if (Boolean.TRUE.equals(noSelection)) {
            // 无选中数据，静默跳过
            return;
        }
        // Missing rows means no work.
        Object rowsObj = payload.get("rows");
        if (rowsObj == null) {
            return;
        }
        // Round-tripped through JSON.
        List<Map<String, Object>> rows = JSON.parseObject(JSON.toJSONString(rowsObj), new TypeReference<List<Map<String, Object>>>() {
        });
        // An empty array means no work.
        if (rows.isEmpty()) {
            return;
        }
        // 过滤非评估中数据
        List<Long> allReviewObjIds = Lists.newArrayListWithExpectedSize(rows.size());
        // Ids are gathered for the status check.
        for (Map<String, Object> row : rows) {
            String reviewObjIdStr = row.get("reviewObjId") != null ? row.get("reviewObjId").toString() : null;
            if (HRStringUtils.isNotEmpty(reviewObjIdStr)) {
                allReviewObjIds.add(Long.parseLong(reviewObjIdStr));
            }
        }
        // Unlike the non-silent path, non-operable rows are always skipped, whatever the
        // operation.
        Set<Long> nonOperableIds = filterNonOperableReviewObjIds(allReviewObjIds);
        // Each row is checked on its own.
        for (Map<String, Object> row : rows) {
            String reviewObjIdStr = row.get("reviewObjId") != null ? row.get("reviewObjId").toString() : null;
            // Rows without an id are skipped.
            if (HRStringUtils.isEmpty(reviewObjIdStr)) {
                continue;
            }
            long reviewObjId = Long.parseLong(reviewObjIdStr);
            // Non-operable rows are skipped.
            if (nonOperableIds.contains(reviewObjId)) {
                continue;
            }
            // No result event and no tip.
            saveBatchRow(activityIdLong, reviewObjId, row);
            if ("submit".equals(opType)) {
                batchSyncToReviewObject(activityIdLong, reviewObjId, row);
            }
        }
    }

    /**
     * 保存批量操作中单条评估对象的问卷调查数据
     *
     * @param activityId  活动ID
     * @param reviewObjId 评估对象ID
     * @param rowData     该行数据（含advantage、disadvantage、devdirection、otherdirection、devplanexp、dims）
     */
    private void saveBatchRow(long activityId, long reviewObjId, Map<String, Object> rowData) {
        // Loads or creates the stored questionnaire.
        DynamicObject question = findOrCreateQuestion(activityId, reviewObjId);

        // Comprehensive fields come from the row payload, not the page model.
        question.set("advantage", rowData.get("advantage"));
        question.set("disadvantage", rowData.get("disadvantage"));
        Object devdirection = rowData.get("devdirection");
        // Written as sent.
        question.set("devdirection", devdirection);
        // 非"其他"时，其他发展方向设为空
        String otherdirection = DevDirectionEnum.OTHER.getCode().equals(getDevDirectionCode(devdirection))
                ? String.valueOf(rowData.get("otherdirection"))
                : "";
        // Cleared unless the direction is OTHER.
        question.set("otherdirection", otherdirection);
        // Written as sent.
        question.set("devplanexp", rowData.get("devplanexp"));

        // 提取前端传入的维度列表
        List<DimConfigBO> dims = Collections.emptyList();
        // The row's own dimension list.
        Object dimsObj = rowData.get("dims");
        // Without dims, the stored detail rows stay.
        if (dimsObj != null) {
            dims = JSON.parseArray(JSON.toJSONString(dimsObj), DimConfigBO.class);
            // 保存评估项评估值到评估详情（evaques_dimeval）
            buildEvaquesDetail(question, dims);
        }

        // 计算维度结果到evaques_dimension
        calcAndSaveEvaquesDimension(question, activityId, dims);

        // 计算盘点地图位置到evaques_map
        calcAndSaveEvaquesMap(question, activityId, reviewObjId);

        // Pool and echelon entries are not touched here; they keep whatever writePool/writeEchelon
        // stored.
        SaveServiceHelper.save(new DynamicObject[]{question});
    }

    /**
     * 同步批量操作中单条评估对象数据到评估对象（oatr_reviewobject）
     * <p>盘点地图位置仅同步非百分比类型的地图</p>
     *
     * @param activityId  活动ID
     * @param reviewObjId 评估对象ID
     * @param rowData     该行数据
     */
    private void batchSyncToReviewObject(long activityId, long reviewObjId, Map<String, Object> rowData) {
        // Same load as syncToReviewObject.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        DynamicObject reviewObj = helper.queryOne(
                "id,advantage,disadvantage,devdirection,otherdirection,devplanexp,superevalstatus,"
                        + "entryentity_dimeval.evaldim,entryentity_dimeval.dimevalitem,entryentity_dimeval.dimevalvalue,"
                        + "entryentity_dimension.dimension,entryentity_dimension.dimensionvalue,entryentity_dimension.dimorigvalue,"
                        + "entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue,entryentity_mapbefore.mapbeforename",
                reviewObjId);
        // A missing object means nothing is synced.
        if (reviewObj == null) {
            return;
        }

        // 同步综合评估字段
        reviewObj.set("advantage", rowData.get("advantage"));
        reviewObj.set("disadvantage", rowData.get("disadvantage"));
        Object devdirection = rowData.get("devdirection");
        // Written as sent.
        reviewObj.set("devdirection", devdirection);
        // 非"其他"时，其他发展方向设为空
        String otherdirection = DevDirectionEnum.OTHER.getCode().equals(getDevDirectionCode(devdirection))
                ? String.valueOf(rowData.get("otherdirection"))
                : "";
        // Cleared unless the direction is OTHER.
        reviewObj.set("otherdirection", otherdirection);
        // Written as sent.
        reviewObj.set("devplanexp", rowData.get("devplanexp"));
        // 更新评估状态为已评估
        reviewObj.set("superevalstatus", SuperEvalStatusEnum.EVALUATED.getCode());

        // 从评估问卷调查的分录同步到评估对象分录（评估详情、维度结果、盘点地图位置）
        QFilter actFilter = new QFilter("reviewactivity", "=", activityId);
        // Matched on both activity and object.
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                .queryOne("evaques_dimeval.evaldim,evaques_dimeval.dimevalitem,evaques_dimeval.dimevalvalue,"
                                + "evaques_dimension.dimension,evaques_dimension.dimensionvalue,evaques_dimension.dimorigvalue,"
                                + "evaques_map.mapbeforekey,evaques_map.mapbeforevalue,evaques_map.mapbeforename",
                        new QFilter[]{actFilter, objFilter});
        // No questionnaire means no entry sync.
        if (question != null) {
            // 同步评估详情：按维度ID+评估项ID匹配，已存在的更新评估值，不存在的新增行
            DynamicObjectCollection evaquesDimEval = question.getDynamicObjectCollection("evaques_dimeval");
            // The target detail entry.
            DynamicObjectCollection reviewObjDimEval = reviewObj.getDynamicObjectCollection("entryentity_dimeval");
            // Same upsert as the single path.
            for (DynamicObject evalRow : evaquesDimEval) {
                long evalDimId = evalRow.getLong("evaldim.id");
                long dimEvalItemId = evalRow.getLong("dimevalitem.id");
                // Rows without an item are skipped.
                if (dimEvalItemId <= 0) {
                    continue;
                }
                // Copied as stored.
                String dimEvalValue = evalRow.getString("dimevalvalue");
                // 查找目标表中是否已存在相同维度ID+评估项ID的行
                boolean updated = false;
                // Matched on dimension plus item.
                for (DynamicObject existRow : reviewObjDimEval) {
                    if (existRow.getLong("evaldim.id") == evalDimId
                            && existRow.getLong("dimevalitem.id") == dimEvalItemId) {
                        existRow.set("dimevalvalue", dimEvalValue);
                        updated = true;
                        break;
                    }
                }
                // 不存在则新增行
                if (!updated) {
                    // Unmatched rows are appended.
                    DynamicObject newRow = reviewObjDimEval.addNew();
                    newRow.set("evaldim", evalRow.getDynamicObject("evaldim"));
                    newRow.set("dimevalitem", evalRow.getDynamicObject("dimevalitem"));
                    newRow.set("dimevalvalue", dimEvalValue);
                }
            }
            // 同步维度结果：按维度ID匹配，已存在的更新，不存在的新增行
            DynamicObjectCollection evaquesDimension = question.getDynamicObjectCollection("evaques_dimension");
            // The target result entry.
            DynamicObjectCollection reviewObjDimension = reviewObj.getDynamicObjectCollection("entryentity_dimension");
            // Upsert by dimension.
            for (DynamicObject evaquesRow : evaquesDimension) {
                long dimId = evaquesRow.getLong("dimension.id");
                String dimValue = evaquesRow.getString("dimensionvalue");
                String dimOrigValue = evaquesRow.getString("dimorigvalue");
                // 查找目标表中是否已存在相同维度的行
                boolean updated = false;
                // The first match is updated.
                for (DynamicObject existRow : reviewObjDimension) {
                    if (existRow.getLong("dimension.id") == dimId) {
                        existRow.set("dimensionvalue", dimValue);
                        existRow.set("dimorigvalue", dimOrigValue);
                        updated = true;
                        break;
                    }
                }
                // 不存在则新增行
                if (!updated) {
                    // Unmatched dimensions are appended.
                    DynamicObject newRow = reviewObjDimension.addNew();
                    newRow.set("dimension", evaquesRow.getDynamicObject("dimension"));
                    newRow.set("dimensionvalue", dimValue);
                    newRow.set("dimorigvalue", dimOrigValue);
                }
            }

            // 同步盘点地图位置（entryentity_mapbefore），只同步非百分比类型的地图
            DynamicObjectCollection evaquesMap = question.getDynamicObjectCollection("evaques_map");
            // Unlike syncToReviewObject, maps are replaced rather than merged.
            DynamicObjectCollection reviewObjMapBefore = reviewObj.getDynamicObjectCollection("entryentity_mapbefore");

            // 构建非百分比地图的mapKey集合，用于过滤
            List<Map<String, Object>> nonPercentEntries = buildMapEntries(activityId);
            // String keys, because mapbeforekey is compared as a string.
            Set<String> nonPercentMapIds = Sets.newHashSetWithExpectedSize(nonPercentEntries.size());
            for (Map<String, Object> entry : nonPercentEntries) {
                Object mapId = entry.get("mapId");
                if (mapId != null) {
                    // Normalised with String.valueOf.
                    nonPercentMapIds.add(String.valueOf(mapId));
                }
            }

            // 移除评估对象中非百分比地图的旧数据
            reviewObjMapBefore.removeIf(row -> {
                // Rows for non-percent maps are removed; percent rows stay as they are.
                String rowMapKey = row.getString("mapbeforekey");
                return nonPercentMapIds.contains(rowMapKey);
            });

            // 只同步非百分比地图的数据
            for (DynamicObject evaquesMapRow : evaquesMap) {
                // Empty positions are skipped.
                String mapValue = evaquesMapRow.getString("mapbeforevalue");
                if (HRStringUtils.isEmpty(mapValue)) {
                    continue;
                }
                String mapKey = evaquesMapRow.getString("mapbeforekey");

                // Percent-map rows from the questionnaire are not copied.
                if (!nonPercentMapIds.contains(mapKey)) {
                    continue;
                }

                DynamicObject newMapRow = reviewObjMapBefore.addNew();
                newMapRow.set("mapbeforekey", mapKey);
                newMapRow.set("mapbeforevalue", mapValue);
                // The map name is carried over too.
                newMapRow.set("mapbeforename", evaquesMapRow.getString("mapbeforename"));
            }
        }

        // Written with updateDatas instead of the save service used in syncToReviewObject.
        helper.updateDatas(new DynamicObject[]{reviewObj});
    }

    /**
     * 从控件回传的数据中检查 __validationErrors 标志
     *
     * @param eventArgs 事件参数字符串
     * @return 校验错误提示信息，若无错误返回null
     */
    private String getValidationErrorMsg(String eventArgs) {
        // An empty payload means no error.
        if (HRStringUtils.isEmpty(eventArgs)) {
            return null;
        }
        // Parsed only to read the validation key.
        Map<String, Object> dataMap = JSON.parseObject(eventArgs, new TypeReference<Map<String, Object>>() {
        });
        // The control reports unfinished dimension names under __validationErrors.
        Object errors = dataMap.get("__validationErrors");
        // Only a non-empty list counts; any other type is ignored.
        if (errors instanceof List && !((List<?>) errors).isEmpty()) {
            // 提取未完成的维度名称，拼接提示信息
            @SuppressWarnings("unchecked")
            List<String> errorList = (List<String>) errors;
            // Example: ["A", "", "B"] becomes "A、B"; blank names are dropped.
            String errorNames = errorList.stream()
                    .filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.joining("、"));
            // Returned as a formatted message.
            return ResManager.loadKDString("以下维度评估未完成，请补充后再操作：{0}", "ReviewEvalQuestionPlugin_10", "tdc-oatr-formplugin", errorNames);
        }
        // null means submit can go ahead.
        return null;
    }

    /**
     * 弹出转交弹窗，让当前用户选择转交对象
     *
     * @param reviewObjIds 评估对象ID列表（单人模式传当前选中对象，批量模式传勾选的所有对象）
     */
    private void showTransferPop(List<Long> reviewObjIds) {
        // Guards both callers.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择需要转交的盘点对象。", "ReviewEvalQuestionPlugin_5", "tdc-oatr-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // Modal transfer popup.
        formShowParameter.setFormId("oatr_transfer");
        // Closing it is handled in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, TRANSFER_CALLBACK));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 将评估对象ID列表传给转交弹窗
        formShowParameter.setCustomParam("list_select_review_objs", reviewObjIds);
        // The ids are passed in list_select_review_objs.
        getView().showForm(formShowParameter);
    }

    /**
     * 获取当前行点击操作的评估对象ID
     *
     * @param evt 行点击事件对象
     * @return 当前操作的评估对象ID
     */
    private long getCurrentRowClickReviewObjId(RowClickEvent evt) {
        // Reads the page entry as shown.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        // 当前行点击操作的记录
        DynamicObject entryRowClickObj = collection.get(evt.getRow());
        // Id of the clicked row's object.
        return entryRowClickObj.getLong("reviewobject.id");
    }

    /**
     * 属性值变化事件
     * 监听只看未评估复选框、评估模式以及储备池/继任目标字段变化
     *
     * @param e 属性变化事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first.
        super.propertyChanged(e);
        // Dispatch is by property name.
        String propName = e.getProperty().getName();
        // The checkbox refreshes the list, which keeps the current object selected while it is
        // still listed and tracks the row it shows.
        if (NOT_RATED_CHK_KEY.equals(propName)) {
            // 只看未评估勾选变化时，刷新左侧名单
            refreshNavEntry();
            // The checkbox change ends here.
            return;
        }
        // Mode changes made through the model go through switchEvalMode.
        if (EVAL_MODE_SELECT_KEY.equals(propName)) {
            // 评估模式选择变化
            String evalMode = getModel().getValue(EVAL_MODE_SELECT_KEY) != null
                    ? String.valueOf(getModel().getValue(EVAL_MODE_SELECT_KEY))
                    : EVAL_MODE_SINGLE;
            // Starts the save-then-switch round trip.
            switchEvalMode(evalMode);
        }
        // 储备池/继任目标变化时即时校验重复
        if ("talentpool".equals(propName)
                || "echelontarget".equals(propName)) {
            // Checked on every pool or target change, in both entries.
            String dupMsg = validatePoolAndEchelonEntry();
            // The tip is shown; the value is not reverted.
            if (HRStringUtils.isNotEmpty(dupMsg)) {
                getView().showErrorNotification(dupMsg);
            }
        }
    }

    /**
     * 切换评估模式
     * 切换前通知控件回传当前数据，保存后再切换
     *
     * @param evalMode 评估模式（1-单人评估 / 2-批量评估）
     */
    private void switchEvalMode(String evalMode) {
        // The current object tells whether a single-mode save is needed.
        String currentObjIdStr = getPageCache().get(CURR_OBJ_ID);

        // Switching to batch with a selected object.
        if (EVAL_MODE_BATCH.equals(evalMode) && StringUtils.isNotEmpty(currentObjIdStr)) {
            // 单人→批量：若当前选中对象已评估，无需保存，直接切换
            DynamicObject reviewObj = new HRBaseServiceHelper("oatr_reviewobject")
                    .queryOne("superevalstatus", Long.parseLong(currentObjIdStr));
            // A missing object reads as null status.
            String status = reviewObj != null ? reviewObj.getString("superevalstatus") : null;
            // An evaluated object has nothing to save.
            if (SuperEvalStatusEnum.EVALUATED.getCode().equals(status)) {
                // Switches at once.
                doSwitchEvalMode(evalMode);
                return;
            }
            // 记录待切换模式，通知控件回传当前数据，保存后自动切换
            getPageCache().put(CACHE_PENDING_SWITCH_MODE, evalMode);
            // changeData answers land in the pending-mode branch of customEvent.
            CustomControl evacontrol = getView().getControl(EVACONTROL_KEY);
            Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(6);
            mapData.put("eventName", CUSTOM_EVENT_GET_CHANGE_DATA);
            mapData.put("code", 200);
            mapData.put("success", true);
            mapData.put("times", System.currentTimeMillis());
            // Same request envelope as entryRowClick.
            evacontrol.setData(mapData);
        } else if (EVAL_MODE_SINGLE.equals(evalMode)) {
            // 批量→单人：记录待切换模式，通知批量控件回传数据，保存后再切换
            getPageCache().put(CACHE_PENDING_SWITCH_MODE, evalMode);
            // The batch list answers with saveData; the pending mode routes it to
            // batchSaveOrSubmitSilent.
            CustomControl batchEvaList = getView().getControl(BATCHEVALIST_KEY);
            Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(6);
            mapData.put("eventName", CUSTOM_EVENT_GET_SAVE_DATA);
            mapData.put("code", 200);
            mapData.put("success", true);
            mapData.put("times", System.currentTimeMillis());
            // Envelope with a fresh times value.
            batchEvaList.setData(mapData);
        } else {
            // 其他情况直接切换
            doSwitchEvalMode(evalMode);
        }
    }

    /**
     * 执行模式切换的实际UI刷新逻辑
     * 批量评估模式：显示保存/提交/转交按钮并加载批量评估控件
     * 单人评估模式：刷新左侧评估名单
     *
     * @param evalMode 评估模式（1-单人评估 / 2-批量评估）
     */
    private void doSwitchEvalMode(String evalMode) {
        // Batch shows the edit buttons, then loadBatchEvaControl may hide them again.
        if (EVAL_MODE_BATCH.equals(evalMode)) {
            // 显示保存/提交/转交按钮，再由loadBatchEvaControl根据评估状态控制
            getView().setVisible(true,
                    "save", "submit", TRANSFER_BTN_KEY);
            // Pushes every object to the batch control.
            loadBatchEvaControl();
        } else {
            // The current object is cleared before the list reloads and selects a row.
            // 清除当前选中盘点对象
            getPageCache().remove(CURR_OBJ_ID);
            refreshNavEntry();
        }
    }

    /**
     * 加载批量评估模式数据到批量评估名单自定义控件
     * 推送维度配置、问卷调查配置、所有评估对象及其评估数据到控件
     */
    private void loadBatchEvaControl() {
        // Show-parameter activity.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        // Without an activity nothing is pushed.
        if (activityId == null) {
            return;
        }
        // Parsed for the loaders below.
        long activityIdLong = Long.parseLong(String.valueOf(activityId));

        // 维度评估方案列表（利用页面缓存）
        List<DimConfigBO> dimSchemeList = getOrBuildDimSchemeList(activityIdLong);

        // 查询评估对象列表
        DynamicObject[] reviewObjs = listReviewObjects();
        // 若所有评估对象均为已评估状态，隐藏保存/提交/转交按钮
        boolean allEvaluated = reviewObjs.length > 0 && Arrays.stream(reviewObjs)
                .allMatch(obj -> SuperEvalStatusEnum.EVALUATED.getCode().equals(obj.getString("superevalstatus")));
        // An empty list keeps the buttons visible, because allMatch is only evaluated for a
        // non-empty list.
        getView().setVisible(!allEvaluated,
                "save", "submit", TRANSFER_BTN_KEY);
        // Ids are gathered for the three batch loaders.
        List<Long> reviewObjIds = Arrays.stream(reviewObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // 批量加载所有评估对象的问卷调查数据
        Map<Long, Map<String, Object>> questionDataMap = batchLoadQuestionnaireData(activityIdLong, reviewObjIds);
        // 批量加载所有评估对象的储备池分录数量
        Map<Long, Integer> poolCountMap = batchLoadPoolCounts(activityIdLong, reviewObjIds);
        // 批量加载所有评估对象的继任梯队分录数量
        Map<Long, Integer> echelonCountMap = batchLoadEchelonCounts(activityIdLong, reviewObjIds);

        // One row per object, in query order.
        List<Map<String, Object>> rows = Lists.newArrayListWithExpectedSize(reviewObjs.length);
        for (DynamicObject obj : reviewObjs) {
            // The object id.
            long reviewObjId = obj.getLong("id");
            Map<String, Object> row = Maps.newHashMapWithExpectedSize(8);
            // The id is sent as a string.
            row.put("reviewObjId", String.valueOf(reviewObjId));
            // Alias fields from listReviewObjects.
            row.put("name", obj.getString("employee_name"));
            row.put("workNo", obj.getString("employee_number"));
            // The status key is also named in statusMode below.
            row.put("superevalStatus", obj.getString("superevalstatus"));

            // Objects with no questionnaire get only the base fields.
            Map<String, Object> questionData = questionDataMap.getOrDefault(reviewObjId, Collections.emptyMap());
            // The saved questionnaire fields are added onto the row.
            row.putAll(questionData);
            // 储备池分录数量
            row.put("poolCount", poolCountMap.getOrDefault(reviewObjId, 0));
            // 继任梯队分录数量
            row.put("echelonCount", echelonCountMap.getOrDefault(reviewObjId, 0));
            // Added to the rows list.
            rows.add(row);
        }

        // 按评估状态编码排序
        rows.sort((a, b) -> {
            // A missing status sorts as "".
            String statusA = String.valueOf(a.getOrDefault("superevalStatus", ""));
            String statusB = String.valueOf(b.getOrDefault("superevalStatus", ""));
            // Sorted by lexical status code, not by the evaluating-first rule of the left list.
            return statusA.compareTo(statusB);
        });

        // 构建控件数据
        Map<String, Object> ctlProps = Maps.newHashMapWithExpectedSize(8);
        // The dimension list from cache, with no saved values filled in; values travel per row.
        ctlProps.put("dimList", dimSchemeList);
        ctlProps.put("rows", rows);
        // A fresh timestamp.
        ctlProps.put("times", System.currentTimeMillis());
        // 盘点地图数据（优先读缓存）
        String cachedMapEntries = getPageCache().get(CACHE_MAP_ENTRIES);
        // Prefers the bind-time cache.
        List<Map<String, Object>> mapEntries;
        // A non-empty cache is used as is.
        if (HRStringUtils.isNotEmpty(cachedMapEntries)) {
            // Unchecked cast from the cached serialization.
            mapEntries = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cachedMapEntries);
        } else {
            // Rebuilt when the cache is missing.
            mapEntries = buildMapEntries(activityIdLong);
        }
        // Map entries for the control.
        ctlProps.put("mapEntries", mapEntries);
        // 评估状态字段名
        ctlProps.put("statusMode", "superevalStatus");
        // 传递问卷调查配置到批量评估控件
        String configJson = getOrBuildQuestionnaireConfig(activityIdLong);
        // Config is sent only when one exists.
        if (configJson != null) {
            ctlProps.put("questionnaireConfig", configJson);
        }

        CustomControl batchEvaList = getView().getControl(BATCHEVALIST_KEY);
        // One push with everything.
        batchEvaList.setData(ctlProps);
    }

    /**
     * 批量加载所有评估对象的问卷调查数据
     * 一次查询评估问卷调查单据，构建 reviewobject.id → 问卷调查数据Map
     *
     * @param activityId   活动ID
     * @param reviewObjIds 评估对象ID列表
     * @return reviewobject.id → { advantage, disadvantage, devdirection, otherdirection, devplanexp, dimEvals[], dimTotals[], mapResults:{} }
     */
    private Map<Long, Map<String, Object>> batchLoadQuestionnaireData(long activityId, List<Long> reviewObjIds) {
        // An empty id list gives an empty map.
        if (reviewObjIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        // A single query for all objects.
        QFilter objFilter = new QFilter("reviewobject", "in", reviewObjIds);
        DynamicObject[] questions = new HRBaseServiceHelper("oatr_evaquestion")
                .query("reviewobject.id,advantage,disadvantage,devdirection,otherdirection,devplanexp,"
                                + "evaques_dimeval.evaldim,evaques_dimeval.dimevalitem,evaques_dimeval.dimevalvalue,"
                                + "evaques_dimension.dimension,evaques_dimension.dimensionvalue,evaques_dimension.dimorigvalue,"
                                + "evaques_map.mapbeforekey,evaques_map.mapbeforevalue,evaques_map.mapbeforename",
                        new QFilter[]{activityFilter, objFilter});
        // No questionnaires gives an empty map.
        if (questions == null || questions.length == 0) {
            return Collections.emptyMap();
        }

        // Keyed by review object id.
        Map<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(questions.length);
        for (DynamicObject question : questions) {
            // If two questionnaires share an object, the later one wins.
            long reviewObjId = question.getLong("reviewobject.id");
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(8);
            // Plain copies of the comprehensive fields.
            data.put("advantage", question.getString("advantage"));
            data.put("disadvantage", question.getString("disadvantage"));
            data.put("devdirection", question.getString("devdirection"));
            data.put("otherdirection", question.getString("otherdirection"));
            data.put("devplanexp", question.getString("devplanexp"));

            // evaques_dimeval -> dimEvals
            DynamicObjectCollection entryRows = question.getDynamicObjectCollection("evaques_dimeval");
            // Detail rows become dimEvals with string ids.
            List<Map<String, Object>> dimEvals = Lists.newArrayListWithExpectedSize(entryRows == null ? 0 : entryRows.size());
            if (entryRows != null) {
                for (DynamicObject row : entryRows) {
                    Map<String, Object> dimEval = Maps.newHashMapWithExpectedSize(4);
                    DynamicObject evalDim = row.getDynamicObject("evaldim");
                    // A missing reference gives "".
                    dimEval.put("dimId", evalDim != null ? String.valueOf(evalDim.getLong("id")) : "");
                    DynamicObject evalItem = row.getDynamicObject("dimevalitem");
                    // Item id as a string.
                    dimEval.put("evalItemId", evalItem != null ? String.valueOf(evalItem.getLong("id")) : "");
                    // Value as stored.
                    dimEval.put("evalValue", row.getString("dimevalvalue"));
                    dimEvals.add(dimEval);
                }
            }
            data.put("dimEvals", dimEvals);

            // evaques_dimension -> dimTotals
            DynamicObjectCollection dimTotalRows = question.getDynamicObjectCollection("evaques_dimension");
            // Results become dimTotals.
            List<Map<String, Object>> dimTotals = Lists.newArrayListWithExpectedSize(dimTotalRows == null ? 0 : dimTotalRows.size());
            if (dimTotalRows != null) {
                for (DynamicObject dimRow : dimTotalRows) {
                    Map<String, Object> dimTotal = Maps.newHashMapWithExpectedSize(4);
                    DynamicObject dim = dimRow.getDynamicObject("dimension");
                    // Dimension id as a string.
                    dimTotal.put("dimId", dim != null ? String.valueOf(dim.getLong("id")) : "");
                    dimTotal.put("dimensionvalue", dimRow.getString("dimensionvalue"));
                    // Both values are sent.
                    dimTotal.put("dimorigvalue", dimRow.getString("dimorigvalue"));
                    dimTotals.add(dimTotal);
                }
            }
            data.put("dimTotals", dimTotals);

            // evaques_map -> mapResults
            DynamicObjectCollection mapRows = question.getDynamicObjectCollection("evaques_map");
            // Map positions become a key-to-value map.
            data.put("mapResults", buildMapResultsFromQuestion(mapRows));

            // Stored per object.
            result.put(reviewObjId, data);
        }
        return result;
    }

    /**
     * 批量加载所有评估对象的储备池分录数量
     * 从评估问卷调查的储备池分录(topool_entry)中统计每个评估对象的有效分录行数
     *
     * @param activityId   活动ID
     * @param reviewObjIds 评估对象ID列表
     * @return 评估对象ID → 储备池分录行数（仅包含大于0的）
     */
    @Override
    public Map<Long, Integer> batchLoadPoolCounts(long activityId, List<Long> reviewObjIds) {
        // null or empty gives an empty map.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Counted by review object only; the activity is not part of the filter.
        QFilter objFilter = new QFilter("reviewobject", "in", reviewObjIds);
        // Loads every pool row.
        DynamicObject[] questions = new HRBaseServiceHelper("oatr_evaquestion")
                .load("reviewobject.id,topool_entry.talentpool",
                        new QFilter[]{objFilter});
        // No questionnaires gives an empty map.
        if (questions == null || questions.length == 0) {
            return Collections.emptyMap();
        }

        Map<Long, Integer> result = Maps.newHashMapWithExpectedSize(questions.length);
        for (DynamicObject question : questions) {
            // The object id.
            long reviewObjId = question.getLong("reviewobject.id");
            DynamicObjectCollection poolEntry = question.getDynamicObjectCollection("topool_entry");
            // Only rows with a pool are counted.
            int count = 0;
            if (poolEntry != null) {
                for (DynamicObject row : poolEntry) {
                    DynamicObject talentpool = row.getDynamicObject("talentpool");
                    // Zero ids are skipped.
                    if (talentpool != null && talentpool.getLong("id") > 0) {
                        count++;
                    }
                }
            }
            // Zero counts are left out; callers default to 0.
            if (count > 0) {
                result.put(reviewObjId, count);
            }
        }
        return result;
    }

    /**
     * 批量加载所有评估对象的继任梯队分录数量
     * 从评估问卷调查的继任梯队分录(toechelon_entry)中统计每个评估对象的有效分录行数
     *
     * @param activityId   活动ID
     * @param reviewObjIds 评估对象ID列表
     * @return 评估对象ID → 继任梯队分录行数（仅包含大于0的）
     */
    @Override
    public Map<Long, Integer> batchLoadEchelonCounts(long activityId, List<Long> reviewObjIds) {
        // Same rules as the pool count.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Filtered by object only.
        QFilter objFilter = new QFilter("reviewobject", "in", reviewObjIds);
        DynamicObject[] questions = new HRBaseServiceHelper("oatr_evaquestion")
                .load("reviewobject.id,toechelon_entry.echelontarget",
                        new QFilter[]{objFilter});
        // None gives an empty map.
        if (questions == null || questions.length == 0) {
            return Collections.emptyMap();
        }

        Map<Long, Integer> result = Maps.newHashMapWithExpectedSize(questions.length);
        for (DynamicObject question : questions) {
            long reviewObjId = question.getLong("reviewobject.id");
            DynamicObjectCollection echelonEntry = question.getDynamicObjectCollection("toechelon_entry");
            // Only rows with a target are counted.
            int count = 0;
            if (echelonEntry != null) {
                for (DynamicObject row : echelonEntry) {
                    DynamicObject target = row.getDynamicObject("echelontarget");
                    // Zero ids are skipped.
                    if (target != null && target.getLong("id") > 0) {
                        count++;
                    }
                }
            }
            // Zeros are left out.
            if (count > 0) {
                result.put(reviewObjId, count);
            }
        }
        return result;
    }

    /**
     * 向批量评估控件推送评估对象的储备池/继任梯队分录数量
     *
     * @param reviewObjId 评估对象ID
     * @param type        类型（pool/echelon）
     */
    private void pushCountUpdate(Long reviewObjId, String type) {
        // A null id sends nothing.
        if (reviewObjId == null) {
            return;
        }
        // Passed on to the count loaders, which do not filter on it.
        long activityId = getActivityId();
        Map<String, Object> countUpdate = Maps.newHashMapWithExpectedSize(4);
        // This message uses the key "event", not "eventName".
        countUpdate.put("event", "countUpdate");
        countUpdate.put("reviewObjId", String.valueOf(reviewObjId));
        countUpdate.put("type", type);
        // Anything other than "pool" counts echelon rows.
        if ("pool".equals(type)) {
            Map<Long, Integer> poolCountMap = batchLoadPoolCounts(activityId, Collections.singletonList(reviewObjId));
            // Defaults to 0.
            countUpdate.put("count", poolCountMap.getOrDefault(reviewObjId, 0));
        } else {
            Map<Long, Integer> echelonCountMap = batchLoadEchelonCounts(activityId, Collections.singletonList(reviewObjId));
            // Defaults to 0.
            countUpdate.put("count", echelonCountMap.getOrDefault(reviewObjId, 0));
        }
        CustomControl batchEvaList = getView().getControl(BATCHEVALIST_KEY);
        // Pushed to the batch list.
        batchEvaList.setData(countUpdate);
    }

    /**
     * 通知批量评估控件弹窗已关闭
     */
    private void notifyControlModalClosed() {
        // Tells the control the modal closed without data.
        Map<String, Object> modalClosed = Maps.newHashMapWithExpectedSize(2);
        // Uses the "event" key.
        modalClosed.put("event", "modalClosed");
        modalClosed.put("times", System.currentTimeMillis());
        CustomControl batchEvaList = getView().getControl(BATCHEVALIST_KEY);
        // Pushed to the batch list.
        batchEvaList.setData(modalClosed);
    }

    /**
     * Handles the three kinds of popup closure: transfer, map preview, and the pool/echelon
     * recommend popups. The transfer branch returns only on success.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The base handler runs first.
        super.closedCallBack(event);
        // The action id picks the branch.
        String actionId = event.getActionId();
        // Transfer popup.
        if (TRANSFER_CALLBACK.equals(actionId)) {
            Object returnData = event.getReturnData();
            // Only Boolean.TRUE counts as success; any other return value falls through to checks
            // that do not match this id.
            if (Boolean.TRUE.equals(returnData)) {
                // The tip is shown first.
                getView().showSuccessNotification(ResManager.loadKDString("转交成功。", "ReviewObjectTransferPopPlugin_2", "tdc-oatr-formplugin"));
                // 根据当前评估模式刷新页面数据
                String evalMode = getModel().getValue(EVAL_MODE_SELECT_KEY) != null
                        ? String.valueOf(getModel().getValue(EVAL_MODE_SELECT_KEY))
                        : EVAL_MODE_SINGLE;
                // Reloads the current mode; in batch mode the list is pushed again.
                doSwitchEvalMode(evalMode);
                return;
            }
        }
        // 盘点地图关闭回调：有数据时切换到批量评估模式
        if ("previewMapCallback".equals(actionId)) {
            // The map may return selected objects.
            Object returnData = event.getReturnData();
            // Only a Map containing objectIds switches to batch mode.
            if (returnData instanceof Map && ((Map<?, ?>) returnData).get("objectIds") != null) {
                getModel().setValue(EVAL_MODE_SELECT_KEY, EVAL_MODE_BATCH);
                switchEvalMode(EVAL_MODE_BATCH);
                updateEvalModeBtnStyle(BATCH_EVA_BTN_KEY);
            }
            // A map close never reaches the recommend branch.
            return;
        }
        // 储备池/继任梯队推荐弹窗关闭回调
        if (handleRecommendCallback(actionId)) {
            // Recommend popup data.
            Object returnData = event.getReturnData();
            // No data tells the control the modal closed.
            if (returnData == null) {
                // 弹窗未返回数据，通知控件弹窗已关闭
                notifyControlModalClosed();
                // Nothing more to do.
                return;
            }
            // Only Map payloads are handled.
            if (returnData instanceof Map) {
                // Unchecked cast.
                Map<String, Object> data = (Map<String, Object>) returnData;
                // Stays null without an id, and pushCountUpdate then sends nothing.
                Long reviewObjId = null;
                Object reviewObjIdObj = data.get("reviewobject");
                if (reviewObjIdObj != null) {
                    // The id is parsed from a string.
                    reviewObjId = Long.parseLong(String.valueOf(reviewObjIdObj));
                }
                // Pool: store, then push the new count.
                if ("recTalentPoolCloseCallback".equals(actionId)) {
                    // Overwrites the stored pool entry.
                    writePoolToQuestionnaire(data);
                    pushCountUpdate(reviewObjId, "pool");
                } else if ("recEchelonCloseCallback".equals(actionId)) {
                    // Echelon: store, then push the count.
                    writeEchelonToQuestionnaire(data);
                    // Pushes the echelon count.
                    pushCountUpdate(reviewObjId, "echelon");
                }
            }
        }
    }

    /**
     * 判断评估对象是否不可操作（非评估中状态）
     *
     * @param reviewObjId 评估对象ID
     * @return true-不可操作（非评估中状态），false-可操作（评估中状态或不存在）
     */
    private boolean isReviewObjNonOperable(long reviewObjId) {
        // A fresh status read.
        DynamicObject reviewObj = new HRBaseServiceHelper("oatr_reviewobject").queryOne("superevalstatus", reviewObjId);
        // A missing object counts as operable; only an existing non-evaluating object blocks.
        return reviewObj != null && !SuperEvalStatusEnum.EVALUATING.getCode().equals(reviewObj.getString("superevalstatus"));
    }

    /**
     * 过滤出非评估中状态或不在当前登录人评估名单中的评估对象ID集合
     *
     * @param reviewObjIds 待校验的评估对象ID列表
     * @return 不可操作的评估对象ID集合
     */
    private Set<Long> filterNonOperableReviewObjIds(List<Long> reviewObjIds) {
        // An empty input gives an empty set.
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return Collections.emptySet();
        }
        // Loads statuses by id.
        DynamicObject[] reviewObjs = new HRBaseServiceHelper("oatr_reviewobject")
                .load("superevalstatus", new QFilter[]{new QFilter("id", "in", reviewObjIds)});
        Set<Long> nonOperableIds = Sets.newHashSetWithExpectedSize(reviewObjs != null ? reviewObjs.length : 4);
        // Ids that no longer exist are not flagged here.
        if (reviewObjs != null) {
            for (DynamicObject obj : reviewObjs) {
                String status = obj.getString("superevalstatus");
                // Any status other than evaluating is non-operable.
                if (!SuperEvalStatusEnum.EVALUATING.getCode().equals(status)) {
                    nonOperableIds.add(obj.getLong("id"));
                }
            }
        }
        // 不在当前登录人评估名单中的评估对象不可操作
        Set<Long> assignedIds = Arrays.stream(listReviewObjects())
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());
        // Ids missing from the current user's list are also flagged, which covers deleted ids.
        for (Long reviewObjId : reviewObjIds) {
            if (reviewObjId != null && !assignedIds.contains(reviewObjId)) {
                nonOperableIds.add(reviewObjId);
            }
        }
        // The union of both checks.
        return nonOperableIds;
    }

    /**
     * 从问卷调查evaques_map分录构建 mapbeforekey → mapbeforevalue 的Map
     * 跳过key为空的行，值为null时存空字符串
     *
     * @param mapRows evaques_map分录集合
     * @return mapKey → mapbeforevalue 的Map
     */
    private Map<String, String> buildMapResultsFromQuestion(DynamicObjectCollection mapRows) {
        // No rows gives an empty map.
        if (mapRows == null || mapRows.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> result = Maps.newHashMapWithExpectedSize(mapRows.size());
        for (DynamicObject mapRow : mapRows) {
            String mapKey = mapRow.getString("mapbeforekey");
            String mapValue = mapRow.getString("mapbeforevalue");
            // Blank keys are skipped.
            if (HRStringUtils.isNotEmpty(mapKey)) {
                // A null value is stored as "".
                result.put(mapKey, mapValue != null ? mapValue : "");
            }
        }
        // Returned for mapResults.
        return result;
    }

    /**
     * 将储备池推荐弹窗返回的数据写入问卷调查的储备池分录（覆盖原有分录）
     *
     * @param data 弹窗关闭回调返回的数据（含entryData、reviewobject）
     */
    private void writePoolToQuestionnaire(Map<String, Object> data) {
        // Replaces a stored questionnaire's pool entry with popup rows, with no page model
        // involved. It needs an existing questionnaire and saves it at once.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> entryData = (List<Map<String, Object>>) data.get("entryData");
        // No entryData means no change.
        if (entryData == null) {
            return;
        }
        Object reviewObjIdObj = data.get("reviewobject");
        // No object means no change.
        if (reviewObjIdObj == null) {
            return;
        }
        // Parsed from the payload.
        long reviewObjId = Long.parseLong(String.valueOf(reviewObjIdObj));
        getActivityId();
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // Looked up by object only.
        DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                .loadOne("topool_entry.talentpool,topool_entry.reason,topool_entry.recommenduser", new QFilter[]{objFilter});
        // Without a questionnaire the popup result is dropped.
        if (question == null) {
            return;
        }
        DynamicObjectCollection poolEntry = question.getDynamicObjectCollection("topool_entry");
        // The entry is fully replaced.
        poolEntry.clear();
        for (Map<String, Object> row : entryData) {
            // Each row must carry talentpool.
            long poolId = Long.parseLong(String.valueOf(row.get("talentpool")));
            // Rows with a non-positive pool id are skipped.
            if (poolId <= 0) {
                continue;
            }
            DynamicObject newRow = poolEntry.addNew();
            newRow.set("talentpool", poolId);
            // The reason is copied as is.
            newRow.set("reason", row.get("reason"));
            // 推荐人：未填写时默认当前登录人
            Object recommendUserObj = row.get("recommenduser");
            long recommendUserId = recommendUserObj != null ? Long.parseLong(String.valueOf(recommendUserObj)) : 0L;
            // A row without a recommender gets the current user id.
            newRow.set("recommenduser", recommendUserId > 0 ? recommendUserId : RequestContext.get().getCurrUserId());
        }
        // Saved immediately.
        SaveServiceHelper.save(new DynamicObject[]{question});
    }

    /**
     * 将继任梯队推荐弹窗返回的数据写入问卷调查的继任梯队分录（覆盖原有分录）
     *
     * @param data 弹窗关闭回调返回的数据（含entryData、reviewobject）
     */
    private void writeEchelonToQuestionnaire(Map<String, Object> data) {
        // Same as the pool write, for echelon rows given as EchelonInfo objects.
        @SuppressWarnings("unchecked")
        List<EchelonInfo> entryData = (List<EchelonInfo>) data.get("entryData");
        // No data means no change.
        if (entryData == null) {
            return;
        }
        Object reviewObjIdObj = data.get("reviewobject");
        // No object means no change.
        if (reviewObjIdObj == null) {
            return;
        }
        // Parsed from the payload.
        long reviewObjId = Long.parseLong(String.valueOf(reviewObjIdObj));
        QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
        // Looked up by object only.
        DynamicObject question = new HRBaseServiceHelper("oatr_evaquestion")
                .loadOne("toechelon_entry.echelontarget,toechelon_entry.echelonready,toechelon_entry.echelonreason,toechelon_entry.echelonreferrer", new QFilter[]{objFilter});
        // Without a questionnaire the result is dropped.
        if (question == null) {
            return;
        }
        DynamicObjectCollection echelonEntry = question.getDynamicObjectCollection("toechelon_entry");
        // Fully replaced.
        echelonEntry.clear();
        for (EchelonInfo info : entryData) {
            // Targets that are null or non-positive are skipped.
            if (info.getTargetId() == null || info.getTargetId() <= 0) {
                continue;
            }
            DynamicObject newRow = echelonEntry.addNew();
            newRow.set("echelontarget", info.getTargetId());
            // Readiness only when positive.
            if (info.getReadyId() != null && info.getReadyId() > 0) {
                newRow.set("echelonready", info.getReadyId());
            }
            // Reason as given.
            newRow.set("echelonreason", info.getReason());
            // 推荐人：未填写时默认当前登录人
            long referrerId = info.getReferrerId() != null ? info.getReferrerId() : 0L;
            // A row without a referrer gets the current user id.
            newRow.set("echelonreferrer", referrerId > 0 ? referrerId : RequestContext.get().getCurrUserId());
        }
        // Saved immediately.
        SaveServiceHelper.save(new DynamicObject[]{question});
    }

    /**
     * 安全删除分录数据
     * 先检查数据实体类型中是否存在该分录，存在才清空
     *
     * @param entryKey 分录标识
     */
    private void safeDeleteEntryData(String entryKey) {
        // Checks the entity type first.
        DynamicObject dataEntity = getModel().getDataEntity();
        // The entry is deleted only if the form's data type declares it, so forms without the
        // entry do not fail.
        if (dataEntity != null && dataEntity.getDynamicObjectType().getProperties().containsKey(entryKey)) {
            // Clears all rows.
            getModel().deleteEntryData(entryKey);
        }
    }

    /**
     * 解析评估方案的小数位数设置
     * 1-保留一位小数、2-保留两位小数、3-保留三位小数，其他为0
     *
     * @param decimalPlacesStr 小数位数枚举值（1/2/3）
     * @return 小数保留位数
     */
    private int parseDecimalPlaces(String decimalPlacesStr) {
        // null gives 0 places.
        if (decimalPlacesStr == null) {
            return 0;
        }
        // Trimmed, so " 2 " becomes 2.
        switch (decimalPlacesStr.trim()) {
            case "1":
                return 1;
            case "2":
                return 2;
            case "3":
                return 3;
            // Any other code, such as "4" or "0", gives 0 places.
            default:
                return 0;
        }
    }

}
