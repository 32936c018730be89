/*
 * A dialog for keeping the collaborators of one or more review groups. It receives the groups and
 * the current collaborators as JSON custom parameters and loads them into two entry grids. Users
 * can be added through a bos_user list picker, or removed after a business-data check and a
 * confirmation. Confirming checks permission and activity status, builds group-by-user records,
 * notifies collaborators, returns the records as JSON to the parent and closes. The page cache key
 * "deleteOriginal" holds a JSON list of user ids that were removed or replaced. propertyChanged
 * and confirmCallBack fill it, and btnOK reads it.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewBusinessDataListService;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.ReviewEntryGridCommon;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;

/**
 * 维护协作人弹窗
 *
 * @tag 用于维护盘点协作人弹窗
 */
public final class ReviewMaintainCollaboratorPlugin extends HRDynamicFormBasePlugin
        implements ReviewEntryGridCommon, ReviewActivityDetailCommon {

    /**
     * Fills both grids once, when the form data is created. It adds one group row per entry of the
     * "groupInfo" JSON and one collaborator row per entry of the "collaborator" JSON, and sets
     * colstatus true only where the stored status is "1".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String groupInfoJson = (String) this.getView().getFormShowParameter().getCustomParam("groupInfo");
        List<ReviewGroupInfo> reviewGroupInfos = JSONObject.parseArray(groupInfoJson, ReviewGroupInfo.class);

        // The second sort is stable, so the groups end up ordered by sortNum descending, and
        // groups with equal sortNum keep the number-ascending order of the first sort. For
        // example, (A,1), (B,3), (C,1) as (number, sortNum) become B, A, C.
        reviewGroupInfos.stream().sorted(Comparator.comparing(ReviewGroupInfo::getNumber))
                .sorted(Comparator.comparing(ReviewGroupInfo::getSortNum, Comparator.reverseOrder()))
                .forEach(info -> {
                    int index1 = this.getModel().createNewEntryRow("entryentity_group");
                    this.getModel().setValue("group", info.getGroupId(), index1);
                });

        for (ReviewGroupCollaboratorInfo reviewGroupCollaboratorInfo : this.getGroupCollaboratorInfos()) {
            int index = this.getModel().createNewEntryRow("entryentity_collaborator");
            this.getModel().setValue("user", reviewGroupCollaboratorInfo.getUserId(), index);
            this.getModel().setValue("colstatus", reviewGroupCollaboratorInfo.getUserStatus().equals("1"), index);
        }

    }

    /**
     * Missing or empty JSON gives an empty mutable list, so callers can stream it without null
     * checks. It is parsed again on every call, both at creation and during each removal confirm.
     */
    private List<ReviewGroupCollaboratorInfo> getGroupCollaboratorInfos() {
        String collaboratorStr = (String) this.getView().getFormShowParameter().getCustomParam("collaborator");
        if (HRStringUtils.isNotEmpty(collaboratorStr)) {
            return JSONObject.parseArray(collaboratorStr, ReviewGroupCollaboratorInfo.class);
        }
        return new ArrayList<>(10);
    }

    /**
     * Returns group ids in the order of the JSON, not the sorted grid order. An empty parameter
     * gives an empty list, so btnOK then builds no records and maps no groups.
     */
    private List<Long> getGroupIdList() {
        String groupInfoJson = (String) this.getView().getFormShowParameter().getCustomParam("groupInfo");
        if (HRStringUtils.isEmpty(groupInfoJson)) {
            return Collections.emptyList();
        }
        List<ReviewGroupInfo> reviewGroupInfos = JSONObject.parseArray(groupInfoJson, ReviewGroupInfo.class);
        return reviewGroupInfos.stream().map(ReviewGroupInfo::getGroupId).collect(Collectors.toList());
    }

    /**
     * 父页面数据权限已变更时取消操作
     *
     * @param args 操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any operation is cancelled while the parent view's show parameter reports cancelled data
        // rights. The confirm box only informs the user; setCancel is what stops the operation.
        super.beforeDoOperation(args);
        boolean cancelDataRight = this.getView().getParentView().getFormShowParameter().isCancelDataRight();
        if (cancelDataRight) {
            this.getView().showConfirm(
                    ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                            "ReviewMaintainCollaboratorPlugin_3",
                            "tdc-oatr-formplugin" , new Object[0]),
                    MessageBoxOptions.None);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // This check runs after every operation, before the key is dispatched, so a failure blocks
        // adding, confirming and removing alike.
        if (!checkPermByManagerItem(this.getView())) {
            this.getView().showConfirm(
                    ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                            "ReviewMaintainCollaboratorPlugin_4",
                            "tdc-oatr-formplugin" , new Object[0]),
                    MessageBoxOptions.OK);
            return;
        }

        if (HRStringUtils.equals(operateKey, "newcollaborator")) {
            // Opens bos_user in multi-select mode with the users already in the grid preselected.
            // The choice comes back in closedCallBack under the same "newcollaborator" action id.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("bos_user", true);
            CloseCallBack closeCallBack = new CloseCallBack(this, "newcollaborator");
            showListForm.setCloseCallBack(closeCallBack);
            showListForm.setSelectedRows(Arrays.stream(this.getEntryRow(this.getView(), "entryentity_collaborator"))
                    .map(dy -> dy.getLong(PropUtils.getIdDot("user"))).toArray());
            this.getView().showForm(showListForm);

        }

        if (HRStringUtils.equals(operateKey, "ok")) {
            // The operation name is taken from the Donothing source so that the error text names
            // the operation the user actually triggered.
            Donothing donothing = (Donothing) afterDoOperationEventArgs.getSource();
            String localeOperateName = donothing.getOperateName().getLocaleValue();
            // 盘点活动状态为 进行中、待启动，才能<保存、关闭>
            if (this.checkActivity(this.getView())) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能%s。",
                        "ReviewMaintainCollaboratorPlugin_5",
                        "tdc-oatr-formplugin" , new Object[0]), localeOperateName));
                return;
            }
            this.btnOK();
        }

        if (HRStringUtils.equals(operateKey, "moveoutcollaborator")) {
            this.moveCollaborator();
        }


    }


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);

        String name = propertyChangedArgs.getProperty().getName();

        // When a row's user is replaced, the previous user id is appended to the cached
        // "deleteOriginal" list so that btnOK can report it. A null old value means the cell was
        // empty, such as a freshly created row, and nothing is recorded.
        if (HRStringUtils.equals(name, "user")) {
            DynamicObject oldValue = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getOldValue();

            if (Objects.isNull(oldValue)) {
                return;
            }

            List<Long> list = new ArrayList<>();
            String deleteOriginal = this.getPageCache().get("deleteOriginal");

            if (HRStringUtils.isNotEmpty(deleteOriginal)) {
                list = JSONObject.parseArray(deleteOriginal, Long.class);
            }

            // Ids are not de-duplicated, so each change adds one more entry.
            list.add(oldValue.getLong("id"));
            this.getPageCache().put("deleteOriginal", JSONObject.toJSONString(list));

        }

    }

    /**
     * Checks the modify permission on the form that matches the page type, builds the result list,
     * notifies collaborators, then hands the list back as JSON and closes.
     */
    private void btnOK() {
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();

        // 根据是否是协作人页面查是否有协作人页面的权限，否则查管理员页面的权限
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(this.getView());

        String formId;
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        // Without the permission, only an error is shown; nothing is returned and the dialog stays
        // open.
        if (!ReviewPermUtils.getInstance().hasPerm(formId, PermItemName.MODIFY.getId())) {
            this.getView().showErrorNotification(
                    ReviewPermUtils.getInstance().getNoPermTip(
                            ResManager.loadKDString("盘点组及协作人员" ,
                                    "ReviewMaintainCollaboratorPlugin_6",
                                    "tdc-oatr-formplugin" , new Object[0]),
                            PermItemName.MODIFY.getName()));
            return;
        }

        DynamicObject[] entryRow = this.getEntryRow(this.getView(), "entryentity_collaborator");

        String deleteOriginal = this.getPageCache().get("deleteOriginal");

        List<Long> groupIdList = getGroupIdList();
        // 协作人表格数据
        List<ReviewGroupCollaboratorInfo> infoList =
                this.getModel().getDataEntity().getDynamicObjectCollection("entryentity_collaborator").stream()
                        .map(dy -> {
                            // For each grid row there is one record per group, holding the group
                            // id, the user id and "1" or "0" from colstatus. With 2 groups and 3
                            // rows, that gives 6 such records.
                            List<ReviewGroupCollaboratorInfo> reviewGroupCollaboratorInfoList
                                    = new ArrayList<>(10);
                            for (Long groupId : groupIdList) {
                                reviewGroupCollaboratorInfoList.add(new ReviewGroupCollaboratorInfo(groupId, dy.getLong(PropUtils.getIdDot("user")),
                                        dy.getBoolean("colstatus") ? "1" : "0"));
                            }

                            return reviewGroupCollaboratorInfoList;
                        })
                        // flatMap() 方法用于将 Stream 中的每个元素转换为一个新的 Stream，然后将这些新的 Stream 合并为一个单一的 Stream。
                        .flatMap(Collection::stream).collect(Collectors.toList());

        // Every id in "deleteOriginal" is added here once per group as a record with status "0",
        // so removed or replaced users reach the parent as inactive.
        for (Long groupId : groupIdList) {
            if (HRStringUtils.isNotEmpty(deleteOriginal)) {
                List<Long> userIdList1 =
                        JSONObject.parseArray(deleteOriginal, Long.class);
                for (Long userId : userIdList1) {
                    infoList.add(
                            new ReviewGroupCollaboratorInfo(groupId, userId, "", "0"));
                }
            }
        }

        // Maps each grid user to "1" or "0". If the same user appears on two rows, the merge
        // function keeps the first row's status.
        Map<Long, String> colStatusMap = Arrays.stream(entryRow)
                .collect(Collectors.toMap(entry -> entry.getLong("user.id"),
                        entry -> entry.getBoolean("colstatus") ? "1" : "0"
                , (v1, v2) -> v1));

        Map<Long, Map<Long, String>> groupCollaUserMap = new HashMap<>(16);

        for (Long groupId : groupIdList) {
            // Every group points to the same map instance, so the notification sees an identical
            // user set for each group.
            groupCollaUserMap.put(groupId, colStatusMap);
        }

        reviewApplicationService.sendMsgNotifyCollaborator(groupCollaUserMap, groupIdList);


        // The data is returned before close, so the parent's close callback receives the JSON
        // list.
        this.getView().returnDataToParent(JSONObject.toJSONString(infoList));
        this.getView().close();
    }

    /**
     * Does nothing when no row is selected. It refuses removal if any selected user already has
     * business data in this activity, and only otherwise asks for confirmation. The rows are
     * deleted later, in confirmCallBack.
     */
    private void moveCollaborator() {
        int[] selectAndGet = this.checkSelectAndGet(this.getView(), "entryentity_collaborator");
        if (selectAndGet.length == 0) {
            return;
        }

        DynamicObject[] selectRowDOArr = this.getSelectRowDO(this.getView(), "entryentity_collaborator");
        // 根据盘点活动id和协作人员id查询业务表是否存在，如果存在
        List<Long> userIdList = Arrays.stream(selectRowDOArr).map(dy -> dy.getLong(PropUtils.getIdDot("user"))).collect(Collectors.toList());

        boolean haveBusinessData = new ReviewBusinessDataListService().haveBusinessData(userIdList, this.getActivityLongId(this.getView()));
        if (haveBusinessData) {
            this.getView().showErrorNotification(ResManager.loadKDString("无法删除，协作人已产生业务数据。",
                    "ReviewMaintainCollaboratorPlugin_0",
                    "tdc-oatr-formplugin" , new Object[0]));
            return;
        }
        // The prompt shows the number of selected rows; for example, with 3 rows selected it reads
        // 3.
        this.getView().showConfirm(String.format(ResManager.loadKDString("你已选中%s条记录，确定要继续吗？",
                        "ReviewMaintainCollaboratorPlugin_2",
                        "tdc-oatr-formplugin" , new Object[0]),
                        selectRowDOArr.length), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("moveCollaborator", this));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Only a Yes answer to the "moveCollaborator" confirm removes anything. The selection is
        // read again here, at confirm time.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "moveCollaborator")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int[] selectRows = this.getSelectRows(this.getView(), "entryentity_collaborator");
                DynamicObject[] selectRowDOArr = this.getSelectRowDO(this.getView(), "entryentity_collaborator");
                // Only users found in the original "collaborator" parameter are recorded in
                // "deleteOriginal". Users added in this session and then removed are deleted from
                // the grid without being recorded.
                Set<Long> userIdList = Arrays.stream(selectRowDOArr).map(dy -> dy.getLong(PropUtils.getIdDot("user")))
                        .filter(userId -> this.getGroupCollaboratorInfos().stream().anyMatch(info -> info.getUserId() == userId))
                        .collect(Collectors.toSet());
                List<Long> list = new ArrayList<>();
                String deleteOriginal = this.getPageCache().get("deleteOriginal");
                if (HRStringUtils.isNotEmpty(deleteOriginal)) {
                    list = JSONObject.parseArray(deleteOriginal, Long.class);
                }
                list.addAll(userIdList);
                this.getPageCache().put("deleteOriginal", JSONObject.toJSONString(list));

                // Rows are deleted after the cache is written, because the selected row objects
                // were needed to collect the user ids.
                this.getModel().deleteEntryRows("entryentity_collaborator", selectRows);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Adds the picked users that are not yet in the grid as new rows with colstatus false. A
        // null return leaves the grid unchanged.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "newcollaborator")) {
            if (Objects.nonNull(closedCallBackEvent.getReturnData())) {
                // 列表选择器返回的值
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // 已存在的 协作人id
                List<Long> alrUserIdList = Arrays.stream(this.getEntryRow(this.getView(), "entryentity_collaborator"))
                        .map(dy -> dy.getLong(PropUtils.getIdDot("user"))).collect(Collectors.toList());

                IDataModel model = this.getModel();
                // The rows are written between beginInit and endInit, which is why the grid is
                // refreshed explicitly afterwards with updateView.
                model.beginInit();
                for (ListSelectedRow selectedRow : selectedRows) {
                    // Users already in the grid are skipped, so picking a preselected user never
                    // creates a duplicate row.
                    if (alrUserIdList.contains((Long) selectedRow.getPrimaryKeyValue())) {
                        continue;
                    }

                    int index = model.createNewEntryRow("entryentity_collaborator");
                    model.setValue("user", selectedRow.getPrimaryKeyValue(), index);
                    model.setValue("colstatus", false, index);
                }
                model.endInit();

                this.getView().updateView("entryentity_collaborator");
            }
        }
    }
}
