/*
 * Drives the edit form of a review activity: it enables or hides fields and buttons based on
 * activity status, form status, page permissions and template changes, and keeps the admin org,
 * review plan and review year fields consistent with each other. The multi-select org picker is
 * mirrored into the admin-org entry rows after each selection. On save, the person-scope condition
 * from the filter grid is first copied into perscopefilter_tag and at least one entry row is
 * required. After a successful save, either a background job that generates review objects from
 * that scope is dispatched, or objects not joined are deleted when the scope yields no filter. The
 * page cache key genReviewObjectTaskId links dispatch and closedCallBack, so one page starts at
 * most one generation job until that job reports its end.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.reviewplan.service.ReviewPlansQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.FormBizChangeUtils;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 盘点活动编辑界面扩展插件
 */
public final class ReviewActivityEdit extends HRDataBaseEdit
        implements ReviewActivityFilterGridCommon, ReviewActivityDetailCommon, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Key of the toolbar item that refreshes review objects from the activity configuration;
     * itemClick matches it and showGetObjByConfigLabel toggles its visibility.
     */
    public static final String GETOBJBYCONFIG_LABEL = "getobjbyconfig";
    /**
     * Key of the multi-select org picker; afterF7Select copies its selection into the entry named
     * below, and beforeF7Select preselects the rows already in that entry.
     */
    private static final String FIELD_KEY_ADFFMINORGSELECT = "adminorgselect";
    private static final String ENTRY_ADMINORGENTRY = "adminorgentry";
    private static final String ENTRY_FIELD_ADMINORGVID = "adminorgvid";

    /**
     * Toolbar containers registered in registerListener; clicks on the add and delete items inside
     * them reach itemClick, and setAdminorgEnable hides those two items outside the
     * waiting-to-start status.
     */
    public static final String ADVCONTOOLBARAPORG = "advcontoolbarap2";
    public static final String ADVCONTOOLBARAPPERSON = "advcontoolbarap1";
    public static final String ADVCONBARITEMAPORGADD = "advconbaritemap";
    public static final String ADVCONBARITEMAPORGDEL = "advconbaritemap1";

    /**
     * Used only by dispatch, to record that a generation job is already running for this page.
     */
    private static final Log log = LogFactory.getLog(ReviewActivityApplicationService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only a new record gets this fixed caption; records opened for edit or view keep the
        // caption they were opened with.
        if (e.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            e.getFormShowParameter().setCaption(
                    ResManager.loadKDString("盘点活动", "ReviewActivityEdit_5", "tdc-oatr-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit) this.getControl("reviewplan")).addBeforeF7SelectListener(this);
        // The picker gets both listeners: the before-select one restricts and preselects its list,
        // and the after-select one syncs the entry rows.
        MulBasedataEdit adminOrgHREdit = getControl("adminorgselect");
        // Both containers must be registered, or itemClick never receives the add item key and the
        // picker cannot be opened from the toolbar.
        addItemClickListeners(new String[]{ADVCONTOOLBARAPORG, ADVCONTOOLBARAPPERSON});
        adminOrgHREdit.addAfterF7SelectListener(this);
        adminOrgHREdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //获取范围下人员
        if (Objects.equals(GETOBJBYCONFIG_LABEL, itemKey)) {
            // The refresh runs synchronously inside the click. The success notice is shown
            // unconditionally afterwards, so the only way it is skipped is if the service call
            // throws.
            ReviewActivityApplicationService activityAppService = new ReviewActivityApplicationService();

            DynamicObject dataEntity = this.getModel().getDataEntity();
            long activityId = dataEntity.getLong("id");

            activityAppService.refreshReviewObjectByActivityConfig(activityId);
            String tips = ResManager.loadKDString("获取范围下人员成功。", "ReviewActivityEdit_3",
                    "tdc-oatr-formplugin", new Object[0]);
            this.getView().showSuccessNotification(tips);
        }
        if (Objects.equals(ADVCONBARITEMAPORGADD, itemKey)) {
            MulBasedataEdit adminOrgHREdit = getControl("adminorgselect");
            MulBasedataProp property = (MulBasedataProp) adminOrgHREdit.getProperty();
            // The picker's property is marked required only while click() opens it, then set back
            // to false, so the multi-select field itself does not stay mandatory on the form.
            property.setMustInput(true);
            adminOrgHREdit.click();
            property.setMustInput(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Order matters: showRefreshVectorIfTemplateChange may show refreshtmp_vectorap, and
        // setAdminorgEnable runs later and hides it again for any status other than waiting to
        // start.
        super.afterBindData(e);
        // 是否显示多选框并打开
        this.setOpenBtnVisible();
        // 设置范围锁定蒙版
        this.setPersonScopeCtlStgLabelValue(this.getView(), this.getModel().getDataEntity().getString("personscopectlstg"));
        // 是否展示刷新向量
        this.showRefreshVectorIfTemplateChange();
        // 禁用范围字段过滤表格交互
        this.disablePersonScopeFilterGrid(this.getView());
        // 获取范围下人员按钮显示规则
        this.showGetObjByConfigLabel();
        // 设置审核计划字段可编辑性
        this.setReviewPlanEditable();
        // 设置审核年度字段可编辑性
        this.setReviewYearEditable();
        //设置行政组织是否可编辑
        this.setAdminorgEnable();
        // 从人才库下发维护实施对象人员范围
        this.presetPersonScopeFromTalentPool();
    }

    /**
     * 从人才库下发时，预设实施对象人员范围
     */
    private void presetPersonScopeFromTalentPool() {
        //仅新建状态生效
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // Presetting happens only on a new form; edited or viewed records keep the scope they
            // were saved with.
            return;
        }
        // 获取实施对象工号
        String empNumbersStr = (String) this.getView().getFormShowParameter().getCustomParam("empNumbers");
        if (HRStringUtils.isEmpty(empNumbersStr)) {
            return;
        }
        // The custom param carries a Base64-serialized list of employee numbers; an empty string
        // or an empty list leaves the scope untouched.
        List<String> empNumbers = (List<String>) SerializationUtils.deSerializeFromBase64(empNumbersStr);
        if (CollectionUtils.isEmpty(empNumbers)) {
            return;
        }
        // 组装范围过滤项
        String empNumberValues = empNumbers.stream()
                .map(num -> "{\"id\":\"" + UUID.randomUUID().toString().substring(0, 12) + "\",\"value\":\"" + num + "\"}")
                .collect(Collectors.joining(","));
        // Builds a single filter row on empnumber with compareType "17", whose value array holds
        // one entry per number, each with a random 12-character id. For numbers [N1, N2] the value
        // becomes [{"id":r1,"value":"N1"},{"id":r2,"value":"N2"}]. The param is then cleared so a
        // later rebind does not apply it twice.
        String filterJson = "{\"filterRow\":[{\"id\":\"" + UUID.randomUUID().toString().substring(0, 12) + "\","
                + "\"leftBracket\":\"\",\"compareType\":\"17\",\"fieldName\":\"empnumber\",\"rightBracket\":\"\","
                + "\"logic\":\"1\",\"value\":[" + empNumberValues + "],\"baseDataIds\":[],\"lock\":false}]}";
        // 设置范围过滤界面
        this.setFilterGridCondition(this.getView(), filterJson);
        // The tag is set to the same JSON the grid now shows; on save, beforeDoOperation rewrites
        // it from the grid anyway, so any edits made in the grid win.
        this.getModel().setValue("perscopefilter_tag", filterJson);
        // 清除从人才库带过来的员工工号信息
        this.getView().getFormShowParameter().setCustomParam("empNumbers", null);
        this.getView().cacheFormShowParameter();
    }


    /**
     * Any activity status other than waiting to start, including no status at all, locks the org
     * fields, template, dimension entry and its checkboxes, and hides their add, delete and
     * refresh controls.
     */
    private void setAdminorgEnable() {
        Object activityStatusObj = this.getModel().getValue("activitystatus");
        // A null or empty status value is compared as an empty string, which keeps the comparison
        // free of null checks.
        String activityStatus = HRObjectUtils.isEmpty(activityStatusObj) ? "" : activityStatusObj.toString();
        if(!HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), activityStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"adminorg", ENTRY_ADMINORGENTRY});
            this.getView().setVisible(Boolean.FALSE, new String[]{ADVCONBARITEMAPORGADD, ADVCONBARITEMAPORGDEL, "labelap5"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"activitytemplate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"refreshtmp_vectorap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"dimesionentry", "dimensionctlstg","checkboxfield1","checkboxfield2",
                    "checkboxfield3","checkboxfield4","checkboxfield5","checkboxfield6"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap3"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        ReviewPlansQueryService reviewPlansQueryService = new ReviewPlansQueryService();
        String name = evt.getProperty().getName();
        // Changing the org re-evaluates whether a plan may be chosen. Clearing the org clears the
        // plan. Otherwise the chosen plan is kept only if it still matches the new org.
        if (name.equals("adminorg")) {
            setReviewPlanEditable();
            DynamicObject adminorg = (DynamicObject) this.getModel().getValue(name);
            if (adminorg == null) {
                this.getModel().setValue("reviewplan", null);
            } else {
                DynamicObject reviewPlan = (DynamicObject) this.getModel().getValue("reviewplan");
                if (reviewPlan != null) {
                    long reviewPlanId = reviewPlan.getLong("id");
                    QFilter idFilter = new QFilter("id", "=", reviewPlanId);
                    long adminorgId = adminorg.getLong("id");
                    QFilter adminorgFilter = new QFilter("adminorgentry.adminorgvid", "=", adminorgId);
                    String structLongNumber = adminorg.getString("structlongnumber");
                    // Splitting the org's structure long number on "!" yields its segments; for
                    // example, "A!B!C" gives [A, B, C]. A plan matches if its org entry holds this
                    // exact org, or holds an org whose struct number is one of these segments with
                    // include-sub set to true.
                    String[] structNumbers = structLongNumber.split("!");
                    QFilter parentOrgFilter =
                            new QFilter("adminorgentry.adminorgincludesub", "=", true).and(
                                    "adminorgentry.adminorgvid.structnumber", "in", Arrays.asList(structNumbers));
                    adminorgFilter.or(parentOrgFilter);
                    // Both filters are applied together, so the check asks whether this particular
                    // plan id passes the org condition. The plan is cleared only when it does not.
                    boolean exists = reviewPlansQueryService.isExists(new QFilter[]{idFilter, adminorgFilter});
                    if (!exists) {
                        this.getModel().setValue("reviewplan", null);
                    }
                }
            }
        }
        // A plan change always resyncs the review year, whether the plan was chosen or cleared.
        if (name.equals("reviewplan")) {
            setReviewYearFromPlan();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        PermissionExternalService permissionExternalService = new PermissionExternalService();
        String propName = beforeF7SelectEvent.getProperty().getName();
        // Plan choices are limited to plans from the activity's create org. When an org is set,
        // they must also match it by the same exact-or-include-sub rule used in propertyChanged.
        if ("reviewplan".equals(propName)) {
            QFilter buQF = new QFilter("createorg", "=", this.getModel().getDataEntity().getLong("createorg.id"));
            DynamicObject adminorg = (DynamicObject) this.getModel().getValue("adminorg");
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(buQF);
            if( !HRObjectUtils.isEmpty(adminorg) ) {
                //获取管理组织value
                long adminorgId = adminorg.getLong("id");
                QFilter adminorgFilter = new QFilter("adminorgentry.adminorgvid", "=", adminorgId);
                String structLongNumber = adminorg.getString("structlongnumber");
                String[] structNumbers = structLongNumber.split("!");
                QFilter parentOrgFilter =
                        new QFilter("adminorgentry.adminorgincludesub", "=", true).and(
                                "adminorgentry.adminorgvid.structnumber", "in", Arrays.asList(structNumbers));
                adminorgFilter.or(parentOrgFilter);
                qFilters.add(adminorgFilter);
            }
            beforeF7SelectEvent.getCustomQFilters().addAll(qFilters);
        }
        // For the org picker: limit the list to orgs the user has permission for, store custom
        // params on this form, and preselect the orgs already in the entry.
        if (Objects.equals(FIELD_KEY_ADFFMINORGSELECT, propName)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> f7Filters = new ArrayList<>(10);
            //获取所有有权限的管理组织value
            AuthorizedOrgResult userAdminOrgs = permissionExternalService.getUserAdminOrgs(
                    "oatr_reviewobjcollistpop", PermItemName.QUERY.getId(), "adminorgvid", Maps.newHashMapWithExpectedSize(
                            0));
            // A user with permission for all orgs gets no id filter; otherwise only the returned
            // permitted org ids are offered.
            if (!userAdminOrgs.isHasAllOrgPerm()) {
                List<Long> hasPermOrgIds = userAdminOrgs.getHasPermOrgs();
                //设置可选择的管理组织
                f7Filters.add(new QFilter("id", "in", hasPermOrgIds));
            }
            beforeF7SelectEvent.getCustomQFilters().addAll(f7Filters);
            // The same fixed identifier passed to getUserAdminOrgs above is also stored here as
            // customHRPermItemId, next to the entity number and parent property key.
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "oatr_reviewactivity");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorgvid");
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", PermItemName.QUERY.getId());
            // Persists the modified show parameter so the custom params set just above are kept
            // for later requests of this page.
            this.getView().cacheFormShowParameter();

            DynamicObjectCollection adminOrgEntryDyCol =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
            // Each entry row's org id becomes a preselected row, so reopening the picker shows the
            // current entry contents already ticked.
            for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
                DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject(ENTRY_FIELD_ADMINORGVID);
                orgIdList.add(dynamicObject.getLong("id"));
            }
            formShowParameter.setSelectedRows(orgIdList.toArray());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the Save operation is checked here; all other operations pass straight through.
        if (source instanceof Save) {
            // Only on the oatr_colreviewactivity form is a manager-item permission check run. Its
            // callback cancels the save and asks the user to reload, and returning early then
            // skips both the scope copy and the entry check.
            if("oatr_colreviewactivity".equals(this.getView().getFormShowParameter().getFormId())) {
                boolean hasManagerItem = ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.BASE_INFO, getModel().getDataEntity().getPkValue(),
                        ignore -> {
                            args.setCancel(true);
                            getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityEdit_10",
                                    "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                        });
                if (!hasManagerItem) {
                    return;
                }
            }
            // The grid's current condition is copied into the model before the save runs, so the
            // saved record and afterDoOperation read the scope the user actually sees.
            String filterStr = getFilterConditionStr(this.getView());
            this.getModel().setValue("perscopefilter_tag", filterStr);

            DynamicObjectCollection adminorgEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            // An empty admin-org entry cancels the save with a tip; the scope tag has already been
            // written to the model by then.
            if (HRCollUtil.isEmpty(adminorgEntry)) {
                String tips = ResManager.loadKDString("请按要求填写“适用组织范围”。", "ReviewActivityEdit_11",
                        "tdc-oatr-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ReviewActivityApplicationService activityAppService = new ReviewActivityApplicationService();
        ReviewActivityFormService activityFormService = new ReviewActivityFormService();
        Object source = afterDoOperationEventArgs.getSource();

        DynamicObject dataEntity = getModel().getDataEntity();

        // Runs only after a successful Save. It refreshes the visibility of the get-objects item,
        // then picks between two paths based on whether the saved scope JSON produces a query
        // filter.
        if (source instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showGetObjByConfigLabel();
            //查询实施对象
            String filterJson = dataEntity.getString("perscopefilter_tag");
            QFilter personScopeQFilter = activityAppService.getPersonScopeQFilter(filterJson);
            // A usable scope starts the background generation job. No usable scope deletes the
            // activity's objects that have not joined, so nothing generated earlier is left
            // behind.
            if (personScopeQFilter != null) {
                dispatch();
            } else {
                long activityId = dataEntity.getLong("id");
                activityAppService.deleteNotJoinedObj(activityId);
            }
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        long activityId = dataEntity.getLong("id");
        // The three open operations share one path. An id of 0 means there is no saved record to
        // open, so nothing happens.
        switch (operateKey){
            case "openreviewgroup":
            case "openreviewprocess":
            case "opencalibratesession":
                if(activityId == 0L){
                    return;
                }
                String entityId = getView().getEntityId();
                // 校验权限并打开对应页面
                activityFormService.checkPermAndShowView(operateKey, activityId, entityId, this);
                String formId = getView().getFormShowParameter().getFormId();
                // If the form's base-data configuration requires audit, status is left unchanged.
                // Otherwise, for a common-type record and a successful operation, status is set to
                // "A".
                boolean audit = isNeedAudit(formId);
                if (audit) {
                    return;
                }
                if (isCommonType()) {
                    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                    if (operationResult.isSuccess()) {
                        getModel().setValue("status","A");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entities that do not inherit the history-model template always count as common. History
     * entities count only when they are the current version and their data status is temp or
     * empty.
     */
    private boolean isCommonType() {
        boolean inheritHisModelTemplate = HisModelServiceHelper.isInheritHisModelTemplate(
                getModel().getDataEntity().getDataEntityType().getName());
        if (inheritHisModelTemplate) {
            Boolean isCurrentVersion = (Boolean) getModel().getValue("iscurrentversion");
            String dataStatus = (String) getModel().getValue("datastatus");
            return isCurrentVersion && (HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus()) || HRStringUtils.isEmpty(dataStatus));
        }
        return true;
    }

    /**
     * Reads the auditcheck flag from the form's base-data configuration for the given form id.
     */
    private boolean isNeedAudit(String formId) {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
        return (Boolean) status.get("auditcheck");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // Reacts only to the close of the generation job form. The cache key is removed only when
        // the job reports taskend "true", so closing an unfinished job still blocks a new
        // dispatch.
        if(HRStringUtils.equals(actionId, "GenReviewObjectTask")) {
            Object returnDataString = closedCallBackEvent.getReturnData();
            if (returnDataString == null) {
                return;
            }
            Map<String, String> returnData = (Map<String, String>) returnDataString;
            String taskEnd = returnData.get("taskend");
            if (HRStringUtils.equals(taskEnd, "true")) {
                this.getPageCache().remove("genReviewObjectTaskId");
            }
        }
    }

    /**
     * Starts a realtime job that generates review objects, unless this page already holds a
     * running job's id in its cache.
     */
    private void dispatch() {
        String genReviewObjectTaskId = getPageCache().get("genReviewObjectTaskId");
        // A stored task id means an earlier job has not reported its end yet, so a second save
        // does not start another one.
        if(!HRStringUtils.isEmpty(genReviewObjectTaskId)) {
            log.info("ReviewActivityEdit.dispatch: the task is in process");
            return;
        }

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("oatr");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByLang(Lang.get());
        String number = this.getModel().getDataEntity().getString("number");
        jobInfo.setName(ResManager.loadKDString("获取范围下盘点人员_{0}",
                "ReviewActivityEdit_8", "tdc-oatr-formplugin", new Object[]{number}));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.tdc.oatr.bussiness.task.GenReviewObjectTask");
        Map<String, Object> params = new HashMap<>();
        // The job receives the whole activity, taken from getDataEntity(true) and serialized to
        // Base64, under the key reviewActivity.
        params.put("reviewActivity", SerializationUtils.serializeToBase64(this.getModel().getDataEntity(true)));
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The job form may move to the background. Its close callback uses the action id that
        // closedCallBack listens for, which is what releases the cache key.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName("kd.tdc.oatr.bussiness.task.ScheduleTaskClick");
        jobFormInfo.setCloseCallBack(new CloseCallBack(this,"GenReviewObjectTask"));

        JobForm.dispatch(jobFormInfo, this.getView());

        String jobInfoId = jobInfo.getId();
        // The id is stored only after dispatch returns, so an exception during dispatch leaves the
        // guard unset and a later save can try again.
        this.getPageCache().put("genReviewObjectTaskId", jobInfoId);
    }

    /**
     * 是否显示获取范围下人员按钮
     *
     */
    private void showGetObjByConfigLabel() {
        // The get-objects item is hidden in view status and when the scope tag is blank. Otherwise
        // it is shown only if the scope JSON parses into a non-null query filter.
        ReviewActivityApplicationService activityAppService = new ReviewActivityApplicationService();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, GETOBJBYCONFIG_LABEL);
            return;
        }
        String filterJson = this.getModel().getDataEntity().getString("perscopefilter_tag");

        if (StringUtils.isBlank(filterJson)) {
            this.getView().setVisible(Boolean.FALSE, GETOBJBYCONFIG_LABEL);
            return;
        }
        QFilter personScopeQFilter = activityAppService.getPersonScopeQFilter(filterJson);
        this.getView().setVisible(personScopeQFilter != null, GETOBJBYCONFIG_LABEL);
    }

    /**
     * 是否显示多选框并打开
     *
     */
    private void setOpenBtnVisible() {
        // A waiting-to-start activity hides the process and calibration buttons. Then every button
        // the user lacks page permission for is hidden, and the dropdown is hidden when all three
        // are.
        ReviewActivityFormService activityFormService = new ReviewActivityFormService();
        Object activityStatusObj = this.getModel().getValue("activitystatus");
        String activityStatus = HRObjectUtils.isEmpty(activityStatusObj) ? "" : activityStatusObj.toString();

        if(HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), activityStatus) ){
            this.getView().setVisible(Boolean.FALSE, new String[]{"openreviewprocess", "opencalibratesession"});
        }

        // 隐藏多选下拉
        List<String> btnList = Lists.newArrayList("openreviewgroup", "openreviewprocess", "opencalibratesession");
        int hideBtnNum = 0;
        for(String btn : btnList) {
            if(activityFormService.isHideBtnByPagePerm(btn)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{btn});
                hideBtnNum++;
            }
        }
        // hideBtnNum counts only permission-based hides, so buttons hidden by status above do not
        // count toward hiding openinfopage.
        if(hideBtnNum == 3) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"openinfopage"});
        }
    }

    /**
     * 是否展示刷新向量
     *
     */
    private void showRefreshVectorIfTemplateChange() {
        // A saved activity that has already ended never shows the refresh control. Any other
        // activity shows it only when the template has changed.
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity.getDataEntityState().getFromDatabase()) {
            ReviewActivityQueryService service = new ReviewActivityQueryService();
            boolean activityEnd = service.getReviewActivityEnd(this.getModel().getDataEntity().getPkValue());
            if (activityEnd) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"refreshtmp_vectorap"});
                return;
            }
        }
        boolean templateChange = isTemplateChange();
        this.getView().setVisible(templateChange, new String[]{"refreshtmp_vectorap"});
    }

    /**
     * Compares the template's contentchangetime with the copy stored on the activity. With no
     * template the result is false; a null template time counts as changed. For example, template
     * 10:05 against activity 10:00 gives true.
     */
    private boolean isTemplateChange() {
        boolean templateChange = false;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject("activitytemplate");
        if (dynamicObject != null) {
            Date date = dynamicObject.getDate("contentchangetime");
            Date activityDate = dataEntity.getDate("contentchangetime");
            if (date == null || !date.equals(activityDate)) {
                templateChange = true;
            }
        }
        return templateChange;
    }

    @Override
    public String getFilterGridControlKey() {
        // Key of the person-scope filter grid used by the grid helpers that read and write the
        // scope condition.
        return "reviewperscopefilter";
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Before closing, these scope, template-time and status properties are passed to
        // setBizChanged. selectstatus is added only when no template is set.
        FormBizChangeUtils.setBizChanged(getModel().getDataEntity(true),new String[]{"perscopefilter","perscopefilter_tag","contentchangetime","personscopectlstg","characteristic","enablestatus","lockstatus"});
        if (!Objects.nonNull(getModel().getValue("activitytemplate"))) {
            FormBizChangeUtils.setBizChanged(getModel().getDataEntity(true),new String[]{"selectstatus"});
        }

    }

    /**
     * A plan can be chosen only once an admin org is set; beforeF7Select and propertyChanged both
     * depend on that org.
     */
    private void setReviewPlanEditable() {
        DynamicObject adminOrg = (DynamicObject) this.getModel().getValue("adminorg");
        this.getView().setEnable(!HRObjectUtils.isEmpty(adminOrg), "reviewplan");
    }

    /**
     * Choosing a plan copies its review year and locks the field. Clearing the plan empties the
     * year and unlocks it for manual entry.
     */
    private void setReviewYearFromPlan() {
        DynamicObject reviewPlan = (DynamicObject) this.getModel().getValue("reviewplan");
        if (reviewPlan != null) {
            Date reviewYear = reviewPlan.getDate("reviewyear");
            this.getModel().setValue("reviewyear", reviewYear);
            this.getView().setEnable(false, "reviewyear");
        } else {
            this.getModel().setValue("reviewyear", null);
            this.getView().setEnable(true, "reviewyear");
        }
    }

    /**
     * Used at bind time: it only sets editability from the plan and leaves the stored year value
     * untouched.
     */
    private void setReviewYearEditable() {
        DynamicObject reviewPlan = (DynamicObject) this.getModel().getValue("reviewplan");
        this.getView().setEnable(HRObjectUtils.isEmpty(reviewPlan), "reviewyear");
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only the org picker triggers an entry sync; other F7 fields that use this listener are
        // ignored here.
        Control source = (Control)afterF7SelectEvent.getSource();
        String key = source.getKey();
        if( Objects.equals(FIELD_KEY_ADFFMINORGSELECT, key) ){
            updateEntry(ENTRY_ADMINORGENTRY, ENTRY_FIELD_ADMINORGVID, key);
        }
    }

    /**
     * 手工赋值分录
     */
    private void updateEntry(String entry, String field, String selectF7Name) {
        // Syncs the entry to the picker's fbasedataid values. An empty entry is rebuilt in picker
        // order. Otherwise rows whose org was deselected are deleted, and newly picked orgs are
        // appended.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity(entry);

        DynamicObjectCollection adminOrgEntryDyCol =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(selectF7Name);
        List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
        for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
            DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject("fbasedataid");
            orgIdList.add(dynamicObject.getLong("id"));
        }
        // 处理1.分录无值
        if (CollectionUtils.isEmpty(entityEntity)) {
            // The rows are filled inside beginInit/endInit, so the per-row setValue calls run in
            // init mode. The view is then refreshed and the model marked changed so the edit
            // counts as unsaved.
            model.deleteEntryData(entry);
            int newEntryRowCount = adminOrgEntryDyCol.size();
            if (newEntryRowCount > 0) {
                // 新增条数
                int[] newEntryRow = model.batchCreateNewEntryRow(entry, newEntryRowCount);
                model.beginInit();
                for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                    DynamicObject adminOrg = adminOrgEntryDyCol.get(i).getDynamicObject("fbasedataid");
                    model.setValue(field, adminOrg, newEntryRow[i]);
                }
                model.endInit();
                this.getView().updateView(entry);
                model.setDataChanged(Boolean.TRUE);
            }
        } else {
            // 2.有值
            // 删除分录中不在跨组织列表中的数据
            List<Integer> deleteIndex = new ArrayList<>(10);
            // Collects the indexes of rows whose org is no longer picked. Rows with no org are
            // kept, because of the null check.
            for (int i = 0; i < entityEntity.size(); i++) {
                DynamicObject entryDyn = (DynamicObject)entityEntity.get(i);
                DynamicObject entryOrg = entryDyn.getDynamicObject(field);
                if (null != entryOrg && !orgIdList.contains(entryOrg.getLong("id"))) {
                    deleteIndex.add(i);
                }
            }
            int[] delIntArrays = deleteIndex.stream().mapToInt(idx -> idx.intValue()).toArray();
            model.deleteEntryRows(entry, delIntArrays);
            // 判断分录是否为空
            if (entityEntity.size() == 0) {
                // If every row was removed, the entry is rebuilt from the picker exactly as in the
                // empty-entry case.
                model.deleteEntryData(entry);
                // 重新建明细
                int newEntryRowCount = adminOrgEntryDyCol.size();
                if (newEntryRowCount > 0) {
                    // 新增条数
                    int[] newEntryRow = model.batchCreateNewEntryRow(entry, newEntryRowCount);
                    model.beginInit();
                    for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                        DynamicObject adminOrg = adminOrgEntryDyCol.get(i).getDynamicObject("fbasedataid");
                        model.setValue(field, adminOrg, newEntryRow[i]);
                    }
                    model.endInit();
                    this.getView().updateView(entry);
                    model.setDataChanged(Boolean.TRUE);
                }
            } else {
                // Appends only orgs missing from the entry. For example, entry [1, 2] with picker
                // [2, 3]: row 1 was deleted above, leaving [2], and [3] is appended, giving [2,
                // 3].
                List<Long> entryOrgIdList = (List<Long>)entityEntity.stream()
                        .map(entryRow -> entryRow.getDynamicObject(field).getLong("id")).collect(Collectors.toList());
                List<Long> newOrgIdList = new ArrayList<>(orgIdList);
                newOrgIdList.removeAll(entryOrgIdList);
                // 添加分录中没有的行政组织
                if (HRCollUtil.isNotEmpty(newOrgIdList)) {
                    int newEntryRowCount = newOrgIdList.size();
                    int[] newEntryRow = model.batchCreateNewEntryRow(entry, newEntryRowCount);
                    for (int i = 0; i < newEntryRowCount; i++) {
                        Long adminOrgId = newOrgIdList.get(i);
                        // Appended rows are set by org id rather than by object, and outside init
                        // mode, unlike the rebuild paths.
                        model.setValue(field, adminOrgId, newEntryRow[i]);
                    }
                }
                // The entry cache is refreshed before the view redraw, so the grid shows the rows
                // as they are after the deletions and additions.
                model.updateEntryCache(entityEntity);
                this.getView().updateView(entry);
            }
        }
    }

}
