/*
 * Backs the collaborator editor of a review activity, whose collaborators are kept as rows of the
 * entry grid entryentity. On load, each row's collaborator id is copied into mul_collaborator, and
 * that id list is cached in the page cache as originalMulColl. On save, the current id list, the
 * cached list, the activity id and the form status are passed to the save operation as option
 * variables. The newcollaborator operation opens a user picker, and its close callback appends new
 * rows. The moveoutcollaborator operation asks for confirmation, and the confirm callback deletes
 * the selected rows, while colstatus and the colstatusedit checkbox mirror each other row by row.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewBusinessDataListService;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.activity.ReviewEntryGridCommon;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.FormBizChangeUtils;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:评审活动详情编辑页面-协作人列表
 */
public final class ReviewGroupEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon, ReviewEntryGridCommon {

    /**
     * 设置评审活动
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener must pass activityId as a custom parameter, and it becomes the reviewactivity
        // reference of the new record.
        Object activityId = formShowParameter.getCustomParam("activityId");
        this.getModel().setValue("reviewactivity",activityId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // colstatus holds "1" or "0" as text, and the checkbox shows true only for "1", so any
        // other value, including null, shows unchecked.
        for (int i = 0; i < entryEntity.size(); i++) {
            String colStatus = (String) this.getModel().getValue("colstatus", i);
            this.getModel().setValue("colstatusedit", "1".equals(colStatus), i);
        }
        // The checkbox writes above only mirror stored values, so the dirty flag is cleared to
        // keep them from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Example: rows with collaborators 101 and 102 give [101, 102], which is set into
        // mul_collaborator and cached as the JSON text "[101,102]".
        List<Long> collaborator =
                dataEntity.getDynamicObjectCollection("entryentity").stream().map(dy -> dy.getLong(PropUtils.getIdDot("collaborator")))
                        .collect(Collectors.toList());
        this.getModel().setValue("mul_collaborator",collaborator.toArray());
        for (final DynamicObject dynamicObject : this.getModel().getDataEntity().getDynamicObjectCollection("mul_collaborator")) {
            dynamicObject.refreshDataEntityState();
        }
        //记录原协作人ID
        this.getPageCache().put("originalMulColl", JSONObject.toJSONString(collaborator));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        final OperateOption option = formOperate.getOption();
        if (StringUtils.equals(operateKey, "save")) {

            // The lambda passed here cancels this save and shows the permission-changed message
            // whenever checkPermByManagerItem invokes it for the parent view.
            checkPermByManagerItem(this.getView().getParentView(), ignore -> {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewGroupEdit_0",
                        "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
            });
            // Ids are read from the entry rows as they are now, so the operation receives both
            // this list and, through originalMulColl, the list cached at bind time.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            List<Long> collaboratorIdList =
                    dataEntity.getDynamicObjectCollection("entryentity").stream().map(dy -> dy.getLong(PropUtils.getIdDot("collaborator")))
                            .collect(Collectors.toList());
            option.setVariableValue("mul_collaborator", JSONObject.toJSONString(collaboratorIdList));
            //原协作人ID
            option.setVariableValue("originalMulColl", ((String) this.getPageCache().get("originalMulColl")));
            //增加业务活动ID
            String activityId = String.valueOf(getActivityId(this.getView().getParentView()));
            option.setVariableValue("activityId", activityId);
            // Any status other than ADDNEW, for example EDIT or VIEW, is sent as modify.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.ADDNEW)) {
                option.setVariableValue("formstatus", "addnew");
            } else {
                option.setVariableValue("formstatus", "modify");
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 校验活动状态
        checkActivity(this.getView().getParentView(), ignore -> this.getView()
                .getFormShowParameter().setStatus(OperationStatus.VIEW));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Change tracking for mul_collaborator and colstatus is adjusted through these two helpers
        // before the base close handling sees the model.
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), new String[]{"mul_collaborator"});
        FormCommonService commonService=new FormCommonService();
        commonService.setPropertyNotDataChanged(this.getModel(), new String[]{"colstatus"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful save hands this record's primary key back to the parent view.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
        // Both operation keys start UI flows after their operation has run: newcollaborator opens
        // the picker, and moveoutcollaborator starts the checked removal.
        if (HRStringUtils.equals(operateKey, "newcollaborator")) {
            newCollaborator();
        }
        if (HRStringUtils.equals(operateKey, "moveoutcollaborator")) {
            moveCollaborator();
        }

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        final String name = evt.getProperty().getName();
        //设置原始字段状态
        if ("colstatusedit".equals(name)) {
            // The row comes from the change event, and true is stored as "1" while false is stored
            // as "0".
            int currentRowIndex = evt.getChangeSet()[0].getRowIndex();
            boolean colStatusEnable = (boolean) this.getModel().getValue(name, currentRowIndex);
            this.getModel().setValue("colstatus", colStatusEnable ? "1" : "0", currentRowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final Object returnData = closedCallBackEvent.getReturnData();
        // Only results from the picker opened with id newcollaborator are handled, and a null
        // return adds nothing.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "newcollaborator")) {
            if (Objects.nonNull(returnData)) {
                //获取已存在与表体协作人
                final ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // Example: the picker returns 5, 6 and 7 while the grid already holds 6, so
                // newUserIds becomes [5, 7] and no collaborator is added twice.
                final List<Long> alrUserIdList =
                        Arrays.stream(getEntryRow(this.getView(), "entryentity")).map(dy -> dy.getLong(PropUtils.getIdDot("collaborator")))
                                .collect(Collectors.toList());
                //获取出未在表体存在的数据
                final List<Long> newUserIds =
                        selectedRows.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                                .filter(userId -> !alrUserIdList.contains(userId)).collect(Collectors.toList());
                // Temporary objects of the entry row type carry the new ids through fillWorkInfo,
                // and the adminorg, position and job copied below are read back from them after
                // that call.
                DynamicObjectType objectType =
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").getDynamicObjectType();
                DynamicObjectCollection newCollaborators = new DynamicObjectCollection();
                for (final Long newUserId : newUserIds) {
                    DynamicObject newObj = new DynamicObject(objectType);
                    newObj.set("collaborator", newUserId);
                    newCollaborators.add(newObj);
                }
                new ReviewCollaboratorServiceImpl().fillWorkInfo(newCollaborators);
                final IDataModel model = this.getModel();
                // Rows are written between beginInit and endInit, then the grid is refreshed
                // explicitly with updateView, and each new row starts with colstatus "0".
                model.beginInit();
                for (final DynamicObject newCollaborator : newCollaborators) {
                    int index = model.createNewEntryRow("entryentity");
                    model.setValue("collaborator", newCollaborator.get("collaborator"), index);
                    model.setValue("adminorg", newCollaborator.get("adminorg"), index);
                    model.setValue("position", newCollaborator.get("position"), index);
                    model.setValue("job", newCollaborator.get("job"), index);
                    model.setValue("colstatus", "0", index);
                }
                model.endInit();
                this.getView().updateView("entryentity");

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The id matches the listener created in moveCollaborator, and only Yes deletes; rows are
        // read again at this point, so the selection current when the dialog closes is what gets
        // removed.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "moveCollaborator")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int[] selectRows = getSelectRows(this.getView(), "entryentity");
                this.getModel().deleteEntryRows("entryentity", selectRows);
            }
        }
    }


    /**
     * 移除协作人,弹窗确认
     */
    private void moveCollaborator() {
        // An empty array from checkSelectAndGet ends the removal here.
        int[] selectAndGet = checkSelectAndGet(this.getView(), "entryentity");
        if (selectAndGet.length==0){
            return;
        }
        DynamicObject[] selectRowDOArr = getSelectRowDO(this.getView(), "entryentity");
        List<Long> userIdList =
                Arrays.stream(selectRowDOArr).map(dy -> dy.getLong(PropUtils.getIdDot("collaborator")))
                        .collect(Collectors.toList());
        long activityId = this.getModel().getDataEntity().getLong("reviewactivity.id");
        // The removal is refused as a whole if any selected collaborator already has business data
        // for this activity.
        boolean haveBusinessData =
                new ReviewBusinessDataListService().haveBusinessData(userIdList, activityId);
        if (haveBusinessData){
            this.getView().showErrorNotification(ResManager.loadKDString("无法删除，协作人已产生业务数据。", "ReviewGroupEdit_1"
                    , "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        // The message shows the number of selected rows, for example 3, and the actual deletion
        // happens in confirmCallBack under the id moveCollaborator.
        this.getView().showConfirm(
                String.format(ResManager.loadKDString("你已选中%s条记录，确定要继续吗？", "ReviewGroupEdit_2"
                , "tdc-oatr-formplugin", new Object[0]), selectRowDOArr.length), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("moveCollaborator", this));
    }

    /**
     * 选择用户
     */
    private void newCollaborator() {
        //选择协作人
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("bos_user", true);
        //区分信息从弹窗带出的回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "newcollaborator");
        // The callback id newcollaborator routes the picker result to closedCallBack.
        showListForm.setCloseCallBack(closeCallBack);
        // Current collaborators are preselected in the multi-select bos_user list, and any
        // duplicates picked anyway are dropped in closedCallBack.
        showListForm.setSelectedRows(Arrays.stream(getEntryRow(this.getView(), "entryentity"))
                .map(dy -> dy.getLong(PropUtils.getIdDot("collaborator"))).toArray());
        final ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Only users with enable "1" and isforbidden false are offered.
        final QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("isforbidden", "=", false));
        listFilterParameter.setFilter(filter);
        showListForm.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showListForm);
    }
}
