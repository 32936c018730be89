/*
 * Drives the calibration session list for one review activity. It narrows rows to that activity,
 * and in collaboration mode (custom param collaboration_flag equal to "1") to sessions the current
 * user organises. Before operations run and before a session detail opens, it checks activity
 * status, permissions, row selection and whether the user is still a collaborator.
 * beforePackageData caches two talent map name maps in the page cache, and packageData reads them
 * for each cell, so the two must run in that order. A nested data provider adds a per-row adjusted
 * count, and online calibration tabs are reused through page ids stored in the page cache by
 * session id.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * @Description 校准会list
 */
public final class CalibrateSessionList extends HRDataBaseList implements ReviewActivityDetailCommon {

    /**
     * Used only to check that the current user still has an active collaborator entry in a review
     * group of this activity; the sibling helper reads a session's status and organizers before
     * its detail form opens.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper CALIBRATE_SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    /**
     * 删除/新增按钮，盘点活动结束时隐藏
     */
    private static final String[] tblArray = new String[]{"tbldel", "tblnew"};
    /**
     * beforeDoOperation compares against the same literal value, while afterDoOperation and the
     * option variable step use this constant.
     */
    private static final String OP_ONLINE_CALIBRATE = "onlinecalibratese";

    /**
     * 会议纪要
     */
    private static final String OP_METTING_SUMMARY = "mettingsummary";

