/*
 * Backs the review-group tab of a review activity: a bill list of the activity's groups, with
 * buttons to add and delete groups, maintain collaborators, enable or stop collaborators, and view
 * collaborator lists. Before each data package the plugin builds two shared maps: review objects
 * per group, and review objects per group and collaborator. The list's per-row count columns read
 * those maps, and the count hyperlinks open object-list pop-ups. Maintaining collaborators is
 * split across two calls. showMaintainForm takes a "modify" mutex on the selected groups and opens
 * a modal form. maintainCollaboratorCloseBack releases the mutex, applies the returned changes to
 * every selected group and saves them.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.common.ReviewToolMutexHelper;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点活动-盘点小组维护
 */
public final class ReviewGroupToolEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon, SetFilterListener, HyperLinkClickListener, BeforePackageDataListener {

    /**
     * Logs failures from enabling or stopping collaborators before they are turned into a business
     * exception.
     */
    private static final Log logger = LogFactory.getLog(ReviewGroupToolEdit.class);

    /**
     * 盘点小组列表标识
     */
    public static final String REVIEW_GROUP_BILL_LIST = "reviewgroupbilllist";
    /**
     * 按钮标识：新增
     */
    public static final String BTN_REVIEW_GROUP_NEW = "reviewgroupnew";
    /**
     * 按钮标识：删除
     */
    public static final String BTN_REVIEW_GROUP_DELETE = "reviewgroupdelete";
    /**
     * Declared but never read in this class.
     */
    public static final String DEFAULT_REVIEW_GROUP = "default";
    /**
     * Higher sortnum first; rows with equal sortnum are ordered by ascending number. Used both for
     * the list's own order and in setFilter.
     */
    public static final String ORDER_BY = "sortnum desc,number asc";

    /**
     * Operate keys of the new and delete buttons, matched in afterDoOperation only after the
     * operation reports success.
     */
    public static final String DO_NOTHING_NEW = "donothing_new";
    public static final String DO_NOTHING_DELETE = "donothing_delete";
    /**
     * Field keys of the two count columns that packageDataProcess formats and hyperLinkClick turns
     * into pop-ups. The group column counts objects per group; the other counts objects per group
     * and collaborator entry.
     */
    public static final String KEY_GROUP_REVIEW_OBJ_NUM = "groupreviewobjnum";
    public static final String KEY_REVIEW_OBJ_NUM = "reviewobjnum";

    /**
     * Shared repository for oatr_reviewgroup, used by showMaintainForm to load the selected groups
     * with their collaborator entries.
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    
    /**
     * Review group id to the ids of its joined review objects. beforePackageData refills it before
     * each package run, and packageDataProcess reads it for the group count column.
     */
    private Map<Long, List<Long>> groupReviewObjectList;

    /**
     * Review group id, then collaborator user id, to review object ids. It is built from objects
     * filtered by the activity's create org, and packageDataProcess reads it for the collaborator
     * count column.
     */
    private Map<Long, Map<Long, List<Long>>> colReviewObjectList;

    /**
     * The before-bind-data listener reapplies the activity filter on every bind, so the list never
     * shows groups from other activities.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList reviewGroupBillList = getReviewGroupBillList();
        reviewGroupBillList.addBeforeBindDataListener(e1 -> filterActivity(reviewGroupBillList));
        reviewGroupBillList.addSetFilterListener(this);
        reviewGroupBillList.addHyperClickListener(this);
        // Only the new and delete buttons get click listeners here; the other buttons reach the
        // plugin through operations.
        addClickListeners(BTN_REVIEW_GROUP_NEW, BTN_REVIEW_GROUP_DELETE);
    }

    /**
     * Looks up the group list control by key on each call instead of caching it, so every handler
     * works against the current view's control.
     */
    private BillList getReviewGroupBillList() {
        return (BillList) this.getView().getControl(REVIEW_GROUP_BILL_LIST);
    }

    /**
     * Handles two close-callback action ids. REVIEW_GROUP_BILL_LIST comes from the new and edit
     * forms; maintainCollaborator comes from the collaborator maintenance form.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the child form closed without saving, so no refresh is done.
        if (REVIEW_GROUP_BILL_LIST.equals(closedCallBackEvent.getActionId()) && !Objects.isNull(returnData)) {
            BillList reviewGroupBillList = getReviewGroupBillList();
            this.refreshGroupBillList(reviewGroupBillList);
            // The parent form is refreshed too, because it may show figures derived from the
            // groups; sendFormAction pushes the parent's pending actions to the client from this
            // view.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
        // Runs even when returnData is null, so the modify mutex taken in showMaintainForm is
        // always released.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "maintainCollaborator")) {
            maintainCollaboratorCloseBack(returnData, closedCallBackEvent.getActionId());
        }
    }

    /**
     * Reapplies the activity filter, reattaches the package listeners so the count maps are
     * rebuilt, then refreshes. The selection is cleared afterwards so the next button click starts
     * with no rows left over from before the refresh.
     */
    private void refreshGroupBillList(BillList reviewGroupBillList) {
        filterActivity(reviewGroupBillList);
        reviewGroupBillList.addBeforePackageDataListener(this);
        reviewGroupBillList.addPackageDataListener(this::packageDataProcess);
        reviewGroupBillList.setOrderBy(ORDER_BY);
        reviewGroupBillList.refresh();
        reviewGroupBillList.clearSelection();
    }

