/*
 * Drives a list of online calibration records for one calibration session, adding per-activity
 * dynamic columns and filling them page by page. setFilter limits rows to the session passed in
 * the custom parameters. beforeCreateListColumns inserts text columns whose keys start with "be#"
 * for earlier map placements and dimension totals, and with "to#" for evaluation items, then
 * removes comprehensive-evaluation columns the activity does not enable. In list view the inner
 * data provider registers matching text properties on the page's row type, fills them from review
 * objects, cached person cards and recommendation services, and packageData copies those values
 * into the cells. Column creation writes the comprehensiveEval page-cache entry that the provider
 * reads later, so it must run before getData. Closing a recommendation dialog saves the returned
 * entries, clears the count flags and refreshes the list through a client callback.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.DimValueConvertEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.SetDimColumnNameEventArgs;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.oatr.formplugin.web.helper.OnlineCalibrationHelper;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * @Description: 在线校准列表
 */
public final class OnlineCalibrationList extends HRDataBaseList {

    /**
     * Logger used only to record the parameters sent to the talent portrait service.
     */
    private static final Log logger = LogFactory.getLog(OnlineCalibrationList.class);

    /**
     * Key of the error column; packageData matches any field key containing it, and
     * setErrorMsgEntry writes each row's comma-joined error text under this same key.
     */
    private static final String LIST_FIELD_REVIEWOBJECT_ERRORMSG = "reviewobject.errormsg";

    /**
     * List field key of the pre-calibration placement column; its caption comes from the
     * "calibrateBeforeColumName" parameter or the current map's name, and setCalibrateBefore fills
     * it only while the session is waiting to start.
     */
    private static final String LIST_COLUM_CALIBRATEBEFORE = "calibratebefore";

    /**
     * List field key of the post-calibration placement column; its caption is the session name put
     * into a localized pattern, and setCalibrateResult fills it for calibrated cards only.
     */
    private static final String LIST_COLUM_CALIBRATERESULT = "calibrateresult";

    /**
     * Key of the column group after whose last column all dynamic map and dimension columns are
     * inserted.
     */
    private static final String LIST_COLUM_GROUP_CALIBRATERESULTBEFORE = "calibrateresultbefore";

    /**
     * Prefix of dynamic keys for map placements ("be#map" plus map key) and dimension totals
     * ("be#dim" plus dimension id); packageData copies any key containing it, which also covers
     * the "orig" variants such as "origbe#dim7".
     */
    private static final String PREFIX_CALIBRATE_BEFORE = "be#";

    /**
     * Prefix of evaluation item keys, built as "to#" plus dimension id, "#" and item id.
     */
    private static final String PREFIX_OUTER_TOOL_EVALUATION = "to#";

    /**
     * Page cache key holding the JSON map from online calibration id to review object id; each
     * getData call overwrites it with the ids of the current page.
     */
    private static final String CACHE_CALIBRATION_REVIEW_OBJ_ID_MAP = "calibrationReviewObjIdMap";

    /**
     * Page cache key for the activity's comprehensiveeval string, written while columns are built
     * (empty when absent) and read by setRecTalentPoolData to decide whether pool counts are
     * computed.
     */
    private static final String CACHE_COMPREHENSIVE_EVAL = "comprehensiveEval";

    /**
     * Restricts rows to one calibration session. Without a "calSessionId" parameter it adds an "id
     * in" filter over an empty list so the grid shows no rows instead of every record; otherwise
     * it filters on calibratesession.id and sorts by review group, company, admin org and employee
     * number.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object calSessionIdObj = customParams.get("calSessionId");
        if (calSessionIdObj == null) {
            // An empty IN list matches nothing, which blanks the list rather than leaving it
            // unfiltered.
            evt.getQFilters().add(new QFilter("id", "in", new ArrayList<>(0)));
            return;
        }
        // Parsing toString() accepts the id whether it was passed as a Long or a numeric String;
        // any other text throws NumberFormatException.
        long calSessionId = Long.parseLong(calSessionIdObj.toString());
        QFilter sessionFilter = new QFilter("calibratesession.id", "=", calSessionId);
        evt.getQFilters().add(sessionFilter);
        // The order string is stable across pages, so paging with start and limit in the data
        // provider sees rows in a fixed sequence.
        evt.setOrderBy("reviewobject.reviewgroup.number asc,reviewobject.company.number asc,reviewobject.adminorg.number asc,employee.empnumber asc");
    }


    /**
     * Builds the column layout in a fixed order. Map columns are created before dimension columns
     * because each new column is also appended to the "calibrateresultbefore" group, so the
     * dimension pass starts after the last map column. The activity is loaded once and shared; a
     * null activity makes every dynamic step return early. The comprehensive-evaluation pass runs
     * last because it removes columns and stores the page-cache value the data provider later
     * reads.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 设置固定列
        this.setFixColumn(args);
        // 设置当前对应的校准任务的名称
        this.setCurrentCalibrateSessionName(args);
        // 获取活动的数据
        DynamicObject activity = this.getActivity();
        // 动态创建初始人才地图列
        this.createCalibrateResultBeforeColumns(args, activity);
        // 动态创建评价维度列
        this.createReviewDimensionColumns(args, activity);
        // 动态创建评价综合评价列
        this.createComprehensiveEvalColumns(args, activity);
    }

    /**
     * The custom provider is used only when the page cache says the current view is "listview"; it
     * receives the map key and calibration status from the show parameters plus this plugin for
     * page-cache access. Any other view uses the default provider, so the dynamic columns get no
     * values there.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String currentView = this.getPageCache().get("currentView");
        if (HRStringUtils.equals(currentView, "listview")) {
            String talentMapKey = (String) this.getView().getFormShowParameter().getCustomParam("talentMapKey");
            String calibrateStatus = (String) this.getView().getFormShowParameter().getCustomParam("calibrateStatus");
            OnlineCalibrationListDataProvider onlineCalibrationListDataProvider = new OnlineCalibrationListDataProvider(talentMapKey, calibrateStatus, this);
            args.setListDataProvider(onlineCalibrationListDataProvider);
            return;
        }
        super.beforeCreateListDataProvider(args);
    }

    /**
     * 列表打包数据事件，根据rowdata设置目标值
     *
     * @param evt
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        // Formats dynamic cells from the row values the data provider set. Outside list view it
        // only hides the "barexporthr" item and returns. Error cells use the row's "errormsg"
        // property, while "be#" and "to#" cells use the property named by the column key itself.
        super.packageData(evt);
        String currentView = this.getPageCache().get("currentView");
        boolean isListView = HRStringUtils.equals(currentView, "listview");
        this.getView().setVisible(isListView, new String[]{"barexporthr"});
        if (!isListView) {
            return;
        }
        // The event source is the column descriptor being packaged; its field key decides which
        // branch formats the cell.
        AbstractColumnDesc abstractColumnDesc = (AbstractColumnDesc) evt.getSource();
        String key = abstractColumnDesc.getFieldKey();
        DataEntityPropertyCollection entityProperties = evt.getRowData().getDataEntityType().getProperties();
        // 错误信息
        if (key.contains(LIST_FIELD_REVIEWOBJECT_ERRORMSG)) {
            // Rows whose type has no "errormsg" property keep the default cell text.
            if (entityProperties.get("errormsg") == null) {
                return;
            }
            String errorMsg = evt.getRowData().getString("errormsg");
            // An empty message leaves the cell unchanged instead of writing an empty string.
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                evt.setFormatValue(errorMsg);
            }
            return;
        }
        // 初始人才地图
        if (key.contains(PREFIX_CALIBRATE_BEFORE)) {
            DynamicObject rowData = evt.getRowData();
            // The provider registers a key only when some review object on the page carried that
            // entry, so rows whose type lacks the key keep the default text.
            if (rowData.getDataEntityType().getProperties().containsKey(key)) {
                evt.setFormatValue(rowData.getString(key));
            }
        }
        // 外部工具 评估
        if (key.contains(PREFIX_OUTER_TOOL_EVALUATION)) {
            DynamicObject rowData = evt.getRowData();
            if (rowData.getDataEntityType().getProperties().containsKey(key)) {
                evt.setFormatValue(rowData.getString(key));
            }
        }
    }

    /**
     * 列表点击链接事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Replaces the default link action for three fields: the employee name opens a talent
        // portrait, and the two count fields open the recommendation pages for the clicked row.
        // Other fields fall through to the default handling from the parent class.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // 拿到列表的当前行
        ListSelectedRow currentRow = linkClickEvent.getCurrentRow();
        // 拿到单据的主键
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        // The primary key is passed on as a String because the helper pages take the id in that
        // form.
        String id = String.valueOf(primaryKeyValue);
        switch (fieldName) {
            case "employee_name":
                // 员工姓名 点击 查询人才画像
                args.setCancel(true);
                // The portrait lookup reads the focused row's key through getFocusRowPkId rather
                // than the id taken from the clicked row above.
                this.showPersonTalentPortrait();
                break;
            case "rectalentpoolnum":
                // 打开推荐人才池界面
                args.setCancel(true);
                OnlineCalibrationHelper.openRecommendTalentPoolPage(this, id);
                break;
            case "echelonnum":
                // 打开推荐梯队界面
                args.setCancel(true);
                OnlineCalibrationHelper.openRecommendEchelonPage(this, id);
                break;
            default:
        }
    }

    /**
     * 查询人才画像
     */
    private void showPersonTalentPortrait() {
        // Loads the focused calibration record, sends its employee id and the scene number
        // "OATR_1010_S" to the "showTalentPortrait" method of the "hrti" service, and opens the
        // FormShowParameter that comes back. A failed result shows the service message as an error
        // notification instead.
        OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
        HashMap<String, Object> customParamMap = Maps.newHashMap();
        // 获取被点击的单据id
        Object focusRowPkId = this.getFocusRowPkId();
        // The focused key is turned into a Long through its text, so numeric keys of any boxed
        // type work.
        DynamicObject onlineCalibration = onlineCalibrationQueryService.getOnlineCalibration(Long.valueOf(focusRowPkId.toString()));
        // 获取员工信息
        customParamMap.put("employee", onlineCalibration.getLong("employee.id"));
        // 个人评价
        customParamMap.put("sceneNumber", "OATR_1010_S");
        logger.info("OnlineCalibrationList.talentportrait.customParamMap:{}", customParamMap);
        // The return value is cast to HRMServiceResult, so the service must return that type for
        // either branch to run.
        HRMServiceResult hrmServiceResult = (HRMServiceResult) HRMServiceHelper.invokeHRMPService("hrti", "IHRTIService", "showTalentPortrait", new Object[]{customParamMap});
        if (hrmServiceResult.isSuccess()) {
            this.getView().showForm((FormShowParameter) hrmServiceResult.getReturnData());
        } else {
            this.getView().showErrorNotification(hrmServiceResult.getMessage());
        }
    }