    /**
     * 协作流程中需校验协作人权限的操作
     */
    private final List<String> permitOpKey = Lists.newArrayList(OP_ONLINE_CALIBRATE, "new", "delete");


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 按修改时间降序排序
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // Every row must belong to the activity taken from the current view, so the list never
        // mixes sessions of different activities.
        qFilters.add(new QFilter("reviewactivity.id", "=",getActivityId(this.getView())));
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // In collaboration mode the user sees only sessions whose multi-valued organizers field
        // contains their user id, matched through fbasedataid.id.
        if (HRStringUtils.equals((String) showParameter.getCustomParam("collaboration_flag"), "1")) {
            qFilters.add(new QFilter("organizers.fbasedataid.id","in",RequestContext.get().getCurrUserId()));
        }
        setFilterEvent.setOrderBy("modifytime desc");

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
        // 盘点活动结束 校准会 隐藏 删除/新增按钮
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The custom param is cast straight to Long, so whoever opens this list must pass
        // activityId as a Long.
        Long activityId = (Long) parameter.getCustomParam("activityId");
        Boolean reviewActivityEnd = reviewActivityQueryService.getReviewActivityEnd(activityId);
        // When the activity has ended, the delete and new toolbar items are hidden;
        // beforeDoOperation repeats the checks so an operation started another way is still
        // refused.
        if (reviewActivityEnd) {
            this.getView().setVisible(false,tblArray);
        }
    }

    /**
     * 操作前事件-列表
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The checks below run in order and each failure cancels and returns, so a later check
        // (including the collaborator check at the end) is skipped once an earlier one fails.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 删除校准会，盘点活动结束时不允许删除
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long) parameter.getCustomParam("activityId");
        // Delete is refused only when the activity has ended and activityId was passed; with no
        // activityId the check is skipped.
        if (HRStringUtils.equals(operateKey, "delete") && Objects.nonNull(activityId)) {
            ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
            Boolean reviewActivityEnd = reviewActivityQueryService.getReviewActivityEnd(activityId);
            if (reviewActivityEnd) {
                this.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能删除校准会。", "CalibrateSessionList_0", "tdc-oatr-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // 新增校准会，盘点活动不是 进行中 时不允许新增
        if (HRStringUtils.equals(operateKey, "new") && Objects.nonNull(activityId)) {
            ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
            // New is stricter than delete: the activity status must equal the GOING code, so an
            // activity in any other state, not only an ended one, blocks creating sessions.
            DynamicObject reviewActivity = reviewActivityQueryService.getReviewActivity(activityId);
            if (!HRStringUtils.equals(ActivityStatusEnum.GOING.getCode(), reviewActivity.getString("activitystatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能新增校准会。", "CalibrateSessionList_1", "tdc-oatr-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        if (HRStringUtils.equals("onlinecalibratese", operateKey)) {
            // Online calibration needs permission on the oatr_onlinecalibration entity; the tip is
            // built from the localized entity name and the query permission item.
            boolean hasObjectPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration");
            if (!hasObjectPerm) {
                String entityName = ResManager.loadKDString("在线校准", "CalibrateSessionList_3", "tdc-oatr-formplugin");
                String noPermTip = ReviewPermUtils.getInstance().getNoPermTip(entityName, PermItemName.QUERY.getName());
                this.getView().showErrorNotification(noPermTip);
                args.setCancel(true);
                return;
            }
        }
        if (HRStringUtils.equals("sendnotice", operateKey)) {
            // 选择多行数据
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalibrateSessionList_5", "tdc-oatr-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        if (HRStringUtils.equals("mettingsummary", operateKey)) {
            // 只能选择一行数据
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Meeting minutes need exactly one selected row, because showMettingSummaryView reads
            // the list's current selected row after the operation.
            if (selectedRows == null || selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条校准会记录。", "CalibrateSessionList_7", "tdc-oatr-formplugin"));
                args.setCancel(true);
                return;
            }
        }


        if (HRStringUtils.equals("delete", operateKey) || HRStringUtils.equals(OP_ONLINE_CALIBRATE, operateKey)) {
            FormOperate selectedInitOperation = (FormOperate) operate;
            // For delete and online calibration, the list's collaboration_flag is handed to the
            // operation as an option variable of the same name.
            selectedInitOperation.getOption().setVariableValue("collaboration_flag", (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag"));
        }
        // 协作流程，校验当前用户是否仍为协作人
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if (HRStringUtils.equals((String) showParameter.getCustomParam("collaboration_flag"), "1")) {
            // The check passes when a review group of this activity has an entry with the current
            // user as collaborator and colstatus "1"; new, delete and online calibration are
            // cancelled when none exists, other operations go ahead.
            QFilter colab = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter flag = new QFilter("entryentity.colstatus", "=", "1");
            QFilter activity = new QFilter("reviewactivity.id", "=", activityId);
            // 判断协作权限是否发生变更
            if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[]{colab, flag,activity}) && this.permitOpKey.contains(operateKey)) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "CalibrateSessionList_4", "tdc-oatr-formplugin"), MessageBoxOptions.None);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 操作后事件-列表
     * @param afterDoOperationEventArgs AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Both follow-up pages open only after a successful operation; a null result counts as
        // failure.
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(opKey, OP_ONLINE_CALIBRATE)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            showOnlineCalibrationListView();
        }
        if (HRStringUtils.equals(opKey, OP_METTING_SUMMARY)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            showMettingSummaryView();
        }
    }

    /**
     * 列表打开详情校验
     * @param event BeforeShowBillFormEvent
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
        BillShowParameter billShowParameter = event.getParameter();
        // The activity id is read before the base class handles the event; it is used for the
        // collaborator filter and the activity end check below.
        Long activityId = this.getActivityLongId(this.getView());
        super.beforeShowBill(event);
        // 协作流程，校验当前用户是否仍为协作人
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if (HRStringUtils.equals((String) showParameter.getCustomParam("collaboration_flag"), "1")) {
            QFilter colab = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter flag = new QFilter("entryentity.colstatus", "=", "1");
            QFilter activity = new QFilter("reviewactivity.id", "=", activityId);
            // Unlike beforeDoOperation there is no operation list here: in collaboration mode any
            // detail open, including a new one, is cancelled once the collaborator entry is gone.
            if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[]{colab, flag,activity})) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "CalibrateSessionList_4", "tdc-oatr-formplugin"), MessageBoxOptions.None);
                event.setCancel(true);
                return;
            }
        }
        // 非新增时，校验组织者并设置标题和状态
        if (!billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            Object calibrateSessionId = billShowParameter.getPkId();
            // For an existing session, only name, calibratestatus and organizers are loaded by the
            // primary key the list passed to the bill form.
            DynamicObject calibrateSession = CALIBRATE_SESSION_HELPER.queryOne("name,calibratestatus,organizers", calibrateSessionId);
            DynamicObjectCollection organizerColl = calibrateSession.getDynamicObjectCollection("organizers");
            Set<Long> organizers = organizerColl.stream().map(organizer -> organizer.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // Outside collaboration mode organizers are not checked; inside it the current user's
            // id must be in the organizer set built above.
            if (HRStringUtils.equals((String) showParameter.getCustomParam("collaboration_flag"), "1") && !organizers.contains(RequestContext.get().getCurrUserId())) {
                String errorMsg = ResManager.loadKDString("只有活动管理用户及校准会组织者可进入详情页。", "CalibrateSessionList_2", "tdc-oatr-formplugin");
                this.getView().showErrorNotification(errorMsg);
                event.setCancel(true);
                return;
            }
            String name = calibrateSession.getString("name");
            billShowParameter.setCaption(name);
            // 校准状态 是结束的话，表单为浏览状态
            if (HRStringUtils.equals(calibrateSession.getString("calibratestatus"), CalibrateSessionStatusEnum.END.getCode())) {
                // An ended session opens read-only; an ended activity also forces VIEW below, so
                // either condition is enough.
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
            // 盘点活动结束
            boolean reviewActivityEnd = reviewActivityQueryService.getReviewActivityEnd(activityId);
            if (reviewActivityEnd) {
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
        // 设置自定义参数
        BillShowParameter parameter = event.getParameter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Every custom param of the list (activityId, collaboration_flag and the rest) is copied
        // onto the bill form and replaces any value it already had under the same key.
        customParams.forEach(parameter::setCustomParam);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swapping in the nested provider is what makes the adjustnum value exist on each row for
        // packageData to format.
        CalibrateSessionListDataProvider listDataProvider = new CalibrateSessionListDataProvider(this);
        args.setListDataProvider(listDataProvider);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        AbstractColumnDesc abstractColumnDesc = (AbstractColumnDesc) evt.getSource();
        String key = abstractColumnDesc.getFieldKey();
        // Both maps come from JSON that beforePackageData stored in the page cache; they are
        // parsed for every cell that is formatted.
        Map<String, String> talentMapName = JSON.parseObject(this.getPageCache().get("talentMapName"), Map.class);
        Map<String, String> sessionTalentMapName = JSON.parseObject(this.getPageCache().get("sessionTalentMapName"), Map.class);
        if (HRStringUtils.equals(key, "talentmap")){
            String pkId = evt.getRowData().getString("id");
            // A session-specific map name, keyed by the session id as a string, wins; otherwise
            // the activity-level name is looked up by the row's talentmap value, e.g. session
            // "101" with no entry and talentmap "7" shows talentMapName.get("7").
            String mapName = sessionTalentMapName.get(pkId);
            if (HRStringUtils.isNotEmpty(mapName)) {
                evt.setFormatValue(mapName);
                return;
            }
            evt.setFormatValue(talentMapName.get(evt.getRowData().getString("talentmap")));
        }

        if (HRStringUtils.equals(key, "adjustnum")) {
            DynamicObject rowData = evt.getRowData();
            // The value is shown only when the provider registered adjustnum on the row type;
            // otherwise the cell shows "0".
            if (rowData.getDataEntityType().getProperties().containsKey(key)) {
                evt.setFormatValue(rowData.getString(key));
            } else {
                evt.setFormatValue("0");
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        ReviewTalentMapConfigApplicationService mapService = new ReviewTalentMapConfigApplicationService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        // 当前活动
        Long activityId = this.getActivityLongId(this.getView());
        // Both name maps are fetched once per packaging pass for the whole activity and stored as
        // JSON, so formatting each cell needs no further queries.
        Map<String, String> talentMapName = mapService.getTalentMapName(activityId);
        Map<String, String> sessionTalentMapName = sessionApplicationService.getSessionTalentMapName(activityId);
        this.getPageCache().put("talentMapName", JSONObject.toJSONString(talentMapName));
        this.getPageCache().put("sessionTalentMapName", JSONObject.toJSONString(sessionTalentMapName));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The online calibration tab returns its page id on close; removing it from the cache
        // makes the next open of that session create a fresh tab.
        if (HRStringUtils.equals("onlineCalClose", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String pageId = returnData.toString();
                removeOpenViewPageIdCache(pageId);
            }
        }
    }

    /**
     * 显示在线校准页面
     */
    private void showOnlineCalibrationListView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_onlinecaldetail");
        // The online calibration detail opens in a new main tab, with a caption of the form
        // activity name-session name.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = this.getCustomParams();
        showParameter.setCustomParams(customParams);
        showParameter.setCaption(this.getOnlineCaption());
        Map<String, String> pageIdMap = this.getHasOpenViewPageIdFormCache();
        String pageIdCache = pageIdMap.get(this.getCalibrateSessionId());
        // A cached id makes showForm target the tab already opened for this session; otherwise the
        // id just generated on this parameter is cached first, so the next open of the same
        // session reuses it.
        if (HRStringUtils.isNotEmpty(pageIdCache)) {
            // 页面已经打开过了，这时pageId使用已经打开的页面实例
            showParameter.setPageId(pageIdCache);
        } else {
            // 页面新开一个，将实例缓存起来，下次打开同一校准会时复用该实例
            addOpenViewPageIdCache(showParameter.getPageId());
        }
        // The onlineCalClose action id is what closedCallBack matches to clear this page from the
        // cache.
        showParameter.setCloseCallBack(new CloseCallBack(this, "onlineCalClose"));
        this.getView().showForm(showParameter);
    }

    private void showMettingSummaryView() {
        String calibrateSessionId = getCalibrateSessionId();
        if (HRStringUtils.isEmpty(calibrateSessionId)) {
            return;
        }
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        // The session is loaded only to put its name into the caption, e.g. a session named "Round
        // 1" gives "Round 1" followed by the localized minutes suffix.
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(calibrateSessionId));
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("oatr_calibrationmetting");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("calSessionId", calibrateSessionId);
        showParameter.setCaption(MessageFormat.format(ResManager.loadKDString("{0}会议纪要", "CalibrateSessionList_6", "tdc-oatr-formplugin"), HRDyObjectPropUtil.getName(calibrateSession)));
        // The minutes form always opens editable, whatever the session or activity status.
        showParameter.setStatus(OperationStatus.EDIT);
        // The page id combines the list page id, the form id and the session id, e.g. list "p1"
        // and session 42 give "p1oatr_calibrationmetting42", so repeated opens for one session
        // share one tab.
        showParameter.setPageId(this.getView().getPageId() + "oatr_calibrationmetting" + calibrateSessionId);
        this.getView().showForm(showParameter);

    }

    private String getOnlineCaption() {
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        String calibrateSessionId = getCalibrateSessionId();
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(calibrateSessionId));
        String activityName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("reviewactivity"));
        String sessionName = HRDyObjectPropUtil.getName(calibrateSession);
        // The two names are joined with a hyphen, e.g. activity "Annual review" and session "Round
        // 1" give "Annual review-Round 1".
        return MessageFormat.format("{0}-{1}", activityName, sessionName);
    }

    /**
     * 获取要传到在线校准页面的参数
     * @return 自定义参数
     */
    private Map<String, Object> getCustomParams() {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(5);
        Object flag = this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        Object activityId = this.getView().getFormShowParameter().getCustomParam("activityId");
        // activityId is forwarded only when present, while collaboration_flag is always put, even
        // as null.
        if (activityId != null) {
            customParams.put("activityId", activityId);
        }
        // The session id goes over as a string under calSessionId.
        customParams.put("calSessionId", this.getCalibrateSessionId());
        customParams.put("collaboration_flag", flag);
        return customParams;
    }

    /**
     * 获取已经打开过的校准会对应的页面实例
     * @return map
     */
    private Map<String, String> getHasOpenViewPageIdFormCache() {
        String hasOpenViewPageIdStr = this.getPageCache().get("hasOpenViewPageId");
        // With nothing cached yet, an empty map is returned, so the caller always gets a map and a
        // lookup simply finds no page.
        if (HRStringUtils.isEmpty(hasOpenViewPageIdStr)) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(hasOpenViewPageIdStr, Map.class);
    }

    /**
     * 缓存当前选中校准会对应在线校准的页面实例id
     * @param pageId 页面实例id
     */
    private void addOpenViewPageIdCache(String pageId) {
        String hasOpenViewPageIdStr = this.getPageCache().get("hasOpenViewPageId");
        // The whole map is read, changed and written back, so page ids cached earlier for other
        // sessions are kept.
        Map<String, String> pageIdMap = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(hasOpenViewPageIdStr)) {
            pageIdMap = SerializationUtils.fromJsonString(hasOpenViewPageIdStr, Map.class);
        }
        String calibrateSessionId = getCalibrateSessionId();
        if (HRStringUtils.isNotEmpty(calibrateSessionId)) {
            // The key is the currently selected session id, so opening the same session again
            // replaces its old page id.
            pageIdMap.put(calibrateSessionId, pageId);
        }
        this.getPageCache().put("hasOpenViewPageId", SerializationUtils.toJsonString(pageIdMap));
    }

    /**
     * 在线校准页面关闭后，从缓存中删除这个页面实例
     * @param pageId 页面实例id
     */
    private void removeOpenViewPageIdCache(String pageId) {
        String hasOpenViewPageIdStr = this.getPageCache().get("hasOpenViewPageId");
        if (HRStringUtils.isEmpty(hasOpenViewPageIdStr)) {
            return;
        }
        Map<String, String> pageIdMap = SerializationUtils.fromJsonString(hasOpenViewPageIdStr, Map.class);
        // Entries are removed by value because the close callback only knows the page id, not the
        // session it belongs to.
        pageIdMap.values().removeIf(value -> value.equals(pageId));
        this.getPageCache().put("hasOpenViewPageId", SerializationUtils.toJsonString(pageIdMap));
    }

    /**
     * 获取当前选中校准会session id
     * @return session id
     */
    private String getCalibrateSessionId() {
        BillList billList = this.getControl("billlistap");
        // The primary key of the current selected row in billlistap is unboxed as a long and
        // returned as its decimal string, e.g. 1234 becomes "1234".
        long arrangeRecordId = (long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return String.valueOf(arrangeRecordId);
    }

    /**
     * 重写ListDataProvider以获取调整人数
     */
    private static class CalibrateSessionListDataProvider extends ListDataProvider {
        private final AbstractFormPlugin plugin;

        public CalibrateSessionListDataProvider(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // One page of rows is read through the base provider, and adjusted counts for all ids
            // on that page are fetched in a single batch query.
            OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
            // 查询已调整人数
            DynamicObjectCollection pageData = super.getData(start, limit);
            List<Long> sessionIds = pageData.stream()
                    .map(data -> data.getLong("id"))
                    .collect(Collectors.toList());

            Map<Long, Integer> sessionAdjustNumMap = onlineCalibrationQueryService.queryCalibrationSessionAdjustNum(sessionIds);
            String propertyKey = "adjustnum";
            for (DynamicObject pageDataRow: pageData) {
                // adjustnum is registered on the row's type as a text property that is not stored
                // in the database; the containsKey check stops it being registered again for rows
                // that share that type.
                if (!pageDataRow.getDataEntityType().getProperties().containsKey(propertyKey)) {
                    TextProp prop = new TextProp();
                    prop.setName(propertyKey);
                    prop.setDbIgnore(true);
                    pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                }
                Long sessionId = pageDataRow.getLong("id");
                Integer adjustNum = sessionAdjustNumMap.get(sessionId);
                // Sessions missing from the count map get "0", and every count is stored as a
                // string, matching the text property and what packageData displays.
                pageDataRow.set(propertyKey, adjustNum == null ? "0" : String.valueOf(adjustNum));
            }
            return pageData;
        }
    }
}
