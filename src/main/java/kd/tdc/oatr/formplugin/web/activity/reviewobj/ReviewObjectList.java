/*
 * Drives the list of review objects for one review activity. It narrows the rows to the groups,
 * activity and permitted organizations named in the form's custom parameters, trims filter and
 * list columns by how the page was opened, and shows or hides toolbar buttons by activity status.
 * Before each operation, beforeDoOperation rechecks that the activity still exists, the
 * collaborator and data permissions, stale selections and the activity configuration, and then
 * cancels, opens a dialog or hands off to a form service. Dialogs opened here report back through
 * closedCallBack, keyed by action id, which saves pool or echelon recommendations and refreshes
 * the billlistap list. The custom parameters activityId, groupId, nodeId, openKey and
 * collaboration_flag are read throughout, and correctSelectIds is written in beforeDoOperation and
 * read back in afterDoOperation.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.CalcPercentPositionFormService;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewObjectStartSuperEvalFormService;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewObjectUrgeEvalFormService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * The helpers reviewObjListOpCheckCollaboratorPerm, getActivityLongId and setOptionParam called
 * below are not declared here, so they come from the superclass or from
 * ReviewActivityDetailCommon.
 */
public final class ReviewObjectList extends HRCoreBaseList implements ReviewActivityDetailCommon {

    /**
     * These helpers are static, each bound to one entity number, and shared by every instance of
     * the plugin. Every query builds its own filters, so no per-view state is kept in them.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper REVIEWOBJECT_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper ACTIVITYHELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final Log LOG = LogFactory.getLog(ReviewObjectList.class);
    /**
     * One key serves three roles: a toolbar item hidden in setButtonVisible, an operation key in
     * beforeDoOperation and afterDoOperation, and one of the two action ids accepted in
     * closedCallBack.
     */
    private static final String CALC_PERCENT_POSITION_KEY = "calcpercentposition";

    /**
     * Every toolbar key this list manages. setButtonVisible hides all of them at once when the
     * activity status is END or STOP.
     */
    private static final String[] tblArray =
        {"addreviewobj", "importobjdata", "deleteobj", "tblterminate", "changegroup", "changeevaluator",
            "inviteempfilleval", "invitesuperiorfilleval", "tblimportdim", "tblexport", "joinreviewobj",
            "bartalentpool", "bartalentechelon", "startsupereval", "urge", "superevalresult", "baritemap2", CALC_PERCENT_POSITION_KEY};
    /* 仅进行中可操作的按钮 */
    private static final String[] tblGoingOnlyArray =
        {"startsupereval", "changeevaluator", "tblimportdim", "urge", "superevalresult", CALC_PERCENT_POSITION_KEY};
    /* 未加入，不可操作按钮  */
    private static final String[] tblJoinArray =
        {"addreviewobj", "importobjdata", "deleteobj", "tblterminate", "changegroup", "changeevaluator",
            "inviteempfilleval", "bartalentpool", "bartalentechelon", "invitesuperiorfilleval", "tblimportdim", "tblexport"};
    /* 从盘点对象页打开时，不可操作按钮  */
    private static final String[] tblGroupArray =
        {"addreviewobj", "importobjdata", "deleteobj"};
    /* 从分组打开时，不可操作按钮 */
    private static final String[] tblProcessArray =
        {"tblterminate", "changeevaluator", "inviteempfilleval", "bartalentpool", "bartalentechelon",
            "invitesuperiorfilleval", "tblimportdim", "startsupereval", "urge", "superevalresult", "baritemap2", CALC_PERCENT_POSITION_KEY};

