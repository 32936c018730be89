/*
 * Drives the talent map settings sub-form of a review, opened from a template page or an activity
 * page with its starting values passed as show parameters. The full map configuration is a JSON
 * snapshot in talentmapconfig_tag. Plain model fields mirror it for the reference strategy,
 * default map, grid template, axis dimensions, card dimensions and their lock flags. Each change
 * deserializes the snapshot, patches one section, writes it back, redraws the custom control
 * through setData and pushes the result to the parent form's mapinteract operation. Changes arrive
 * two ways: form field edits through propertyChanged, and control edits through customEvent, which
 * also asks for pickers. Grid template switches go through confirm dialogs coordinated by
 * page-cache entries: the old template id, the new template's grid config, and one-shot flags that
 * let a handler skip the property change the plugin causes when it reverts a field.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationSchemeQueryService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.GridTemplateQueryService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewDimensionQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisDivideScaleInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisValueTypeInfo;
import kd.tdc.oatr.common.bo.talentmap.CommonComboInfo;
import kd.tdc.oatr.common.bo.talentmap.DefaultMapInfo;
import kd.tdc.oatr.common.bo.talentmap.GridTemplateInfo;
import kd.tdc.oatr.common.bo.talentmap.MapBlockRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.MapDistributionRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.PersonCardDimInfo;
import kd.tdc.oatr.common.bo.talentmap.ReferStrategyInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapRangeEnum;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;
import kd.tdc.oatr.common.constants.enums.TalentMapStrategyEnum;
import kd.tdc.oatr.common.enums.DimEvalMethodEnum;
import kd.tdc.oatr.common.enums.InfoKey;

/**
 * 复盘-九宫格地图设置插件
 */
