/*
 * Runs a popup form that builds an entry grid of review objects, each paired with at most one
 * talent echelon record, and hands those rows back to the parent view. Before binding, it reads
 * the "activityId" and "reviewObjIds" open parameters, queries echelon records and creates one row
 * per record, or one bare row per person with no record. The add operation opens a modal
 * multi-select list whose close callback appends bare rows. Delete removes the selected grid rows.
 * Confirm turns every row into a map and returns the list to the parent. Every operation is
 * blocked while the parent's cancel-right flag is nonzero.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 人员推荐梯队落实
 */
public final class RecommendEchelonPopPlugin extends HRDynamicFormBasePlugin {
    /**
     * Operation keys matched in afterDoOperation; each handler runs only when isOpSuccess reports
     * the operation succeeded.
     */
    private static final String OPKEY_ADD = "add";

    private static final String OPKEY_DELETE = "deleteentry";

    private static final String OPKEY_CONFIRM = "confirm";

    /**
     * Used both as the model's entry collection key and as the EntryGrid control key, so the two
     * must stay the same name.
     */
    private static final String ENTRY_ENTRYENTITY = "entryentity";

    /**
     * Ties the CloseCallBack registered in addEntry to the branch in closedCallBack that appends
     * the selected people.
     */
    private static final String ACTION_ADD_REVIEW_OBJ = "addReviewObj";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Rows are created before binding so that the prefilled entries appear the first time the
        // grid is shown.
        initEntryFromReviewObj();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Read from the parent view's show parameter. Any nonzero value cancels every operation on
        // this popup, including add, delete and confirm.
        int cancelRight = getView().getParentView().getFormShowParameter().getCancelRight();
        if (cancelRight != 0) {
            String errContent = ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                "RecommendEchelonPopPlugin_0", "tdc-oatr-formplugin");
            getView().showConfirm(errContent, MessageBoxOptions.None);
            // Cancelling here means afterDoOperation's handlers never run for this operation.
            args.setCancel(true);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, OPKEY_ADD)) {
            if (isOpSuccess(afterDoOperationEventArgs)) {
                addEntry();
            }
        }
        if (HRStringUtils.equals(operateKey, OPKEY_DELETE)) {
            if (isOpSuccess(afterDoOperationEventArgs)) {
                deleteEntry();
            }
        }
        if (HRStringUtils.equals(operateKey, OPKEY_CONFIRM)) {
            if (isOpSuccess(afterDoOperationEventArgs)) {
                confirm();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ACTION_ADD_REVIEW_OBJ.equals(actionId)) {
            // When nothing was returned the value is null and no rows are added. Otherwise it is
            // cast to the multi-select list's row collection.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;

                // Primary keys are kept in selection order as plain Objects.
                // fillReviewObjBaseFields converts each one through toString into a Long.
                List<Object> selReviewObjIds = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

                createEntry(selReviewObjIds);
            }
        }
    }


    /**
     * 数据检查
     */
    private void confirm() {
        // Passing true loads the entry data, so the emptiness check sees the rows currently in the
        // grid.
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTRYENTITY);
        if (entry.isEmpty()) {
            String errorInfo = ResManager.loadKDString("没有需要执行的数据。",
                "RecommendEchelonPopPlugin_1", "tdc-oatr-formplugin");
            getView().showTipNotification(errorInfo);
            return;
        }
        // The parent receives one map per grid row, in grid order. The popup then closes, so
        // confirm is the only path that hands data back.
        getView().returnDataToParent(getRecommendEchelonDataList(entry));
        getView().close();
    }

    private List<Map<String, Object>> getRecommendEchelonDataList(DynamicObjectCollection recommendTalentEntry) {
        // Capacity equals the row count. An empty entry yields an empty list, although confirm
        // already stops before reaching this with no rows.
        List<Map<String, Object>> recommendTalentData = Lists.newArrayListWithCapacity(recommendTalentEntry.size());
        if (recommendTalentEntry.isEmpty()) {
            return recommendTalentData;
        }
        for (DynamicObject talentRow : recommendTalentEntry) {
            // Map keys are the contract with the parent view. Echelon values are read through
            // dotted reference paths, and rows created without an echelon record leave those
            // fields unset.
            Map<String, Object> talentInfoMap = Maps.newHashMapWithExpectedSize(5);
            /* 人员id */
            talentInfoMap.put("reviewObjectId", talentRow.getLong("reviewobjectid"));
            /* 人员姓名 */
            talentInfoMap.put("reviewobjName", talentRow.getString("reviewobjname"));
            /* 员工id */
            talentInfoMap.put("employeeId", talentRow.getLong("reviewobject.employee.id"));
            /* 人才档案*/
            talentInfoMap.put("talentFileId", talentRow.getLong("talentfile.id"));
            talentInfoMap.put("reviewObjName", talentRow.getString("reviewobjname"));
            /* 人员梯队记录id */
            talentInfoMap.put("midid", talentRow.getLong("midid"));
            /* 目标梯队 */
            talentInfoMap.put("targetId", talentRow.getLong("echelontarget.id"));
            talentInfoMap.put("targetName", talentRow.getString("echelontarget.name"));
            /* 推荐理由 */
            talentInfoMap.put("recommandop", talentRow.getString("echelonreason"));
            /* --------------------------附加字段------------------------------- */
            /* 推荐人 */
            talentInfoMap.put("referrerId", talentRow.getLong("echelonreferrer.id"));
            /* 推荐来源*/
            talentInfoMap.put("recsourceId", talentRow.getLong("echelonsource.id"));
            /* 梯队准备度*/
            talentInfoMap.put("readyId", talentRow.getLong("echelonready.id"));
            recommendTalentData.add(talentInfoMap);
        }
        return recommendTalentData;
    }


    /**
     * 删除
     */
    private void deleteEntry() {
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTRYENTITY);
        // Indices of the rows the user selected in the grid, removed from the model in one call.
        int[] selectRows = entryGrid.getSelectRows();
        getModel().deleteEntryRows(ENTRY_ENTRYENTITY, selectRows);
    }

    /**
     * 添加
     */
    private void addEntry() {
        // Forwarded unchanged to the list form under the same custom parameter name.
        Object activityId = getView().getFormShowParameter().getCustomParam("activityId");
        // 打开人员弹窗
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true);
        showListForm.setCustomParam("activityId", activityId);
        showListForm.getOpenStyle().setShowType(ShowType.Modal);
        showListForm.setCloseCallBack(new CloseCallBack(this, ACTION_ADD_REVIEW_OBJ));
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Hides review objects whose reviewstatus equals the UN_IN status code.
        filterParameter.getQFilters().add(new QFilter("reviewstatus", "!=", ObjectStatusEnum.UN_IN.getCode()));
        showListForm.setListFilterParameter(filterParameter);
        getView().showForm(showListForm);
    }

    /**
     * 获取已经选过的人员 id 集合
     */
    private List<Object> getSelectedReviewObjIds() {
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTRYENTITY);
        return entry.stream()
            .map(row -> row.getLong("reviewobjectid"))
            .filter(id -> id != null && !Long.valueOf(0L).equals(id))
            .collect(Collectors.toList());
    }

    /**
     * 根据打开参数中的活动ID和人员ID列表初始化分录
     */
    private void initEntryFromReviewObj() {
        Object activityIdObj = getView().getFormShowParameter().getCustomParam("activityId");
        // Parsed through toString, so a non-numeric value throws NumberFormatException. When the
        // parameter is absent, loadEchelonListMap returns an empty map and each person gets a
        // single row without echelon data.
        Long activityId = activityIdObj != null ? Long.parseLong(activityIdObj.toString()) : null;
        Object reviewObjIdsObj = getView().getFormShowParameter().getCustomParam("reviewObjIds");
        if (reviewObjIdsObj != null) {
            // The parameter holds a JSON array string, which is deserialized into a raw List.
            List<Long> idList = SerializationUtils.fromJsonString(reviewObjIdsObj.toString(), List.class);
            if (idList != null && !idList.isEmpty()) {
                // 根据活动ID和人员ID查询人员梯队表，针对一个人员可能对应多个人才梯队的情况，创建多行分录
                Map<Long, List<DynamicObject>> echelonListMap = loadEchelonListMap(activityId, idList);
                createEntryWithEchelonList(idList, echelonListMap);
            }
        }
    }


    /**
     * 根据活动ID和人员ID查询人员梯队表
     *
     * @param activityId   活动ID
     * @param reviewObjIds 人员ID列表
     * @return 人员ID-梯队记录列表
     */
    private Map<Long, List<DynamicObject>> loadEchelonListMap(Long activityId, List<Long> reviewObjIds) {
        // Groups the records by review object id. Each list keeps the order in which the query
        // returned the records.
        Map<Long, List<DynamicObject>> echelonListMap = new HashMap<>();
        // Without an activity or any ids, no query is made and the empty map makes every person
        // get one bare row.
        if (activityId == null || reviewObjIds == null || reviewObjIds.isEmpty()) {
            return echelonListMap;
        }

        ToEchelonQueryService toEchelonQueryService = new ToEchelonQueryService();
        DynamicObject[] records = toEchelonQueryService.queryByActivityAndReviewObjectIds(activityId, reviewObjIds);

        if (records != null) {
            for (DynamicObject record : records) {
                Long reviewObjId = record.getLong("reviewobject.id");
                // Example: records A1 and A2 for person 1 plus B1 for person 2 give {1:[A1,A2],
                // 2:[B1]}.
                echelonListMap.computeIfAbsent(reviewObjId, k -> new ArrayList<>()).add(record);
            }
        }

        return echelonListMap;
    }

    /**
     * 根据人员ID列表，创建分录行并填充基础字段
     *
     * @param reviewObjIds 人员ID列表
     */
    private void createEntry(List<Object> reviewObjIds) {
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return;
        }
        // Creates exactly one row per id. The returned row indices are matched to ids by position
        // i.
        int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, reviewObjIds.size());
        for (int i = 0; i < entryRows.length; i++) {
            fillReviewObjBaseFields(reviewObjIds.get(i), entryRows[i]);
        }
    }

    /**
     * 根据人员ID列表和梯队Map，创建分录行并填充基础字段和梯队字段
     *
     * @param reviewObjIds  人员ID列表
     * @param echelonListMap 梯队Map
     */
    private void createEntryWithEchelonList(List<Long> reviewObjIds, Map<Long, List<DynamicObject>> echelonListMap) {
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return;
        }
        // These two lists run in parallel: position i gives row i its person id and its echelon
        // record, or null for none. Example: ids [1,2] with map {1:[A1,A2]} give ids [1,1,2] and
        // echelons [A1,A2,null], so three rows are created.
        List<Long> expandedIds = new ArrayList<>();
        List<DynamicObject> expandedEchelons = new ArrayList<>();
        for (Long reviewObjId : reviewObjIds) {
            List<DynamicObject> echelons = echelonListMap != null ? echelonListMap.get(reviewObjId) : null;
            if (echelons == null || echelons.isEmpty()) {
                expandedIds.add(reviewObjId);
                expandedEchelons.add(null);
            } else {
                for (DynamicObject echelon : echelons) {
                    expandedIds.add(reviewObjId);
                    expandedEchelons.add(echelon);
                }
            }
        }
        int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, expandedIds.size());
        for (int i = 0; i < entryRows.length; i++) {
            int row = entryRows[i];
            fillReviewObjBaseFields(expandedIds.get(i), row);
            DynamicObject echelon = expandedEchelons.get(i);
            if (echelon != null) {
                // midid stores the echelon record's own id, which confirm returns as "midid". The
                // reference fields are set by id, and the reason is set as text.
                getModel().setValue("midid", echelon.getLong("id"), row);
                getModel().setValue("echelontarget", echelon.getLong("echelontarget.id"), row);
                getModel().setValue("echelonready", echelon.getLong("echelonready.id"), row);
                getModel().setValue("echelonreferrer", echelon.getLong("echelonreferrer.id"), row);
                getModel().setValue("echelonsource", echelon.getLong("echelonsource.id"), row);
                getModel().setValue("echelonreason", echelon.getString("echelonreason"), row);
            }
        }
    }



    /**
     * 填充人员基础字段
     *
     * @param reviewObjIdObj 人员ID
     * @param row            行号
     */
    private void fillReviewObjBaseFields(Object reviewObjIdObj, int row) {
        // Setting the reference field by id lets getValue return the referenced object. If that
        // object is null, the method stops and the remaining base fields stay unset.
        getModel().setValue("reviewobject", Long.valueOf(reviewObjIdObj.toString()), row);
        DynamicObject reviewObject = (DynamicObject) getModel().getValue("reviewobject", row);
        if (reviewObject == null) {
            return;
        }
        Long reviewObjId = reviewObject.getLong("id");
        // Copies the person id into a plain field, which confirm reads back as "reviewObjectId".
        getModel().setValue("reviewobjectid", reviewObjId, row);
        getModel().setValue("talentfile", reviewObject.getLong("talentfile.id"), row);
        getModel().setValue("reviewobjname", reviewObject.getString("name"), row);
    }


    private boolean isOpSuccess(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A missing operation result counts as failure, so the add, delete and confirm handlers
        // are all skipped.
        if (afterDoOperationEventArgs.getOperationResult() != null) {
            return afterDoOperationEventArgs.getOperationResult().isSuccess();
        }
        return false;
    }


}