    /**
     * Builds the row filter in three layers: group membership, then the activity, then the
     * permitted organizations of the current user. A missing activity stops after the first layer.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are added first, so the removeIf below can strip a reviewstatus filter
        // that the base class or the filter scheme put in.
        super.setFilter(setFilterEvent);
        final PermissionExternalService permissionExternalService = new PermissionExternalService();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> groupIdList = (List<Long>)parameter.getCustomParam("groupId");
        String nodeId = (String)parameter.getCustomParam("nodeId");
        // In the notjoin node the status filter is dropped and the groups are forced to the single
        // id 0. So only objects whose reviewgroup is 0 are listed, whatever groupId was passed.
        // For example, groupId [11, 12] becomes [0].
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            setFilterEvent.getQFilters().removeIf(filter -> HRStringUtils.equals(filter.getProperty(), "reviewstatus"));
            groupIdList = Lists.newArrayList(0L);
        }
        // This filter is added before the activity check, so it applies even when activityId is
        // missing.
        QFilter groupIdListQF = new QFilter("reviewgroup.id", "in", groupIdList);
        setFilterEvent.getQFilters().add(groupIdListQF);

        Long activityId = (Long)parameter.getCustomParam("activityId");
        LOG.info("ReviewObjectList setFilter activityId:{}", activityId);
        // With no activity id, or an id of zero, neither the activity filter nor the permission
        // filter is added.
        if (activityId == null || activityId == 0L) {
            return;
        }

        QFilter activityIdQF = new QFilter("reviewactivity.id", "=", activityId);
        setFilterEvent.getQFilters().add(activityIdQF);

        // Asks the external service which organizations may see oatr_reviewobject under this
        // permission item. When the user holds every organization, no further restriction is
        // needed.
        HasPermOrgResult permOrgResult = permissionExternalService.getAllPermOrgs("oatr_reviewobject", "47150e89000000ac");
        if (permOrgResult.hasAllOrgPerm()) {
            return;
        }
        List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
        // Otherwise rows are kept only when the talent file's organization is in the permitted
        // list.
        setFilterEvent.getQFilters().add(new QFilter("talentfile.org", "in", hasPermOrgs));
    }

    /**
     * Adjusts the filter panel to match the rows that setFilter allows. It edits columns by
     * position and by field name, limits the company and admin-org options to values present in
     * the queried objects, and on group pages drops the termination and superior-evaluator scheme
     * columns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base class fills the column lists first. Every later edit mutates those lists in
        // place, so it depends on the column order the form configures.
        super.filterContainerInit(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> groupIdList = (List<Long>)parameter.getCustomParam("groupId");
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // With no group ids, the first common column and the scheme column at index 2 are removed
        // by position.
        if (CollectionUtils.isEmpty(groupIdList)) {
            commonFilterColumns.remove(0);
            schemeFilterColumns.remove(2);
            // 盘点状态只保留第一个可选项
            SchemeFilterColumn reviewStatusFilterColumn = (SchemeFilterColumn)schemeFilterColumns.get(2);
            List<ComboItem> comboItems = reviewStatusFilterColumn.getComboItems();
            reviewStatusFilterColumn.setComboItems(Lists.newArrayList(comboItems.get(0)));
        } else {
            // 默认选中待启动、进行中-未校准、进行中-已校准、已结束
            commonFilterColumns.get(0).setDefaultValues(
                new Object[] {ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.GOING_UNCHECK.getCode(),
                    ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode()});
            // In this branch nothing has been removed yet, so index 0 is still the same status
            // column that just got its default values.
            List<ComboItem> comboItems = ((CommonFilterColumn)commonFilterColumns.get(0)).getComboItems();
            // The list returned by getComboItems is edited in place, so the first option
            // disappears from the column itself.
            comboItems.remove(0); // 删除第一个选项
            // No scheme column was removed in this branch, so the column at index 3 is the
            // reviewstatus column. Its first option is dropped in place.
            SchemeFilterColumn reviewStatusFilterColumn = (SchemeFilterColumn)schemeFilterColumns.get(3);
            reviewStatusFilterColumn.getComboItems().remove(0); // reviewstatus
        }

        // 筛选项中的公司、行政组织取自当前盘点对象
        Set<ComboItem> comOrgComboItems = Sets.newHashSetWithExpectedSize(16);
        Set<ComboItem> adminOrgComboItems = Sets.newHashSetWithExpectedSize(16);
        String nodeId = (String)parameter.getCustomParam("nodeId");
        // The same notjoin substitution as in setFilter, so the options come from exactly the rows
        // the list shows.
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            groupIdList = Lists.newArrayList(0L);
        }
        QFilter groupIdListQF = new QFilter("reviewgroup.id", "in", groupIdList);
        Long activityId = (Long)parameter.getCustomParam("activityId"); // 盘点活动ID
        LOG.info("ReviewObjectList filterContainerInit activityId:{}", activityId);
        // This return also skips the openKey block at the end of the method, so without an
        // activity the termination scheme columns are kept even on group pages.
        if (activityId == null || activityId == 0L) {
            return;
        }
        QFilter activityIdQF = new QFilter("reviewactivity.id", "=", activityId);
        // 根据分组ID，盘点活动ID，查找盘点对象集合
        DynamicObject[] reviewObjects =
            REVIEWOBJECT_REPOSITORY.query("company,adminorg", new QFilter[] {groupIdListQF, activityIdQF});
        // 从盘点对象中取得公司和行政组织的ComboItem
        for (DynamicObject reviewObject : reviewObjects) {
            ComboItem comOrgComboItem = new ComboItem();
            DynamicObject company = reviewObject.getDynamicObject("company");
            // An object with an empty company adds nothing to the company set. An empty admin org
            // is handled the same way below.
            if (!HRObjectUtils.isEmpty(company)) {
                comOrgComboItem.setCaption(new LocaleString(reviewObject.getString("company.name")));
                comOrgComboItem.setValue(reviewObject.getString("company.id"));
                comOrgComboItem.setDisable(false);
                comOrgComboItem.setItemVisible(true);
                comOrgComboItems.add(comOrgComboItem);
            }
            ComboItem adminOrgComboItem = new ComboItem();
            DynamicObject adminorg = reviewObject.getDynamicObject("adminorg");
            if (!HRObjectUtils.isEmpty(adminorg)) {
                adminOrgComboItem.setCaption(new LocaleString(reviewObject.getString("adminorg.name")));
                adminOrgComboItem.setValue(reviewObject.getString("adminorg.id"));
                adminOrgComboItem.setDisable(false);
                adminOrgComboItem.setItemVisible(true);
                adminOrgComboItems.add(adminOrgComboItem);
            }
        }
        // 将comOrgComboItems和adminOrgComboItems加载到对应的筛选条件中
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (HRStringUtils.equals("company.name", filterColumn.getFieldName())) {
                ((CommonBaseDataFilterColumn)filterColumn).setComboItems(Lists.newArrayList(comOrgComboItems));
            } else if (HRStringUtils.equals("adminorg.name", filterColumn.getFieldName())) {
                ((CommonBaseDataFilterColumn)filterColumn).setComboItems(Lists.newArrayList(adminOrgComboItems));
            }
        }
        //分组列表进入，去掉终止字段
        String openKey = (String)parameter.getCustomParam("openKey");
        // Applies when the list was opened from either the group list or the collaborative group
        // list.
        if (HRStringUtils.equals(openKey, "oatr_reviewgroup") || HRStringUtils.equals(openKey, "oatr_colreviewgroup")) {
            List<String> removeKeys = new ArrayList<>(10);
            removeKeys.add("termreviewreson");
            removeKeys.add("termreviewrsndesc");
            removeKeys.add("superevalemp");
            List<FilterColumn> filterColumns = args.getSchemeFilterColumns();
            // Uses a substring match on the field name. For example, a column named
            // termreviewreson.name contains termreviewreson and is removed, and so is any other
            // column whose name contains one of the three keys.
            filterColumns.removeIf(filterColumn -> {
                String fieldName = filterColumn.getFieldName();
                for (String removeKey : removeKeys) {
                    if (fieldName.contains(removeKey)) {
                        return true;
                    }
                }
                return false;
            });
        }
    }

    /**
     * Hides columns before the list is built. It applies when no group ids were passed or the page
     * was opened from a group list, which is a wider condition than the openKey check in
     * filterContainerInit.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> groupIdList = (List<Long>)parameter.getCustomParam("groupId");
        String openPage = (String)parameter.getCustomParam("openKey");
        // 未分组或从分组列表打开时，隐藏以下列
        if (CollectionUtils.isEmpty(groupIdList) || HRStringUtils.equals(openPage, "oatr_reviewgroup")
            || HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
            // 不显示错误信息、分组、终止原因、终止原因描述、上级评估人
            IListColumn errorMsgContent = args.getListColumn("errormsg");
            IListColumn reviewGroup = args.getListColumn("reviewgroup.name");
            IListColumn termReviewReson = args.getListColumn("termreviewreson.name");
            IListColumn termReviewRsnDesc = args.getListColumn("termreviewrsndesc");
            IListColumn superEval = args.getListColumn("superevalemp.name");

            List<IListColumn> columns = args.getListColumns();
            columns.remove(errorMsgContent);
            columns.remove(reviewGroup);
            columns.remove(termReviewReson);
            columns.remove(termReviewRsnDesc);
            columns.remove(superEval);

            List<DynamicTextListColumn> dynamicTextListColumns = args.getDynamicTextListColumns();
            // The dynamic text columns for employee and superior evaluation are kept in the list
            // but given visibility 0, unlike the fixed columns above, which are removed.
            dynamicTextListColumns.forEach(dynamicTextListColumn -> {
                if ("employeeeval".equals(dynamicTextListColumn.getKey())
                    || "superioreval".equals(dynamicTextListColumn.getKey())) {
                    dynamicTextListColumn.setVisible(0);
                }
            });

            // 以下列分组隐藏
            List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();
            List<String> removeGroupKey = new ArrayList<>(10);
            removeGroupKey.add("calibratefinal");
            removeGroupKey.add("calibrateresult");
            removeGroupKey.add("calibrateresultbefore");
            removeGroupKey.add("associateeval");
            removeGroupKey.add("devidea");
            // Whole column groups are removed by key, together with every column inside them.
            listGroupColumns.removeIf(groupColumn -> removeGroupKey.contains(groupColumn.getKey()));
        }
    }

    /**
     * Button visibility is recomputed after every data bind, so it follows the activity status as
     * currently stored, not as it was when the page opened.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setButtonVisible();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (!reviewObjListOpCheckCollaboratorPerm(this.getView(), itemKey)) {
            evt.setCancel(true);
        }
    }

    /**
     * Runs checks in a fixed order, and each failing check cancels and returns, which skips every
     * later check. The order is: the activity still exists, collaborator permission for delete or
     * terminate, data permission for delete, selections moved out of their group, the
     * recommendation configuration, the per-operation handling in the switch, and finally the
     * previewmap status check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        OperateOption option = operate.getOption();
        String operateKey = operate.getOperateKey();
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long)parameter.getCustomParam("activityId"); // 盘点活动ID
        // Reads only the activity status from storage. A null result means the activity was
        // removed, so every operation is cancelled with a refresh hint.
        DynamicObject actDynamicObject = ACTIVITYHELPER.queryOriginalOne("activitystatus", activityId);
        if (actDynamicObject == null) {
            args.setCancel(true);
            String msg = kd.bos.dataentity.resource.ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewObjectList_4", "tdc-oatr-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        String activityStatus = actDynamicObject.getString("activitystatus");

        /* 协作时，点击删除，终止时，防止误操作，二次校验是否有权限 */
        String collaborationFlag = (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // In collaboration mode, delete and terminate are checked again against the groups the
        // current user still actively collaborates on.
        if (HRStringUtils.equals("1", collaborationFlag)
            && (HRStringUtils.equals("delete", operateKey) || HRStringUtils.equals("terminate", operateKey))) {
            Long actId = getActivityLongId(this.getView());
            final long currUserId = RequestContext.get().getCurrUserId();
            // These filters match groups in this activity where the current user appears as a
            // collaborator with colstatus 1.
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", currUserId);
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            QFilter activityQF = new QFilter("reviewactivity.id", "=", actId);
            DynamicObject[] reviewObjects = REVIEWOBJECT_REPOSITORY.query("reviewgroup",
                new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            // Holds the distinct group ids of the selected objects. For example, five rows spread
            // over groups 11 and 12 give a set of size 2. If the user is still an active
            // collaborator only on group 11, the query returns one group, the sizes differ, and
            // the operation is cancelled.
            Set<Long> reviewGroupIdSet = Arrays.stream(reviewObjects)
                .map(reviewObject -> reviewObject.getLong("reviewgroup.id")).collect(Collectors.toSet());
            QFilter idQF = new QFilter("id", "in", reviewGroupIdSet);

            DynamicObject[] reviewGroups = REVIEWGROUP_REPOSITORY.query("id",
                new QFilter[] {userQFilter, statusQFilter, activityQF, idQF});
            if (reviewGroupIdSet.size() != reviewGroups.length) { // 发生了变更，提示不可指定操作
                this.getView()
                    .showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                        "ReviewObjectList_9", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                args.setCancel(true);
                return;
            }
        }

        /* 删除操作，防止误操作，二次校验是否有数据权限 */
        if (HRStringUtils.equals("delete", operateKey)) {
            // The operation option is filled before delete runs. The same helper is called for the
            // percent-position case below.
            setOptionParam(this.getView(), option);

            // 数据权限二次校验
            String entityNum = "oatr_reviewactivity";
            // Collaboration mode checks permission on the collaborative activity entity instead of
            // the activity entity.
            if (HRStringUtils.equals(
                (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag"), "1")) {
                entityNum = "oatr_colreviewactivity";
            }
            String permit = "47150e89000000ac"; // 权限项编码

            String checkRightAppId = parameter.getCheckRightAppId();
            String appId;
            // When the form carries no check-right app number, a fixed app id is used. The same
            // fallback appears in showFormRecommendTalent.
            if (HRStringUtils.isEmpty(checkRightAppId)) {
                appId = "32J2T2KEXE6T";
            } else {
                appId = BizAppServiceHelp.getAppIdByAppNumber(checkRightAppId);
            }
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34", appId, entityNum, permit);
            // Users with all-organization permission skip the check. Otherwise the activity's
            // creating organization must be among the permitted ones.
            if (!result.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                DynamicObject activity =
                    ACTIVITYHELPER.queryOne("createorg.id", new QFilter[]{new QFilter("id", "=", activityId)});
                // If the activity cannot be found here, this check lets delete continue.
                if (activity != null && !hasPermOrgs.contains(activity.getLong("createorg.id"))) {
                    this.getView().showConfirm(
                        kd.bos.dataentity.resource.ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                            "ReviewObjectList_10", "tdc-oatr-formplugin", new Object[0]),
                        MessageBoxOptions.None);
                    args.setCancel(true);
                    return;
                }
            }
        }

        // 以下操作若所选数据均已移出分组，则提示数据已不存在
        Set<String> operateKeys =
            Sets.newHashSet("delete", "terminate", "donothing_changegroup", "donothing_changeevaluator",
                "donothing_inviteempfilleval", "donothing_invitesuperiorfilleval");
        String nodeId = (String)parameter.getCustomParam("nodeId");
        // Reloads the selected rows with their group and status. The result feeds the id map used
        // by the recommendation checks and the group ids passed to the terminate dialog.
        DynamicObject[] reviewObjects =
            REVIEWOBJECT_REPOSITORY.query("reviewgroup,reviewstatus",
            new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        int i = 0;
        Map<Long, DynamicObject> reviewObjectOfIds = Maps.newHashMapWithExpectedSize(reviewObjects.length);
        for (DynamicObject reviewObject : reviewObjects) {
            if (reviewObject == null) {
                continue;
            }
            reviewObjectOfIds.put(reviewObject.getLong("id"), reviewObject);
            // Outside the notjoin node, a row whose group id is now 0 has been moved out of its
            // group since the list loaded, and the counter tracks how many.
            if (operateKeys.contains(operateKey) && !HRStringUtils.equals(nodeId, "notjoin")
                && HRStringUtils.equals(reviewObject.getLong("reviewgroup.id") + "", "0")) {
                i++;
            }
        }
        // Cancels only when every selected row was moved out. For example, with three rows all
        // moved, i is 3 and the operation stops. With two of three moved, it continues. Rows
        // deleted outright are not returned by the query and are not counted. The check i > 0
        // stops an empty selection from matching.
        if (operateKeys.contains(operateKey) && selectedRows.size() == i && i > 0) {
            this.getView().showErrorNotification(
                kd.bos.dataentity.resource.ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewObjectList_4",
                    "tdc-oatr-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Recommending to the pool requires the activity's comprehensiveeval text to contain the
        // reserve value. If the activity row cannot be read, the configuration check is skipped.
        if (HRStringUtils.equals("recommendtalent", operateKey)) {
            DynamicObject actForReserve = ACTIVITYHELPER.queryOne("comprehensiveeval", new QFilter[] {new QFilter("id", "=", activityId)});
            if (actForReserve != null) {
                String comprehensiveEval = actForReserve.getString("comprehensiveeval");
                boolean hasRecommendReserve = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue());
                if (!hasRecommendReserve) {
                    this.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("盘点活动未配置“推荐至储备池”，无法操作。", "ReviewObjectList_22", "tdc-oatr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            String opName = kd.bos.dataentity.resource.ResManager.loadKDString("推荐至储备池", "ReviewObjectList_17", "tdc-oatr-formplugin", new Object[0]);
            // Rows missing from the id map are not reported here. Any status other than the two
            // going statuses counts as terminated.
            if (hasTerminatedReviewObject(selectedRows, reviewObjectOfIds, opName)) {
                args.setCancel(true);
                return;
            }
            // When the option already carries syncRecommendTalent, the method returns at once,
            // skipping the switch and the previewmap check. Otherwise isExistReviewObj stores
            // correctSelectIds for the batch dialog that afterDoOperation opens.
            String syncRecommendTalent = option.getVariableValue("syncRecommendTalent", "");
            if (HRStringUtils.isEmpty(syncRecommendTalent)) {
                isExistReviewObj(selectedRows, reviewObjectOfIds);
            } else {
                return;
            }
        }
        // Same configuration and status checks for the echelon recommendation. No id list is
        // prepared here, because showFormRecommendEchelon reads the current selection itself.
        if (HRStringUtils.equals("recommendechelon", operateKey)) {
            DynamicObject actForSuccession = ACTIVITYHELPER.queryOne("comprehensiveeval", new QFilter[] {new QFilter("id", "=", activityId)});
            if (actForSuccession != null) {
                String comprehensiveEval = actForSuccession.getString("comprehensiveeval");
                boolean hasRecommendSuccession = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue());
                if (!hasRecommendSuccession) {
                    this.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("盘点活动未配置“推荐至继任梯队”，无法操作。", "ReviewObjectList_23", "tdc-oatr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            String opName = kd.bos.dataentity.resource.ResManager.loadKDString("推荐至继任梯队", "ReviewObjectList_18", "tdc-oatr-formplugin", new Object[0]);
            if (hasTerminatedReviewObject(selectedRows, reviewObjectOfIds, opName)) {
                args.setCancel(true);
                return;
            }
        }

        // 判断是哪一个按钮操作
        switch (operateKey) {
            case "importobjdata":
                // Objects can be imported only while the activity is waiting to start or in
                // progress. Any other status triggers a refresh along with the cancel.
                if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                    String errorMsg =
                        kd.bos.dataentity.resource.ResManager.loadKDString("盘点活动状态为“进行中、待启动”的数据才能添加盘点对象。", "ReviewObjectList_11",
                            "tdc-oatr-formplugin", new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                    this.getView().invokeOperation("refresh");
                    args.setCancel(true);
                }
                break;
            case "terminate":
                // Terminate is always cancelled here. The work is done instead by the
                // oatr_terminateobject dialog opened below, so every break path leaves the
                // operation cancelled.
                args.setCancel(true);
                ListSelectedRowCollection listSelectedData = this.getSelectedRows();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();

                DynamicObject[] reviewObjs =
                    REVIEWOBJECT_REPOSITORY.query("reviewactivity.activitystatus,reviewstatus",
                        new QFilter[] {new QFilter("id", "in", primaryKeyValues)});

                // An empty result means every selected object was deleted since the list loaded.
                if (reviewObjs.length == 0) {
                    this.getView().showErrorNotification(
                        kd.bos.dataentity.resource.ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                            "ReviewObjectList_4", "tdc-oatr-formplugin", new Object[0]));
                    break;
                }

                if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                    String errorMsg =
                        kd.bos.dataentity.resource.ResManager.loadKDString("盘点活动状态为“进行中”，才能终止盘点。",
                            "ReviewObjectList_12", "tdc-oatr-opplugin", new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                    this.getView().invokeOperation("refresh");
                    break;
                }

                // Counts the selected objects whose status cannot be terminated. The dialog is
                // blocked only when all of them fail. For example, with four selected and one
                // ended, j is 1, not 4, so the dialog opens with all four ids.
                int j = 0;
                for (DynamicObject reviewobject : reviewObjs) {
                    String reviewStatus = reviewobject.getString("reviewstatus");
                    if (!HRStringUtils.equals(reviewStatus, ObjectStatusEnum.WAIT_START.getCode())
                        && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode())
                        && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_CHECK.getCode())) {
                        j++;
                    }
                }
                /* 所选数据均不可终止时提示错误 */
                if (j == reviewObjs.length) {
                    String errorMsg = kd.bos.dataentity.resource.ResManager
                        .loadKDString("盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。", "ReviewObjectList_13",
                            "tdc-oatr-opplugin", new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                    this.getView().invokeOperation("refresh");
                    break;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("oatr_terminateobject");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("id", primaryKeyValues);
                formShowParameter.setCustomParam("activityId", activityId);
                // The group ids come from the earlier reviewObjects query, not from reviewObjs,
                // which loads only activity status and review status.
                Set<Long> reviewGroupIdSet = Arrays.stream(reviewObjects)
                    .map(reviewObject -> reviewObject.getLong("reviewgroup.id")).collect(Collectors.toSet());
                formShowParameter.setCustomParam("reviewGroupIdSet", reviewGroupIdSet);
                formShowParameter.setCustomParam("collaboration_flag",
                    this.getView().getFormShowParameter().getCustomParam("collaboration_flag"));
                this.getView().showForm(formShowParameter);
                break;
            case "donothing_startsupereval":
                // Validation and any cancel are left to the form service. closedCallBack handles
                // the action id startsuperevalAction with the same service.
                ReviewObjectStartSuperEvalFormService reviewObjectStartSuperEvalFormService =
                    new ReviewObjectStartSuperEvalFormService();
                reviewObjectStartSuperEvalFormService.callValidatorBeforeDoOperation(args, "donothing_startsupereval", this);
                break;
            case "donothing_urge":
                ReviewObjectUrgeEvalFormService reviewObjectUrgeEvalFormService =
                    new ReviewObjectUrgeEvalFormService();
                reviewObjectUrgeEvalFormService.callValidatorBeforeDoOperation(args, "donothing_urge", this);
                break;
            case "donothing_superevalresult":
                // 用自定义表单打开勾选的人员
            {
                // The operation itself is cancelled. This case only validates the selection and
                // opens a process list in a new main tab.
                args.setCancel(true);
                ListSelectedRowCollection superevalSelectedRows = listView.getSelectedRows();
                if (superevalSelectedRows == null || superevalSelectedRows.isEmpty()) {
                    this.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager
                        .loadKDString("请先勾选盘点对象数据。", "ReviewObjectList_14", "tdc-oatr-formplugin", new Object[0]));
                    break;
                }
                // 校验选中数据的状态，只能是 GOING_UNCHECK 或 GOING_CHECK
                Object[] superevalPkValues = superevalSelectedRows.getPrimaryKeyValues();
                DynamicObject[] selectedReviewObjs =
                    REVIEWOBJECT_REPOSITORY.query("reviewstatus",
                        new QFilter[]{new QFilter("id", "in", superevalPkValues)});
                // A single row outside the two going statuses blocks the whole selection. Rows
                // deleted since load are not returned by the query, so they do not fail this
                // check.
                boolean allValid = true;
                for (DynamicObject reviewObj : selectedReviewObjs) {
                    String reviewStatus = reviewObj.getString("reviewstatus");
                    if (!ObjectStatusEnum.GOING_UNCHECK.getCode().equals(reviewStatus)
                        && !ObjectStatusEnum.GOING_CHECK.getCode().equals(reviewStatus)) {
                        allValid = false;
                        break;
                    }
                }
                if (!allValid) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "只能勾选盘点状态为“进行中-未校准”或“进行中-已校准”的数据。",
                        "ReviewObjectList_24", "tdc-oatr-formplugin", new Object[0]));
                    break;
                }
                FormShowParameter actProcessParam = new FormShowParameter();
                actProcessParam.setFormId("oatr_actprocesslist");
                actProcessParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                actProcessParam.setCustomParam("activityId", activityId);
                // The selected ids are passed as a Base64-serialized list, not as a raw array.
                actProcessParam.setCustomParam("objectIds", SerializationUtils.serializeToBase64(
                    Arrays.asList(superevalSelectedRows.getPrimaryKeyValues())));
                // Closing the process list triggers actprocesslist_closed, which refreshes this
                // list.
                actProcessParam.setCloseCallBack(new CloseCallBack(this, "actprocesslist_closed"));
                this.getView().showForm(actProcessParam);
            }
            break;
            case CALC_PERCENT_POSITION_KEY:
                // The operation option is filled before the percent-position service validates it.
                setOptionParam(this.getView(), operate.getOption());
                new CalcPercentPositionFormService().callValidatorBeforeDoOperation(args, CALC_PERCENT_POSITION_KEY, this);
                break;
            default:
                break;
        }

        // 若活动状态为“待启动”，点击“查看宫格分布”，则给出报错提醒
        if (HRStringUtils.equals(operateKey, "previewmap")
            && HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())) {
            this.getView().showErrorNotification(
                kd.bos.dataentity.resource.ResManager.loadKDString("请先启动活动，才能查看宫格分布。",
                    "ReviewObjectList_8", "tdc-oatr-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Opens follow-up dialogs and refreshes the list once an operation has run. The success ids
     * default to an empty list when there is no operation result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        List<Object> successPkIds = operationResult == null ? Lists.newArrayListWithCapacity(0) : operationResult.getSuccessPkIds();
        // The batch pool dialog is opened whenever this operation key arrives, using the
        // correctSelectIds stored in beforeDoOperation.
        if (HRStringUtils.equals(opKey, "recommendtalent")) {
            showFormRecommendTalent();
        }
        if (HRStringUtils.equals(opKey, "recommendechelon")) {
            showFormRecommendEchelon();
        }
        // The preview opens only when at least one row succeeded. The default result message is
        // switched off so the preview replaces it.
        if (HRStringUtils.equals(opKey, "previewmap") && !CollectionUtils.isEmpty(successPkIds)) {
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            // 打开宫格分布页面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("oatr_previewmap");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("activityId",
                this.getView().getFormShowParameter().getCustomParam("activityId"));
            // 从页面获取参数值
            Object[] primaryKeyValues = ((BillList)this.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
            // 主键统一转为Long
            List<Long> reviewObjIds = Arrays.stream(primaryKeyValues)
                .map(key -> Long.parseLong(String.valueOf(key))).collect(Collectors.toList());
            List<Long> successReviewObjIds =
                successPkIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
            // Both the selected ids and the successful ids are passed, so the preview receives the
            // selection and the subset that passed the operation.
            formShowParameter.setCustomParam("selectReviewObjIds", reviewObjIds);
            formShowParameter.setCustomParam("successReviewObjIds", successReviewObjIds);
            formShowParameter.setCustomParam("sourcePage", "oatr_reviewobject");
            this.getView().showForm(formShowParameter);
        }

        if (HRStringUtils.equals(opKey, "donothing_startsupereval")
            || HRStringUtils.equals(opKey, "donothing_urge")
            || HRStringUtils.equals(opKey, CALC_PERCENT_POSITION_KEY)) {
            // 批量发起、督促成功之后，需要刷新当前列表
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }

        // The refresh operation also refreshes the billlistap control explicitly.
        if (HRStringUtils.equals(opKey, "refresh")) {
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }
    }

    /**
     * Dispatches on the action id of the closed dialog. Every branch ends with a refresh of
     * billlistap, either directly or inside the helper it calls.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The service processes the dialog's return data for the super-evaluation start before the
        // list reloads.
        if (HRStringUtils.equals(actionId, "startsuperevalAction")) {
            ReviewObjectStartSuperEvalFormService reviewObjectStartSuperEvalFormService = new ReviewObjectStartSuperEvalFormService();
            reviewObjectStartSuperEvalFormService.doOperationClosedCallBack(closedCallBackEvent.getReturnData(), "donothing_startsupereval", this);
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }
        if (HRStringUtils.equals(actionId, "urgeAction")) {
            ReviewObjectUrgeEvalFormService reviewObjectUrgeEvalFormService = new ReviewObjectUrgeEvalFormService();
            reviewObjectUrgeEvalFormService.doOperationClosedCallBack(closedCallBackEvent.getReturnData(), "donothing_urge", this);
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }
        if (HRStringUtils.equals(actionId, "recTalentPoolCloseCallback")) {
            // A single-row pool dialog returns a Map, which is saved through
            // handleSingleToPoolCallback. A List, null or any other value only refreshes the list.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                handleSingleToPoolCallback(data);
            } else if (returnData instanceof List) {
                BillList list = (BillList)this.getControl("billlistap");
                list.refresh();
            } else {
                BillList list = (BillList)this.getControl("billlistap");
                list.refresh();
            }
        }
        if (HRStringUtils.equals(actionId, "recEchelonCloseCallback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A single-row echelon dialog returns a Map. The batch echelon dialog returns a List
            // of maps, which doSyncEchelonFromReviewObj saves. Anything else, null included, only
            // refreshes.
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                handleSingleToEchelonCallback(data);
            } else if (returnData instanceof List) {
                List<Map<String, Object>> echelonInfos = (List<Map<String, Object>>)returnData;
                doSyncEchelonFromReviewObj(echelonInfos);
            } else {
                BillList list = (BillList)this.getControl("billlistap");
                list.refresh();
            }
        }
        if (HRStringUtils.equals(actionId, "actprocesslist_closed")) {
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }
        // Both the named action id and the operation key itself are accepted as the close id of
        // the percent-position dialog.
        if (HRStringUtils.equals(actionId, "calcpercentpositionAction")
            || HRStringUtils.equals(actionId, CALC_PERCENT_POSITION_KEY)) {
            CalcPercentPositionFormService calcPercentPositionFormService = new CalcPercentPositionFormService();
            calcPercentPositionFormService.doOperationClosedCallBack(closedCallBackEvent.getReturnData(), CALC_PERCENT_POSITION_KEY, this);
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }
    }

    /**
     * When the urge confirmation is answered Yes or OK, the service is called again with iscofirm
     * set to true. Any other answer, or any other callback id, does nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "urgeAction") && (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())
            || MessageBoxResult.OK.equals(messageBoxClosedEvent.getResult()))) {
            ReviewObjectUrgeEvalFormService reviewObjectUrgeEvalFormService = new ReviewObjectUrgeEvalFormService();
            reviewObjectUrgeEvalFormService.doOperationClosedCallBack(Collections.singletonMap("iscofirm", Boolean.TRUE),
                "donothing_urge", this);
        }
    }

    /**
     * Handles clicks on hyperlink cells. It first rechecks collaborator access and whether the row
     * was moved out of its group, then opens the talent portrait for employee_name or a single
     * recommendation dialog for the pool and echelon count columns.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        Object pk = currentRow.getPrimaryKeyValue();

        if (HRStringUtils.equals(
            (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag"), "1")) {
            // 协作数据校验

            final QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            final QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            final FormShowParameter parameter = this.getView().getFormShowParameter();
            final Long activityId = (Long)parameter.getCustomParam("activityId");
            // Without an activity id the method returns without cancelling and skips all handling
            // below.
            if (null == activityId || 0L == activityId) {
                return;
            }
            final QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);

            // The clicked row's group must still be one where the current user is an active
            // collaborator in this activity. Otherwise the click is cancelled with a
            // permission-changed message.
            DynamicObject reviewObject = reviewObjectService.getReviewObject((Long)pk);
            Long groupId = reviewObject.getLong("reviewgroup.id");
            final QFilter idQF = new QFilter("id", "=", groupId);

            if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[] {userQFilter, statusQFilter, activityQF, idQF})) {
                final String errContent = kd.bos.dataentity.resource.ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                    "ReviewObjectList_9", "tdc-oatr-opplugin", new Object[0]);
                this.getView().showErrorNotification(errContent);
                args.setCancel(true);
                return;
            }
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String nodeId = (String)parameter.getCustomParam("nodeId");

        // A row that still exists but now has group id 0 has been moved out of its group, so
        // outside the notjoin node the click is refused. A row that no longer exists is not caught
        // here.
        DynamicObject reviewObject = REVIEWOBJECT_REPOSITORY.queryOne("reviewgroup,reviewstatus", pk);
        if (!HRStringUtils.equals(nodeId, "notjoin") && reviewObject != null
            && HRStringUtils.equals(reviewObject.getLong("reviewgroup.id") + "", "0")) {
            this.getView().showTipNotification(
                kd.bos.dataentity.resource.ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                    "ReviewObjectList_4", "tdc-oatr-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String fieldName = args.getFieldName();
        if (HRStringUtils.equals(fieldName, "employee_name")) {
            // The base handler runs first, then the default navigation is cancelled so the
            // portrait form opened below is shown in its place.
            super.billListHyperLinkClick(args);
            args.setCancel(true);
            Map<String, Object> customParamMap = Maps.newHashMap();
            // 人才画像需要查询参数：员工id(key:employee)，场景（key:sceneNumber）。
            Object focusRowPkId = getFocusRowPkId();
            // The employee id is read from the review object of the focused row, not from the
            // clicked event row.
            DynamicObject fileDy = REVIEWOBJECT_REPOSITORY.queryOriginalOne("employee", Long.parseLong(String.valueOf(focusRowPkId)));
            customParamMap.put("employee", fileDy.getLong("employee"));
            customParamMap.put("sceneNumber", "OATR_1010_S");
            LOG.info("ReviewObjectList billListHyperLinkClick customParamMap:{}", customParamMap);
            // The portrait form comes back from the hrti service as return data. On failure the
            // service's message is shown instead.
            HRMServiceResult hrmServiceResult = (HRMServiceResult)HRMServiceHelper.invokeHRMPService("hrti", "IHRTIService", "showTalentPortrait", new Object[] {customParamMap});
            if (hrmServiceResult.isSuccess()) {
                this.getView().showForm((FormShowParameter)hrmServiceResult.getReturnData());
            } else {
                this.getView().showErrorNotification(hrmServiceResult.getMessage());
            }
        } else if (HRStringUtils.equals(fieldName, "rectalentpoolnum") || HRStringUtils.equals(fieldName, "echelonnum")) {
            // Default navigation is cancelled. Recommending needs a waiting or in-progress
            // activity and an object in one of the two going statuses.
            args.setCancel(true);
            /* 盘点活动为进行中或待启动时才能推荐 */
            /* 且盘点对象为已校准或未校准时才能推荐，其它状态则提示 */
            String opName = HRStringUtils.equals(fieldName, "rectalentpoolnum")
                ? kd.bos.dataentity.resource.ResManager.loadKDString("推荐至储备池", "ReviewObjectList_17", "tdc-oatr-formplugin", new Object[0])
                : kd.bos.dataentity.resource.ResManager.loadKDString("推荐至继任梯队", "ReviewObjectList_18", "tdc-oatr-formplugin", new Object[0]);
            ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityId");
            String activityStatus = reviewActivityQueryService.getActivityStatus(activityId);
            if (!ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)
                    && !ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {
                this.getView().showTipNotification(
                    kd.bos.dataentity.resource.ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能{0}。",
                        "ReviewObjectList_16", "tdc-oatr-formplugin", new Object[] {opName}));
                return;
            }
            // Uses the object loaded earlier for the group check. If it is null, this check
            // passes.
            if (isReviewObjectTerminated(reviewObject)) {
                return;
            }
            clickTalentDevColumn(fieldName, String.valueOf(pk));
        }
    }

    /**
     * Computes button visibility from the activity status, nodeId, openKey and the activity
     * configuration. The arrays overlap, so later setVisible calls override earlier ones for
     * shared keys. For example, changeevaluator is set visible in the tblJoinArray call when nodeId
     * is not notjoin, but is hidden again when the activity is not in progress.
     */
    private void setButtonVisible() {
        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long)parameter.getCustomParam("activityId");
        // With no activity id, every button keeps its form default.
        if (activityId == null || activityId == 0L) {
            return;
        }
        String nodeId = (String)parameter.getCustomParam("nodeId");
        String openPage = (String)parameter.getCustomParam("openKey"); // 需要根据openPage判断打开方式，oatr_reviewgroup表示盘点分组打开
        String activityStatus = reviewActivityQueryService.getActivityStatus(activityId);
        if (!ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {
            this.getView().setVisible(Boolean.FALSE, tblGoingOnlyArray);
        }
        // When the activity is ended or stopped, every managed button is hidden and the join and
        // open-page rules below are skipped. The preview, export and configuration rules still
        // run.
        if (ActivityStatusEnum.END.getCode().equals(activityStatus)
            || ActivityStatusEnum.STOP.getCode().equals(activityStatus)) {
            this.getView().setVisible(Boolean.FALSE, tblArray);
        } else {
            // 未加入，不显示以下按钮
            if (HRStringUtils.equals(nodeId, "notjoin")) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"joinreviewobj"});
                this.getView().setVisible(Boolean.FALSE, tblJoinArray);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"joinreviewobj"});
                this.getView().setVisible(Boolean.TRUE, tblJoinArray);
                if (!ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {
                    this.getView().setVisible(Boolean.FALSE, tblGoingOnlyArray);
                }
            }
            // Group pages hide the processing buttons. The object page hides add, import and
            // delete, and shows changegroup again.
            if (HRStringUtils.equals(openPage, "oatr_reviewgroup")
                || HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
                this.getView().setVisible(Boolean.FALSE, tblProcessArray);
            } else if (HRStringUtils.equals(openPage, "oatr_reviewobject")) {
                this.getView().setVisible(Boolean.FALSE, tblGroupArray);
                this.getView().setVisible(Boolean.TRUE, new String[] {"changegroup"});
            }
        }