    /**
     * Builds its result in a fixed order. It first releases the modify mutex of the groups still
     * selected. It then applies the returned add, update or remove changes to those groups and
     * saves them. It next copies any enable or disable status to the same collaborator in every
     * group of the activity, and finally recounts the activity's collaborators.
     */
    private void maintainCollaboratorCloseBack(Object returnData, String actionId) {
        ListSelectedRowCollection selectedRows = getReviewGroupBillList().getSelectedRows();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        // Reloads the selected groups with their collaborator entries instead of reusing list
        // rows, so changes are applied to current database state.
        DynamicObject[] groupDOArr = serviceHelper.query("entryentity,collaborator,colstatus,adminorg,position,job", new QFilter("id", "in", Arrays.asList(selectedRows.getPrimaryKeyValues())).toArray());

        String formId;
        // The collaborator page works on the oatr_colreviewgroup form; the mutex and the log
        // record must use the same form id that showMaintainForm used.
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        // 维护页面关闭后释放盘点组的修改互斥
        Arrays.stream(groupDOArr)
                .map(dy -> dy.getLong("id"))
                .forEach(groupId -> ReviewToolMutexHelper.releaseMutex(formId, groupId, "modify"));

        // The form returns a JSON array of ReviewGroupCollaboratorInfo. An empty string or empty
        // array stops here, after the mutex release and without saving or notifying.
        String infoJson = (String) returnData;
        if (HRStringUtils.isEmpty(infoJson)) {
            return;
        }
        List<ReviewGroupCollaboratorInfo> infoList = JSONObject.parseArray(infoJson, ReviewGroupCollaboratorInfo.class);
        if (CollectionUtils.isEmpty(infoList)) {
            return;
        }
        // Becomes true once any entry is added, updated or removed. It only decides whether an
        // operation log is written; the save below runs either way.
        boolean haveDBChange = false;
        for (DynamicObject groupDO : groupDOArr) {
            DynamicObjectCollection entryEntity = groupDO.getDynamicObjectCollection("entryentity");
            for (ReviewGroupCollaboratorInfo info : infoList) {
                // 只可以处理当前所选盘点组的数据
                if (info.getGroupId() != groupDO.getLong("id")) {
                    continue;
                }
                // 添加协作人操作
                if (HRStringUtils.equals(info.getOperate(), "1")) {
                    // Operate "1" means add or update. If the user already has an entry in this
                    // group only colstatus changes; otherwise a new entry is added with that user
                    // and status. Example: user 7 with status "0" updates an existing row for 7,
                    // or appends a new row.
                    Optional<DynamicObject> firstOp =
                            entryEntity.stream()
                                    .filter(dy -> dy.getLong(PropUtils.getIdDot("collaborator")) == info.getUserId())
                                    .findFirst();
                    // 如果找到相同协作人，则更新
                    if (firstOp.isPresent()) {
                        DynamicObject dynamicObject = firstOp.get();
                        dynamicObject.set("colstatus", info.getUserStatus());
                        haveDBChange = true;
                    } else {
                        haveDBChange = true;
                        // 没有则添加
                        DynamicObject dynamicObject = entryEntity.addNew();
                        dynamicObject.set("collaborator", info.getUserId());
                        dynamicObject.set("colstatus", info.getUserStatus());
                    }
                }
                // Operate "0" removes every entry of this group whose collaborator id matches the
                // user.
                if (HRStringUtils.equals(info.getOperate(), "0")) {
                    entryEntity.removeIf(dy -> dy.getLong(PropUtils.getIdDot("collaborator")) == info.getUserId());
                    haveDBChange = true;
                }
            }
            // Runs once per group after all its changes are applied, so newly added entries also
            // get the work information filled in before saving.
            new ReviewCollaboratorServiceImpl().fillWorkInfo(entryEntity);
        }
        // All selected groups are saved, including those that no info changed.
        serviceHelper.save(groupDOArr);

        // 启用、停用协作人时，同步修改协作人列表的状态
        List<ReviewGroupCollaboratorInfo> updateStatusInfoList = infoList.stream()
                .filter(info -> HRStringUtils.equals(info.getUserStatus(), "0") || HRStringUtils.equals(info.getUserStatus(), "1"))
                .collect(Collectors.toList());
        // Splits the status changes into distinct user ids to disable ("0") and to enable ("1").
        // Statuses other than "0" and "1" were filtered out above and cause no cross-group sync.
        List<Long> disableIdList = updateStatusInfoList.stream()
                .filter(info -> HRStringUtils.equals(info.getUserStatus(), "0"))
                .map(ReviewGroupCollaboratorInfo::getUserId).distinct()
                .collect(Collectors.toList());
        List<Long> enableIdList = updateStatusInfoList.stream()
                .filter(info -> HRStringUtils.equals(info.getUserStatus(), "1"))
                .map(ReviewGroupCollaboratorInfo::getUserId).distinct()
                .collect(Collectors.toList());
        // Finds every group of the current activity that has one of these users as a collaborator,
        // not just the selected groups. A status change therefore applies to that user everywhere
        // in the activity.
        if (!CollectionUtils.isEmpty(updateStatusInfoList)) {
            DynamicObject[] collaboratorDOArr = serviceHelper.query("entryentity,collaborator,colstatus", new QFilter[]{
                    new QFilter("entryentity.collaborator", "in", updateStatusInfoList.stream().map(ReviewGroupCollaboratorInfo::getUserId).collect(Collectors.toList())),
                    new QFilter("reviewactivity", "=", getActivityId(this.getView()))
            });
            // Both checks run on each entry. A user found in both lists ends with "1", because the
            // enable check runs last.
            for (DynamicObject dynamicObject : collaboratorDOArr) {
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryEntity) {
                    if (disableIdList.contains(object.getLong(PropUtils.getIdDot("collaborator")))) {
                        object.set("colstatus", "0");
                    }
                    if (enableIdList.contains(object.getLong(PropUtils.getIdDot("collaborator")))) {
                        object.set("colstatus", "1");
                    }
                }
            }
            serviceHelper.save(collaboratorDOArr);
        }