public final class ReviewTalentMapPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(ReviewTalentMapPlugin.class);

    /**
     * Key of the custom control that draws the map. Every render goes through its setData, and its
     * propertyChange and beforeSelect events arrive in customEvent.
     */
    private static final String CONTROL_CUSTOM_CONTROL_AP = "customcontrolap";
    /**
     * Callback id for the confirm shown when the new template has the same X and Y scale counts as
     * the current grid data. Yes keeps the axes and swaps only the grid data.
     */
    private static final String CALLBACK_F7_UPDATE_GRID_TPL_DATA = "updateGridTplData";
    /**
     * Callback id for the confirm shown when the scale counts differ. Yes rebuilds the whole map
     * from the new template.
     */
    private static final String CALLBACK_F7_COVER_GRID_TPL_DATA = "coverGridTplData";
    /**
     * Used twice: as the confirm callback id for checking the default map, and as a page-cache
     * flag. The flag tells changeDefaultMap to skip the property change caused when the plugin
     * resets isdefaultmap itself.
     */
    private static final String CALLBACK_CHANGE_DEFAULT_MAP = "changeDefaultMap";
    /**
     * Used only as a page-cache flag. It is set just before the plugin writes the old template
     * back, so the resulting gridtemplate change is consumed instead of showing another confirm.
     */
    private static final String CALLBACK_RESET_OLD_GRID_TPL_DATA = "resetOldGridTplData";
    /**
     * Page-cache key holding the primary key, as text, of the template selected before the latest
     * change. It is read when a switch is declined.
     */
    private static final String CACHE_OLD_GRIDTPL_ID = "oldGridTplId";
    /**
     * Page-cache key holding the grid config JSON of the newly chosen template.
     * cacheGridTemplateData fetches it once, and the confirm, update and rebuild paths read it.
     */
    private static final String CACHE_NEW_GRID_TPL_CONFIG_DATA = "gridTplConfigData";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the per-card dimension picker is hooked here, so beforeF7Select limits its list to
        // dimensions from the parent entry that are not used on either axis.
        final MulBasedataEdit perCardDim = (MulBasedataEdit) this.getControl("percarddim");
        perCardDim.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The model and tag are filled from the show parameters before binding, so the visibility
        // and enable checks in afterBindData see the passed strategy and lock flags.
        this.initTalentMap();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Both steps return at once unless the page source is the activity page; template pages
        // keep the form's own field states.
        this.setVisibleFromActivity();
        this.setEnableFromActivity();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        final String propertyName = evt.getProperty().getName();

        // Read once before dispatch. Each handler takes it as the baseline and writes back a new
        // serialization, so this value is the tag as it stood before the current change.
        final String talentMapConfigString = (String) this.getModel().getValue("talentmapconfig_tag");

        // 默认九宫格地图变更
        if (propertyName.equals("isdefaultmap")) {
            // Only the first change-set entry is read, which is the single-row case of a header
            // field.
            final boolean isSelect = (boolean) evt.getChangeSet()[0].getNewValue();
            this.changeDefaultMap(isSelect);
        }
        // 人才引用策略变更
        if (propertyName.equals("referstrategy")) {
            this.handleReferStrategyChangeEvent(talentMapConfigString);
        }
        // 九宫格模板变更：需要处理二次确认
        if (propertyName.equals("gridtemplate")) {
            final Object oldValue = evt.getChangeSet()[0].getOldValue();
            final Object newValue = evt.getChangeSet()[0].getNewValue();
            // Caching runs first because both the activity confirm and the template rebuild read
            // the old id and the new grid config from the page cache, not from the event.
            this.cacheGridTemplateData(oldValue, newValue);
            // The source checks are independent. For a recognised page source exactly one applies:
            // activity pages ask before replacing, template pages rebuild directly.
            if (this.isFromActivity()) {
                this.gridTemplateChangeFromActivity(oldValue, newValue);
            }

            if (this.isFromTemplate()) {
                this.gridTemplateChangeFromTemplate();
            }
        }
        // 人才卡片标识维度变更
        if (propertyName.equals("percarddim")) {
            this.handlePerCardDimChangeEvent(talentMapConfigString);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        final String callBackId = messageBoxClosedEvent.getCallBackId();
        final String talentMapConfigString = (String) this.getModel().getValue("talentmapconfig_tag");

        if (callBackId.equals(CALLBACK_CHANGE_DEFAULT_MAP)) {
            // Declining a default-map check undoes it. The control is told to refresh,
            // isdefaultmap is set back to false under the flag so changeDefaultMap ignores it, and
            // the parent receives the reverted value. On Yes nothing is done here and the box
            // stays checked.
            if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 未确认：还原默认地图勾选并回传上层
                confirmChangeDefaultMap();
                pushDefaultMapChangeAction(false);
                updateMapDataToParent();
            }
        }
        // 九宫格地图模板更新确认：以新模板的宫格数据更新九宫格地图
        if (callBackId.equals(CALLBACK_F7_UPDATE_GRID_TPL_DATA)) {
            // Yes keeps the current axes and ratios and replaces only the grid blocks. Any other
            // result puts the previous template back into the field.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.handleGridTemplateUpdateEvent(talentMapConfigString);
            } else {
                this.pushResetOldGridTplEvent();
            }
        }
        // 九宫格地图模板覆盖确认：按新模板原始数据重新生成九宫格地图
        if (callBackId.equals(CALLBACK_F7_COVER_GRID_TPL_DATA)) {
            // Yes discards the current map and builds one from the new template; this is the path
            // taken when the scale counts differ.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.loadNewTalentMapData();
            } else {
                this.pushResetOldGridTplEvent();
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        // Services are created per event. The event is either a propertyChange from the map
        // control or a beforeSelect asking the form to open a picker.
        final GridTemplateQueryService gridTemplateQueryService = new GridTemplateQueryService();
        final ReviewDimensionQueryService reviewDimensionQueryService = new ReviewDimensionQueryService();
        final String eventName = eventArgs.getEventName();
        final String eventDataString = eventArgs.getEventArgs();
        // The control can send an empty payload or the literal text null; both are ignored, so
        // JSON parsing never sees them.
        if (!HRStringUtils.equals(eventDataString, "null") && !HRStringUtils.isEmpty(eventDataString)) {
            if (eventName.equals("propertyChange")) {
                final String mapConfigData = (String) this.getModel().getValue("talentmapconfig_tag");
                // Each propertyChange case replaces one section of this deserialized tag with the
                // payload's data object and writes the JSON back. It then mirrors the value into
                // the plain model field that the form and the lock logic use.
                final TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
                JSONObject eventDataJson = SerializationUtils.fromJsonString(eventDataString, JSONObject.class);
                String field = eventDataJson.getObject("field", String.class);
                // 使用switch进行match
                switch (field) {
                    case "defaultMap": {
                        DefaultMapInfo defaultMapInfo = eventDataJson.getObject("data", DefaultMapInfo.class);
                        talentMapConfigInfo.setDefaultMap(defaultMapInfo);
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                        this.getModel().setValue("isdefaultmap", defaultMapInfo.isValue());
                        this.getModel().setValue("isdefaultmaplock", defaultMapInfo.isLock());
                    }
                    break;
                    case "referStrategy": {
                        ReferStrategyInfo referStrategyInfo = eventDataJson.getObject("data", ReferStrategyInfo.class);
                        talentMapConfigInfo.setReferStrategy(referStrategyInfo);
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                        this.getModel().setValue("referstrategy", referStrategyInfo.getNumber());
                    }
                    break;
                    case "gridTemplate": {
                        GridTemplateInfo gridTemplateInfo = eventDataJson.getObject("data", GridTemplateInfo.class);
                        talentMapConfigInfo.setGridTemplate(gridTemplateInfo);
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                        // An empty template id leaves the gridtemplate field as it was; only the
                        // tag and the lock flag change.
                        if (HRStringUtils.isNotEmpty(gridTemplateInfo.getId())) {
                            DynamicObject gridTemplate = gridTemplateQueryService.getGridTemplate(Long.valueOf(gridTemplateInfo.getId()));
                            this.getModel().setValue("gridtemplate", gridTemplate);
                        }
                        this.getModel().setValue("isgridtemplatelock", gridTemplateInfo.isLock());
                    }
                    break;
                    case "perCardDim": {
                        PersonCardDimInfo personCardDimInfo = eventDataJson.getObject("data", PersonCardDimInfo.class);
                        talentMapConfigInfo.setPerCardDim(personCardDimInfo);
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                        // An empty dimension list clears the multi-select field. A non-empty list
                        // is not written back here, so that field changes only through its own
                        // picker.
                        if (personCardDimInfo.getDimensions() == null || personCardDimInfo.getDimensions().length == 0) {
                            this.getModel().setValue("percarddim", null);
                        }
                        this.getModel().setValue("ispercarddimlock", personCardDimInfo.isLock());
                    }
                    break;
                    case "xAxisInfo": {
                        AxisInfo xAxisInfo = eventDataJson.getObject("data", AxisInfo.class);
                        // X轴维度变更时才清空X轴刻度值
                        String oldXAxisDimId = talentMapConfigInfo.getxAxisInfo() != null ? talentMapConfigInfo.getxAxisInfo().getId() : null;
                        // The ids are compared against the stored tag. If the old X dimension is
                        // 101 and the payload carries 102, the scale values become blank strings
                        // of the same length. A payload with the same id keeps the values the user
                        // typed.
                        String xAxisDimId = xAxisInfo.getId();
                        if (!HRStringUtils.equals(oldXAxisDimId, xAxisDimId)) {
                            this.clearDivideScaleValues(xAxisInfo);
                        }
                        talentMapConfigInfo.setxAxisInfo(xAxisInfo);
                        // A non-empty id reloads the dimension record into xaxisdim and derives
                        // the value-type options, and the min/max or grade options, from the
                        // dimension's evaluation scheme. An empty id clears the field.
                        if (HRStringUtils.isNotEmpty(xAxisDimId)) {
                            DynamicObject xReviewDimension = reviewDimensionQueryService.getReviewDimension(Long.valueOf(xAxisDimId));
                            this.getModel().setValue("xaxisdim", xReviewDimension);
                            this.resolveAxisValueType(xAxisInfo, Long.parseLong(xAxisDimId));
                            talentMapConfigInfo.setxAxisInfo(xAxisInfo);
                        } else {
                            this.getModel().setValue("xaxisdim", null);
                        }
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                        this.getModel().setValue("isxaxisdimlock", xAxisInfo.isLock());
                        // The re-render is needed because value-type options and scale bounds may
                        // have changed during resolution. Cases that only store what the control
                        // already shows do not redraw.
                        this.loadTalentMapView(talentMapConfigInfo);
                    }
                    break;
                    case "yAxisInfo": {
                        AxisInfo yAxisInfo = eventDataJson.getObject("data", AxisInfo.class);
                        // Y轴维度变更时才清空Y轴刻度值
                        String oldYAxisDimId = talentMapConfigInfo.getyAxisInfo() != null ? talentMapConfigInfo.getyAxisInfo().getId() : null;
                        // Same steps as the X axis, using the Y section of the tag and yaxisdim.
                        String yAxisDimId = yAxisInfo.getId();
                        if (!HRStringUtils.equals(oldYAxisDimId, yAxisDimId)) {
                            this.clearDivideScaleValues(yAxisInfo);
                        }
                        talentMapConfigInfo.setyAxisInfo(yAxisInfo);
                        if (HRStringUtils.isNotEmpty(yAxisDimId)) {
                            DynamicObject yReviewDimension = reviewDimensionQueryService.getReviewDimension(Long.valueOf(yAxisDimId));
                            this.getModel().setValue("yaxisdim", yReviewDimension);
                            this.resolveAxisValueType(yAxisInfo, Long.parseLong(yAxisDimId));
                            talentMapConfigInfo.setyAxisInfo(yAxisInfo);
                        } else {
                            this.getModel().setValue("yaxisdim", null);
                        }
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                        this.getModel().setValue("isyaxisdimlock", yAxisInfo.isLock());
                        this.loadTalentMapView(talentMapConfigInfo);
                    }
                    break;
                    case "distributionRatio": {
                        // Ratio edits and grid block edits are stored as sent, with no model
                        // mirror and no re-render, since the control already displays them.
                        MapDistributionRatioInfo distributionRatio = eventDataJson.getObject("data", MapDistributionRatioInfo.class);
                        talentMapConfigInfo.setDistributionRatio(distributionRatio);
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                    }
                    break;
                    case "gridData": {
                        GridConfigInfo gridData = eventDataJson.getObject("data", GridConfigInfo.class);
                        talentMapConfigInfo.setGridData(gridData);
                        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                    }
                    break;
                    default:
                        break;
                }
                // Every propertyChange ends by pushing the tag to the parent form, including an
                // unknown field that changed nothing.
                this.updateMapDataToParent();
            }
            // beforeSelect opens a picker on behalf of the control. Base-data pickers are clicked
            // on the form; axis pickers are answered with an option list sent back to the control.
            if (eventName.equals("beforeSelect")) {
                JSONObject eventDataJson = SerializationUtils.fromJsonString(eventDataString, JSONObject.class);
                String field = eventDataJson.getObject("field", String.class);
                // 使用switch进行match
                switch (field) {
                    case "gridtemplate":
                        BasedataEdit gridTplEdit = (BasedataEdit) this.getControl("gridtemplate");
                        gridTplEdit.click();
                        break;
                    case "percarddim":
                        BasedataEdit perCardDim = (BasedataEdit) this.getControl("percarddim");
                        // The exclusion that beforeF7Select would apply is set here up front,
                        // because this click path puts the filter directly on the control.
                        List<Long> filterDimensionIds = this.getFilterDimensionIds("percarddim");
                        perCardDim.setQFilter(new QFilter("id", "in", filterDimensionIds));
                        perCardDim.click();
                        break;
                    case "xaxisdim":
                    case "yaxisdim":
                        // The options list only dimensions from the parent entry that the other
                        // axis and the card dimensions have not taken. A dimension already
                        // selected on this axis itself stays listed.
                        List<DynamicObject> reviewDimensions = reviewDimensionQueryService.getReviewDimensions(this.getFilterDimensionIds(field));
                        CommonComboInfo[] axisDimOptions = new CommonComboInfo[reviewDimensions.size()];
                        for (int i = 0; i < reviewDimensions.size(); i++) {
                            CommonComboInfo comboInfo = new CommonComboInfo();
                            DynamicObject dimension = reviewDimensions.get(i);
                            comboInfo.setValue(dimension.getString("id"));
                            comboInfo.setName(dimension.getLocaleString("name").toString());
                            axisDimOptions[i] = comboInfo;
                        }

                        CustomControl gridControl = (CustomControl) this.getView().getControl(CONTROL_CUSTOM_CONTROL_AP);
                        // Sent as an updateOptions event carrying the field name and the options,
                        // so the control knows which axis dropdown to refill.
                        Map<String, Object> eventParams = this.getCustomEventParams("updateOptions", "init");
                        final Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(2);
                        dataMap.put("field", field);
                        dataMap.put("data", axisDimOptions);
                        eventParams.put("data", dataMap);
                        gridControl.setData(eventParams);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        List<String> propertyNames = Lists.newArrayList();
        propertyNames.add("xaxisdim");
        propertyNames.add("yaxisdim");
        propertyNames.add("percarddim");
        // Only the axis and card-dimension pickers are filtered, to ids from
        // getFilterDimensionIds; any other property's F7 opens unfiltered.
        if (propertyNames.contains(name)) {
            List<Long> filterDimensionIds = this.getFilterDimensionIds(name);
            QFilter idFilter = new QFilter("id", "in", filterDimensionIds);
            beforeF7SelectEvent.addCustomQFilter(idFilter);
        }
    }

    /**
     * 缓存九宫格模板相关信息，供后续各流程使用
     * @param oldValue 变更前的值
     * @param newValue 变更后的值
     */
    private void cacheGridTemplateData(Object oldValue, Object newValue) {
        final GridTemplateQueryService gridTemplateQueryService = new GridTemplateQueryService();
        // A null side leaves the earlier cache entry untouched. After a change to empty, the
        // cached config still belongs to the last non-empty template.
        if (oldValue != null) {
            final DynamicObject oldGridTpl = (DynamicObject) oldValue;
            this.getPageCache().put(CACHE_OLD_GRIDTPL_ID, oldGridTpl.getPkValue().toString());
        }
        if (newValue != null) {
            final DynamicObject newGridTpl = (DynamicObject) newValue;
            // The grid config is fetched by id each time a template is chosen. Its scale counts
            // decide which confirm is shown.
            final String gridTemplateData = gridTemplateQueryService.getGridConfigInfo(newGridTpl.getLong("id"));
            this.getPageCache().put(CACHE_NEW_GRID_TPL_CONFIG_DATA, gridTemplateData);
        }
    }

    /**
     * 活动页处理页面编辑属性
     */
    private void setEnableFromActivity() {
        // Enablement is rebuilt in layers. The reference strategy is always read-only and the
        // default map follows the caller's lock parameter. Template, axes and card dimensions are
        // then enabled, and finally narrowed by strategy.
        if (!this.isFromActivity()) {
            return;
        }
        this.getView().setEnable(Boolean.FALSE, new String[]{"referstrategy"});
        if (isDefaultMapEditable()) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"isdefaultmap"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isdefaultmap"});
        }
        this.getView().setEnable(Boolean.TRUE, new String[]{"gridtemplate", "xaxisdim", "yaxisdim", "percarddim"});
        // 仅可调整未锁定条件：按各字段锁定状态控制可编辑；不允许调整：全部不可编辑
        final String referStrategy = (String) this.getModel().getValue("referstrategy");

        // Under ADJUST_UNLOCK each field is editable exactly when its lock flag is false.
        // isdefaultmap is reconsidered only when the caller allowed it, so islockdefaultmap wins
        // over an unlocked flag. Strategies other than these two leave all four fields enabled.
        if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber())) {
            if (isDefaultMapEditable()) {
                final Boolean isDefaultMapLock = (Boolean) this.getModel().getValue("isdefaultmaplock");
                this.getView().setEnable(!isDefaultMapLock, new String[]{"isdefaultmap"});
            }

            final Boolean isGridTemplateLock = (Boolean) this.getModel().getValue("isgridtemplatelock");
            this.getView().setEnable(!isGridTemplateLock, new String[]{"gridtemplate"});

            final Boolean isxAxisDimLock = (Boolean) this.getModel().getValue("isxaxisdimlock");
            this.getView().setEnable(!isxAxisDimLock, new String[]{"xaxisdim"});

            final Boolean isyAxisDimLock = (Boolean) this.getModel().getValue("isyaxisdimlock");
            this.getView().setEnable(!isyAxisDimLock, new String[]{"yaxisdim"});

            final Boolean isPerCardDimLock = (Boolean) this.getModel().getValue("ispercarddimlock");
            this.getView().setEnable(!isPerCardDimLock, new String[]{"percarddim"});
        }
        // UN_ADJUST overrides everything above, including a default map the caller left editable.
        if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.UN_ADJUST.getNumber())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isdefaultmap", "gridtemplate", "xaxisdim", "yaxisdim", "percarddim"});
        }
    }

    /**
     * 还原原始模板变更动作
     */
    private void pushResetOldGridTplEvent() {
        final GridTemplateQueryService gridTemplateQueryService = new GridTemplateQueryService();
        // The flag is published before the write, so gridTemplateChangeFromActivity, reached again
        // through the property change, consumes it and returns instead of asking again. The same
        // write also re-caches the config of the restored template.
        this.publishCustomAction(CALLBACK_RESET_OLD_GRID_TPL_DATA);
        final String oldGridTplId = this.getPageCache().get(CACHE_OLD_GRIDTPL_ID);
        final DynamicObject gridTemplate = gridTemplateQueryService.getGridTemplate(Long.valueOf(oldGridTplId));
        this.getModel().setValue("gridtemplate", gridTemplate);
    }

    /**
     * 设置默认地图切换动作提示框
     *
     * @param isSelect 切换动作
     */
    private void changeDefaultMap(boolean isSelect) {
        // A pending flag means this change was made by the plugin itself after a declined confirm
        // or a refused uncheck. The flag is consumed and nothing more happens.
        if (this.consumeCustomAction(CALLBACK_CHANGE_DEFAULT_MAP)) {
            return;
        }
        // Checking asks for confirmation. Unchecking is refused outright because one map must stay
        // default: a tip is shown and the box is set back to true under the flag.
        if (isSelect) {
            final String showTips = ResManager.loadKDString("操作成功后，将切换默认宫格地图，确定要继续吗？",
                    "ReviewTalentMapPlugin_0", "tdc-oatr-formplugin");
            this.getView().showConfirm(showTips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_CHANGE_DEFAULT_MAP, this));
        } else {
            final String showTips = ResManager.loadKDString("需设置一个默认宫格地图。",
                    "ReviewTalentMapPlugin_5", "tdc-oatr-formplugin");
            this.getView().showTipNotification(showTips);
            pushDefaultMapChangeAction(true);
        }
    }

    /**
     * 九宫格地图变更：发起者为模板，直接按九宫格地图原始配置处理
     */
    private void gridTemplateChangeFromTemplate() {
        // Template pages rebuild from the new template's config without any confirmation.
        loadNewTalentMapData();
    }

    /**
     * 九宫格地图变更：发起者为活动页
     * @param oldValue 变更前九宫格地图的值
     * @param newValue 变更后九宫格地图的值
     */
    private void gridTemplateChangeFromActivity(Object oldValue, Object newValue) {
        // 九宫格地图的值从空变为有值：加载地图模板的原始配置（标签）至九宫格
        if (oldValue == null) {
            // Coming from empty there is nothing to overwrite, so the new template's config is
            // loaded without asking.
            loadNewTalentMapData();
            return;
        }
        // 活动页九宫格地图模板值变更时：
        // 新值为空处理：清空九宫格
        if (newValue == null) {
            // Clearing shows an empty map built from the current model fields; the stored tag is
            // not changed.
            clearTalentMapView();
            return;
        }
        // 新值非空处理：弹出确认提示
        // 开关，用于二次确认触发后的处理重入
        if (this.consumeCustomAction(CALLBACK_RESET_OLD_GRID_TPL_DATA)) {
            return;
        }
        // Only a real user change reaches the confirm. A revert restoring a non-null value was
        // stopped by the flag above.
        this.showGridTemplateChangeConfirm();
    }

    private void publishCustomAction(String actionName) {
        // Flags live in the page cache with the value 1, so they survive between the separate
        // requests of a confirm round trip.
        this.getPageCache().put(actionName, "1");
    }

    private boolean isCustomActionProcessing(String actionName) {
        // Any value other than 1, including an absent entry, means no pending action.
        String actionValue = this.getPageCache().get(actionName);
        return HRStringUtils.equals(actionValue, "1");
    }

    private boolean consumeCustomAction(String actionName) {
        // Read and clear: this returns true at most once per publish, so each flag suppresses
        // exactly one handler call.
        if (this.isCustomActionProcessing(actionName)) {
            this.getPageCache().remove(actionName);
            return true;
        }
        return false;
    }

    /**
     * 展示九宫格地图模板变更的确认弹窗
     */
    private void showGridTemplateChangeConfirm() {
        final String gridTemplateData = this.getPageCache().get(CACHE_NEW_GRID_TPL_CONFIG_DATA);
        final String talentMapConfigData = (String) this.getModel().getValue("talentmapconfig_tag");
        // If either the tag or the new config is missing there is nothing to compare, so the map
        // is cleared instead of asking.
        if (HRStringUtils.isEmpty(talentMapConfigData) || HRStringUtils.isEmpty(gridTemplateData)) {
            this.clearTalentMapView();
            return;
        }
        final GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridTemplateData, GridConfigInfo.class);
        final int xAxisScales = gridConfigInfo.getxAxisScales();
        final int yAxisScales = gridConfigInfo.getyAxisScales();
        final TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(talentMapConfigData, TalentMapConfigInfo.class);
        // Equal scale counts, for example current 3x3 and new 3x3, allow keeping axis values and
        // ratios, so the update dialog is used. Going from 3x3 to 4x3 changes the number of scale
        // values and blocks, so the cover dialog warns that the settings will be cleared.
        if (talentMapConfigInfo.getGridData().getxAxisScales() == xAxisScales
                && talentMapConfigInfo.getGridData().getyAxisScales() == yAxisScales) {
            final String showTips = ResManager.loadKDString("切换将更新宫格地图相关配置，是否确认切换？",
                    "ReviewTalentMapPlugin_6", "tdc-oatr-formplugin");
            this.getView().showConfirm(showTips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_F7_UPDATE_GRID_TPL_DATA, this));
        } else {
            final String showTips = ResManager.loadKDString("切换将清空宫格地图相关配置，是否确认切换？",
                    "ReviewTalentMapPlugin_7", "tdc-oatr-formplugin");
            this.getView().showConfirm(showTips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_F7_COVER_GRID_TPL_DATA, this));
        }
    }

    private void updateTalentMapDataAndReturnParent(String talentMapData) {
        // The tag is written first because updateMapDataToParent caches the model and lets the
        // parent read it.
        this.getModel().setValue("talentmapconfig_tag", talentMapData);
        this.updateMapDataToParent();
    }

    /**
     * 复盘-九宫格地图模板变更事件处理
     * @param mapConfigData 九宫格地图配置标签值
     */
    private void handleGridTemplateUpdateEvent(String mapConfigData) {
        // 更新标签
        final String gridConfigData = this.getPageCache().get(CACHE_NEW_GRID_TPL_CONFIG_DATA);
        // If the tag or the cached config is missing, nothing happens, and the field keeps the new
        // template while the map keeps the old grid.
        if (HRStringUtils.isEmpty(mapConfigData) || HRStringUtils.isEmpty(gridConfigData)) {
            return;
        }
        final GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridConfigData, GridConfigInfo.class);
        // 自定义编号为null时置为空串
        gridConfigInfo.getGridBlocks().forEach(e -> {
            // Blank custom numbers become empty strings, so every serialized block carries the
            // field as text.
            e.setCustomNumber(HRStringUtils.isEmpty(e.getCustomNumber()) ? "" : e.getCustomNumber());
        });
        final TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        // Only the grid data is replaced. Axis values, value types and distribution ratios from
        // the old tag are kept because the scale counts match. Refreshing the axes then re-reads
        // the dimension fields and resizes arrays only where lengths differ.
        mapConfigInfo.setGridData(gridConfigInfo);

        // 按新的宫格数据刷新X、Y轴信息
        this.setAxisNameAndValue(mapConfigInfo);
        // Saved and pushed before rendering, so the rendered lock-icon change in loadTalentMapView
        // does not reach the stored tag.
        this.updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
        this.loadTalentMapView(mapConfigInfo);
    }

    /**
     * 人才卡片标识维度变更：人才卡片标签重新加载
     *
     * @param mapConfigData 九宫格地图配置信息
     */
    private void handlePerCardDimChangeEvent(String mapConfigData) {
        // With no tag yet there is nothing to patch.
        if (HRStringUtils.isEmpty(mapConfigData)) {
            return;
        }
        final TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        // Only the card-dimension section is rebuilt from the multi-select field; every other
        // section of the tag is kept.
        this.setPerCardDimInfo(mapConfigInfo);
        this.updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
        this.loadTalentMapView(mapConfigInfo);
    }

    /**
     * 人才参照策略变更：配置值解除锁定
     *
     * @param mapConfigData 九宫格地图配置信息
     */
    private void handleReferStrategyChangeEvent(String mapConfigData) {
        if (HRStringUtils.isEmpty(mapConfigData)) {
            return;
        }
        final TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        final String referStrategy = (String) this.getModel().getValue("referstrategy");
        // The lock icon is shown only under ADJUST_UNLOCK, the one strategy where the per-field
        // locks are applied.
        final boolean isLockIconVisible = HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber());
        mapConfigInfo.setLockIconVisible(isLockIconVisible);

        // Changing the strategy resets every lock, both inside the tag and in the mirrored model
        // flags, so a new strategy never inherits locks set under the old one.
        mapConfigInfo.getxAxisInfo().getDivideScale().setLock(false);
        mapConfigInfo.getxAxisInfo().getValueType().setLock(false);
        mapConfigInfo.getyAxisInfo().getDivideScale().setLock(false);
        mapConfigInfo.getyAxisInfo().getValueType().setLock(false);
        mapConfigInfo.getDistributionRatio().setLock(false);

        this.getModel().setValue("isdefaultmaplock", false);
        this.getModel().setValue("isgridtemplatelock", false);
        this.getModel().setValue("isxaxisdimlock", false);
        this.getModel().setValue("isyaxisdimlock", false);
        this.getModel().setValue("ispercarddimlock", false);

        // The tag is saved before loadTalentMapView, which turns the lock-icon flag off on this
        // same object for activity pages. The stored tag therefore keeps the value computed above.
        this.updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
        this.loadTalentMapView(mapConfigInfo);
    }

    /**
     * 推送默认地图变更动作
     *
     * @param value 默认地图复选框值
     */
    private void pushDefaultMapChangeAction(boolean value) {
        // The flag is set first and the write second, so the property change the write fires is
        // swallowed by changeDefaultMap.
        this.publishCustomAction(CALLBACK_CHANGE_DEFAULT_MAP);
        this.getModel().setValue("isdefaultmap", value);
    }

    /**
     * 活动页处理可见性：参照策略有值时可见，否则隐藏
     */
    private void setVisibleFromActivity() {
        if (!this.isFromActivity()) {
            return;
        }
        final String referStrategy = (String) this.getModel().getValue("referstrategy");
        // The field is hidden when the passed strategy is empty, since the activity page then has
        // nothing to show in it.
        if (HRStringUtils.isEmpty(referStrategy)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"referstrategy"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"referstrategy"});
        }
    }

    private boolean isDefaultMapEditable() {
        boolean isEditable = true;
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The show parameter islockdefaultmap is read as a boolean; true means the caller forbids
        // changing the default map on this page.
        final boolean isLock = (boolean) customParams.get("islockdefaultmap");
        if (isLock) {
            isEditable = false;
        }
        return isEditable;
    }

    private void loadNewTalentMapData() {
        final String gridConfigData = this.getPageCache().get(CACHE_NEW_GRID_TPL_CONFIG_DATA);
        // The map is built from the page-cached config of the newly chosen template. With no
        // cached config, or when nothing is built, the map is cleared.
        if (HRStringUtils.isEmpty(gridConfigData)) {
            this.clearTalentMapView();
            return;
        }

        final TalentMapConfigInfo mapConfigInfo = this.createNewTalentMap(gridConfigData);
        if (mapConfigInfo == null) {
            this.clearTalentMapView();
            return;
        }

        // Order matters. createNewTalentMap has set blank axes sized to the new grid;
        // setAxisNameAndValue then fills in the dimensions still selected in the form and resolves
        // their value types before the render.
        this.setGridTemplateInfo(mapConfigInfo);
        this.setPerCardDimInfo(mapConfigInfo);
        this.setAxisNameAndValue(mapConfigInfo);
        this.loadTalentMapView(mapConfigInfo);

        // Records when a template was applied and resets isupdatetpl, then saves the tag and
        // pushes it to the parent.
        this.getModel().setValue("gridtplselecttime", new Date());
        this.getModel().setValue("isupdatetpl", false);
        this.updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
    }

    /**
     * 将九宫格地图的最新数据推回业务表单
     */
    private void updateMapDataToParent() {
        // updateCache stores this form's model so that the parent's mapinteract operation, run
        // with interactAction set to actionUpdateTalentMapData, can read the latest values.
        // sendFormAction then sends the parent view's resulting changes to the client.
        this.getModel().updateCache();
        final OperateOption option = OperateOption.create();
        option.setVariableValue("interactAction", "actionUpdateTalentMapData");
        this.getView().getParentView().invokeOperation("mapinteract", option);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 设置默认地图属性，用于存储到标签
     *
     * @param mapConfigInfo 九宫格地图配置信息
     */
    private void setDefaultMap(TalentMapConfigInfo mapConfigInfo) {
        final DynamicObject mapInfo = this.getModel().getDataEntity();
        // Reads the entity fields, not the tag, so the tag's default-map section always follows
        // the form.
        final boolean isDefaultMap = mapInfo.getBoolean("isdefaultmap");
        final boolean isDefaultMapLock = mapInfo.getBoolean("isdefaultmaplock");
        final DefaultMapInfo defaultMapInfo = new DefaultMapInfo();
        defaultMapInfo.setValue(isDefaultMap);
        defaultMapInfo.setLock(isDefaultMapLock);
        mapConfigInfo.setDefaultMap(defaultMapInfo);
    }

    /**
     * 设置人才参照策略信息，用于存储到标签
     *
     * @param mapConfigInfo 九宫格地图配置信息
     */
    private void setReferStrategy(TalentMapConfigInfo mapConfigInfo) {
        final DynamicObject mapInfo = this.getModel().getDataEntity();
        final String referStrategy = mapInfo.getString("referstrategy");
        // The lock icon is visible only under ADJUST_UNLOCK, the same rule
        // handleReferStrategyChangeEvent applies.
        final boolean isLockIconVisible = HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber());
        mapConfigInfo.setLockIconVisible(isLockIconVisible);
        final ReferStrategyInfo referStrategyInfo = new ReferStrategyInfo();
        // An empty strategy is stored as an empty string, so the control always receives a text
        // number.
        referStrategyInfo.setNumber(HRStringUtils.isEmpty(referStrategy) ? "" : referStrategy);
        referStrategyInfo.setName(TalentMapStrategyEnum.getValueByNumber(referStrategy));
        // Visible only on template pages; initTalentMapView hides it again on activity pages as
        // well.
        referStrategyInfo.setVisible(this.isFromTemplate());
        referStrategyInfo.setHelpText(ResManager.loadKDString("允许调整：活动引用后，可基于模板自由调整参数。\r\n" +
                        "仅可调整未锁定条件：活动引用后，仅可基于模板调整未锁定参数。\r\n" +
                        "不允许调整：活动完全引用模板配置，不可调整。",
                "ReviewTalentMapPlugin_10", "tdc-oatr-formplugin"));
        // 处理枚举策略信息
        final TalentMapStrategyEnum[] strategyEnums = TalentMapStrategyEnum.values();
        // The options list every strategy in enum declaration order, with the number as value and
        // the enum's value text as display name.
        final CommonComboInfo[] strategyTypeInfos = new CommonComboInfo[strategyEnums.length];
        for (int i = 0; i < strategyEnums.length; i++) {
            final TalentMapStrategyEnum strategyEnum = strategyEnums[i];
            final CommonComboInfo strategyInfo = new CommonComboInfo();
            strategyInfo.setValue(strategyEnum.getNumber());
            strategyInfo.setName(strategyEnum.getValue());
            strategyTypeInfos[i] = strategyInfo;
        }
        referStrategyInfo.setStrategyTypeInfos(strategyTypeInfos);
        mapConfigInfo.setReferStrategy(referStrategyInfo);
    }

    /**
     * 设置人才卡片标识维度，用于存储到标签
     *
     * @param mapConfigInfo 九宫格地图配置信息
     */
    private void setPerCardDimInfo(TalentMapConfigInfo mapConfigInfo) {
        final ReviewDimensionQueryService reviewDimensionQueryService = new ReviewDimensionQueryService();
        // percarddim is a multi-select: each row holds the base-data id in fbasedataid_id, and
        // that id is used to load the dimension record.
        final DynamicObjectCollection perCardDims = (DynamicObjectCollection) this.getModel().getValue("percarddim");
        final boolean isPerCardDimLock = (boolean) this.getModel().getValue("ispercarddimlock");
        final PersonCardDimInfo personCardDimInfo = new PersonCardDimInfo();
        // A zero-length array, not null, is stored when nothing is selected, so no rows gives an
        // empty dimensions list.
        CommonComboInfo[] dimensions = new CommonComboInfo[0];
        if (!CollectionUtils.isEmpty(perCardDims)) {
            dimensions = new CommonComboInfo[perCardDims.size()];
            final List<Long> perCardDimIds = perCardDims.stream().map(perCardDim -> perCardDim.getLong("fbasedataid_id")).collect(Collectors.toList());
            for (int i = 0; i < perCardDimIds.size(); i++) {
                // One query runs per selected dimension; the array order follows the row order of
                // the field.
                final DynamicObject perCardDim = reviewDimensionQueryService.getReviewDimension(perCardDimIds.get(i));
                final CommonComboInfo perDimension = new CommonComboInfo();
                perDimension.setValue(String.valueOf(HRDyObjectPropUtil.getId(perCardDim)));
                perDimension.setName(HRDyObjectPropUtil.getName(perCardDim));
                dimensions[i] = perDimension;
            }
        }
        personCardDimInfo.setDimensions(dimensions);
        personCardDimInfo.setLock(isPerCardDimLock);
        personCardDimInfo.setHelpText(ResManager.loadKDString("其他维度将作为标签呈现在校准人员卡片。",
                "ReviewTalentMapPlugin_9", "tdc-oatr-formplugin"));
        mapConfigInfo.setPerCardDim(personCardDimInfo);
    }

    /**
     * 设置九宫格模板信息，用于存储到标签
     *
     * @param mapConfigInfo 九宫格地图模板配置信息
     */
    private void setGridTemplateInfo(TalentMapConfigInfo mapConfigInfo) {
        final DynamicObject gridTemplate = (DynamicObject) this.getModel().getValue("gridtemplate");
        final boolean isGridTemplateLock = (boolean) this.getModel().getValue("isgridtemplatelock");
        // The tag's existing template section is reused, so fields other than id, name and lock
        // are preserved.
        final GridTemplateInfo gridTemplateInfo = mapConfigInfo.getGridTemplate() == null
                ? new GridTemplateInfo() : mapConfigInfo.getGridTemplate();
        // Empty results become empty strings, so a cleared field stores its id and name as empty
        // text.
        final String gridTplId = HRDyObjectPropUtil.getString(gridTemplate, "id");
        gridTemplateInfo.setId(HRStringUtils.isEmpty(gridTplId) ? "" : gridTplId);
        final String gridName = HRDyObjectPropUtil.getName(gridTemplate);
        gridTemplateInfo.setName(HRStringUtils.isEmpty(gridName) ? "" : gridName);
        gridTemplateInfo.setLock(isGridTemplateLock);
        mapConfigInfo.setGridTemplate(gridTemplateInfo);
    }

    /**
     * 设置X轴及Y轴的维度与刻度信息
     *
     * @param mapConfigInfo 九宫格地图配置信息
     */
    private void setAxisNameAndValue(TalentMapConfigInfo mapConfigInfo) {
        if (mapConfigInfo == null) {
            return;
        }
        // Missing grid data falls back to a new GridConfigInfo, so the scale counts come from that
        // object's defaults.
        final GridConfigInfo gridData = mapConfigInfo.getGridData() == null
                ? new GridConfigInfo() : mapConfigInfo.getGridData();

        AxisInfo xAxisInfo = mapConfigInfo.getxAxisInfo() == null ? new AxisInfo() : mapConfigInfo.getxAxisInfo();
        final DynamicObject xAxisDim = (DynamicObject) this.getModel().getValue("xaxisdim");
        // With a dimension selected, the id and name come from the record, axisInfos is reset, and
        // the value types are resolved. The value and label arrays are resized only when needed.
        if (xAxisDim != null) {
            xAxisInfo.setId(String.valueOf(xAxisDim.getPkValue()));
            final String xAxisDimName = HRObjectUtils.isEmpty(xAxisDim) ? "" : HRDyObjectPropUtil.getName(xAxisDim);
            xAxisInfo.setName(xAxisDimName);
            xAxisInfo.setAxisInfos(new CommonComboInfo[0]);
            // 根据维度的评估方案解析出值类型信息
            this.resolveAxisValueType(xAxisInfo, xAxisDim.getLong("id"));

            final int xAxisScales = gridData.getxAxisScales();
            AxisDivideScaleInfo xDivideScale = xAxisInfo.getDivideScale();
            // When the dimension id is non-zero, resolveAxisValueType has already attached a
            // divide scale, so this is the same object stored on the axis.
            xDivideScale = xDivideScale == null ? new AxisDivideScaleInfo() : xDivideScale;

            // Values are kept only if their length matches the grid's scale count and the
            // dimension has a name. With 3 X scales, stored values of length 3 survive, while
            // length 2 becomes three empty strings. Labels are checked on length only.
            if (xDivideScale.getValues() == null || xAxisScales != xDivideScale.getValues().length ||
                    HRStringUtils.isEmpty(xAxisDimName)) {
                final String[] xAxisValues = new String[xAxisScales];
                Arrays.fill(xAxisValues, "");
                xDivideScale.setValues(xAxisValues);
            }
            if (xDivideScale.getLabels() == null || xAxisScales != xDivideScale.getLabels().length) {
                final String[] xAxisLabels = new String[xAxisScales];
                Arrays.fill(xAxisLabels, "");
                xDivideScale.setLabels(xAxisLabels);
            }
        } else {
            // Without a dimension, a brand-new tag gets a fully blank axis of the right size. An
            // existing axis only loses its id and name and keeps its values, types and labels.
            if (mapConfigInfo.getxAxisInfo() == null) {
                // 初始化空值
                xAxisInfo = this.getInitAxisInfo(gridData.getxAxisScales());
            } else {
                xAxisInfo.setId("");
                xAxisInfo.setName("");
            }
        }
        mapConfigInfo.setxAxisInfo(xAxisInfo);

        AxisInfo yAxisInfo = mapConfigInfo.getyAxisInfo() == null ? new AxisInfo() : mapConfigInfo.getyAxisInfo();
        final DynamicObject yAxisDim = (DynamicObject) this.getModel().getValue("yaxisdim");
        // Same steps as the X axis, using yaxisdim and the Y scale count.
        if (yAxisDim != null) {
            final String yAxisDimName = HRObjectUtils.isEmpty(yAxisDim) ? "" : HRDyObjectPropUtil.getName(yAxisDim);
            yAxisInfo.setId(String.valueOf(yAxisDim.getPkValue()));
            yAxisInfo.setName(yAxisDimName);
            yAxisInfo.setAxisInfos(new CommonComboInfo[0]);
            // 根据维度的评估方案解析出值类型信息
            this.resolveAxisValueType(yAxisInfo, yAxisDim.getLong("id"));

            final int yAxisScales = gridData.getyAxisScales();
            AxisDivideScaleInfo yDivideScale = yAxisInfo.getDivideScale();
            yDivideScale = yDivideScale == null ? new AxisDivideScaleInfo() : yDivideScale;

            if (yDivideScale.getValues() == null || yAxisScales != yDivideScale.getValues().length ||
                    HRStringUtils.isEmpty(yAxisDimName)) {
                final String[] yAxisValues = new String[yAxisScales];
                Arrays.fill(yAxisValues, "");
                yDivideScale.setValues(yAxisValues);
            }
            if (yDivideScale.getLabels() == null || yAxisScales != yDivideScale.getLabels().length) {
                final String[] yAxisLabels = new String[yAxisScales];
                Arrays.fill(yAxisLabels, "");
                yDivideScale.setLabels(yAxisLabels);
            }
        } else {
            if (mapConfigInfo.getyAxisInfo() == null) {
                // 初始化空值
                yAxisInfo = this.getInitAxisInfo(gridData.getyAxisScales());
            } else {
                yAxisInfo.setId("");
                yAxisInfo.setName("");
            }
        }
        mapConfigInfo.setyAxisInfo(yAxisInfo);
    }

    /**
     * 清空刻度值，用于维度变更时重置刻度值
     *
     * @param axisInfo 轴信息
     */
    private void clearDivideScaleValues(AxisInfo axisInfo) {
        if (axisInfo == null) {
            return;
        }
        AxisDivideScaleInfo divideScale = axisInfo.getDivideScale();
        // Each value is blanked but the array length is kept, so the scale count still matches the
        // grid. Labels, range and value type are left alone.
        if (divideScale != null && divideScale.getValues() != null) {
            String[] emptyValues = new String[divideScale.getValues().length];
            Arrays.fill(emptyValues, "");
            divideScale.setValues(emptyValues);
        }
    }

    /**
     * 根据维度ID查出评估方案，解析数据类型（分数/等级/百分比）并填充到 AxisInfo
     *
     * @param axisInfo    轴信息对象
     * @param dimensionId 复盘维度ID
     */
    private void resolveAxisValueType(AxisInfo axisInfo, long dimensionId) {
        // A zero id means no dimension, so no value-type or scale data is touched.
        if (axisInfo == null || dimensionId == 0) {
            return;
        }
        AxisValueTypeInfo valueType = axisInfo.getValueType();
        // Missing value-type and divide-scale sections are created unlocked first, the divide
        // scale with the LEFT range, so the branches below always have objects to write to.
        if (valueType == null) {
            valueType = new AxisValueTypeInfo();
            valueType.setLock(false);
            axisInfo.setValueType(valueType);
        }
        AxisDivideScaleInfo divideScale = axisInfo.getDivideScale();
        if (divideScale == null) {
            divideScale = new AxisDivideScaleInfo();
            divideScale.setLock(false);
            divideScale.setRange(MapRangeEnum.LEFT.getValue());
            axisInfo.setDivideScale(divideScale);
        }
        try {
            // The scheme is found in the parent form's dimension entry and then reloaded with its
            // extended fields. Those fields carry the evaluation method, the score bounds and the
            // grade entry.
            DynamicObject evaluationScheme = this.getEvaluationSchemeByDimensionId(dimensionId);
            if (evaluationScheme != null) {
                EvaluationSchemeQueryService schemeQueryService = new EvaluationSchemeQueryService();
                long schemeId = evaluationScheme.getLong("id");

                if (schemeId != 0) {
                    DynamicObject schemeWithExt = schemeQueryService.getEvaluationSchemeWithExt(schemeId);
                    if (schemeWithExt != null) {
                        String dimEvalMethod = schemeWithExt.getString("dimevalmethod");
                        // Grade schemes offer GRADE and PERCENT; score schemes offer SCORE and
                        // PERCENT. PERCENT is shared, so an axis set to percent keeps its type
                        // when a dimension switch changes the kind of scheme.
                        if (DimEvalMethodEnum.GRADE.getValue().equals(dimEvalMethod)) {
                            // 等级分类
                            CommonComboInfo[] options = this.buildValueTypeOptions(MapAxisValueTypeEnum.GRADE, MapAxisValueTypeEnum.PERCENT);
                            valueType.setOptions(options);

                            // Example: an axis stored as SCORE gets a grade scheme. SCORE is not
                            // among the options, so the type becomes GRADE and the existing values
                            // are blanked. A type that is still offered keeps the values.
                            boolean typeChanged = !isTypeInOptions(valueType.getType(), options);
                            if (typeChanged) {
                                valueType.setType(MapAxisValueTypeEnum.GRADE.getValue());
                            }
                            // Grade scales have no numeric bounds: min and max are blanked, and
                            // the scheme's grade names become the choices.
                            divideScale.setMin("");
                            divideScale.setMax("");
                            divideScale.setGradeOptions(buildGradeOptions(schemeWithExt));
                            // 只有在值类型发生变化时才清空刻度值
                            if (typeChanged && divideScale.getValues() != null) {
                                String[] emptyValues = new String[divideScale.getValues().length];
                                Arrays.fill(emptyValues, "");
                                divideScale.setValues(emptyValues);
                            }
                        } else {
                            // 分值分类：展示分数与百分比选项
                            CommonComboInfo[] options = this.buildValueTypeOptions(MapAxisValueTypeEnum.SCORE, MapAxisValueTypeEnum.PERCENT);
                            valueType.setOptions(options);

                            // In the score branch the values are never cleared, even when the type
                            // is reset to SCORE. Only min and max are taken from the scheme's
                            // scorelower and scoreupper.
                            if (!isTypeInOptions(valueType.getType(), options)) {
                                valueType.setType(MapAxisValueTypeEnum.SCORE.getValue());
                            }
                            divideScale.setMin(schemeWithExt.getString("scorelower"));
                            divideScale.setMax(schemeWithExt.getString("scoreupper"));
                            divideScale.setGradeOptions(new CommonComboInfo[0]);
                        }
                        // Returning on success skips the fallback below.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            //解析失败时按默认选项处理
            LOG.warn("resolveAxisValueType failed for dimensionId: " + dimensionId, e);
        }
        // 异常或未找到评估方案时，默认设置选项（若未初始化）
        if (valueType.getOptions() == null || valueType.getOptions().length == 0) {
            valueType.setOptions(this.buildValueTypeOptions(MapAxisValueTypeEnum.SCORE, MapAxisValueTypeEnum.PERCENT));
        }
        if (divideScale.getGradeOptions() == null) {
            divideScale.setGradeOptions(new CommonComboInfo[0]);
        }
    }

    /**
     * 工具方法：检查当前值类型是否在下拉选项列表中
     */
    private boolean isTypeInOptions(String type, CommonComboInfo[] options) {
        // An empty type or a null list counts as not found, which makes the caller reset the type
        // to its branch default.
        if (HRStringUtils.isEmpty(type) || options == null) {
            return false;
        }
        for (CommonComboInfo option : options) {
            if (HRStringUtils.equals(type, option.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 工具方法：构建 AxisValueTypeInfo 的下拉选项
     */
    private CommonComboInfo[] buildValueTypeOptions(MapAxisValueTypeEnum... types) {
        // Option order follows the argument order, so the first type passed appears first in the
        // dropdown.
        CommonComboInfo[] options = new CommonComboInfo[types.length];
        for (int i = 0; i < types.length; i++) {
            CommonComboInfo option = new CommonComboInfo();
            option.setValue(types[i].getValue());
            option.setName(this.getValueTypeName(types[i]));
            options[i] = option;
        }
        return options;
    }

    private String getValueTypeName(MapAxisValueTypeEnum type) {
        // Display names are localized resources; an enum value outside these three falls back to
        // its raw value.
        switch (type) {
            case SCORE:
                return ResManager.loadKDString("分数", "ReviewTalentMapPlugin_11", "tdc-oatr-formplugin");
            case GRADE:
                return ResManager.loadKDString("等级", "ReviewTalentMapPlugin_12", "tdc-oatr-formplugin");
            case PERCENT:
                return ResManager.loadKDString("百分比", "ReviewTalentMapPlugin_13", "tdc-oatr-formplugin");
            default:
                return type.getValue();
        }
    }

    /**
     * 工具方法：提取等级选项
     */
    private CommonComboInfo[] buildGradeOptions(DynamicObject schemeWithExt) {
        DynamicObjectCollection gradeEntry = schemeWithExt.getDynamicObjectCollection("schemegradeentry");
        // Both the value and the name of each option are the grade name, in the entry's row order.
        // A missing or empty entry gives a zero-length array.
        if (gradeEntry != null && !gradeEntry.isEmpty()) {
            CommonComboInfo[] options = new CommonComboInfo[gradeEntry.size()];
            for (int i = 0; i < gradeEntry.size(); i++) {
                DynamicObject grade = gradeEntry.get(i);
                CommonComboInfo option = new CommonComboInfo();
                String gradeName = grade.getString("gradename");
                option.setValue(gradeName);
                option.setName(gradeName);
                options[i] = option;
            }
            return options;
        }
        return new CommonComboInfo[0];
    }

    /**
     * 根据维度ID获取对应的评估方案
     */
    private DynamicObject getEvaluationSchemeByDimensionId(long dimensionId) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String parentDimEntityName = (String) customParams.get("dimEntityName");
        String parentDimFieldName = (String) customParams.get("dimFieldName");
        IFormView parentView = this.getView().getParentView();

        // The parent names its dimension entry and field through dimEntityName and dimFieldName.
        // Without them, or without a parent view, no scheme is returned.
        if (HRStringUtils.isEmpty(parentDimEntityName) || HRStringUtils.isEmpty(parentDimFieldName) || parentView == null) {
            return null;
        }

        DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity(parentDimEntityName);
        // Linear scan: the first row whose dimension id matches returns that row's
        // evaluationscheme, which may itself be null.
        for (DynamicObject entry : entryEntity) {
            DynamicObject dim = entry.getDynamicObject(parentDimFieldName);
            if (dim != null && dim.getLong("id") == dimensionId) {
                return entry.getDynamicObject("evaluationscheme");
            }
        }
        return null;
    }

    /**
     * 加载九宫格地图配置图
     *
     * @param mapConfigInfo 九宫格地图配置信息
     */
    private void loadTalentMapView(TalentMapConfigInfo mapConfigInfo) {
        // 活动页不展示锁标
        if (isFromActivity() && mapConfigInfo != null) {
            // The caller's object is changed after callers have serialized it, so on activity
            // pages only the rendered payload hides the lock icons.
            mapConfigInfo.setLockIconVisible(false);
        }
        final CustomControl gridControl = (CustomControl) this.getView().getControl(CONTROL_CUSTOM_CONTROL_AP);
        // loadData with status init asks the control to redraw from the full config placed under
        // data.
        final Map<String, Object> mapData = getCustomEventParams("loadData", "init");
        mapData.put("data", mapConfigInfo);
        gridControl.setData(mapData);
    }

    /**
     * 确认转变默认地图控件加载数据
     */
    private void confirmChangeDefaultMap() {
        final CustomControl gridControl = (CustomControl) this.getControl("customcontrolap");
        // Sends a changeDefaultMap update event with no data, which the control uses to restore
        // its default-map display after a declined check.
        Map<String, Object> mapData = this.getCustomEventParams("changeDefaultMap", "update");
        gridControl.setData(mapData);
    }

    /**
     * 清空九宫格地图配置图内容
     */
    private void clearTalentMapView() {
        // false skips the default-value path, so the empty map reflects only the current model
        // fields.
        final TalentMapConfigInfo talentMapConfigInfo = this.initTalentMapConfigInfo(false);
        this.loadTalentMapView(talentMapConfigInfo);
    }

    private void initTalentMap() {
        // Data is loaded first and the view second, because the view reads the model fields that
        // initTalentMapData sets.
        this.initTalentMapData();
        this.initTalentMapView();
    }

    /**
     * 初始化九宫格标签配置信息
     */
    private void initTalentMapData() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without referstrategy among the show parameters, the form was not opened with map
        // settings and the model is left as bound.
        if (CollectionUtils.isEmpty(customParams) || !customParams.containsKey("referstrategy")) {
            return;
        }
        // 人才参照策略
        final String referStrategy = (String) customParams.get("referstrategy");
        // 默认地图复选框值
        final boolean isDefaultMap = (boolean) customParams.get("isdefaultmap");
        // 默认地图锁定状态
        final boolean isDefaultMapLock = (boolean) customParams.get("isdefaultmaplock");
        // 九宫格模板ID
        final Long gridTemplateId = Long.valueOf((String) customParams.get("gridtemplate"));
        // 九宫格模板锁定状态
        final boolean isGridTemplateLock = (boolean) customParams.get("isgridtemplatelock");
        // X轴维度
        final Long xAxisDimId = Long.valueOf((String) customParams.get("xaxisdim"));
        // X轴维度锁定状态
        final boolean isXAxisDimLock = (boolean) customParams.get("isxaxisdimlock");
        // Y轴维度
        final Long yAxisDimId = Long.valueOf((String) customParams.get("yaxisdim"));
        // Y轴维度锁定状态
        final boolean isYAxisDimLock = (boolean) customParams.get("isyaxisdimlock");
        // 人才卡片标识JSON
        String perCardDimJsonStr = (String) customParams.get("percarddim");
        // The card dimension ids arrive as a JSON array of strings and are turned into Long ids.
        // The template and axis ids arrive as text, and setBaseDataFieldValue turns 0 into an
        // empty field.
        perCardDimJsonStr = HRStringUtils.isEmpty(perCardDimJsonStr) ? "" : perCardDimJsonStr;
        final String[] perCardDimIdArray = SerializationUtils.fromJsonString(perCardDimJsonStr, String[].class);
        Long[] perCardDimIds = Arrays.stream(perCardDimIdArray).map(Long::valueOf).toArray(Long[]::new);
        // 人才卡片标识锁定状态
        final boolean isPerCardDimLock = (boolean) customParams.get("ispercarddimlock");
        // 是否更新模板标识
        final boolean isUpdateTpl = (boolean) customParams.get("isupdatetpl");
        // 九宫格地图配置信息
        final String mapConfigData = (String) customParams.get("talentmapconfig_tag");
        // 模板选择时间
        String gridUpdateTimeStr = (String) customParams.get("gridtplselecttime");

        // All writes run between beginInit and endInit, the model's initialisation mode, so this
        // bulk load is treated as initial data rather than as user edits.
        this.getModel().beginInit();
        try {
            // An unparsable select time is logged and stored as empty instead of failing the load.
            final Date gridTplSelectTime = HRDateTimeUtils.parseDate(gridUpdateTimeStr);
            this.getModel().setValue("gridtplselecttime", gridTplSelectTime);
        } catch (ParseException e) {
            LOG.error("ReviewTalentMapPlugin.initTalentMapData: the String value of {} parse to Date error!", gridUpdateTimeStr, e);
            this.getModel().setValue("gridtplselecttime", null);
        }
        this.getModel().setValue("referstrategy", referStrategy);
        this.getModel().setValue("isdefaultmap", isDefaultMap);
        this.getModel().setValue("isdefaultmaplock", isDefaultMapLock);
        this.setBaseDataFieldValue("gridtemplate", gridTemplateId);
        this.getModel().setValue("isgridtemplatelock", isGridTemplateLock);
        this.setBaseDataFieldValue("xaxisdim", xAxisDimId);
        this.getModel().setValue("isxaxisdimlock", isXAxisDimLock);
        this.setBaseDataFieldValue("yaxisdim", yAxisDimId);
        this.getModel().setValue("isyaxisdimlock", isYAxisDimLock);
        perCardDimIds = HRArrayUtils.isEmpty(perCardDimIds) ? null : perCardDimIds;
        // An empty id array is stored as null, which leaves the multi-select field empty.
        this.getModel().setValue("percarddim", perCardDimIds);
        this.getModel().setValue("ispercarddimlock", isPerCardDimLock);
        this.getModel().setValue("isupdatetpl", isUpdateTpl);
        // The raw tag is stored as passed; initTalentMapView then rebuilds its form-mirrored
        // sections and stores it again.
        this.getModel().setValue("talentmapconfig_tag", mapConfigData);
        this.getModel().endInit();
    }

    /**
     * 初始化复盘地图视图内容
     */
    private void initTalentMapView() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customParams) || !customParams.containsKey("referstrategy")) {
            return;
        }
        final String mapConfigData = (String) customParams.get("talentmapconfig_tag");
        final TalentMapConfigInfo mapConfigInfo;
        // An existing tag keeps its saved axis values, ratios and grid data, while the sections
        // mirrored by form fields are rebuilt from the freshly loaded model. With no tag, a new
        // config is built with defaults allowed.
        if (!HRStringUtils.isEmpty(mapConfigData)) {
            mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
            // 刷新人才参照策略的信息（可见性）
            this.setReferStrategy(mapConfigInfo);
            // 刷新九宫格模板信息
            this.setGridTemplateInfo(mapConfigInfo);
            // 重置默认地图信息
            this.setDefaultMap(mapConfigInfo);
            // 重置X、Y轴维度信息（维度值和标签）
            this.setAxisNameAndValue(mapConfigInfo);
            // 重置人才卡片标识维度信息（维度值和标签）
            this.setPerCardDimInfo(mapConfigInfo);
            // 已初始化，不需要再初始化九宫格标签
        } else {
            // 初始化九宫格地图标签
            mapConfigInfo = this.initTalentMapConfigInfo(true);
        }

        // 活动页隐藏标签中的人才参照策略
        if (this.isFromActivity()) {
            // The reference strategy belongs to the template, so activity pages store it as hidden
            // in the tag as well.
            mapConfigInfo.getReferStrategy().setVisible(false);
        }
        // The tag is stored before rendering; loadTalentMapView then changes only the rendered
        // lock-icon flag.
        this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(mapConfigInfo));
        this.loadTalentMapView(mapConfigInfo);
    }

    private void setBaseDataFieldValue(String fieldName, Long pkId) {
        // An id of 0 marks no selection and clears the field; any other id is set as the primary
        // key.
        if (pkId == 0) {
            this.getModel().setValue(fieldName, null);
        } else {
            this.getModel().setValue(fieldName, pkId);
        }
    }

    /**
     * 获取自定义控件传值的自定义参数，包含事件名称、事件状态、页面状态及页面来源
     *
     * @param eventName 事件名称
     * @param eventStatus 事件状态（init:初始化）
     * @return 参数map
     */
    private Map<String, Object> getCustomEventParams(String eventName, String eventStatus) {
        // Every message to the control shares this envelope. The times entry makes each payload
        // differ from the previous one even when the content is identical.
        final Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", eventName);
        mapData.put("eventStatus", eventStatus);
        mapData.put("times", System.currentTimeMillis());
        mapData.put("pageStatus", "edit");
        // pageStatus is view whenever isEditable returns false, otherwise edit.
        if (!this.isEditable()) {
            mapData.put("pageStatus", "view");
        }
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        mapData.put("pageSource", customParams.get("pageSource"));
        return mapData;
    }

    /**
     * 校验当前页面是否可编辑：
     * 1. 当前页面为活动页面且参照策略为不允许调整时，不可编辑
     * 2. 其余情况根据单据状态与控件锁定配置进行校验
     *
     * @return true-可编辑/false-不可编辑
     */
    private boolean isEditable() {
        // Checked first: on activity pages UN_ADJUST makes the map read-only whatever the bill
        // status is.
        if (this.isFromActivity()) {
            final String referStrategy = (String) this.getModel().getValue("referstrategy");
            // 不调整
            if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.UN_ADJUST.getNumber())) {
                return false;
            }
        }
        final CustomControl gridControl = (CustomControl) this.getView().getControl(CONTROL_CUSTOM_CONTROL_AP);
        // The control's lock setting is a text of status words; isLock matches it against the bill
        // status the parent passed.
        final String lock = gridControl.getLock();
        final int statusValue = this.getBillStatusValue();
        return !isLock(statusValue, lock);
    }

    private int getBillStatusValue() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final String billStatusValue = (String) customParams.get("billStatusValue");
        // When no status is passed, the value is treated as 0.
        if (HRStringUtils.isEmpty(billStatusValue)) {
            return 0;
        }
        return Integer.parseInt(billStatusValue);
    }

    boolean isLock(int status, String lock) {
        // A page is locked when the lock text contains the word for its status: new for ADDNEW,
        // edit for EDIT, and view for VIEW, SUBMIT and AUDIT. For example, a lock of new,view
        // locks an ADDNEW or SUBMIT bill but not an EDIT one. The check is a substring test.
        if (HRStringUtils.isEmpty(lock)) {
            return false;
        }

        return (status == BillOperationStatus.ADDNEW.getValue() && lock.contains("new"))
                || (status == BillOperationStatus.EDIT.getValue() && lock.contains("edit"))
                || (status == BillOperationStatus.VIEW.getValue() && lock.contains("view"))
                || (status == BillOperationStatus.SUBMIT.getValue() && lock.contains("view"))
                || (status == BillOperationStatus.AUDIT.getValue() && lock.contains("view"));
    }

    /**
     * 新建九宫格地图信息
     * @param gridTemplateData 九宫格模板数据
     * @return 九宫格地图信息
     */
    private TalentMapConfigInfo createNewTalentMap(String gridTemplateData) {
        if (HRStringUtils.isEmpty(gridTemplateData)) {
            return null;
        }
        // Parsed again from the cached JSON, so the returned grid data is a fresh object.
        final GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridTemplateData, GridConfigInfo.class);
        final int xAxisScales = gridConfigInfo.getxAxisScales();
        final int yAxisScales = gridConfigInfo.getyAxisScales();
        // 自定义编号为null时置为空串
        gridConfigInfo.getGridBlocks().forEach(e -> {
            e.setCustomNumber(HRStringUtils.isEmpty(e.getCustomNumber()) ? "" : e.getCustomNumber());
        });
        TalentMapConfigInfo mapConfigInfo;
        final String talentMapConfig = (String) this.getModel().getValue("talentmapconfig_tag");
        // An existing tag keeps its default-map, strategy, template and card-dimension sections;
        // axes, ratios and grid data are always replaced.
        if (HRStringUtils.isEmpty(talentMapConfig)) {
            // 初始化九宫格地图标签
            mapConfigInfo = this.initTalentMapConfigInfo(true);
        } else {
            mapConfigInfo = SerializationUtils.fromJsonString(talentMapConfig, TalentMapConfigInfo.class);
        }

        // X、Y轴数据
        final AxisInfo xAxisInfo = this.getInitAxisInfo(xAxisScales);
        // Axes are reset to blanks sized by each scale count, so 3 X scales give three empty
        // values and three empty labels.
        mapConfigInfo.setxAxisInfo(xAxisInfo);
        final AxisInfo yAxisInfo = this.getInitAxisInfo(yAxisScales);
        mapConfigInfo.setyAxisInfo(yAxisInfo);
        // 各象限比例数据
        final MapDistributionRatioInfo distributionRatioInfo = getInitDistributionRatioInfo(xAxisScales, yAxisScales);
        // There is one ratio per block: 3 by 3 scales give 9 entries numbered 1 to 9.
        mapConfigInfo.setDistributionRatio(distributionRatioInfo);
        // 宫格地图数据
        mapConfigInfo.setGridData(gridConfigInfo);
        return mapConfigInfo;
    }

    /**
     * 生成初始化配置项 AxisInfo
     * @param scaleNumbers 刻度数量
     * @return AxisInfo
     */
    private AxisInfo getInitAxisInfo(int scaleNumbers) {
        // A new axis starts with SCORE as value type, SCORE and PERCENT as options and the LEFT
        // range. It has no bounds or grades, and nothing is locked.
        final AxisInfo axisInfo = new AxisInfo();
        axisInfo.setId("");
        axisInfo.setName("");
        final AxisValueTypeInfo valueTypeInfo = new AxisValueTypeInfo();
        valueTypeInfo.setType(MapAxisValueTypeEnum.SCORE.getValue());
        valueTypeInfo.setLock(false);
        valueTypeInfo.setOptions(this.buildValueTypeOptions(MapAxisValueTypeEnum.SCORE, MapAxisValueTypeEnum.PERCENT));
        axisInfo.setValueType(valueTypeInfo);
        final AxisDivideScaleInfo divideScale = new AxisDivideScaleInfo();
        divideScale.setRange(MapRangeEnum.LEFT.getValue());
        final String[] values = new String[scaleNumbers];
        Arrays.fill(values, "");
        divideScale.setValues(values);
        divideScale.setLock(false);
        divideScale.setMin("");
        divideScale.setMax("");
        divideScale.setGradeOptions(new CommonComboInfo[0]);
        final String[] labels = new String[scaleNumbers];
        Arrays.fill(labels, "");
        divideScale.setLabels(labels);
        axisInfo.setDivideScale(divideScale);
        axisInfo.setAxisInfos(new CommonComboInfo[0]);
        return axisInfo;
    }

    /**
     * 初始化各象限比例数据
     * @param xScaleNumbers X轴刻度数量
     * @param yScaleNumbers Y轴刻度数量
     * @return 各象限比例数据
     */
    private MapDistributionRatioInfo getInitDistributionRatioInfo(int xScaleNumbers, int yScaleNumbers) {
        final MapDistributionRatioInfo distributionRatioInfo = new MapDistributionRatioInfo();
        distributionRatioInfo.setLock(false);
        // Zero in either count yields an empty array; initTalentMapConfigInfo relies on this
        // before it sizes ratios from block defaults.
        final int mapNum = xScaleNumbers * yScaleNumbers;
        final MapBlockRatioInfo[] values = new MapBlockRatioInfo[mapNum];
        // Block numbers are 1-based strings in index order, so index 0 becomes block 1.
        for (int i = 0; i < mapNum; i++) {
            final MapBlockRatioInfo mapBlockRatioInfo = new MapBlockRatioInfo();
            mapBlockRatioInfo.setGridBlockNo(String.valueOf(i + 1));
            mapBlockRatioInfo.setRatio("");
            values[i] = mapBlockRatioInfo;
        }
        distributionRatioInfo.setValues(values);
        return distributionRatioInfo;
    }

    // 获取可以选择的维度ID：取上层表单维度分录中的维度，并排除当前页面其他字段已选中的维度
    private List<Long> getFilterDimensionIds(String currentDimFieldName) {
        // An empty list is returned when the parent entry details or the parent view are missing.
        List<Long> dimensionIds = Lists.newArrayListWithExpectedSize(10);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String parentDimEntityName = (String) customParams.get("dimEntityName");
        String parentDimFieldName = (String) customParams.get("dimFieldName");
        String parentDimStatusName = (String) customParams.get("dimStatusName");
        IFormView parentView = this.getView().getParentView();
        if (HRStringUtils.isEmpty(parentDimEntityName) || HRStringUtils.isEmpty(parentDimFieldName) ||
                HRStringUtils.isEmpty(parentDimStatusName) || parentView == null) {
            return dimensionIds;
        }

        IDataModel model = parentView.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(parentDimEntityName);
        // The list starts with every dimension in the parent entry, in row order; the dimensions
        // used by the other fields are then removed.
        dimensionIds = entryEntity.stream().map(entity -> HRDyObjectPropUtil.getId(entity.getDynamicObject(parentDimFieldName))).collect(Collectors.toList());
        // Example: the entry holds dimensions 1, 2, 3 and 4, X is on 1 and the card dimensions
        // hold 3. Asking for yaxisdim gives 2 and 4. Asking for xaxisdim gives 1, 2 and 4, because
        // the field's own value stays.
        this.removeSelectedDimId(currentDimFieldName, "xaxisdim", dimensionIds);
        this.removeSelectedDimId(currentDimFieldName, "yaxisdim", dimensionIds);
        this.removeSelectedPerCardDimId(currentDimFieldName, dimensionIds);
        return dimensionIds;
    }

    /**
     * 过滤掉当前页面已选中的维度，避免重复选择
     *
     * @param currentDimFieldName 当前维度字段名
     * @param dimFieldName        维度字段名
     * @param dimensionIds        维度id集合
     */
    private void removeSelectedDimId(String currentDimFieldName, String dimFieldName, List<Long> dimensionIds) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 移除其他字段已选中的数据
        if (!dimFieldName.equals(currentDimFieldName)) {
            // The current field is skipped, so its own selection stays selectable.
            DynamicObject dimDy = dataEntity.getDynamicObject(dimFieldName);
            if (HRObjectUtils.isEmpty(dimDy)) {
                return;
            }
            Long DimId = HRDyObjectPropUtil.getId(dimDy);
            // DimId is a Long, so List.remove treats it as an element, not an index, and only the
            // first occurrence is removed.
            dimensionIds.remove(DimId);
        }
    }

    /**
     * 过滤掉当前页面已选中的人才卡片标识维度
     *
     * @param currentDimFieldName 当前维度字段名
     * @param dimensionIds        维度id集合
     */
    private void removeSelectedPerCardDimId(String currentDimFieldName, List<Long> dimensionIds) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // When the card field itself asks, nothing is removed, so the card dimensions already
        // chosen stay selectable. For the axis fields, removeAll drops every occurrence of each
        // card dimension id.
        if (!"percarddim".equals(currentDimFieldName)) {
            DynamicObjectCollection dimDys = dataEntity.getDynamicObjectCollection("percarddim");
            if (CollectionUtils.isEmpty(dimDys)) {
                return;
            }
            List<Long> perCardDimIds = dimDys.stream().map(dim -> dim.getLong("fbasedataid_id")).collect(Collectors.toList());
            dimensionIds.removeAll(perCardDimIds);
        }
    }

    /**
     * 判断当前页面是否由活动页打开
     *
     * @return true-活动页/false-非活动页
     */
    private boolean isFromActivity() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final String pageSource = (String) customParams.get("pageSource");
        return pageSource.equals(TalentMapPageSourceTypeEnum.ACTIVITY.getNumber());
    }

    /**
     * 判断当前页面是否由模板页打开
     *
     * @return true-模板页/false-非模板页
     */
    private boolean isFromTemplate() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final String pageSource = (String) customParams.get("pageSource");
        return pageSource.equals(TalentMapPageSourceTypeEnum.TEMPLATE.getNumber());
    }

    /**
     * 初始化快照标签
     *
     * @param isNeedDefaultValue 是否需要填充默认值
     * @return 标签数据快照
     */
    @SuppressWarnings("unchecked")
    private TalentMapConfigInfo initTalentMapConfigInfo(boolean isNeedDefaultValue) {
        GridTemplateQueryService gridTemplateQueryService = new GridTemplateQueryService();
        // Default values are keyed by InfoKey property keys. They apply only when
        // isDefaultValMatchSource accepts their scope for this page.
        final Map<String, Object> defaultValueMap = Maps.newHashMapWithExpectedSize(16);
        // 使用默认九宫格地图配置
        if (isNeedDefaultValue && isDefaultValMatchSource(defaultValueMap)) {
            // The default template and strategy go into the model before the snapshot below is
            // built, since setDefaultMap, setReferStrategy and the template section read the
            // entity.
            final Object tplId = defaultValueMap.getOrDefault(InfoKey.GRID_TEMPLATE_ID.getPropKey(), null);
            // Template ids that are not numeric are ignored.
            if (tplId != null && StringUtils.isNumeric(tplId.toString())) {
                this.getModel().setValue("gridtemplate", Long.valueOf(tplId.toString()));
            }
            final String referStrategy = (String) defaultValueMap.getOrDefault(InfoKey.REFER_STRATEGY.getPropKey(), "");
            this.getModel().setValue("referstrategy", referStrategy);
        }
        final DynamicObject mapInfo = this.getModel().getDataEntity();
        final DynamicObject gridTpl = mapInfo.getDynamicObject("gridtemplate");
        final boolean isGridTplLock = mapInfo.getBoolean("isgridtemplatelock");
        final TalentMapConfigInfo talentMapConfigInfo = new TalentMapConfigInfo();
        this.setDefaultMap(talentMapConfigInfo);
        this.setReferStrategy(talentMapConfigInfo);
        final GridTemplateInfo gridTemplateInfo = new GridTemplateInfo();
        if (gridTpl != null) {
            gridTemplateInfo.setId(gridTpl.getString("id"));
            gridTemplateInfo.setName(HRDyObjectPropUtil.getName(gridTpl));
        } else {
            gridTemplateInfo.setId("");
            gridTemplateInfo.setName("");
        }
        gridTemplateInfo.setLock(isGridTplLock);
        talentMapConfigInfo.setGridTemplate(gridTemplateInfo);
        this.setPerCardDimInfo(talentMapConfigInfo);
        // The axes are built before the grid data is attached, so their sizes come from the
        // GridConfigInfo default used inside setAxisNameAndValue.
        this.setAxisNameAndValue(talentMapConfigInfo);
        // The ratios start empty and are sized only when block defaults apply.
        final MapDistributionRatioInfo distributionRatioInfo = getInitDistributionRatioInfo(0, 0);
        talentMapConfigInfo.setDistributionRatio(distributionRatioInfo);

        if (gridTpl != null) {
            final String gridTemplateData = gridTemplateQueryService.getGridConfigInfo(gridTpl.getLong("id"));
            talentMapConfigInfo.setGridData(SerializationUtils.fromJsonString(gridTemplateData, GridConfigInfo.class));
        } else {
            talentMapConfigInfo.setGridData(new GridConfigInfo());
        }
        // 填充默认值
        if (isNeedDefaultValue && isDefaultValMatchSource(defaultValueMap)) {
            final String xType = (String) defaultValueMap.getOrDefault(InfoKey.X_AXIS_TYPE.getPropKey(), "");
            if (HRStringUtils.isNotEmpty(xType)) {
                talentMapConfigInfo.getxAxisInfo().getValueType().setType(xType);
            }
            final Object xDivValue = defaultValueMap.getOrDefault(InfoKey.X_AXIS_DIV_VALUE.getPropKey(), null);
            if (xDivValue != null) {
                // Division values may come as a List or as a String array. Either form replaces
                // the X values whole, whatever the scale count.
                if (xDivValue instanceof List) {
                    final List<String> xDivValuesList = (List<String>) xDivValue;
                    final String[] xDivValues = xDivValuesList.toArray(new String[0]);
                    talentMapConfigInfo.getxAxisInfo().getDivideScale().setValues(xDivValues);
                }
                if (xDivValue instanceof String[]) {
                    final String[] xDivValues = (String[]) xDivValue;
                    talentMapConfigInfo.getxAxisInfo().getDivideScale().setValues(xDivValues);
                }
            }
            final String yType = (String) defaultValueMap.getOrDefault(InfoKey.Y_AXIS_TYPE.getPropKey(), "");
            if (HRStringUtils.isNotEmpty(yType)) {
                talentMapConfigInfo.getyAxisInfo().getValueType().setType(yType);
            }
            final Object yDivValue = defaultValueMap.getOrDefault(InfoKey.Y_AXIS_DIV_VALUE.getPropKey(), null);
            if (yDivValue != null) {
                if (yDivValue instanceof List) {
                    final List<String> yDivValuesList = (List<String>) yDivValue;
                    final String[] yDivValues = yDivValuesList.toArray(new String[0]);
                    talentMapConfigInfo.getyAxisInfo().getDivideScale().setValues(yDivValues);
                }
                if (yDivValue instanceof String[]) {
                    final String[] yDivValues = (String[]) yDivValue;
                    talentMapConfigInfo.getyAxisInfo().getDivideScale().setValues(yDivValues);
                }
            }
            // 处理九宫格填值信息（分别处理单元格，各象限比例）
            List<Map<String, Object>> blockInfoList = (List<Map<String, Object>>) defaultValueMap.getOrDefault(InfoKey.GRID_BLOCK.getPropKey(), null);
            if (blockInfoList != null && !blockInfoList.isEmpty()) {
                // Grid blocks are indexed by system number; with duplicate numbers the later block
                // wins.
                final Map<String, GridBlockInfo> gridBlockInfoMap = talentMapConfigInfo.getGridData().getGridBlocks()
                        .stream().collect(Collectors.toMap(GridBlockInfo::getNumber, gridBlockInfo -> gridBlockInfo, (v1, v2) -> v2));
                // If the ratios are still empty, one blank entry is created per default block,
                // numbered 1 to n by position.
                if (distributionRatioInfo.getValues().length == 0) {
                    final MapBlockRatioInfo[] values = new MapBlockRatioInfo[blockInfoList.size()];
                    for (int i = 0; i < blockInfoList.size(); i++) {
                        final MapBlockRatioInfo mapBlockRatioInfo = new MapBlockRatioInfo();
                        mapBlockRatioInfo.setGridBlockNo(String.valueOf(i + 1));
                        mapBlockRatioInfo.setRatio("");
                        values[i] = mapBlockRatioInfo;
                    }
                    distributionRatioInfo.setValues(values);
                    talentMapConfigInfo.setDistributionRatio(distributionRatioInfo);
                }
                // Ratio entries are indexed by block number, so a default block whose system
                // number is 5 sets the ratio on entry 5.
                final Map<String, MapBlockRatioInfo> blockRatioInfoMap = Arrays.stream(talentMapConfigInfo.getDistributionRatio().getValues())
                        .collect(Collectors.toMap(MapBlockRatioInfo::getGridBlockNo, mapBlockRatioInfo -> mapBlockRatioInfo, (v1, v2) -> v2));
                for (Map<String, Object> blockInfo : blockInfoList) {
                    final String number = (String) blockInfo.getOrDefault(InfoKey.BLOCK_SYS_NUMBER.getPropKey(), "");
                    // Defaults without a system number are skipped.
                    if (HRStringUtils.isEmpty(number)) {
                        continue;
                    }
                    final String blockNumber = (String) blockInfo.getOrDefault(InfoKey.BLOCK_NUMBER.getPropKey(), "");
                    final String blockColor = (String) blockInfo.getOrDefault(InfoKey.BLOCK_COLOR.getPropKey(), "");
                    final String blockPercent = (String) blockInfo.getOrDefault(InfoKey.BLOCK_PERCENT.getPropKey(), "");
                    final String nameText = (String) blockInfo.getOrDefault(InfoKey.BLOCK_NAME_TEXT.getPropKey(), "");
                    final String nameTextColor = (String) blockInfo.getOrDefault(InfoKey.BLOCK_NAME_COLOR.getPropKey(), "");
                    final String descText = (String) blockInfo.getOrDefault(InfoKey.BLOCK_DESC_TEXT.getPropKey(), "");
                    final String descTextColor = (String) blockInfo.getOrDefault(InfoKey.BLOCK_DESC_COLOR.getPropKey(), "");
                    final GridBlockInfo gridBlockInfo = gridBlockInfoMap.get(number);
                    gridBlockInfo.setCustomNumber(blockNumber);
                    gridBlockInfo.setBackColor(blockColor);
                    gridBlockInfo.getName().setText(nameText);
                    gridBlockInfo.getName().setFontColor(nameTextColor);
                    gridBlockInfo.getDesc().setText(descText);
                    gridBlockInfo.getDesc().setFontColor(descTextColor);
                    if (!blockRatioInfoMap.isEmpty() && blockRatioInfoMap.get(number) != null) {
                        blockRatioInfoMap.get(number).setRatio(blockPercent);
                    }
                }
                // When block defaults apply, the result is saved and pushed to the parent at once,
                // before the caller receives it.
                this.getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                this.getModel().updateCache();
                this.updateMapDataToParent();
            }
        }
        return talentMapConfigInfo;
    }

    private boolean isDefaultValMatchSource(Map<String, Object> defaultValueMap) {
        // An empty map never matches, so no defaults are applied.
        if (defaultValueMap.isEmpty()) {
            return false;
        }
        // Scope defaults to all. tpl applies only on template pages, and act applies on any page
        // that is not a template page.
        final String sourceFlag = (String) defaultValueMap.getOrDefault(InfoKey.SCOPE.getPropKey(), "all");
        if ("all".equals(sourceFlag)) {
            return true;
        }
        return this.isFromTemplate() ? "tpl".equals(sourceFlag) : "act".equals(sourceFlag);
    }
}