        // 未加入、分组进入盘点对象列表时，不显示“查看宫格分布”按钮，其它情况显示
        if (HRStringUtils.equals(nodeId, "notjoin") || HRStringUtils.equals(openPage, "oatr_reviewgroup")
            || HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tblpreviewmap"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"tblpreviewmap"});
        }

        // 未加入时不显示“表格模式导出”
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tblexport_from_list_hr"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"tblexport_from_list_hr"});
        }

        // Buttons for recommendations the activity does not configure are hidden. If the activity
        // row is missing, both buttons are left as set above.
        DynamicObject activityObj = ACTIVITYHELPER.queryOne("comprehensiveeval", new QFilter[]{new QFilter("id", "=", activityId)});
        if (activityObj != null) {
            String comprehensiveEval = activityObj.getString("comprehensiveeval");
            boolean hasRecommendReserve = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue());
            boolean hasRecommendSuccession = HRStringUtils.isNotEmpty(comprehensiveEval) && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue());
            if (!hasRecommendReserve) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"bartalentpool"});
            }
            if (!hasRecommendSuccession) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"bartalentechelon"});
            }
        }

        ReviewTalentMapConfigApplicationService reviewTalentMapConfigApplicationService = new ReviewTalentMapConfigApplicationService();
        // The percent-position button is shown only for activities whose talent map configuration
        // has a percent axis map.
        if (!reviewTalentMapConfigApplicationService.hasPercentAxisMap(activityId)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {CALC_PERCENT_POSITION_KEY});
        }
    }

    /**
     * Collects the names of selected rows whose loaded object is not in a going status and reports
     * them in one error. Returns true when at least one was found, so the caller can cancel.
     */
    private boolean hasTerminatedReviewObject(ListSelectedRowCollection selectedRows,
        Map<Long, DynamicObject> reviewObjectOfIds, String opName) {
        StringBuilder terminatedNames = new StringBuilder();
        String comma = kd.bos.dataentity.resource.ResManager.loadKDString("、", "ReviewObjectList_1", "tdc-oatr-formplugin", new Object[0]);
        for (ListSelectedRow row : selectedRows) {
            Object pkId = row.getPrimaryKeyValue();
            DynamicObject reviewObject = reviewObjectOfIds.get(Long.valueOf(pkId.toString()));
            if (reviewObject != null && isReviewObjectTerminatedStatus(reviewObject)) {
                // Names are joined with the localized separator, and the trailing separator is cut
                // off below. For example, rows A and B give the names string A、B.
                terminatedNames.append(row.getName()).append(comma);
            }
        }
        if (terminatedNames.length() > 0) {
            String names = terminatedNames.substring(0, terminatedNames.length() - comma.length());
            this.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString(
                "\u201C{0}\u201D的盘点已终止，不允许{1}。",
                "ReviewObjectList_25", "tdc-oatr-formplugin", new Object[]{names, opName}));
            return true;
        }
        return false;
    }

    /**
     * Checks a single row, the clicked one, and shows the error when its status is outside the
     * going statuses. A null object returns false.
     */
    private boolean isReviewObjectTerminated(DynamicObject reviewObject) {
        if (reviewObject != null && isReviewObjectTerminatedStatus(reviewObject)) {
            this.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString(
                "只能操作盘点状态为“进行中-未校准”或“进行中-已校准”的数据。",
                "ReviewObjectList_26", "tdc-oatr-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * True for every status except GOING_UNCHECK and GOING_CHECK, so WAIT_START, END and a null
     * status all count as terminated.
     */
    private boolean isReviewObjectTerminatedStatus(DynamicObject reviewObject) {
        String reviewStatus = reviewObject.getString("reviewstatus");
        return !ObjectStatusEnum.GOING_UNCHECK.getCode().equals(reviewStatus)
            && !ObjectStatusEnum.GOING_CHECK.getCode().equals(reviewStatus);
    }

    /**
     * 选中的盘点对象中有不存在的数据时，提示
     *
     * @param selectedRows 选中的列表数据
     */
    private void isExistReviewObj(ListSelectedRowCollection selectedRows, Map<Long, DynamicObject> reviewObjectOfIds) {
        // Rows whose object is missing, or whose group is now 0, are named in a tip. All other ids
        // are kept. The operation is not cancelled. For example, with three selected and one
        // deleted, two ids are kept and the third is named.
        List<Long> correctSelectIds = Lists.newArrayListWithExpectedSize(selectedRows.size());
        StringBuilder notExistObjName = new StringBuilder();
        String comma = kd.bos.dataentity.resource.ResManager.loadKDString("、", "ReviewObjectList_1", "tdc-oatr-formplugin", new Object[0]);
        selectedRows.forEach(row -> {
            Object pkId = row.getPrimaryKeyValue();
            DynamicObject existReviewObj = reviewObjectOfIds.get(Long.valueOf(pkId.toString()));
            //若被选中的对象被其他人删除了则执行对应提示
            if (existReviewObj == null || existReviewObj.getLong("reviewgroup.id") == 0L) {
                notExistObjName.append(row.getName()).append(comma);
            } else {
                correctSelectIds.add(Long.valueOf(pkId.toString()));
            }
        });
        // The kept ids are stored as JSON on this form's show parameter, which
        // showFormRecommendTalent reads after the operation. The value is overwritten on every
        // call.
        this.getView().getFormShowParameter()
            .setCustomParam("correctSelectIds", SerializationUtils.toJsonString(correctSelectIds));
        if (!HRStringUtils.isEmpty(notExistObjName.toString())) {
            String info = notExistObjName.substring(0, notExistObjName.length() - comma.length());
            this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager
                .loadKDString("“{0}”数据已不存在，可能被其他人删除了。", "ReviewObjectList_0", "tdc-oatr-formplugin", new Object[] {info}));
        }
    }

    /**
     * 打开批量推荐至储备池弹窗
     */
    private void showFormRecommendTalent() {
        FormShowParameter reviewObjShowParameter = this.getView().getFormShowParameter();
        Object activityId = reviewObjShowParameter.getCustomParam("activityId");
        Object collaborationFlag = reviewObjShowParameter.getCustomParam("collaboration_flag");
        Object createOrg = reviewObjShowParameter.getCustomParam("createorg");
        // 获取校验权限的应用 appId
        String checkRightAppId = reviewObjShowParameter.getCheckRightAppId();
        String appId = HRStringUtils.isEmpty(checkRightAppId) ?
                "32J2T2KEXE6T" :
                BizAppServiceHelp.getAppIdByAppNumber(checkRightAppId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_batchtopool");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The stored JSON string is passed through unchanged as reviewObjectIds.
        formShowParameter.setCustomParam("reviewObjectIds", reviewObjShowParameter.getCustomParam("correctSelectIds"));
        formShowParameter.setCustomParam("createorg", createOrg);
        formShowParameter.setCustomParam("activityId", activityId);
        formShowParameter.setCustomParam("collaboration_flag", collaborationFlag);
        formShowParameter.setCustomParam("appId", appId);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "recTalentPoolCloseCallback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 推荐梯队
     */
    private void showFormRecommendEchelon() {
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        // With an empty selection, reviewObjIds is not set at all, rather than set to an empty
        // list.
        if (!selectedRows.isEmpty()) {
            List<Long> reviewObjIds = (List<Long>)selectedRows.stream()
                .map(row -> Long.parseLong(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            formShowParameter.setCustomParam("reviewObjIds", SerializationUtils.toJsonString(reviewObjIds));
        }
        Long activityId = (Long)parameter.getCustomParam("activityId");
        formShowParameter.setFormId("oatr_batchtoechelonpop");
        formShowParameter.setCustomParam("activityId", activityId);
        formShowParameter.setCustomParam("reviewObjListSource", Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "recEchelonCloseCallback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 单击可推荐的人才发展处理列
     *
     * @param fieldName       处理列的字段别名
     * @param reviewObjectId  当前记录的盘点对象id
     */
    private void clickTalentDevColumn(String fieldName, String reviewObjectId) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object activityId = parameter.getCustomParam("activityId");
        Object createOrg = parameter.getCustomParam("createorg");
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("activityId", activityId);
        fsp.setCustomParam("createorg", createOrg);
        fsp.setCustomParam("reviewobject", reviewObjectId);
        // The data source is fixed to midtable for these single-row dialogs.
        fsp.setCustomParam("dataSource", "midtable");
        if (HRStringUtils.equals(fieldName, "rectalentpoolnum")) {
            fsp.setFormId("oatr_singletopool");
            fsp.setCloseCallBack(new CloseCallBack(this, "recTalentPoolCloseCallback"));
        } else {
            fsp.setFormId("oatr_singletoechelonpop");
            fsp.setCloseCallBack(new CloseCallBack(this, "recEchelonCloseCallback"));
        }
        this.getView().showForm(fsp);
    }

    /**
     * 处理单条记录推荐储备池弹窗返回值
     *
     * @param data 弹窗返回值 map，包含：reviewobject（拟推荐人记录id）、entryData（弹窗录入保存的储备池实体信息）
     */
    private void handleSingleToPoolCallback(Map<String, Object> data) {
        String dataSource = (String)data.get("dataSource");
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        List<Map<String, Object>> entryData = (List<Map<String, Object>>)data.get("entryData");
        if (entryData == null) {
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
            return;
        }
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityId");
        // Wraps the single object as a one-entry map so the batch sync service can be reused.
        Map<Long, List<Map<String, Object>>> reviewObjEntryMap = new HashMap<>(1);
        reviewObjEntryMap.put(reviewObjId, entryData);
        new RecommendToPoolService().batchSyncToPoolData(activityId, reviewObjEntryMap);
        BillList list = (BillList)this.getControl("billlistap");
        list.refresh();
    }

    /**
     * 处理单条记录推荐梯队弹窗返回值
     *
     * @param data 弹窗返回值 map，包含：reviewobject（拟推荐人记录id）、entryData（弹窗录入的梯队信息）
     */
    private void handleSingleToEchelonCallback(Map<String, Object> data) {
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        List<EchelonInfo> entryData = (List<EchelonInfo>)data.get("entryData");
        if (entryData == null) {
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
            return;
        }
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityId");
        Map<Long, List<EchelonInfo>> reviewObjEchelonMap = new HashMap<>(1);
        reviewObjEchelonMap.put(reviewObjId, entryData);
        ToEchelonQueryService toEchelonQueryService = new ToEchelonQueryService();
        toEchelonQueryService.batchSaveToEchelon(activityId, reviewObjEchelonMap);

        this.getView().showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("推荐至继任梯队成功。", "ReviewObjectList_14", "tdc-oatr-formplugin", new Object[0]));
        BillList list = (BillList)this.getControl("billlistap");
        list.refresh();
    }

    /**
     * Turns the batch echelon dialog's list of maps into EchelonInfo objects grouped by review
     * object, saves them in one call and refreshes. An empty or null list returns without
     * refreshing.
     */
    private void doSyncEchelonFromReviewObj(List<Map<String, Object>> echelonInfos) {
        if (CollectionUtils.isEmpty(echelonInfos)) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long)parameter.getCustomParam("activityId");
        Map<Long, List<EchelonInfo>> reviewObjEchelonMap = new HashMap<>();
        for (Map<String, Object> info : echelonInfos) {
            // Each id is read through String.valueOf and then Long.valueOf, so numeric and string
            // values both parse. A missing key becomes the string null and throws
            // NumberFormatException.
            Long reviewObjectId = Long.valueOf(String.valueOf(info.get("reviewObjectId")));
            Long midId = Long.valueOf(String.valueOf(info.get("midid")));
            Long targetId = Long.valueOf(String.valueOf(info.get("targetId")));
            Long readyId = Long.valueOf(String.valueOf(info.get("readyId")));
            Long referrerId = Long.valueOf(String.valueOf(info.get("referrerId")));
            Long sourceId = Long.valueOf(String.valueOf(info.get("recsourceId")));
            String reason = (String)info.get("recommandop");
            EchelonInfo echelonInfo = new EchelonInfo(midId, targetId, readyId, reason, referrerId, sourceId);
            // Groups the entries by review object. For example, two maps for object 7 and one for
            // object 9 give {7: [a, b], 9: [c]}.
            reviewObjEchelonMap.computeIfAbsent(reviewObjectId, k -> new ArrayList<>()).add(echelonInfo);
        }
        ToEchelonQueryService toEchelonQueryService = new ToEchelonQueryService();
        toEchelonQueryService.batchSaveToEchelon(activityId, reviewObjEchelonMap);

        this.getView().showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("推荐至继任梯队成功。", "ReviewObjectList_14", "tdc-oatr-formplugin", new Object[0]));
        BillList list = (BillList)this.getControl("billlistap");
        list.refresh();
    }
}