    /**
     * 添加在线校准数据主键与评估对象数据主键的关联关系
     *
     * @param calibrationReviewObjIdMap 在线校准数据主键与评估对象数据主键的关联关系
     */
    private void cacheCalibrationReviewObjIdMap(Map<String, String> calibrationReviewObjIdMap) {
        // Stores the map as JSON because the page cache holds only strings; each call replaces the
        // previous page's map.
        this.getPageCache().put(CACHE_CALIBRATION_REVIEW_OBJ_ID_MAP, SerializationUtils.toJsonString(calibrationReviewObjIdMap));
    }

    /**
     * 获取在线校准数据主键与评估对象数据主键的关联关系
     *
     * @param pkId
     * @return java.util.Map<java.lang.String, java.lang.String> key:在线校准数据主键 value:评估对象数据主键
     */
    private Map<String, String> getCalibrationReviewObjIdMap(long pkId) {
        // Reads the cached calibration-to-review-object map. On a cache miss it queries only the
        // given pkId and returns a map with at most one entry, without writing it back. On a hit
        // it returns the whole cached map for the last loaded page, whatever pkId was passed.
        OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
        Map<String, String> calibrationReviewObjIdMap = Maps.newHashMapWithExpectedSize(16);
        String onlineCalibrationIdMapStr = this.getPageCache().get(CACHE_CALIBRATION_REVIEW_OBJ_ID_MAP);
        if (HRStringUtils.isEmpty(onlineCalibrationIdMapStr)) {
            DynamicObject[] onlineCalibrations = onlineCalibrationQueryService.listOnlineCalibrationReviewObjId(Collections.singletonList(pkId));
            // A query with no result yields an empty map rather than null.
            if (!HRArrayUtils.isEmpty(onlineCalibrations)) {
                DynamicObject calibration = onlineCalibrations[0];
                calibrationReviewObjIdMap.put(String.valueOf(pkId), String.valueOf(calibration.getLong("reviewobject.id")));
            }
            return calibrationReviewObjIdMap;
        }
        // The JSON round trip restores a plain Map, whose values are the String ids written by
        // cacheCalibrationReviewObjIdMap.
        return (Map) SerializationUtils.fromJsonString(onlineCalibrationIdMapStr, Map.class);
    }