        // Runs whenever infoList is non-empty, including when only removals happened, so the
        // activity's collaborator count follows any change.
        new ReviewCollaboratorServiceImpl().updateActivityCollaboratorNum((Long) this.getActivityId(this.getView()));

        // Writes the log under the same form id used for the mutex, and with the callback action
        // id as the operation key.
        if (haveDBChange) {
            // 操作日志记录
            BosLogService.recordLocalStringOpLogWithNoOp(
                    this.getView(),
                    formId,
                    actionId,
                    new MultiLangEnumBridge("维护协作人员",
                            "ReviewGroupToolEdit_13",
                            "tdc-oatr-formplugin"),
                    new MultiLangEnumBridge("操作成功。",
                            "ReviewGroupToolEdit_1",
                            "tdc-oatr-formplugin")
            );
        }

        // Shown after any non-empty result, including one where no info matched a selected group.
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ReviewGroupToolEdit_1", "tdc-oatr-formplugin", new Object[0]));

        BillList reviewGroupBillList = getReviewGroupBillList();
        this.refreshGroupBillList(reviewGroupBillList);
    }

    /**
     * Formats the two count columns from the maps that beforePackageData built; other columns
     * return untouched. Example: for group 5 with objects [11, 12, 13] the group count shows 3.
     */
    private void packageDataProcess(PackageDataEvent packageEvent) {
        DynamicObject rowData = packageEvent.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) packageEvent.getSource();
        String fieldKey = source.getKey();
        // The collaborator count column is handled inside this branch, and its rows end at the
        // return below. The code after the branch formats only the group count column.
        if (!KEY_GROUP_REVIEW_OBJ_NUM.equals(fieldKey)) {
            if (KEY_REVIEW_OBJ_NUM.equals(fieldKey)) {
                long id = rowData.getLong("id");
                // Rows of a group that has no collaborator entry carry collaborator_id 0; their
                // collaborator count is left blank instead of showing "0".
                long collaboratorId = (Long) packageEvent.getRowData().get("collaborator_id");
                if (collaboratorId == 0) {
                    packageEvent.setFormatValue("");
                    return;
                }
                // A group missing from the map, or an empty inner map, shows "0". Example: group 5
                // maps {7: [11, 12]}, so the row for collaborator 7 shows 2 and collaborator 8
                // shows "0".
                Map<Long, List<Long>> colReviewObjList = getColReviewObjectList().get(id);
                if (MapUtils.isEmpty(colReviewObjList)) {
                    packageEvent.setFormatValue("0");
                    return;
                }
                List<Long> objList = colReviewObjList.get(collaboratorId);
                // A missing list and an empty list are both formatted as the string "0"; a
                // non-empty list passes its size as an integer.
                if (CollectionUtils.isEmpty(objList) || objList.size() == 0) {
                    packageEvent.setFormatValue("0");
                } else {
                    packageEvent.setFormatValue(objList.size());
                }
            }
            return;
        }
        // Group rows absent from groupReviewObjectList also show "0".
        long id = rowData.getLong("id");
        List<Long> objList = getGroupReviewObjectList().get(id);
        if (CollectionUtils.isEmpty(objList) || objList.size() == 0) {
            packageEvent.setFormatValue("0");
        } else {
            packageEvent.setFormatValue(objList.size());
        }
    }

    /**
     * Hides the maintain, enable and stop buttons when the user lacks permission on the active
     * form, or when checkActivity reports the activity is not in a state that allows changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String formId = "oatr_reviewgroup";
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        }
        // The permission is checked against oatr_colreviewgroup on the collaborator page and
        // oatr_reviewgroup otherwise, the same switch used throughout this class.
        boolean hasGroupQueryPerm = ReviewPermUtils.getInstance().hasPerm(formId);
        boolean activityEnd = checkActivity(this.getView());
        if (!hasGroupQueryPerm ||  activityEnd) {
            hiddenBtn();
        }
        // On the collaborator page the COLLABORATOR_TOOL manager item check runs too, and its
        // callback hides the same buttons whenever it is invoked.
        if (collaboratorPage) {
            ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.COLLABORATOR_TOOL, getActivityId(this.getView()), flag -> {
                hiddenBtn((boolean)flag);
            });
        }
    }

    /**
     * Hides the buttons only; the operations also check permission and activity state when they
     * run.
     */
    private void hiddenBtn() {
        this.getView().setVisible(Boolean.FALSE, "btnmaintain", "btnenablecolla", "btnstopcolla");
    }

    private void hiddenBtn(boolean arg) {
        this.hiddenBtn();
    }

    /**
     * Rebuilds both count maps from current data before every package run, so counts stay correct
     * after changes made elsewhere.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        Long activityid = getActivityLongId(this.getView());
        // The group map is built from all joined review objects of the activity.
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityid);
        Map<Long, List<Long>> groupReviewObjMap = reviewActivityApplicationService.getGroupReviewObjMap(reviewObjs);
        setGroupReviewObjectList(groupReviewObjMap);

        DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityid);
        // The collaborator map uses only objects whose talent file org equals the activity's
        // create org, so its counts can be lower than the group count for the same group.
        reviewObjs = filterReviewObjTalentFileBuByActivityBu(activityid, reviewObjs);
        Map<Long, Map<Long, List<Long>>> colReviewObjectList = reviewActivityApplicationService.getColReviewObjectList(reviewObjs, reviewGroups, groupReviewObjMap);
        setColReviewObjectList(colReviewObjectList);
    }

    /**
     * Accessors for the maps shared between beforePackageData and packageDataProcess; they are
     * null until the first package event runs.
     */
    public Map<Long, List<Long>> getGroupReviewObjectList() {
        return groupReviewObjectList;
    }

    public void setGroupReviewObjectList(Map<Long, List<Long>> groupReviewObjectList) {
        this.groupReviewObjectList = groupReviewObjectList;
    }

    /**
     * Group id, then collaborator user id, to review object ids; read by the collaborator count
     * column.
     */
    public Map<Long, Map<Long, List<Long>>> getColReviewObjectList() {
        return colReviewObjectList;
    }

    public void setColReviewObjectList(Map<Long, Map<Long, List<Long>>> colReviewObjectList) {
        this.colReviewObjectList = colReviewObjectList;
    }

    /**
     * Sets the filter, order and package listeners before the first bind, so the count maps exist
     * when the first rows are formatted.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList reviewGroupBillList = getReviewGroupBillList();
        this.filterActivity(reviewGroupBillList);
        reviewGroupBillList.setOrderBy(ORDER_BY);
        // Registers this class as the BeforePackageDataListener, which makes beforePackageData
        // fill the maps before packageDataProcess reads them.
        reviewGroupBillList.addBeforePackageDataListener(this);
        reviewGroupBillList.addPackageDataListener(this::packageDataProcess);
    }

    /**
     * Validates only Donothing operations, which covers the custom buttons of this tab; other
     * operations pass through to the superclass only.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ReviewGroupService reviewGroupService = new ReviewGroupService();

        Object source = args.getSource();
        getActivityLongId(this.getView());
        // On the collaborator page, permission is checked against the grandparent view. Its
        // callback shows a confirm and cancels the operation, and a false return skips the checks
        // below.
        if (source instanceof Donothing) {

            boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
            if (collaboratorPage) {
                boolean hasPerm = checkPermByManagerItem(this.getView().getParentView().getParentView(), flag -> {
                    this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewGroupToolEdit_2", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None, new ConfirmCallBackListener("oatr_colreviewgroup", this));
                    args.setCancel(true);
                });
                if (!hasPerm) return;
            }

            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            // Maintaining collaborators needs at least one selected row, and the selected groups
            // must still exist. Otherwise a tip is shown and the operation is cancelled before
            // afterDoOperation opens the form.
            if (HRStringUtils.equals(operateKey, "maintain_collaborator")) {
                BillList reviewGroupBillList = getReviewGroupBillList();
                ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
                Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                if (reviewGroupIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReviewGroupToolEdit_3", "tdc-oatr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The ids are re-read as primary key values for the existence query, because a
                // group may have been deleted since the list was loaded.
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                if (!reviewGroupService.isExists(new QFilter("id", "in", Arrays.asList(primaryKeyValues)).toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("盘点组已不存在，可能被其他人删除了，请刷新页面。",
                            "ReviewGroupToolEdit_4",
                            "tdc-oatr-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Dispatches the custom buttons by operate key, but only after the operation result reports
     * success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String localeOperateName = operate.getOperateName().getLocaleValue();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null or failed result skips every action, so a cancel from beforeDoOperation never
        // opens a form.
        if (operationResult != null && operationResult.isSuccess()) {
            // Adding a group is blocked with an error naming the operation when checkActivity is
            // true, that is when the activity is not in progress or waiting to start.
            if (DO_NOTHING_NEW.equals(operateKey)) {
                if (checkActivity(this.getView())) {
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString(
                                        "盘点活动状态为“进行中、待启动”，才能%s。",
                                        "ReviewGroupToolEdit_5",
                                        "tdc-oatr-formplugin",
                                        new Object[0]
                                    ),
                                    localeOperateName
                            )
                    );
                    return;
                }
                newReviewGroupFrom();
            }
            // Delete and view-collaborator-list run without the activity state check that guards
            // the other actions.
            if (DO_NOTHING_DELETE.equals(operateKey)) {
                deleteReviewGroup();
            }
            if (HRStringUtils.equals(operateKey, "maintain_collaborator")) {
                if (checkActivity(this.getView())) {
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString(
                                        "盘点活动状态为“进行中、待启动”，才能%s。",
                                        "ReviewGroupToolEdit_5",
                                        "tdc-oatr-formplugin",
                                        new Object[0]
                                    ),
                                    localeOperateName
                            )
                    );
                    return;
                }
                showMaintainForm();
            }
            // Opens the list of all review objects with their collaborators; no selection is
            // needed.
            if ("view_collaboratelist".equals(operateKey)) {
                viewCollaborateList();
            }
            // Enabling and stopping follow the same steps: activity state check, non-empty
            // selection, status write, then notify and refresh. A failure is logged and rethrown
            // as a KDBizException with a generic message, so no success notice is shown.
            if (HRStringUtils.equals(operateKey, "enablecolla")) {
                if (checkActivity(this.getView())) {
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString(
                                        "盘点活动状态为“进行中、待启动”，才能%s。",
                                        "ReviewGroupToolEdit_5",
                                        "tdc-oatr-formplugin",
                                        new Object[0]
                                    ),
                                    localeOperateName
                            )
                    );
                    return;
                }
                BillList reviewGroupBillList = getReviewGroupBillList();
                ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
                Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                if (reviewGroupIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReviewGroupToolEdit_3", "tdc-oatr-formplugin", new Object[0]));
                    return;
                }

                try {
                    // 启用协作人员
                    enableCollaborate(reviewGroupIds);
                } catch (Exception exception) {
                    logger.error("enableCollaborate fail", exception);
                    String tips = ResManager.loadKDString("操作失败。", "ReviewGroupToolEdit_6", "tdc-oatr-formplugin", new Object[0]);
                    throw new KDBizException(tips);
                }

                String tips = ResManager.loadKDString("操作成功。", "ReviewGroupToolEdit_1", "tdc-oatr-formplugin", new Object[0]);
                this.getView().showSuccessNotification(tips);
                refreshGroupBillList(reviewGroupBillList);
            }
            // Same steps as enable, but writes status "0" to every collaborator entry of the
            // selected groups.
            if (HRStringUtils.equals(operateKey, "stopcolla")) {
                if (checkActivity(this.getView())) {
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString(
                                        "盘点活动状态为“进行中、待启动”，才能%s。",
                                        "ReviewGroupToolEdit_5",
                                        "tdc-oatr-formplugin",
                                        new Object[0]
                                    ),
                                    localeOperateName
                            )
                    );
                    return;
                }
                BillList reviewGroupBillList = getReviewGroupBillList();
                ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
                Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                if (reviewGroupIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReviewGroupToolEdit_3", "tdc-oatr-formplugin", new Object[0]));
                    return;
                }

                try {
                    // 停用协作人员
                    stopCollaborate(reviewGroupIds);
                } catch (Exception exception) {
                    logger.error("stopCollaborate fail", exception);
                    String tips = ResManager.loadKDString("操作失败。", "ReviewGroupToolEdit_6", "tdc-oatr-formplugin", new Object[0]);
                    throw new KDBizException(tips);
                }

                String tips = ResManager.loadKDString("操作成功。", "ReviewGroupToolEdit_1", "tdc-oatr-formplugin", new Object[0]);
                this.getView().showSuccessNotification(tips);
                refreshGroupBillList(reviewGroupBillList);
            }
        }
    }

    /**
     * 停用协作人员
     */
    private void stopCollaborate(Object[] reviewGroupIds) {
        setCollaborateStatus(reviewGroupIds, "0");
    }

    /**
     * 启用协作人员
     */
    private void enableCollaborate(Object[] reviewGroupIds) {
        setCollaborateStatus(reviewGroupIds, "1");
    }

    /**
     * Writes the given colstatus to every collaborator entry of the listed groups. It sends the
     * notify message to the collaborators before saving, so the message goes out even if the save
     * fails.
     */
    private void setCollaborateStatus(Object[] reviewGroupIds, String status) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();

        // An empty or null id array returns with nothing sent or saved.
        if (HRArrayUtils.isEmpty(reviewGroupIds)) {
            return;
        }
        // Each id is turned into a Long through its string form; a non-numeric id throws
        // NumberFormatException, which the caller reports as an operation failure.
        List<Long> groupIds = Arrays
                .stream(reviewGroupIds)
                .map(id -> Long.valueOf(id.toString()))
                .collect(Collectors.toList());
        DynamicObject[] reviewGroup = reviewGroupService.listReviewGroup(groupIds);
        // Affects all entries, including ones already in the target status.
        for (DynamicObject group : reviewGroup) {
            DynamicObjectCollection entryEntity = group.getDynamicObjectCollection("entryentity");
            for (DynamicObject collator : entryEntity) {
                collator.set("colstatus", status);
            }
        }
        // The groups are passed with the new status already set in memory.
        reviewActivityApplicationService.sendMsgNotifyCollaborator(reviewGroup);
        reviewGroupService.saveReviewGroup(reviewGroup);
    }

    /**
     * 查看协作人清单
     */
    private void viewCollaborateList() {
        // Builds rows from every review object that has a collaborator, plus one row for each
        // joined object without one, and shows them in a modal pop-up.
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        Long activityId = getActivityLongId(this.getView());
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityId);
        // Objects whose id is absent from any collaborator row are the ones listed as having no
        // collaborator.
        List<CollaboratorObject> collaboratorObjects = reviewActivityApplicationService.getCollaboratorObjects(reviewObjs, reviewGroups);
        Set<Long> collaboratorObjIds = collaboratorObjects.stream().map(CollaboratorObject::getObjId).collect(Collectors.toSet());
        // Sorted by object number; the next step re-sorts everything anyway.
        List<DynamicObject> noCollaboratorObjs = Arrays.stream(reviewObjs).filter(obj -> !collaboratorObjIds.contains(obj.getLong("id"))).sorted(Comparator.comparing(obj -> obj.getString("number"))).collect(Collectors.toList());
        for (DynamicObject noCollaboratorObj : noCollaboratorObjs) {
            long colId = noCollaboratorObj.getLong("id");
            String colNumber = noCollaboratorObj.getString("number");
            collaboratorObjects.add(0, new CollaboratorObject(0L, "", colId, colNumber));
        }
        // Sorts by collaborator number, then object number. Rows without a collaborator carry an
        // empty string and sort first: "" comes before "C01".
        List<CollaboratorObject> sortCollaboratorObj = collaboratorObjects.stream().sorted(Comparator.comparing(CollaboratorObject::getCollNumber).thenComparing(CollaboratorObject::getObjNumber)).collect(Collectors.toList());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_reviewobjcollistpop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setCaption(ResManager.loadKDString("盘点对象清单", "ReviewGroupToolEdit_7", "tdc-oatr-formplugin", new Object[0]));
        // Passes the rows as a JSON string under list_select_review_objs.
        showParameter.setCustomParam("list_select_review_objs", JsonUtils.toString(sortCollaboratorObj));
        this.getView().showForm(showParameter);
    }

    /**
     * 删除盘点组
     */
    private void deleteReviewGroup() {
        // Deletes the selected groups through the platform delete operation on the active form. It
        // then refreshes this list and the parent view.
        BillList reviewGroupBillList = getReviewGroupBillList();
        ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
        Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

        if (reviewGroupIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReviewGroupToolEdit_3", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        // 检查盘点组是否正在被修改
        // If another user holds the modify mutex, for example while collaborators are being
        // maintained, the returned message is shown and nothing is deleted.
        if (this.showModifyMutexTip(reviewGroupIds)) {
            return;
        }

        String formId;
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }

        // The delete runs with the has-right and skip-data-permission variables set to "true", so
        // the operation's own permission checks are bypassed for these ids.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", formId, reviewGroupIds, option);
        if (operationResult.isSuccess()) {
            this.refreshGroupBillList(getReviewGroupBillList());
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "删除成功。",
                    "ReviewGroupToolEdit_8",
                    "tdc-oatr-formplugin",
                    new Object[0]));
        } else {
            // On partial failure the list is still refreshed when some ids were deleted, and the
            // operation result lists the rows that failed.
            if (operationResult.getSuccessPkIds().size() != 0) {
                this.refreshGroupBillList(getReviewGroupBillList());
            }
            this.getView().showOperationResult(operationResult, ResManager.loadKDString(
                    "删除",
                    "ReviewGroupToolEdit_9",
                    "tdc-oatr-formplugin",
                    new Object[0]));
        }

        // Runs after success or failure, so the parent view always refreshes.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 新增盘点组表单
     */
    private void newReviewGroupFrom() {
        // Opens the add form for the active group form id. The activity id is passed as a custom
        // parameter so the new group is tied to this activity.
        String formId;
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activityId", this.getActivityId(this.getView()));
        // The REVIEW_GROUP_BILL_LIST action id makes closedCallBack refresh the list and the
        // parent once the form returns data.
        showParameter.setCloseCallBack(new CloseCallBack(this, REVIEW_GROUP_BILL_LIST));
        this.getView().showForm(showParameter);
    }
    
    /**
     * Opens the collaborator maintenance form for the selected groups. It passes the group info
     * and only those collaborators that belong to exactly the selected group set. Afterwards it
     * takes a "modify" mutex on each group, which the close callback maintainCollaboratorCloseBack
     * releases.
     */
    public void showMaintainForm() {
        ListSelectedRowCollection selectedRows = getReviewGroupBillList().getSelectedRows();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_maintaincollaborator");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activityId", this.getActivityId(this.getView()));
        // Forwards the collaboration_flag that this view received, so the maintenance form can
        // tell which page opened it.
        showParameter.setCustomParam("collaboration_flag", this.getView().getFormShowParameter().getCustomParam("collaboration_flag"));

        if (this.showModifyMutexTip(selectedRows.getPrimaryKeyValues())) {
            return;
        }
        // 查询所选盘点组信息
        DynamicObject[] reviewGroupDOArr = REPOSITORY.query("id,number,entryentity,collaborator,colstatus,sortnum", new QFilter("id", "in", Arrays.asList(selectedRows.getPrimaryKeyValues())).toArray());

        // Sends id, sortnum and number of each selected group as JSON under groupInfo.
        showParameter.setCustomParam("groupInfo", JSONObject.toJSONString(Arrays.stream(reviewGroupDOArr).map(group -> new ReviewGroupInfo(group.getLong("id"), group.getString("sortnum"), group.getString("number"))).collect(Collectors.toList())));

        // Flattens all entries of the selected groups into one info per group and collaborator,
        // then groups them by user id.
        Map<Long, List<ReviewGroupCollaboratorInfo>> map = Arrays
                .stream(reviewGroupDOArr).map(group -> {
                    DynamicObjectCollection entryEntity = group.getDynamicObjectCollection("entryentity");
                    final List<ReviewGroupCollaboratorInfo> reviewGroupCollaboratorInfoList = new ArrayList<>(entryEntity.size());
                    for (DynamicObject dynamicObject : entryEntity) {
                        ReviewGroupCollaboratorInfo info = new ReviewGroupCollaboratorInfo(
                                group.getLong("id"),
                                dynamicObject.getLong(PropUtils.getIdDot("collaborator")),
                                dynamicObject.getString("colstatus")
                        );
                        reviewGroupCollaboratorInfoList.add(info);
                    }
                    return reviewGroupCollaboratorInfoList;
                })
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ReviewGroupCollaboratorInfo::getUserId));
        // A user is passed to the form only if the distinct groups they belong to match the
        // selection exactly. Example: groups 10 and 20 are selected; user A is in both and is
        // included, while user B is only in 10 and is left out.
        List<ReviewGroupCollaboratorInfo> collaboratorInfoList = new ArrayList<>(map.size());
        map.forEach((userId, info) -> {
            List<Long> collect = info.stream().map(ReviewGroupCollaboratorInfo::getGroupId).distinct().collect(Collectors.toList());
            // 只有此用户所在的盘点组与所选盘点组完全一致时，此用户才可以被操作
            if (listEquals(collect, Arrays .stream(selectedRows.getPrimaryKeyValues())  .map(obj -> (Long) obj).distinct().collect(Collectors.toList()))) {
                for (ReviewGroupCollaboratorInfo reviewGroupCollaboratorInfo : info) {
                    // Keeps one info per user, the first one met, so a user in several selected
                    // groups appears once with that group's status.
                    if (collaboratorInfoList.stream().noneMatch(l -> l.getUserId() == reviewGroupCollaboratorInfo.getUserId())) {
                        collaboratorInfoList.add(reviewGroupCollaboratorInfo);
                    }
                }
            }
        });
        showParameter.setCustomParam("collaborator", JSONObject.toJSONString(collaboratorInfoList));

        // The maintainCollaborator action id routes the close to maintainCollaboratorCloseBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "maintainCollaborator");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

        String formId;
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        // The mutex is taken after the form is shown, with the same form id and "modify" type that
        // deleteReviewGroup checks and the close callback releases.
        Arrays.stream(reviewGroupDOArr)
                .map(dy -> dy.getString("id"))
                .forEach(groupId -> ReviewToolMutexHelper.requireMutex(formId, groupId, "modify", new StringBuilder()));
    }

    /**
     * Whether any of the groups is held by a modify mutex (the mutex of every id is checked); the
     * holder's message is then shown.
     */
    private boolean showModifyMutexTip(Object[] reviewGroupIds) {
        for (Object reviewGroupId : reviewGroupIds) {
            Pair<Boolean, String> pair = this.haveModifyMutex(reviewGroupId);
            if (pair.getLeft()) {
                this.getView().showTipNotification(pair.getRight());
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two lists as multisets by sorting both in place and checking element by element.
     * Example: [20, 10] and [10, 20] both sort to [10, 20] and return true. Lists of different
     * size return false at once.
     */
    private boolean listEquals(List<Long> list1, List<Long> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }
        // Sorting changes the callers' lists, so only lists that may be reordered should be
        // passed.
        Collections.sort(list1);
        Collections.sort(list2);
        for (int i = 0; i < list1.size(); i++) {
            if (!list1.get(i).equals(list2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restricts the list to groups whose reviewactivity matches the activityId custom parameter of
     * this view.
     */
    private void filterActivity(BillList reviewGroupBillList) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        QFilter qFilter = new QFilter("reviewactivity.id", "=", activityId);
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
        if (collaboratorPage) {
            // On the collaborator page the list is narrowed further to the groups returned by
            // collaborateGroupIdList for this view.
            qFilter.and(new QFilter("id", "in", collaborateGroupIdList(this.getView())));
        }
        reviewGroupBillList.setFilter(qFilter);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BillList) {
            String key = ((BillList) evt.getSource()).getKey();
            if (REVIEW_GROUP_BILL_LIST.equals(key)) {
                evt.setOrderBy(ORDER_BY);
            }
        }
    }

    /**
     * Handles links in the group list: the number opens the group form, and the two count columns
     * open object-list pop-ups. A group deleted since load gets an error instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((BillList) evt.getSource()).getKey();
        if (REVIEW_GROUP_BILL_LIST.equals(key)) {
            String fieldName = evt.getFieldName();
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) evt).getCurrentRow();
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();

            ReviewActivityApplicationService reviewService = new ReviewActivityApplicationService();
            // Checks that the clicked group still exists before any link opens a form.
            boolean existsReviewGroup = reviewService.isExistsReviewGroup(primaryKeyValue);
            if (!existsReviewGroup) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewGroupToolEdit_10", "tdc-oatr-formplugin", new Object[0]));
                return;
            }

            ReviewPermUtils permUtils = ReviewPermUtils.getInstance();
            String formId;
            boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
            if (collaboratorPage) {
                formId = "oatr_colreviewgroup";
            } else {
                formId = "oatr_reviewgroup";
            }
            boolean hasQueryPerm = permUtils.hasPerm(formId);
            // The number link is handled before the query permission check, so it works without
            // that permission; its own checks run inside hyperLinkClickNumber.
            if ("number".equals(fieldName)) {
                hyperLinkClickNumber(currentRow, primaryKeyValue);
                return;
            }
            // Without query permission on the active form, both count links are refused with a
            // no-permission tip naming the query permission item.
            if (!hasQueryPerm) {
                String noPermTip = permUtils.getNoPermTip(ResManager.loadKDString("盘点组及协作人员", "ReviewGroupToolEdit_11", "tdc-oatr-formplugin", new Object[0]), PermItemName.QUERY.getName());
                this.getView().showErrorNotification(noPermTip);
                return;
            }
            // The row name is used as the pop-up caption prefix.
            if (KEY_GROUP_REVIEW_OBJ_NUM.equals(fieldName)) {
                String name = ((BillListHyperLinkClickEvent) evt).getCurrentRow().getName();
                hyperLinkClickGroupObjNum((Long) primaryKeyValue, name);
            }
            if (KEY_REVIEW_OBJ_NUM.equals(fieldName)) {
                hyperLinkClickGroupCollaboratorObjNum(currentRow, (Long) primaryKeyValue);
            }
        }
    }

    /**
     * Opens the review objects of one collaborator in the clicked group. The maps are built fresh
     * from current data instead of read from the cached fields.
     */
    private void hyperLinkClickGroupCollaboratorObjNum(ListSelectedRow currentRow, Long primaryKeyValue) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // 权限变更校验
        boolean hasPerm = checkPermConfirm(this.getView(), (key, value) -> {
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString(
                                "你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                "ReviewGroupToolEdit_2",
                                "tdc-oatr-formplugin",
                                new Object[0]
                            ),
                        MessageBoxOptions.OK
                    );
        });
        if (!hasPerm) return;

        // The entry primary key finds the group and collaborator entry within this activity,
        // giving the collaborator's id and name for the lookup and caption.
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        DynamicObject reviewGroupById = reviewGroupService.getReviewGroupByColId(getActivityLongId(this.getView()), entryPrimaryKeyValue);
        long collaboratorId = reviewGroupById.getLong("entryentity.collaborator");
        String collaboratorName = reviewGroupById.getString("entryentity.collaborator.name");

        Long activityId = getActivityLongId(this.getView());
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(getActivityLongId(this.getView()));
        // Objects are filtered by the activity's create org before both maps are built, the same
        // filtering used for the collaborator count column.
        reviewObjs = filterReviewObjTalentFileBuByActivityBu(activityId, reviewObjs);
        Map<Long, List<Long>> groupReviewObjMap = reviewActivityApplicationService.getGroupReviewObjMap(reviewObjs);
        DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityId);
        Map<Long, Map<Long, List<Long>>> colReviewObjectList = reviewActivityApplicationService.getColReviewObjectList(reviewObjs, reviewGroups, groupReviewObjMap);
        // An empty map for the group, or no objects for the collaborator, returns silently with no
        // pop-up.
        Map<Long, List<Long>> groupColObjList = colReviewObjectList.get(primaryKeyValue);
        if (MapUtils.isEmpty(groupColObjList)) {
            return;
        }
        List<Long> objList = groupColObjList.get(collaboratorId);
        if (CollectionUtils.isEmpty(objList)) {
            return;
        }
        // Ids are reordered by object number before being passed to the pop-up.
        List<Long> objListSort = sortReviewObjById(objList);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_reviewobjlistpop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setCaption(String.format(ResManager.loadKDString("%s盘点对象清单", "ReviewGroupToolEdit_12", "tdc-oatr-formplugin", new Object[0]), collaboratorName));
        showParameter.setCustomParam("list_select_review_objs", objListSort);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据盘点活动业务组织过滤盘点对象人才档案业务组织
     * @param activityId            盘点活动id
     * @param reviewObjs            盘点对象
     * @return                      过滤后的盘点对象
     */
    private static DynamicObject[] filterReviewObjTalentFileBuByActivityBu(Long activityId, DynamicObject[] reviewObjs) {
        // Keeps only review objects whose talentfile.org.id equals the activity's createorg.id.
        // Example: with create org 100, objects in orgs 100 and 200 leave only the first. A
        // missing activity returns an empty array.
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            return new DynamicObject[0];
        }
        // Read once outside the stream so every object is compared with the same org id.
        long activityBu = reviewActivity.getLong("createorg.id");
        reviewObjs = Arrays.stream(reviewObjs).filter(obj -> obj.getLong("talentfile.org.id") == activityBu).toArray(DynamicObject[]::new);
        return reviewObjs;
    }

    /**
     * Opens the review objects of a whole group, captioned with the row name. The permission check
     * runs first and stops the click when it fails.
     */
    private void hyperLinkClickGroupObjNum(Long primaryKeyValue, String name) {
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();

        // 权限变更校验
        boolean hasPerm = checkPermConfirm(this.getView(), (key, value) -> {
            this.getView()
                .showConfirm(
                    ResManager.loadKDString(
                        "你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                        "ReviewGroupToolEdit_2",
                        "tdc-oatr-formplugin",
                        new Object[0]
                    ),
                    MessageBoxOptions.OK
                );
        });
        if (!hasPerm) return;

        // The map comes from the service overload that takes the activity id; an empty or missing
        // list returns silently.
        Map<Long, List<Long>> groupReviewObjMap = reviewActivityApplicationService.getGroupReviewObjMap(getActivityLongId(this.getView()).longValue());
        List<Long> objList = groupReviewObjMap.get(primaryKeyValue);
        if (CollectionUtils.isEmpty(objList)) {
            return;
        }
        List<Long> objListSort = sortReviewObjById(objList);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_reviewobjlistpop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setCaption(String.format(ResManager.loadKDString("%s盘点对象清单", "ReviewGroupToolEdit_12", "tdc-oatr-formplugin", new Object[0]), name));
        showParameter.setCustomParam("list_select_review_objs", objListSort);
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the objects for the given ids and returns their ids ordered by object number. Ids that
     * listReviewObject does not return are absent from the result.
     */
    private List<Long> sortReviewObjById(List<Long> objList) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        DynamicObject[] dynamicObjects = reviewObjectService.listReviewObject(objList);
        return Arrays
                .stream(dynamicObjects)
                .sorted(Comparator.comparing(obj -> obj.getString("number")))
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Opens the clicked group's form in view or edit mode depending on permission. The form's
     * close callback uses REVIEW_GROUP_BILL_LIST so closedCallBack refreshes afterwards.
     */
    private void hyperLinkClickNumber(ListSelectedRow currentRow, Object primaryKeyValue) {
        currentRow.getNumber();

        // 权限变更校验
        boolean hasPerm = checkPermConfirm(this.getView(), (key, value) -> {
            this.getView()
                .showConfirm(
                    ResManager.loadKDString(
                        "你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                        "ReviewGroupToolEdit_2",
                        "tdc-oatr-formplugin",
                        new Object[0]
                    ),
                    MessageBoxOptions.OK
                );
        });
        if (!hasPerm) return;

        // Edit status is set only when ReviewPermUtils grants the given permission item on the
        // active form; otherwise the form opens read-only.
        BaseShowParameter showParameter = new BaseShowParameter();
        String formId;
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId  = "oatr_reviewgroup";
        }
        // The permission item id is passed exactly as written to ReviewPermUtils.
        boolean hasEdit = ReviewPermUtils.getInstance().hasPerm(formId, PermItemName.MODIFY.getId());
        if (!hasEdit) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }

        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(primaryKeyValue);
        showParameter.setCloseCallBack(new CloseCallBack(this, REVIEW_GROUP_BILL_LIST));

        // In the manager item callback, a false flag shows the permission-changed confirm. A true
        // flag forces view status and opens the form from the callback.
        boolean managerItem = checkPermByManagerItem(this.getView(), isCollaborator -> {
            if (!isCollaborator) {
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString(
                            "你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                            "ReviewGroupToolEdit_2",
                            "tdc-oatr-formplugin",
                            new Object[0]
                        ),
                        MessageBoxOptions.None
                    );
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        });
        // When the check returns true the form opens here with the status chosen from the
        // permission above.
        if (managerItem) {
            this.getView().showForm(showParameter);
        }
    }
}
