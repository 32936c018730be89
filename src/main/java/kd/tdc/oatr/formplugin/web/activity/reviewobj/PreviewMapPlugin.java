/*
 * Shows a talent grid preview for a set of review objects in the custom control "customcontrolap".
 * On bind, it fills the "talentmap" combo with the activity's maps, picks a default map and pushes
 * that map's grid data to the control. It then warns about selected objects that fail the data
 * rule. Changing the combo re-checks the operation permission, stores the selected IDs that pass
 * the data rule as the "successReviewObjIds" custom parameter, and reloads. Each object goes into
 * a grid block from a "number-suffix" position string, read from its own calibration entries or,
 * when opened from "oatr_superiorevalaggre", from evaluation questionnaires. The
 * "openUnplacedList" custom event forwards the IDs of objects with no position to the parent or to
 * a new tab.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 宫格分布
 *
 */
public final class PreviewMapPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(PreviewMapPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        // The combo must be filled and a default chosen first, because the map ID it returns is
        // what gets loaded. When the activity ID is 0, the default ID is also 0, getMapInfo
        // returns null for the same reason, and the control receives null data.
        super.beforeBindData(e);
        //设置默认宫格以及默认宫格配置
        long defaultMapId = setDefaultTalentMap();
        //加载默认地图
        loadMapInfo(String.valueOf(defaultMapId));
        // 判断对象是否有数据权限
        showDataRuleTip();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Only the map combo reacts. Its values are map IDs held as strings, because
        // setDefaultTalentMap builds each ComboItem with the ID string as its value.
        if (HRStringUtils.equals(name, "talentmap")) {
            ChangeData[] changeSet = args.getChangeSet();
            ChangeData changeData = changeSet[0];
            String newValue = (String) changeData.getNewValue();
            if (StringUtils.isBlank(newValue)) {
                return;
            }
            // A failed permission check stops here, so the grid keeps its previous content instead
            // of reloading.
            if (!checkPermission()) {
                return;
            }
            loadMapInfo(newValue);
        }
    }

    /**
     * 校验操作权限，并按数据规则筛选可查看的对象
     */
    private boolean checkPermission() {
        // Returns false only when the operation permission is missing, after showing a confirm
        // box. Otherwise it narrows "selectReviewObjIds" by the data rule and writes the result to
        // "successReviewObjIds", which getMapInfo reads.
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Long> reviewObjIds = (List<Long>) showParameter.getCustomParam("selectReviewObjIds");
        //如果传入的对象为空，直接返回true，
        if(CollectionUtils.isEmpty(reviewObjIds)){
            // With no selection, nothing is checked and "successReviewObjIds" is left as it was.
            return true;
        }
        String appId = "32J2T2KEXE6T";
        // The app ID and permission item codes are fixed literals, and the check is made for the
        // current user against the "oatr_reviewobject" entity.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                "oatr_reviewobject", "3P+/T5BZ+DAZ");
        if (!hasPerm) {
            this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                    "PreviewMapPlugin_0", "tdc-oatr-formplugin"), MessageBoxOptions.None);
            return false;
        }

        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), appId,
                "oatr_reviewobject", "3P+/T5BZ+DAZ");

        // Both filters go into one query, so only objects that were selected and also pass the
        // data rule come back.
        QFilter selectObjIdFilter = new QFilter("id", "in", reviewObjIds);
        DynamicObject[] ruleReviewObjs = reviewObjectQueryService.listReviewObjectIdWithFilter(
                new QFilter[]{selectObjIdFilter, dataRuleFilter});
        // When no object passes, the parameter is cleared, so getMapInfo returns the grid without
        // any persons and showDataRuleTip treats every selected object as rejected.
        if (ruleReviewObjs == null || ruleReviewObjs.length == 0) {
            //所有ID都不满足，则页面为空
            showParameter.setCustomParam("successReviewObjIds", null);
        } else {
            //部分满足，则将满足的ID放到缓存中
            reviewObjIds = Arrays.stream(ruleReviewObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
            showParameter.setCustomParam("successReviewObjIds", reviewObjIds);
        }
        // Writes the changed show parameter back to the view's cache so the later read of
        // "successReviewObjIds" in getMapInfo sees the new list.
        this.getView().cacheFormShowParameter();
        return true;
    }

    /**
     * 加载宫格地图信息
     *
     * @param mapId 地图ID
     */
    private void loadMapInfo(String mapId) {
        // 获取自定义控件
        CustomControl gridControl = this.getView().getControl("customcontrolap");
        // Without the control there is nothing to render, so no data is built.
        if (gridControl == null) {
            return;
        }
        // 设置自定义控件数据
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        // Envelope fields read by the custom control. "times" is the current time in milliseconds,
        // so every payload differs from the previous one even when the map data is the same.
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", "loadData");
        mapData.put("eventStatus", "init");
        mapData.put("times", System.currentTimeMillis());
        mapData.put("pageStatus", "view");
        TalentMapInfo talentMapInfo = getMapInfo(mapId);
        // "data" can be null when the activity ID is 0 or when the map entry has no stored
        // configuration.
        mapData.put("data", talentMapInfo);
        gridControl.setData(mapData);

    }

    /**
     * 获取人才地图信息
     *
     * @param mapId 地图ID
     * @return TalentMapInfo
     */
    private TalentMapInfo getMapInfo(String mapId) {
        // Builds the axes, grid blocks and persons of one map. The position source (stored
        // calibration entries or questionnaires) is chosen by the "sourcePage" custom parameter,
        // and only IDs in "successReviewObjIds" are shown.
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        boolean sourcePage = "oatr_superiorevalaggre".equals(this.getView().getFormShowParameter()
                .getCustomParam("sourcePage"));

        // 支持 Number 和 String 两种类型的 activityId 参数
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        // The activity ID may arrive as a Number or a String. Any other type, or null, leaves it
        // at 0, and the method returns null.
        long activityId = 0L;
        if (activityIdObj instanceof Number) {
            activityId = ((Number) activityIdObj).longValue();
        } else if (activityIdObj instanceof String) {
            activityId = Long.parseLong((String) activityIdObj);
        }
        if (activityId == 0L) {
            return null;
        }

        //校验mapId是否存在，不存在则使用默认地图
        DynamicObject activity = talentMapQueryService.getOneTalentMapConfig(activityId, Long.valueOf(mapId));
        LOG.info("activityId:{},mapId：{}", activityId, mapId);
        // An unknown map ID falls back to the activity's default configuration, and the combo is
        // rebuilt so its selection matches.
        if (activity == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("宫格地图不存在，请重新选择数据。",
                    "PreviewMapPlugin_3", "tdc-oatr-formplugin"));
            activity = talentMapQueryService.getDefaultTalentMapConfig(activityId);
            setDefaultTalentMap();
        }
        DynamicObjectCollection talentMapEntryCollection = activity.getDynamicObjectCollection("talentmapentry");
        // Only the first map entry is used, and its ID replaces mapId. All later key lookups in
        // the calibration entries and questionnaires therefore use this entry ID.
        DynamicObject talentMapEntry = talentMapEntryCollection.get(0);
        mapId = talentMapEntry.getString("id");
        // 获取map的config配置数据，转换为info
        String talentMapConfig = talentMapEntry.getString("talentmapconfig_tag");
        // 如果地图配置信息为空，则返回null
        if (HRStringUtils.isEmpty(talentMapConfig)) {
            // A map without stored configuration yields null rather than an empty grid.
            return null;
        }
        TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(talentMapConfig, TalentMapConfigInfo.class);
        // The axis names from the stored JSON are replaced with the current names of the linked
        // dimensions.
        String xAxisDimName = talentMapEntry.getString("xaxisdim.name");
        String yAxisDimName = talentMapEntry.getString("yaxisdim.name");
        talentMapConfigInfo.getxAxisInfo().setName(xAxisDimName);
        talentMapConfigInfo.getyAxisInfo().setName(yAxisDimName);
        TalentMapInfo talentMapInfo = new TalentMapInfo();
        talentMapInfo.setxAxisInfo(talentMapConfigInfo.getxAxisInfo());
        talentMapInfo.setyAxisInfo(talentMapConfigInfo.getyAxisInfo());
        talentMapInfo.setGridData(talentMapConfigInfo.getGridData());
        talentMapInfo.setDistributionRatio(talentMapConfigInfo.getDistributionRatio());
        // 获取所有宫格信息，用于创建宫格人员信息
        List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();

        //获取地图上的所有信息
        int gridSize = gridBlocks.size();
        // Filled by index in the same order as gridBlocks, so the control receives one entry per
        // block in configuration order.
        GridPersonInfo[] gridPersonInfos = new GridPersonInfo[gridSize];
        // 宫格编码与宫格名称的映射
        Map<String, String> gridNameMap = gridBlocks.stream()
                .collect(Collectors.toMap(GridBlockInfo::getCustomNumber,
                        gridBlock -> gridBlock.getName().getText(), (v1, v2) -> v1));
        List<Long> reviewObjIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("successReviewObjIds");
        // 若对象集合为空，则不加载数据
        if (CollectionUtils.isEmpty(reviewObjIds)) {
            // No permitted objects means the axes and blocks are returned without any person data.
            return talentMapInfo;
        }
        Map<Long, Map<String, String>> questionMapData = null;
        // Questionnaire data is loaded only in questionnaire mode. Otherwise it stays null and is
        // read only inside branches guarded by sourcePage.
        if (sourcePage) {
            questionMapData = loadQuestionMapData(activityId, reviewObjIds);
        }
        // 获取所有的校准对象数据
        DynamicObject[] reviewObjects = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        if (reviewObjects == null || reviewObjects.length == 0) {
            return talentMapInfo;
        }
        List<DynamicObject> reviewObjectList = new ArrayList<>(Arrays.asList(reviewObjects));

        // 获取各个宫格的校准数据
        Map<String, List<DynamicObject>> calibrateDataMap;
        if (sourcePage) {
            calibrateDataMap = getCalibrateDataMapFromQuestion(mapId, gridSize, reviewObjectList, questionMapData);
        } else {
            calibrateDataMap = getCalibrateDataMap(mapId, gridSize, reviewObjectList);
        }
        // Unplaced IDs are always worked out from the objects' own calibration entries, even in
        // questionnaire mode.
        List<String> unplacedReviewObjIds = collectUnplacedReviewObjIds(mapId, reviewObjectList);
        talentMapInfo.setUnplacedReviewObjIds(unplacedReviewObjIds);
        // 宫格编码列表
        List<String> customNumberList = gridBlocks.stream().map(GridBlockInfo::getCustomNumber)
                .collect(Collectors.toList());
        // 给宫格中的人员信息赋值
        for (int i = 0; i < gridSize; i++) {
            String gridNumber = customNumberList.get(i);
            GridPersonInfo gridPersonInfo = new GridPersonInfo();
            gridPersonInfo.setGridNumber(gridNumber);
            gridPersonInfo.setGridName(gridNameMap.get(gridNumber));
            // 获取当前宫格下的人员信息
            List<DynamicObject> calibrateDataList = calibrateDataMap.get(gridNumber);
            if (CollectionUtils.isEmpty(calibrateDataList)) {
                calibrateDataList = Lists.newArrayListWithCapacity(0);
            }
            List<PersonInfo> personInfoList = Lists.newArrayListWithExpectedSize(calibrateDataList.size());
            // 遍历当前宫格下的所有数据，创建人员信息
            for (DynamicObject reviewObject : calibrateDataList) {
                PersonInfo personInfo = new PersonInfo();
                // The employee, department and position values are read through dotted reference
                // paths on the review object.
                personInfo.setPersonId(reviewObject.getString("employee.id"));
                personInfo.setPersonName(reviewObject.getString("employee.name"));
                personInfo.setPersonNumber(reviewObject.getString("employee.empnumber"));
                personInfo.setHeadSculpture(HRImageUrlUtil
                        .getImageFullUrl(reviewObject.getString("employee.headsculpture")));
                personInfo.setDepartment(reviewObject.getLocaleString("adminorg.name").getLocaleValue());
                String jobName = getJobName(reviewObject);
                personInfo.setJob(jobName);
                // 如果校准之后的数据为空则取校准之前的数据
                String calibrateResult = "";
                String calibrateBefore = "";
                long reviewObjId = reviewObject.getLong("id");
                if (!sourcePage) {
                    // 获取校准后的数据
                    DynamicObjectCollection mapResults = reviewObject.getDynamicObjectCollection("entryentity_map");
                    for (DynamicObject mapResult : mapResults) {
                        if (HRStringUtils.equals(mapId, mapResult.getString("mapkey"))) {
                            calibrateResult = mapResult.getString("mapvalue");
                            break;
                        }
                    }
                    // 获取校准前的数据
                    DynamicObjectCollection beforeMapResults = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                    for (DynamicObject mapResult : beforeMapResults) {
                        if (HRStringUtils.equals(mapId, mapResult.getString("mapbeforekey"))) {
                            calibrateBefore = mapResult.getString("mapbeforevalue");
                            break;
                        }
                    }
                } else {
                    Map<String, String> objMapData = questionMapData.get(reviewObjId);
                    if (objMapData != null) {
                        // In questionnaire mode, the questionnaire value becomes the before
                        // position. With no result, the after card falls back to it and the person
                        // is never flagged as calibrated.
                        calibrateBefore = objMapData.getOrDefault(mapId, "");
                    }
                }
                CalibratePath calibratePath = new CalibratePath();
                calibratePath.setBeforeCard(calibrationApplicationService.transCalibratePositionToPath(calibrateBefore));
                // The after card uses the calibrated position when present and the before position
                // otherwise. Example: before "B2-1" and no result gives the same card for both.
                calibratePath.setAfterCard(calibrationApplicationService.transCalibratePositionToPath(
                        HRStringUtils.isNotEmpty(calibrateResult) ? calibrateResult : calibrateBefore));
                // 判断校准后是否与校准前一致
                personInfo.setCalibrated(HRStringUtils.isNotEmpty(calibrateResult) && !HRStringUtils.equals(calibrateBefore, calibrateResult));
                personInfo.setCalibratePath(calibratePath);
                personInfoList.add(personInfo);
            }
            gridPersonInfo.setPersonInfo(personInfoList.toArray(new PersonInfo[0]));
            gridPersonInfos[i] = gridPersonInfo;
        }
        talentMapInfo.setGridPersonInfo(gridPersonInfos);
        return talentMapInfo;
    }

    /**
     * 获取各个宫格的校准数据
     *
     * @param mapId            地图id
     * @param gridSize         宫格大小
     * @param reviewObjectList 人员评议对象列表
     * @return Map<String, List < DynamicObject>>
     */
    private Map<String, List<DynamicObject>> getCalibrateDataMap(String mapId, int gridSize, List<DynamicObject> reviewObjectList) {
        // Buckets the objects by grid number, using the calibrated position when present and the
        // before position otherwise. Example: before "B2-1" and after "C3-4" puts the object under
        // "C3". The order of objects within a bucket follows reviewObjectList.
        Map<String, List<DynamicObject>> calibrateDataMap = Maps.newHashMapWithExpectedSize(gridSize);
        for (DynamicObject reviewObject : reviewObjectList) {
            // 获取校准前后的数据
            String calibrateBefore = "";
            String calibrateResult = "";
            // 获取校准前的数据
            DynamicObjectCollection beforeMapResults = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            // Only the first entry whose key equals mapId counts, in both the before and the after
            // loops.
            for (DynamicObject mapResult : beforeMapResults) {
                if (HRStringUtils.equals(mapId, mapResult.getString("mapbeforekey"))) {
                    calibrateBefore = mapResult.getString("mapbeforevalue");
                    break;
                }
            }
            DynamicObjectCollection mapResults = reviewObject.getDynamicObjectCollection("entryentity_map");
            for (DynamicObject mapResult : mapResults) {
                if (HRStringUtils.equals(mapId, mapResult.getString("mapkey"))) {
                    calibrateResult = mapResult.getString("mapvalue");
                    break;
                }
            }
            // 如果校准前后的数据都为空，则不放入宫格中
            if (HRStringUtils.isEmpty(calibrateBefore) && HRStringUtils.isEmpty(calibrateResult)) {
                // Objects with no position for this map are left out here.
                // collectUnplacedReviewObjIds reports them separately.
                continue;
            }
            //获取当前人员匹配的宫格，有校准后的信息则使用校准后的信息，否则使用校准前的信息。
            String gridNumber = getCalibratePositionNumber(
                    HRStringUtils.isNotEmpty(calibrateResult) ? calibrateResult : calibrateBefore);
            // A position that does not split into exactly two parts gives an empty number, so the
            // object is not placed in any block.
            if (HRStringUtils.isEmpty(gridNumber)) {
                continue;
            }
            List<DynamicObject> calibrateDataList = calibrateDataMap.get(gridNumber);
            if (CollectionUtils.isEmpty(calibrateDataList)) {
                calibrateDataList = Lists.newArrayListWithExpectedSize(10);
                calibrateDataMap.put(gridNumber, calibrateDataList);
            }
            calibrateDataList.add(reviewObject);
        }
        return calibrateDataMap;
    }

    /**
     * 根据评议问卷数据获取各个宫格的校准数据
     *
     * @param mapId            地图id
     * @param gridSize         宫格大小
     * @param reviewObjectList 人员评议对象列表
     * @param questionMapData  评议对象ID与问卷宫格数据的映射
     * @return Map<String, List < DynamicObject>>
     */
    private Map<String, List<DynamicObject>> getCalibrateDataMapFromQuestion(String mapId, int gridSize,
                                                                             List<DynamicObject> reviewObjectList, Map<Long, Map<String, String>> questionMapData) {
        // Same bucketing as getCalibrateDataMap, but the only source is the questionnaire before
        // value for mapId. Objects without a questionnaire, or without a value for this map, are
        // skipped.
        Map<String, List<DynamicObject>> calibrateDataMap = Maps.newHashMapWithExpectedSize(gridSize);
        for (DynamicObject reviewObject : reviewObjectList) {
            long reviewObjId = reviewObject.getLong("id");
            Map<String, String> objMapData = questionMapData.get(reviewObjId);
            if (objMapData == null) {
                continue;
            }
            String calibrateBefore = objMapData.getOrDefault(mapId, "");
            //获取当前人员匹配的宫格
            if (HRStringUtils.isEmpty(calibrateBefore)) {
                continue;
            }
            String gridNumber = getCalibratePositionNumber(calibrateBefore);
            if (HRStringUtils.isEmpty(gridNumber)) {
                continue;
            }
            List<DynamicObject> calibrateDataList = calibrateDataMap.get(gridNumber);
            if (CollectionUtils.isEmpty(calibrateDataList)) {
                calibrateDataList = Lists.newArrayListWithExpectedSize(10);
                calibrateDataMap.put(gridNumber, calibrateDataList);
            }
            calibrateDataList.add(reviewObject);
        }
        return calibrateDataMap;
    }

    /**
     * 加载评议问卷中各评议对象的宫格数据
     */
    private Map<Long, Map<String, String>> loadQuestionMapData(long activityId, List<Long> reviewObjIds) {
        // Maps each review object ID to its questionnaire values, as a map from map key to
        // position string, for one activity.
        if (CollectionUtils.isEmpty(reviewObjIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        QFilter objFilter = new QFilter("reviewobject", "in", reviewObjIds);
        // Selects only the object reference and the map entry key and value fields of the
        // questionnaires.
        DynamicObject[] questions = new HRBaseServiceHelper("oatr_evaquestion")
                .query("reviewobject.id,evaques_map.mapbeforekey,evaques_map.mapbeforevalue",
                        new QFilter[]{activityFilter, objFilter});
        if (questions != null && questions.length != 0) {
            Map<Long, Map<String, String>> result = Maps.newHashMapWithExpectedSize(questions.length);
            for (DynamicObject question : questions) {
                long reviewObjId = question.getLong("reviewobject.id");
                Map<String, String> mapData = Maps.newHashMapWithExpectedSize(4);
                DynamicObjectCollection mapEntry = question.getDynamicObjectCollection("evaques_map");
                if (mapEntry != null) {
                    for (DynamicObject mapRow : mapEntry) {
                        String mapBeforeKey = mapRow.getString("mapbeforekey");
                        String mapBeforeValue = mapRow.getString("mapbeforevalue");
                        // Rows with an empty key or value are dropped, so an object whose
                        // questionnaire has no usable rows maps to an empty map.
                        if (HRStringUtils.isNotEmpty(mapBeforeKey) && HRStringUtils.isNotEmpty(mapBeforeValue)) {
                            mapData.put(mapBeforeKey, mapBeforeValue);
                        }
                    }
                }
                // If one object has several questionnaires in the activity, the one read last
                // replaces the earlier ones.
                result.put(reviewObjId, mapData);
            }
            return result;
        } else {
            return Maps.newHashMapWithExpectedSize(0);
        }

    }

    /**
     * 获取岗位名称
     *
     * @param reviewObject 人员评议对象
     * @return 岗位名称
     */
    private String getJobName(DynamicObject reviewObject) {
        // 岗位名称，优先使用岗位，若岗位为空则取职位
        if (HRStringUtils.isNotEmpty(reviewObject.getString("position.name"))) {
            return reviewObject.getString("position.name");
        } else if (HRStringUtils.isNotEmpty(reviewObject.getString("job.name"))) {
            return reviewObject.getString("job.name");
        } else {
            return "";
        }
    }

    /**
     * 设置默认的宫格
     *
     * @return 默认的宫格id
     */
    private long setDefaultTalentMap() {
        // Fills the combo with the activity's usable maps, selects the default map in the model
        // and returns its ID. It returns 0 when the activity ID is 0 or when no map qualifies.
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        long activityId = Long.parseLong(String.valueOf(activityIdObj));
        if (activityId == 0L) {
            return 0L;
        }
        Map<String, String> talentMapName = Maps.newHashMapWithExpectedSize(3);
        long defaultMapId = getTalentMapName(activityId, talentMapName);
        ComboEdit comboEdit = this.getView().getControl("talentmap");
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(talentMapName.size());
        // 遍历地图名称，创建comboItem
        talentMapName.forEach((mapId, mapName) -> comboItems.add(new ComboItem(new LocaleString(mapName), mapId)));
        comboEdit.setComboItems(comboItems);
        // Setting the model value also makes the combo show the chosen map.
        getModel().setValue("talentmap", defaultMapId);
        return defaultMapId;
    }

    /**
     * 获取宫格名称
     *
     * @param activityId   活动ID
     * @param talentMapName 宫格名称
     * @return 默认宫格ID
     */
    private long getTalentMapName(long activityId, Map<String, String> talentMapName) {
        // Fills talentMapName with map entry ID to "xName+yName" and returns the default map's ID.
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();
        long defaultMapId = 0L;
        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        Object sourcePageObj = this.getView().getFormShowParameter().getCustomParam("sourcePage");
        boolean isFromEvalPage = HRStringUtils.equals(String.valueOf(sourcePageObj), "oatr_superiorevalaggre");
        String percentValue = MapAxisValueTypeEnum.PERCENT.getValue();
        // 遍历人才地图配置项，获取宫格名称
        for (DynamicObject mapInfo : talentMapEntry) {
            long mapId = HRDyObjectPropUtil.getId(mapInfo);
            String xAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("xaxisdim"));
            String yAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("yaxisdim"));
            // Maps missing either axis dimension name are neither listed nor eligible as the
            // default.
            if (HRStringUtils.isEmpty(xAxisDimName) || HRStringUtils.isEmpty(yAxisDimName)) {
                continue;
            }
            //如果来自于上级评议聚合的页面调用，坐标轴取值类型为百分比的地图不展示
            if (isFromEvalPage){
                String configData = mapInfo.getString("talentmapconfig_tag");
                if (HRStringUtils.isNotEmpty(configData)) {
                    TalentMapConfigInfo configInfo = SerializationUtils.fromJsonString(configData, TalentMapConfigInfo.class);
                    if (configInfo != null) {
                        AxisInfo xAxis = configInfo.getxAxisInfo();
                        AxisInfo yAxis = configInfo.getyAxisInfo();
                        boolean xIsPercent = xAxis != null && xAxis.getValueType() != null
                                && percentValue.equals(xAxis.getValueType().getType());
                        boolean yIsPercent = yAxis != null && yAxis.getValueType() != null
                                && percentValue.equals(yAxis.getValueType().getType());
                        if (xIsPercent || yIsPercent) {
                            continue;
                        }
                    }
                }
            }
            // When several listed maps are marked as default, the last one read wins.
            boolean isDefaultMap = mapInfo.getBoolean("isdefaultmap");
            if (isDefaultMap) {
                defaultMapId = mapId;
            }
            talentMapName.put(String.valueOf(mapId), xAxisDimName + "+" + yAxisDimName);
        }
        // With no marked default, the first key from the HashMap's iteration is used. That order
        // is not the order in which the maps were read.
        if (defaultMapId == 0L && !talentMapName.isEmpty()) {
            defaultMapId = Long.parseLong(talentMapName.keySet().iterator().next());
        }
        return defaultMapId;
    }

    /**
     * 获取信息中的宫格编码
     *
     * @param calibratePosition 校准位置信息
     * @return 宫格编码
     */
    private String getCalibratePositionNumber(String calibratePosition) {
        // Returns the part before the first dash of a "number-suffix" position. Example: "A1-3"
        // splits into ["A1","3"] and gives "A1", and "A1-3-5" gives "A1" too. "A1" alone gives "".
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        }
        String[] split = calibratePosition.trim().split("-", 2);
        if (split.length != 2) {
            return "";
        }
        return split[0];
    }

    /**
     * 获取未放置到宫格的对象ID列表
     *
     * @param mapId            宫格ID
     * @param reviewObjectList 人员评议对象列表
     * @return 未放置到宫格的对象ID列表
     */
    private List<String> collectUnplacedReviewObjIds(String mapId, List<DynamicObject> reviewObjectList) {
        // Lists, as strings, the IDs of objects with no before or after value for mapId. Objects
        // that have a value that is not a valid position are in neither this list nor any block.
        List<String> unplacedReviewObjIds = new ArrayList<>();
        for (DynamicObject reviewObject : reviewObjectList) {
            String calibrateBefore = getMapEntryValue(reviewObject, mapId,
                    "entryentity_mapbefore", "mapbeforekey", "mapbeforevalue");
            String calibrateResult = getMapEntryValue(reviewObject, mapId, "entryentity_map", "mapkey", "mapvalue");
            if (HRStringUtils.isEmpty(calibrateBefore) && HRStringUtils.isEmpty(calibrateResult)) {
                unplacedReviewObjIds.add(reviewObject.getString("id"));
            }
        }
        return unplacedReviewObjIds;
    }

    /**
     * 获取宫格数据
     *
     * @param reviewObject 人员评议对象
     * @param mapId 宫格id
     * @param entryKey 分录key
     * @param keyField 键字段
     * @param valueField 字段
     * @return 宫格值
     */
    private String getMapEntryValue(DynamicObject reviewObject, String mapId, String entryKey,
                                    String keyField, String valueField) {
        // Returns the value of the first entry row whose key field equals mapId, or "" when the
        // entry is empty or has no match.
        DynamicObjectCollection entryCollection = reviewObject.getDynamicObjectCollection(entryKey);
        if (CollectionUtils.isEmpty(entryCollection)) {
            return "";
        }
        for (DynamicObject entry : entryCollection) {
            if (HRStringUtils.equals(mapId, entry.getString(keyField))) {
                return entry.getString(valueField);
            }
        }
        return "";
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        String eventName = args.getEventName();
        String eventArg = args.getEventArgs();
        // Only "openUnplacedList" is handled, and its argument is a JSON string.
        if(HRStringUtils.equals(eventName,"openUnplacedList")){
            handleOpenUnplacedListEvent(eventArg);
        }
    }

    /**
     * 处理打开未放置到宫格的校准对象列表事件
     *
     * @param eventArgString 事件参数字符串
     */
    private void handleOpenUnplacedListEvent(String eventArgString) {
        // Expects JSON with a "reviewObjIds" array of ID strings. Each string is turned into a
        // Long, so a value that is not numeric throws.
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        // 解析事件参数中的reviewObjIds
        Map<String, Object> params = SerializationUtils.fromJsonString(eventArgString, Map.class);
        Object reviewObjIdsObj = params.get("reviewObjIds");
        if (reviewObjIdsObj == null) {
            return;
        }
        List<String> reviewObjIdStrs = (List<String>) reviewObjIdsObj;
        if(CollectionUtils.isEmpty(reviewObjIdStrs)){
            return;
        }
        List<Long> reviewObjIds = reviewObjIdStrs.stream()
                .map(Long::valueOf)
                .collect(Collectors.toList());
        // 获取活动ID
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        long activityId = 0L;
        if (activityIdObj instanceof Number) {
            activityId = ((Number) activityIdObj).longValue();
        } else if (activityIdObj instanceof String) {
            activityId = Long.parseLong((String) activityIdObj);
        }
        // Without an activity ID, nothing is opened or returned.
        if (activityId == 0L) {
            return;
        }
        // 获取来源页面
        Object sourcePageObj = this.getView().getFormShowParameter().getCustomParam("sourcePage");
        String sourcePage = sourcePageObj == null ? "" : sourcePageObj.toString();
        // The ID list is passed on as a Base64 serialized string under "objectIds", in both
        // branches.
        String objectIdsStr = SerializationUtils.serializeToBase64(reviewObjIds);
        //如果来源于上级评议聚合页面，将数据返回给父页面并关闭当前弹框
        if (HRStringUtils.equals(sourcePage, "oatr_superiorevalaggre")) {
            // For the evaluation aggregate page, the activity and IDs are returned to the parent,
            // and this dialog closes.
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(2);
            returnData.put("activityId", activityId);
            returnData.put("objectIds", objectIdsStr);
            this.getView().returnDataToParent(returnData);
            this.getView().sendFormAction(this.getView());
            this.getView().close();
        } else if (HRStringUtils.equals(sourcePage, "oatr_reviewobject")) {
            // For the review object page, the process list opens in a new main tab from the parent
            // view, and this view closes. Any other source page leaves the view open and does
            // nothing.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("oatr_actprocesslist");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("activityId", activityId);
            showParameter.setCustomParam("objectIds", objectIdsStr);
            IFormView parentView = this.getView().getParentView();
            parentView.showForm(showParameter);
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }

    }

    /**
     * 展示数据规则校验提示信息
     *
     */
    private void showDataRuleTip() {
        // Warns about selected objects that are not in "successReviewObjIds". When that parameter
        // is null, every selected object counts as rejected.
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Long> selectReviewObjIds = (List<Long>) showParameter.getCustomParam("selectReviewObjIds");
        List<Long> successReviewObjIds = (List<Long>) showParameter.getCustomParam("successReviewObjIds");
        if (CollectionUtils.isEmpty(selectReviewObjIds)) {
            return;
        }
        //获取没有操作权限的对象ID
        if (successReviewObjIds != null) {
            selectReviewObjIds.removeAll(successReviewObjIds);
        }
        // 判断对象是否有数据权限
        DynamicObject[] reviewDys = reviewObjectQueryService.listReviewObjectDataWithFilter(selectReviewObjIds,
                Lists.newArrayListWithCapacity(0));
        // 如果没有查询到对象数据，则不进行提示。
        if (reviewDys == null || reviewDys.length == 0) {
            return;
        }
        String msg = ResManager.loadKDString("{0}，共{1}人不能查看宫格分布。您没有【盘点对象】【查看宫格分布】的数据规则权限，请联系管理员。",
                "PreviewMapPlugin_1", "tdc-oatr-formplugin");
        String comma = ResManager.loadKDString("、","PreviewMapPlugin_2", "tdc-oatr-formplugin");
        StringBuilder empTip = new StringBuilder();
        // Names at most three people. Example: five rejected objects give "N1、N2、N3..." with count
        // 5, while two give "N1、N2" with count 2.
        int maxIndex = Math.min(reviewDys.length, 3);
        for (int i = 0; i < maxIndex; i++) {
            empTip.append(reviewDys[i].getString("employee.name")).append(comma);
        }
        // 删除最后一个顿号
        empTip = new StringBuilder(empTip.substring(0, empTip.length() - comma.length()));
        if (reviewDys.length > 3) {
            empTip.append("...");
        }
        this.getView().showTipNotification(MessageFormat.format(msg, empTip.toString(), reviewDys.length));


    }
}