    /**
     * 设置当前对应的校准任务的名称
     *
     * @param args
     */
    private void setCurrentCalibrateSessionName(BeforeCreateListColumnsArgs args) {
        // Sets two captions in one pass over the columns: the calibrateresult caption becomes the
        // session name inside a localized pattern, and the calibratebefore caption becomes the
        // "calibrateBeforeColumName" parameter when one is given.
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        List<IListColumn> listColumns = args.getListColumns();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (IListColumn listColumn : listColumns) {
            if (LIST_COLUM_CALIBRATERESULT.equals(listColumn.getListFieldKey())) {
                Object calSessionIdObj = customParams.get("calSessionId");
                if (calSessionIdObj == null) {
                    // This return leaves the whole loop, so a calibratebefore column later in the
                    // list also keeps its default caption when no session id is present.
                    return;
                }
                long calSessionId = Long.parseLong(calSessionIdObj.toString());
                DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calSessionId);
                String loadKDString = ResManager.loadKDString("{0}落位", "ReviewOnlineCalibrationList_2", "tdc-oatr-formplugin");
                // HRDyObjectPropUtil.getName reads the session's name, which is placed into the
                // {0} slot of the resource pattern.
                String name = MessageFormat.format(loadKDString, HRDyObjectPropUtil.getName(calibrateSession));
                listColumn.setCaption(new LocaleString(name));
            }
            if (LIST_COLUM_CALIBRATEBEFORE.equals(listColumn.getListFieldKey())) {
                Object columName = customParams.get("calibrateBeforeColumName");
                if (columName != null) {
                    listColumn.setCaption(new LocaleString(columName.toString()));
                }
            }
        }
    }

    /**
     * 动态创建初始人才地图列
     *
     * @param args
     * @param activity
     */
    private void createCalibrateResultBeforeColumns(BeforeCreateListColumnsArgs args, DynamicObject activity) {
        // Inserts one column per usable talent map entry right after the last column of the
        // "calibrateresultbefore" group. For example, if that column sits at index 5, the first
        // map column goes to index 6.
        if (activity == null) {
            return;
        }
        List<IListColumn> listColumns = args.getListColumns();
        ListColumnGroup calibrateResultBeforeGroup = this.getCablibrateBeforeListColumnGroup(args);
        // getBeforeGroupIndex returns -1 when the group's last column is not in the list, which
        // makes insertion start at index 0.
        int indexBegin = this.getBeforeGroupIndex(calibrateResultBeforeGroup, listColumns) + 1;
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        this.addMapEntryColumn(listColumns, indexBegin, calibrateResultBeforeGroup, talentMapEntry);
    }

    /**
     * 动态创建评价维度列
     *
     * @param args
     * @param activity
     */
    private void createReviewDimensionColumns(BeforeCreateListColumnsArgs args, DynamicObject activity) {
        // Adds one column group per review dimension of the activity, after the before-group's
        // last column. Each group holds a total column, an optional original-score column and one
        // column per evaluation item, all inserted one after another. Before that, the dimension
        // names go to the extension point, which can turn on original-score columns and rename
        // both captions.
        if (activity == null) {
            return;
        }

        DynamicObjectCollection dimensionEntry = activity.getDynamicObjectCollection("dimesionentry");
        // 调用扩展服务，获取评价维度原始列显示扩展控制
        List<Map<String, String>> nameList = new ArrayList<>(dimensionEntry.size());
        for (DynamicObject dimObj : dimensionEntry) {
            Map<String, String> dimNameMap = new HashMap<>(3);
            // The "dimId" entry is the dimension entry's own primary key, and later caption
            // lookups also use entry.getPkValue(), while column keys use reviewdimension.id.
            dimNameMap.put("dimId", dimObj.getPkValue().toString());
            dimNameMap.put("transformColumnName", dimObj.getString("reviewdimension.name"));
            dimNameMap.put("originalColumnName", dimObj.getString("reviewdimension.name"));
            nameList.add(dimNameMap);
        }
        Map<String, Object> extendArgs = this.getExtendServiceData(nameList);
        // Unboxing is possible because getExtendServiceData always stores a Boolean under this
        // key, false by default.
        boolean isShowOriginalColumn = (boolean) extendArgs.get("isShowOriginalColumn");
        List<Map<String, String>> dimNameList = (List<Map<String, String>>) extendArgs.get("dimNameList");
        // Indexes the extension's name maps by "dimId". Maps without one all share the literal key
        // "dimId", and for a duplicate key the later map wins.
        Map<String, Map<String, String>> dimNameMap = dimNameList.stream().collect(Collectors.toMap(nameMap1 -> nameMap1.get("dimId") != null ? nameMap1.get("dimId") : "dimId", nameMap1 -> nameMap1, (v1, v2) -> v2));

        List<IListColumn> listColumns = args.getListColumns();
        // 评价维度分组
        List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();
        ListColumnGroup calibrateResultBeforeGroup = this.getCablibrateBeforeListColumnGroup(args);
        // Insertion starts from the before-group's last column and pre-increments before each add;
        // for example, if that column is at 8, the total goes to 9, the original score to 10 and
        // the first item to 11.
        int dimBeginIndex = this.getBeforeGroupIndex(calibrateResultBeforeGroup, listColumns);

        for (DynamicObject entry : dimensionEntry) {
            long dimensionId = entry.getLong("reviewdimension.id");
            String dimensionName = entry.getString("reviewdimension.name");
            // 动态创建评价维度分组列
            ListColumnGroup dimensionColumnGroup = new ListColumnGroup();
            dimensionColumnGroup.setKey("dimgroup" + dimensionId);
            dimensionColumnGroup.setName(new LocaleString(dimensionName));
            dimensionColumnGroup.setParentViewKey("gridview");
            // New groups copy the visibility of the first existing group, so the list must already
            // have at least one group.
            dimensionColumnGroup.setVisible(listGroupColumns.get(0).getVisible());
            args.getListGroupColumns().add(dimensionColumnGroup);

            // 创建评价维度上线列
            String columnDimName = ResManager.loadKDString("总分", "OnlineCalibrationList_0", "tdc-oatr-formplugin");
            // An extension-supplied transformColumnName replaces the total caption only when
            // original columns are shown.
            if (isShowOriginalColumn) {
                Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                if (nameMap != null && nameMap.get("transformColumnName") != null) {
                    columnDimName = nameMap.get("transformColumnName");
                }
            }
            dimBeginIndex++;
            this.addNewDynamicTextColumn(listColumns, dimBeginIndex, dimensionColumnGroup, getDimensionColumnKey(dimensionId), columnDimName);
            // 创建评价维度原始分列
            if (isShowOriginalColumn) {
                // "orig" plus "be#dim" plus the id is the same key setReviewDimensionAndEvaluation
                // writes from dimorigvalue.
                String origDimTextColumKey = "orig" + getDimensionColumnKey(dimensionId);
                // Without a usable extension name, the caption falls back to the dimension's own
                // name.
                String origDimName = "";
                Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                if (nameMap != null && nameMap.get("originalColumnName") != null) {
                    origDimName = nameMap.get("originalColumnName");
                } else {
                    // 在扩展无效的情况下兼容原逻辑
                    origDimName = entry.getString("reviewdimension.name");
                }
                dimBeginIndex++;
                this.addNewDynamicTextColumn(listColumns, dimBeginIndex, dimensionColumnGroup, origDimTextColumKey, origDimName);
            }

            // 动态创建评价维度子列
            DynamicObjectCollection dimEvaluationObjs = entry.getDynamicObjectCollection("dimevaluation");
            for (DynamicObject dimEvaluationEntry : dimEvaluationObjs) {
                // Evaluation entries without base data are skipped, so no column is created for
                // them.
                DynamicObject dimEvaluation = dimEvaluationEntry.getDynamicObject("fbasedataid");
                if (dimEvaluation == null) {
                    continue;
                }
                long evalId = dimEvaluation.getLong("id");
                String evalName = dimEvaluation.getString("name");
                dimBeginIndex++;
                // The item key matches the one setReviewDimensionAndEvaluation writes from
                // dimevalvalue, which links this column to its value.
                this.addNewDynamicTextColumn(listColumns, dimBeginIndex, dimensionColumnGroup, getEvaluationListKey(dimensionId, evalId), evalName);
            }
        }
    }

    /**
     * Builds an evaluation item column key; dimId 12 and evalItemId 34 give "to#12#34".
     */
    private String getEvaluationListKey(Long dimId, Long evalItemId) {
        return PREFIX_OUTER_TOOL_EVALUATION + dimId + "#" + evalItemId;
    }

    /**
     * 获取活动数据
     *
     * @return
     */
    private DynamicObject getActivity() {
        // Loads the activity named by the "activityId" parameter together with its dimension and
        // talent map data. It returns null when the parameter is missing or the query gives an
        // empty object, and each column builder then skips its work.
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object activityIdObj = customParams.get("activityId");
        if (activityIdObj == null) {
            return null;
        }
        long activityId = Long.parseLong(activityIdObj.toString());
        DynamicObject activity = talentMapQueryService.getReviewDimensionAndTalentMapActivity(activityId);
        if (HRObjectUtils.isEmpty(activity)) {
            return null;
        }
        return activity;
    }

    /**
     * 动态创建评价综合评价勾选的列
     *
     * @param args
     */
    private void createComprehensiveEvalColumns(BeforeCreateListColumnsArgs args, DynamicObject activity) {
        // Removes comprehensive-evaluation columns that the activity does not enable and stores
        // its comprehensiveeval string in the page cache. Each option counts as enabled when its
        // enum value appears as a substring of that string. Strengths and weaknesses control the
        // advantage columns, the development plan controls the direction and plan columns, and the
        // two recommendation options control the "devidea" group.
        if (activity == null) {
            return;
        }

        List<IListColumn> columns = args.getListColumns();
        String comprehensiveEval = activity.getString("comprehensiveeval");
        // A missing value is stored as an empty string, so readers of this cache key get "" and
        // not null.
        this.getPageCache().put(CACHE_COMPREHENSIVE_EVAL, HRStringUtils.isEmpty(comprehensiveEval) ? "" : comprehensiveEval);
        boolean hasStrengthsWeaknesses = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.STRENGTHS_WEAKNESSES.getValue());
        if (!hasStrengthsWeaknesses) {
            columns.removeIf(col -> "reviewobject.advantage".equals(col.getListFieldKey()));
            columns.removeIf(col -> "reviewobject.disadvantage".equals(col.getListFieldKey()));
        }
        boolean hasDevelopmentPlan = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.DEVELOPMENT_PLAN.getValue());
        if (!hasDevelopmentPlan) {
            columns.removeIf(col -> "reviewobject.devdirection".equals(col.getListFieldKey()));
            columns.removeIf(col -> "reviewobject.otherdirection".equals(col.getListFieldKey()));
            columns.removeIf(col -> "reviewobject.devplanexp".equals(col.getListFieldKey()));
        }

        boolean hasRecommendReserve = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue());
        boolean hasRecommendSuccession = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue());
        // With neither recommendation option the whole "devidea" group goes, including both count
        // columns.
        if (!hasRecommendReserve && !hasRecommendSuccession) {
            // 综合评价没有"推荐人才池" 也没有"推荐梯队"
            this.removeDevIdeaGroup(columns, args.getListGroupColumns());
        } else {
            // 综合评价有推荐，进一步判断推荐人才池、推荐梯队哪些被勾选
            if (!hasRecommendReserve) {
                // 推荐人才池没勾选，移除对应的分组列
                columns.stream()
                        .filter(col -> "rectalentpoolnum".equals(col.getListFieldKey()))
                        .findFirst()
                        .ifPresent(col -> {
                            // The column is removed from the flat list and from its parent group's
                            // items, so neither view of the layout keeps it.
                            columns.remove(col);
                            // 如果列有父分组，则从父分组中移除
                            if (col.getParent() instanceof ListColumnGroup) {
                                ((ListColumnGroup) col.getParent()).getItems().remove(col);
                            }
                        });
            }
            if (!hasRecommendSuccession) {
                // 推荐梯队没勾选，移除对应的分组列
                columns.stream()
                        .filter(col -> "echelonnum".equals(col.getListFieldKey()))
                        .findFirst()
                        .ifPresent(col -> {
                            // Same two-place removal as for the pool count column, here for the
                            // echelon count.
                            columns.remove(col);
                            // 如果列有父分组，则从父分组中移除
                            if (col.getParent() instanceof ListColumnGroup) {
                                ((ListColumnGroup) col.getParent()).getItems().remove(col);
                            }
                        });
            }
        }
    }

    /**
     * 移除“推荐评价”分组列及其下列
     *
     * @param columns      列列表
     * @param groupColumns 分组列
     */
    private void removeDevIdeaGroup(List<IListColumn> columns, List<ListColumnGroup> groupColumns) {

        // Removes the "devidea" group and every column whose direct parent is that group.
        groupColumns.removeIf(group -> "devidea".equals(group.getKey()));

        columns.removeIf(col -> col.getParent() instanceof ListColumnGroup && "devidea".equals(((ListColumnGroup) col.getParent()).getKey()));
    }

    /**
     * 动态创建评价维度列key
     *
     * @param dimId
     * @return java.lang.String
     */
    private static String getDimensionColumnKey(Long dimId) {
        // Builds a dimension total column key; dimId 7 gives "be#dim7".
        return PREFIX_CALIBRATE_BEFORE + "dim" + dimId;
    }

    /**
     * 添加地图动态列
     *
     * @param listColumns                 列表
     * @param indexBegin                  开始插入的位置
     * @param calibrateResultBeforeGroup  动态列的父级分组列
     * @param talentMapEntry              地图数据
     */
    private void addMapEntryColumn(List<IListColumn> listColumns, int indexBegin, ListColumnGroup calibrateResultBeforeGroup, DynamicObjectCollection talentMapEntry) {
        // Adds one column per map entry that has both axes, keyed "be#map" plus the entry id and
        // captioned with the two axis names. The entry equal to talentMapKey gets no column
        // because its placement is shown in the calibratebefore column; its caption is kept for
        // that column instead. When the "calibrateBeforeColumName" parameter is missing or empty,
        // calibratebefore takes that caption, which is "" if no entry matched.
        if (CollectionUtils.isEmpty(talentMapEntry)) {
            return;
        }
        String currentOnlineMapName = "";
        String talentMapKey = (String) this.getView().getFormShowParameter().getCustomParam("talentMapKey");
        for (DynamicObject mapEntry : talentMapEntry) {
            DynamicObject xDimension = mapEntry.getDynamicObject("xaxisdim");
            DynamicObject yDimension = mapEntry.getDynamicObject("yaxisdim");
            // Entries lacking either axis are skipped and get no column.
            if (HRObjectUtils.isEmpty(xDimension) || HRObjectUtils.isEmpty(yDimension)) {
                continue;
            }

            String entryMapKey = mapEntry.getString("id");
            String columnKey = PREFIX_CALIBRATE_BEFORE + "map" + entryMapKey;

            // The localized pattern takes the x-axis name as {0} and the y-axis name as {1}.
            String loadKDString = ResManager.loadKDString("{0}+{1}落位", "ReviewOnlineCalibrationList_0", "tdc-oatr-formplugin");
            String columnName = MessageFormat.format(loadKDString, HRDyObjectPropUtil.getName(xDimension), HRDyObjectPropUtil.getName(yDimension));
            if (HRStringUtils.equals(talentMapKey, entryMapKey)) {
                currentOnlineMapName = columnName;
                continue;
            }
            this.addNewDynamicTextColumn(listColumns, indexBegin, calibrateResultBeforeGroup, columnKey, columnName);
            // The position advances only after an insert, so skipped or current-map entries leave
            // no gaps.
            indexBegin++;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object columName = customParams.get("calibrateBeforeColumName");
        if (columName == null || HRStringUtils.isEmpty(columName.toString())) {
            for (IListColumn listColumn : listColumns) {
                if (LIST_COLUM_CALIBRATEBEFORE.equals(listColumn.getListFieldKey())) {
                    listColumn.setCaption(new LocaleString(currentOnlineMapName));
                    return;
                }
            }
        }
    }

    /**
     * 添加动态列
     *
     * @param listColumns     列表
     * @param addIndex        添加位置
     * @param listColumnGroup 列分组
     * @param columnKey       动态列key
     * @param columnName      动态列名称
     */
    private void addNewDynamicTextColumn(List<IListColumn> listColumns, int addIndex, ListColumnGroup listColumnGroup, String columnKey, String columnName) {
        // Creates a text column under the given group and inserts it into the flat list. An index
        // past the end is clamped: with 10 columns and index 12, the column is appended at index
        // 10. The column is also appended to the group's items, which moves the group's last
        // column for later getBeforeGroupIndex calls.
        DynamicTextListColumn textListColumn = new DynamicTextListColumn();
        textListColumn.setKey(columnKey);
        textListColumn.setCaption(new LocaleString(columnName));
        textListColumn.setParent(listColumnGroup);
        textListColumn.setParentViewKey(listColumnGroup.getKey());
        if (listColumns.size() < addIndex) {
            addIndex = listColumns.size();
        }
        listColumns.add(addIndex, textListColumn);
        listColumnGroup.getItems().add(textListColumn);
    }

    /**
     * 获取"校准考察前" 分组列
     *
     * @param args 将要创建的列
     * @return 列分组
     */
    private ListColumnGroup getCablibrateBeforeListColumnGroup(BeforeCreateListColumnsArgs args) {
        // Finds the group keyed "calibrateresultbefore"; when absent it returns a new empty group,
        // which is not added to the list's groups.
        List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();
        Optional<ListColumnGroup> columnGroupOptional = listGroupColumns.stream().filter(listColumnGroup -> listColumnGroup.getKey().equals(LIST_COLUM_GROUP_CALIBRATERESULTBEFORE)).findFirst();
        return columnGroupOptional.orElseGet(ListColumnGroup::new);
    }

    /**
     * 获取"校准考察前" 分组列最后一列在列表中的位置
     *
     * @param calibrateResultBeforeGroup "校准考察前" 分组列
     * @param listColumns                将要创建的列
     * @return 列的位置
     */
    private int getBeforeGroupIndex(ListColumnGroup calibrateResultBeforeGroup, List<IListColumn> listColumns) {
        // Gives the flat-list position of the group's last item, or -1 if that item is not in the
        // list.
        IListColumn beforeGroupLastColumn = (IListColumn) calibrateResultBeforeGroup.getItems().get(calibrateResultBeforeGroup.getItems().size() - 1);
        return listColumns.indexOf(beforeGroupLastColumn);
    }

    /**
     * 设置固定列
     *
     * @param args 将要创建的列
     */
    private void setFixColumn(BeforeCreateListColumnsArgs args) {
        // Passes "employee.empnumber" to FormCommonService.beforeCreateListColumns, which decides
        // how that column is handled in the list.
        FormCommonService formCommonService = new FormCommonService();
        formCommonService.beforeCreateListColumns(args, "employee.empnumber");
    }

    /**
     * 设置评价维度原始列显示扩展控制
     *
     * @param nameList
     * @return
     */
    private Map<String, Object> getExtendServiceData(List<Map<String, String>> nameList) {
        // Starts from defaults of no original columns, validator on and the names unchanged. If an
        // IDimensionOriginalValueExtPlugin is registered, it is asked for the two flags through a
        // DimValueConvertEventArgs built with nulls, and is given nameList to rename captions.
        // Because the same list instance is passed, changes the plugin makes to its maps appear in
        // the returned "dimNameList".
        Map<String, Object> extendArgs = new HashMap<>(16);
        extendArgs.put("isShowOriginalColumn", false);
        extendArgs.put("isEnableDimValueValidator", true);
        extendArgs.put("dimNameList", nameList);

        HRPluginProxy<IDimensionOriginalValueExtPlugin> pluginProxy = HRPlugInProxyFactory.create(null, IDimensionOriginalValueExtPlugin.class, "kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin", null);

        pluginProxy.callReplaceIfPresent(extPlugin -> {
            IDimensionOriginalValueExtPlugin plugin = (IDimensionOriginalValueExtPlugin) extPlugin;
            if (plugin != null) {
                DimValueConvertEventArgs eventArgs = new DimValueConvertEventArgs(null, null);
                plugin.onDimValueConvert(eventArgs);
                boolean showOriginalColumn = eventArgs.isShowOriginalColumn();
                boolean enableValidator = eventArgs.isEnableDimValueValidator();
                plugin.onSetColumnName(new SetDimColumnNameEventArgs(nameList));
                // 重新获取上下文参数
                extendArgs.put("isShowOriginalColumn", showOriginalColumn);
                extendArgs.put("isEnableDimValueValidator", enableValidator);
                extendArgs.put("dimNameList", nameList);
            }
            // The callback's return value is not used; only extendArgs carries results out.
            return null;
        });

        return extendArgs;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // For the pool and echelon dialog callbacks, saves any returned Map through the matching
        // handler, clears that count's init flag and queues a "refreshData" client callback. With
        // the flag cleared, the next getData recounts from the services instead of the cached
        // person cards.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, "recTalentPoolCloseCallback")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                this.handleSingleToPoolCallback((Map) returnData);
            }
            // 清除缓存，下次重新计算
            this.getPageCache().put("isInitRecTalentPoolMap", null);
            this.getView().addClientCallBack("refreshData");
        }
        if (HRStringUtils.equals(actionId, "recEchelonCloseCallback")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                this.handleSingleToEchelonCallback((Map) returnData);
            }
            // 清除缓存，下次重新计算
            this.getPageCache().put("isInitRecEchelonMap", null);
            this.getView().addClientCallBack("refreshData");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent evt) {
        // Handles the "refreshData" callback queued by closedCallBack by reloading the
        // "billlistap" list control, which runs the data provider again.
        super.clientCallBack(evt);
        String name = evt.getName();
        if (HRStringUtils.equals(name, "refreshData")) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            list.refresh();
        }
    }

    /**
     * 处理单个酝酿对象的"推荐人才池"保存回调
     *
     * @param data 回调数据 keys: reviewobject, entryData(List<Map>)
     */
    private void handleSingleToPoolCallback(Map<String, Object> data) {
        // Saves one review object's pool recommendations through the batch API. The review object
        // id is parsed from its text form; missing entryData ends the call without saving. The
        // "activityId" parameter is cast directly, so it must have been stored as a Long.
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        List<Map<String, Object>> entryData = (List) data.get("entryData");
        if (entryData == null) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long) parameter.getCustomParam("activityId");
        Map<Long, List<Map<String, Object>>> reviewObjEntryMap = new HashMap<>(1);
        reviewObjEntryMap.put(reviewObjId, entryData);
        RecommendToPoolService recommendToPoolService = new RecommendToPoolService();
        // A one-entry map lets the single-object save reuse the batch method.
        recommendToPoolService.batchSyncToPoolData(activityId, reviewObjEntryMap);
    }

    /**
     * 处理单个酝酿对象的"推荐梯队"保存回调
     *
     * @param data 回调数据 keys: reviewobject, entryData(List<EchelonInfo>)
     */
    private void handleSingleToEchelonCallback(Map<String, Object> data) {
        // Same flow as the pool handler, but the entries are EchelonInfo objects saved through
        // ToEchelonQueryService; missing entryData ends the call without saving.
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        List<EchelonInfo> entryData = (List) data.get("entryData");
        if (entryData == null) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long) parameter.getCustomParam("activityId");
        Map<Long, List<EchelonInfo>> reviewObjEchelonMap = new HashMap<>(1);
        reviewObjEchelonMap.put(reviewObjId, entryData);
        ToEchelonQueryService toEchelonQueryService = new ToEchelonQueryService();
        toEchelonQueryService.batchSaveToEchelon(activityId, reviewObjEchelonMap);
    }

    /**
     * 在线校准列表数据获取
     *
     */
    class OnlineCalibrationListDataProvider extends ListDataProvider {
        /**
         * Key of the talent map being calibrated; setCalibrateBefore uses it to tell the current
         * map from the other maps.
         */
        String talentMapKey;
        /**
         * Session status code; WAIT_START decides whether calibratebefore is filled, and END
         * decides where recommendation counts come from.
         */
        String calibrateStatus;
        /**
         * Plugin whose page cache holds the person cards, the comprehensiveEval value and the
         * count init flags.
         */
        AbstractFormPlugin plugin;


        public OnlineCalibrationListDataProvider(String talentMapKey, String calibrateStatus, AbstractFormPlugin plugin) {
            this.talentMapKey = talentMapKey;
            this.calibrateStatus = calibrateStatus;
            this.plugin = plugin;
        }

        /**
         * Loads the standard page, then enriches it in place. It fetches the review object id of
         * each calibration on the page, keys them by review object id (first calibration wins on
         * duplicates), caches the reverse map, loads the review objects, and fills error,
         * placement, dimension and count values. An empty page is returned unchanged.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {


            OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
            ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();

            DynamicObjectCollection pageData = super.getData(start, limit);
            // 没有在线校准的数据，则无需处理接下来的数据
            if (CollectionUtils.isEmpty(pageData)) {
                return pageData;
            }


            // 获取本页所有的在线校准记录的id
            List<Long> pkIds = pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            // 通过在线校准的id，获取评估对象的数据
            DynamicObject[] onlineCalibrations = onlineCalibrationQueryService.listOnlineCalibrationReviewObjId(pkIds);
            // 在线校准与评估对象的Map
            Map<Long, Long> reviewObjCalibrateIdMap = Arrays.stream(onlineCalibrations)
                    .collect(Collectors.toMap(calibration -> calibration.getLong("reviewobject.id"),
                            calibration -> calibration.getLong("id"), (v1, v2) -> v1));
            // 获取本页数据的评估对象的id
            List<Long> reviewObjIds = new ArrayList<>(reviewObjCalibrateIdMap.keySet());

            // 缓存在线校准与评估对象主键的关联关系(在校准与评估对象相对应的情况下，可通过在线校准主键获取评估对象主键)
            Map<String, String> calibrationReviewObjIdMap = Arrays.stream(onlineCalibrations).collect(Collectors.toMap(
                    calibration -> String.valueOf(calibration.getLong("id")),
                    calibration -> String.valueOf(calibration.getLong("reviewobject.id")), (v1, v2) -> v1));
            // Overwrites the cached id map with this page's pairs only.
            OnlineCalibrationList.this.cacheCalibrationReviewObjIdMap(calibrationReviewObjIdMap);


            // 获取评估对象的数据 用作给动态列赋值
            DynamicObject[] reviewObjects = reviewObjectQueryService.getReviewObjectEntity(reviewObjIds);
            // 设置评估对象单据相关的数据
            this.setReviewObjectData(reviewObjects, reviewObjCalibrateIdMap, pageData);
            // 设置推荐人才池的数据
            this.setRecTalentPoolData(pageData, reviewObjCalibrateIdMap);
            // 设置推荐人才梯队的数据
            this.setRecEchelonData(pageData, reviewObjCalibrateIdMap);

            return pageData;
        }

        /**
         * 设置评估对象单据相关的数据
         *
         * @param reviewObjects             评估对象数据实体
         * @param reviewObjCalibrateIdMap   在线校准与评估对象的Map
         * @param pageData                  本页面数据集合
         */
        private void setReviewObjectData(DynamicObject[] reviewObjects, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData) {
            // 错误信息
            this.setErrorMsgEntry(reviewObjects, reviewObjCalibrateIdMap, pageData);
            // 校准考察前
            this.setCalibrateBefore(reviewObjects, reviewObjCalibrateIdMap, pageData, talentMapKey);
            // 校准后的评估结果
            this.setCalibrateResult(pageData);
            // 初始手动赋值，动态列内容
            this.setReviewDimensionAndEvaluation(reviewObjects, reviewObjCalibrateIdMap, pageData);
        }

        /**
         * 设置校准后的评估结果
         *
         * @param pageData 本页面数据集合
         */
        private void setCalibrateResult(DynamicObjectCollection pageData) {

            // Replaces calibrateresult with the after-card position for rows whose cached person
            // card is marked calibrated and has a path. Rows without a card, not calibrated, or
            // without a path keep their loaded value.
            OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();

            if (pageData.isEmpty()) {
                return;
            }

            IPageCache pageCache = plugin.getPageCache();

            // 从缓存中获取 落位信息
            Map<String, PersonCardInfo> personCardInfoMapFormCache = OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache);
            // Cards are re-keyed by online calibration id, and rows are matched through
            // getString("id"), so both ids compare as text; on duplicates the later card wins.
            Map<String, PersonCardInfo> personCardInfoMap = personCardInfoMapFormCache.values()
                    .stream()
                    .collect(Collectors.toMap(PersonCardInfo::getOnlineCalibrationId,
                            personCardInfo -> personCardInfo,
                            (v1, v2) -> v2));

            pageData.forEach(onlineCalibration -> {
                PersonCardInfo personCardInfo = personCardInfoMap.get(onlineCalibration.getString("id"));
                if (personCardInfo == null || !personCardInfo.isCalibrated()) {
                    return;
                }

                CalibratePath calibratePath = personCardInfo.getCalibratePath();
                if (calibratePath != null) {
                    onlineCalibration.set(LIST_COLUM_CALIBRATERESULT, calibrationApplicationService.transCalibratePathToPosition(calibratePath.getAfterCard()));
                }
            });
        }

        /**
         * 设置错误信息列表
         *
         * @param reviewObjects             评估对象数据实体
         * @param reviewObjCalibrateIdMap   在线校准与评估对象的Map
         * @param pageData                  本页面数据集合
         */
        private void setErrorMsgEntry(DynamicObject[] reviewObjects, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData) {
            // Joins each review object's error contents with commas, so "A" and "B" give "A,B",
            // and writes the result to the row linked through the id map. Objects with no errors,
            // an empty joined text or no matching row are skipped.
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (v1, v2) -> v1));
            for (DynamicObject reviewObject : reviewObjects) {
                DynamicObjectCollection exeInfos = reviewObject.getDynamicObjectCollection("errormsgentry");
                if (CollectionUtils.isEmpty(exeInfos)) {
                    continue;
                }
                String exeMsg = exeInfos.stream().map(exeInfo -> exeInfo.getString("errormsgcontent")).collect(Collectors.joining(","));
                if (HRStringUtils.isNotEmpty(exeMsg)) {
                    Long onlineCalibrationId = reviewObjCalibrateIdMap.get(reviewObject.getLong("id"));
                    DynamicObject rowData = rowDataMap.get(onlineCalibrationId);
                    if (rowData != null) {
                        rowData.set(LIST_FIELD_REVIEWOBJECT_ERRORMSG, exeMsg);
                    }
                }
            }
        }

        /**
         * 设置校准考察前
         *
         * @param reviewObjects             评估对象数据实体
         * @param reviewObjCalibrateIdMap   在线校准与评估对象的Map
         * @param pageData                  本页面数据集合
         * @param talentMapKey              当前校准视图的地图key
         */
        private void setCalibrateBefore(DynamicObject[] reviewObjects, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData, String talentMapKey) {
            // Splits each review object's earlier placements by map key. The current map's value
            // goes to calibratebefore only while the session status is WAIT_START. Every other
            // map's value goes to "be#map" plus its key, the same format addMapEntryColumn uses
            // for column keys, with the property registered on first use.
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (v1, v2) -> v1));

            // All rows on the page share this type, so registering a key once makes it settable on
            // every row.
            DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();

            for (DynamicObject reviewObject : reviewObjects) {
                Long onlineCalibrationId = reviewObjCalibrateIdMap.get(reviewObject.getLong("id"));
                DynamicObject rowData = rowDataMap.get(onlineCalibrationId);
                DynamicObjectCollection talentMapEntry = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                talentMapEntry.forEach(map -> {
                    String mapBeforeKey = map.getString("mapbeforekey");
                    if (HRStringUtils.equals(mapBeforeKey, talentMapKey)) {
                        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
                            // 校准开始前，当前地图的落位，与它对应地图的落位相同
                            rowData.set(LIST_COLUM_CALIBRATEBEFORE, map.getString("mapbeforevalue"));
                        }
                    } else {
                        String columnKey = PREFIX_CALIBRATE_BEFORE + "map" + mapBeforeKey;
                        if (!dynamicObjectType.getProperties().containsKey(columnKey)) {
                            this.registerProp(dynamicObjectType, columnKey);
                        }
                        rowData.set(columnKey, map.getString("mapbeforevalue"));
                    }
                });
            }
        }

        /**
         * 动态列赋值
         *
         * @param reviewObjects             评估对象数据实体
         * @param reviewObjCalibrateIdMap   在线校准与评估对象的Map
         * @param pageData                  本页面数据集合
         */
        private void setReviewDimensionAndEvaluation(DynamicObject[] reviewObjects, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData) {
            // Copies each review object's dimension values into its row: "be#dim" plus id from
            // dimensionvalue, "origbe#dim" plus id from dimorigvalue, and "to#dim#item" from
            // dimevalvalue. Each key is registered once as a text property marked dbIgnore before
            // it is set.
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (v1, v2) -> v1));

            for (DynamicObject reviewObject : reviewObjects) {
                Long onlineCalibrationId = reviewObjCalibrateIdMap.get(reviewObject.getLong("id"));
                DynamicObject pageDataRow = rowDataMap.get(onlineCalibrationId);
                // 动态给评价维度赋值，值为上线的值
                DynamicObjectCollection dimensions = reviewObject.getDynamicObjectCollection("entryentity_dimension");
                dimensions.forEach(dimension -> {
                    long dimId = dimension.getLong("dimension.id");
                    String dimensionValueKey = getDimensionColumnKey(dimId);
                    // The property must exist on the row type before set can take the key, hence
                    // the check and registration.
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(dimensionValueKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(dimensionValueKey, dimension.getString("dimensionvalue"));

                    // 初始上线原始分
                    String dimensionValueScoreKey = "orig" + getDimensionColumnKey(dimId);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueScoreKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(dimensionValueScoreKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(dimensionValueScoreKey, dimension.getString("dimorigvalue"));
                });
                // 动态给评价维度子列赋值，值评估项的标识
                DynamicObjectCollection evals = reviewObject.getDynamicObjectCollection("entryentity_dimeval");
                evals.forEach(eval -> {
                    long dimId = eval.getLong("evaldim.id");
                    long dimEvalItemId = eval.getLong("dimevalitem.id");
                    String evaluationKey = getEvaluationListKey(dimId, dimEvalItemId);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(evaluationKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(evaluationKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(evaluationKey, eval.getString("dimevalvalue"));
                });
            }
        }

        /**
         * 设置推荐人才池的数据
         *
         * @param pageData                  本页面数据集合
         * @param reviewObjCalibrateIdMap   在线校准与评估对象的Map
         */
        private void setRecTalentPoolData(DynamicObjectCollection pageData, Map<Long, Long> reviewObjCalibrateIdMap) {
            // Writes the recommended pool count as text into "rectalentpoolnum", but only when the
            // cached comprehensiveEval enables pools. Without the "isInitRecTalentPoolMap" flag,
            // counts come from services: topool_entry rows when the session has ended, else
            // recommendations per review object. With the flag, counts are the sizes of the cached
            // cards' talent pool lists. Missing values become "0".
            IPageCache pageCache = plugin.getPageCache();

            String comprehensiveEval = pageCache.get(CACHE_COMPREHENSIVE_EVAL);
            if (!OnlineCalibrationHelper.isEnableRecommendTalentPool(comprehensiveEval)) {
                return;
            }

            // 推荐人才池 默认值 0
            DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
            // Registered before any value is set, so every row can take the count.
            if (!dynamicObjectType.getProperties().containsKey("rectalentpoolnum")) {
                this.registerProp(dynamicObjectType, "rectalentpoolnum");
            }

            // 若已有缓存，取缓存中的值赋予给pageData
            String isInitRecTalentPoolStr = pageCache.get("isInitRecTalentPoolMap");
            if (HRStringUtils.isEmpty(isInitRecTalentPoolStr)) {
                // 没有缓存，需取在线校准中推荐人才池的数据
                Map<Long, Integer> recTalentPoolNumMap;
                if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
                    // 校准结束，直接查询在线校准中的“推荐人才池”录入列表
                    OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
                    List<Long> onlineCalibrationIds = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    DynamicObject[] calibrations = onlineCalibrationQueryService.listOnlineCalibrationRecTalentPool(onlineCalibrationIds);
                    // Calibrations the query does not return get no entry here and show "0" below.
                    if (calibrations.length != 0) {
                        recTalentPoolNumMap = new HashMap<>(calibrations.length);
                        Arrays.stream(calibrations).forEach(calibration -> {
                            DynamicObjectCollection recTalentPoolEntry = calibration.getDynamicObjectCollection("topool_entry");
                            recTalentPoolNumMap.put(calibration.getLong("id"), recTalentPoolEntry.size());
                        });
                    } else {
                        recTalentPoolNumMap = new HashMap<>(0);
                    }
                } else {
                    // 校准未结束，查询评估对象下推荐人才池
                    List<Long> reviewObjIds = new ArrayList<>(reviewObjCalibrateIdMap.keySet());
                    RecommendToPoolService recommendToPoolService = new RecommendToPoolService();
                    Map<Long, List<DynamicObject>> toPoolMap = recommendToPoolService.queryByReviewObjectIds(reviewObjIds);
                    // Inverts the id map to go from a row's calibration id to its review object;
                    // on duplicates the first pairing is kept.
                    Map<Long, Long> onlineCalToReviewObjMap = reviewObjCalibrateIdMap.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (v1, v2) -> v1));
                    recTalentPoolNumMap = new HashMap<>(pageData.size());
                    pageData.forEach(dy -> {
                        long onlineCalibrationId = dy.getLong("id");
                        Long reviewObjId = onlineCalToReviewObjMap.get(onlineCalibrationId);
                        if (reviewObjId == null) {
                            recTalentPoolNumMap.put(onlineCalibrationId, 0);
                        } else {
                            List<DynamicObject> toPoolList = toPoolMap.get(reviewObjId);
                            // For example, calibration 101 linked to review object 5 with two
                            // recommendations in toPoolMap stores 2, later shown as "2".
                            recTalentPoolNumMap.put(onlineCalibrationId, toPoolList == null ? 0 : toPoolList.size());
                        }
                    });
                }
                // 给在线校准记录的推荐人才池赋值
                pageData.forEach(dy -> {
                    long onlineCalibrationId = dy.getLong("id");
                    Integer recTalentPoolNum = recTalentPoolNumMap.get(onlineCalibrationId);
                    // Counts are stored as strings because the column is a registered text
                    // property.
                    dy.set("rectalentpoolnum", recTalentPoolNum == null ? "0" : recTalentPoolNum + "");
                });
            } else {
                // 从缓存中获取 落位信息
                Map<String, PersonCardInfo> personCardInfoMapFormCache = OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache);
                Map<String, PersonCardInfo> personCardInfoMap = personCardInfoMapFormCache.values()
                        .stream()
                        .collect(Collectors.toMap(PersonCardInfo::getOnlineCalibrationId,
                                personCardInfo -> personCardInfo,
                                (v1, v2) -> v2));

                pageData.forEach(dy -> {
                    PersonCardInfo personCardInfo = personCardInfoMap.get(dy.getString("id"));
                    String recTalentPoolNum = "0";
                    if (personCardInfo != null) {
                        List<TalentPoolInfo> talentPools = personCardInfo.getTalentPools();
                        // Cards with a null or empty pool list and rows without a card both show
                        // "0".
                        recTalentPoolNum = CollectionUtils.isEmpty(talentPools) ? "0" : (talentPools.size() + "");
                    }
                    dy.set("rectalentpoolnum", recTalentPoolNum);
                });
            }
        }

        /**
         * 设置推荐人才梯队的数据
         *
         * @param pageData                  本页面数据集合
         * @param reviewObjCalibrateIdMap   在线校准与评估对象的Map
         */
        private void setRecEchelonData(DynamicObjectCollection pageData, Map<Long, Long> reviewObjCalibrateIdMap) {
            // 推荐人才梯队 默认值 0
            DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
            // Unlike the pool count, the echelon count is not gated on comprehensiveEval; the
            // column removal in createComprehensiveEvalColumns decides whether it is shown.
            if (!dynamicObjectType.getProperties().containsKey("echelonnum")) {
                this.registerProp(dynamicObjectType, "echelonnum");
            }
            // 若已有缓存，取缓存中的值赋予给pageData
            IPageCache pageCache = plugin.getPageCache();
            String isInitRecEchelonStr = pageCache.get("isInitRecEchelonMap");
            // Same two sources as the pool count: services while the "isInitRecEchelonMap" flag is
            // unset, cached person cards otherwise.
            if (HRStringUtils.isEmpty(isInitRecEchelonStr)) {
                // 没有缓存，需取在线校准中推荐人才梯队的数据
                Map<Long, Integer> recEchelonNumMap;
                if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
                    // 校准结束，直接查询在线校准中的"推荐梯队"录入列表
                    OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
                    List<Long> onlineCalibrationIds = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    DynamicObject[] calibrations = onlineCalibrationQueryService.listOnlineCalibrationRecEchelon(onlineCalibrationIds);
                    if (calibrations.length != 0) {
                        recEchelonNumMap = new HashMap<>(calibrations.length);
                        Arrays.stream(calibrations).forEach(calibration -> {
                            // The number of toechelon_entry rows on the ended calibration is its
                            // echelon count.
                            DynamicObjectCollection recEchelonEntry = calibration.getDynamicObjectCollection("toechelon_entry");
                            recEchelonNumMap.put(calibration.getLong("id"), recEchelonEntry.size());
                        });
                    } else {
                        recEchelonNumMap = new HashMap<>(0);
                    }
                } else {
                    // 校准未结束，查询评估对象下推荐人才梯队
                    List<Long> reviewObjIds = new ArrayList<>(reviewObjCalibrateIdMap.keySet());
                    ToEchelonQueryService toEchelonQueryService = new ToEchelonQueryService();
                    // A null activity is passed, so records are selected by review object ids
                    // alone.
                    DynamicObject[] toEchelonRecords = toEchelonQueryService.queryByActivityAndReviewObjectIds(null, reviewObjIds);
                    Map<Long, Long> onlineCalToReviewObjMap = reviewObjCalibrateIdMap.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (v1, v2) -> v1));
                    Map<Long, Long> echelonCountByReviewObj = new HashMap<>();
                    for (DynamicObject record : toEchelonRecords) {
                        Long reviewObjId = record.getLong("reviewobject.id");
                        // Counts one per record; three records, two of them for review object 5,
                        // give 5 a count of 2.
                        echelonCountByReviewObj.merge(reviewObjId, 1L, Long::sum);
                    }
                    recEchelonNumMap = new HashMap<>(pageData.size());
                    pageData.forEach(dy -> {
                        long onlineCalibrationId = dy.getLong("id");
                        Long reviewObjId = onlineCalToReviewObjMap.get(onlineCalibrationId);
                        Long count = reviewObjId == null ? 0L : echelonCountByReviewObj.getOrDefault(reviewObjId, 0L);
                        // Rows without a review object, or whose review object has no records, get
                        // 0.
                        recEchelonNumMap.put(onlineCalibrationId, count.intValue());
                    });
                }
                // 给在线校准记录的推荐人才梯队赋值
                pageData.forEach(dy -> {
                    long onlineCalibrationId = dy.getLong("id");
                    Integer recEchelonNum = recEchelonNumMap.get(onlineCalibrationId);
                    dy.set("echelonnum", recEchelonNum == null ? "0" : recEchelonNum + "");
                });
            } else {
                // 从缓存中获取 落位信息
                Map<String, PersonCardInfo> personCardInfoMapFormCache = OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache);
                Map<String, PersonCardInfo> personCardInfoMap = personCardInfoMapFormCache.values()
                        .stream()
                        .collect(Collectors.toMap(PersonCardInfo::getOnlineCalibrationId,
                                personCardInfo -> personCardInfo,
                                (v1, v2) -> v2));

                pageData.forEach(dy -> {
                    PersonCardInfo personCardInfo = personCardInfoMap.get(dy.getString("id"));
                    String recEchelonNum = "0";
                    if (personCardInfo != null) {
                        List<EchelonInfo> echelonInfos = personCardInfo.getEchelonInfos();
                        // A null or empty echelon list counts as "0", as does a row without a
                        // card.
                        recEchelonNum = CollectionUtils.isEmpty(echelonInfos) ? "0" : (echelonInfos.size() + "");
                    }
                    dy.set("echelonnum", recEchelonNum);
                });
            }
        }

        /**
         * 注册属性
         *
         * @param dynamicObjectType 动态属性对象类型
         * @param propName          属性名
         */
        private void registerProp(DynamicObjectType dynamicObjectType, String propName) {
            // Registers a text property named propName, with a display name equal to that name, an
            // empty alias and dbIgnore set, on the shared row type.
            TextProp textProp = new TextProp();
            textProp.setName(propName);
            textProp.setDisplayName(new LocaleString(propName));
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            dynamicObjectType.registerSimpleProperty(textProp);
        }
    }
}
