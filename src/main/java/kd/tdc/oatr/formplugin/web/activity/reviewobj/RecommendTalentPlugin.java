/*
 * Drives a dialog whose entry grid pairs review objects with talent pools, a reason and a
 * recommending user, then hands the rows back to the opening page. beforeBindData seeds rows from
 * the "reviewObjectIds" parameter, adding rows that already exist as to-pool records when an
 * activity id is given. The add, delete and confirm operations open a picker, remove rows and
 * finalise; picked objects come back through closedCallBack. Ids of removed rows that came from
 * stored records are kept in the page cache under "deleteIds" until confirm deletes them. Confirm
 * validates every row and syncs to the activity's pool data before returning the rows and closing.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 推荐至人才池表单插件
 */
public final class RecommendTalentPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(RecommendTalentPlugin.class);

    /**
     * Operation keys compared in afterDoOperation; each action runs only when its operation
     * reports success.
     */
    private static final String OPKEY_ADD = "add";
    private static final String OPKEY_DELETE = "delete";
    private static final String OPKEY_CONFIRM = "confirm";

    private static final String ENTRY_ENTRYENTITY = "entryentity";

    /**
     * Action id linking the picker opened by addEntry to the branch in closedCallBack.
     */
    private static final String ACTION_ADD_REVIEW_OBJ = "addReviewObj";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Create org is set first; setReviewObjectData then adds entry rows before the form binds,
        // so the rows show on first display.
        setCreateOrg();
        setReviewObjectData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Any non-zero cancel-right value on the parent view's show parameter cancels every
        // operation on this form, whatever its key.
        int cancelRight = this.getView().getParentView().getFormShowParameter().getCancelRight();
        if (cancelRight != 0) {
            String errContent = ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                "RecommendTalentPlugin_3", "tdc-oatr-formplugin");
            this.getView().showConfirm(errContent, MessageBoxOptions.None);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The three checks are independent but the keys differ, so at most one action runs per
        // operation.
        if (HRStringUtils.equals(operateKey, OPKEY_ADD) && isOpSuccess(afterDoOperationEventArgs)) {
            addEntry();
        }
        if (HRStringUtils.equals(operateKey, OPKEY_DELETE) && isOpSuccess(afterDoOperationEventArgs)) {
            deleteEntry();
        }
        if (HRStringUtils.equals(operateKey, OPKEY_CONFIRM) && isOpSuccess(afterDoOperationEventArgs)) {
            confirm();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if (HRStringUtils.equals(name, "talentpool")) {
            ChangeData[] changeSet = args.getChangeSet();
            // Only the first change is read, as the entry field is changed one row at a time here.
            DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            DynamicObjectCollection recommendTalentEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTRYENTITY);
            if (recommendTalentEntry.isEmpty()) {
                return;
            }
            // The row is the one whose pool just changed; getTalentPoolKeyList skips it so the row
            // is not compared with itself.
            int row = changeSet[0].getRowIndex();
            List<String> talentPoolKeys = getTalentPoolKeyList(recommendTalentEntry, row);
            if (talentPoolKeys.isEmpty()) {
                return;
            }
            // 当前推荐条目中已存在相同的被推荐人+人才池信息
            DynamicObject reviewObject = (DynamicObject)this.getModel().getValue("reviewobject", row);
            if (reviewObject == null) {
                return;
            }
            Long reviewObjId = reviewObject.getLong("id");
            long newPoolId = newValue.getLong("id");
            // The key joins the two ids as decimal text with a separator, the same form
            // getTalentPoolKeyList builds, e.g. object 101 and pool 7 give "101_7".
            String key = reviewObjId + "_" + newPoolId;
            if (talentPoolKeys.contains(key)) {
                String errorInfo = ResManager.loadKDString("当前列表中已存在重复数据，请勿重复维护。",
                    "RecommendTalentPlugin_0", "tdc-oatr-formplugin");
                this.getView().showErrorNotification(errorInfo);
                // 重置为空
                this.getModel().setValue(name, null, row);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ACTION_ADD_REVIEW_OBJ.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
                // Each selected picker row's primary key is taken as a review object id.
                List<Object> selReviewObjIds = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
                // An empty map means the new rows carry only the review object; pool, reason and
                // user are left for the user to fill.
                createEntryWithToPool(selReviewObjIds, Collections.emptyMap());
            }
        }
    }

    /**
     * 确定
     */
    private void confirm() {
        DynamicObjectCollection recommendTalentEntry = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection(ENTRY_ENTRYENTITY);
        // Stored to-pool records whose rows were removed in deleteEntry are deleted here, before
        // the entry is checked or validated.
        String deleteIdCache = this.getPageCache().get("deleteIds");
        if (HRStringUtils.isNotEmpty(deleteIdCache)) {
            List<Object> deleteIdCacheList = (List)SerializationUtils.deSerializeFromBase64(deleteIdCache);
            HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_topool");
            SERVICE_HELPER.delete(deleteIdCacheList.toArray());
        }
        // With no rows left, the dialog closes without returning data to the parent.
        if (recommendTalentEntry.isEmpty()) {
            this.getView().close();
            return;
        }
        List<Map<String, Object>> recommendTalentDataList = getRecommendTalentDataList(recommendTalentEntry);

        String appId = getAppId();
        // Every row is checked for a deleted or missing review object and for data-rule
        // permission; one failure stops the whole confirm.
        List<String> validateErrorInfo = validateRecommendTalentData(appId, recommendTalentDataList);
        if (!validateErrorInfo.isEmpty()) {
            LOGGER.info("RecommendTalentPlugin.confirm validate failed, errorSize={}", validateErrorInfo.size());
            StringBuilder msgBuilder = new StringBuilder();
            for (String errMsg : validateErrorInfo) {
                msgBuilder.append(errMsg).append(System.lineSeparator());
            }
            // All messages are shown together, one per line; trim drops the trailing separator
            // after the last message.
            this.getView().showTipNotification(msgBuilder.toString().trim());
            return;
        }
        // Pool data is synced before the rows are returned, and only after every row passed
        // validation.
        syncEntryToPool(recommendTalentEntry);
        this.getView().returnDataToParent(recommendTalentDataList);
        this.getView().close();
    }

    private String getAppId() {
        Object appIdObj = this.getView().getFormShowParameter().getCustomParam("appId");
        // The "appId" parameter picks the app for the data-rule lookup; without it a fixed id is
        // used.
        return (appIdObj != null) ? appIdObj.toString() : "32J2T2KEXE6T";
    }

    private List<String> validateRecommendTalentData(String appId, List<Map<String, Object>> recommendTalentInfo) {
        List<String> errorRecommendInfo = new ArrayList<>();
        // Delete errors are listed before permission errors, and a row failing both checks adds
        // one message of each kind.
        errorRecommendInfo.addAll(validateReviewObjIsDelete(recommendTalentInfo));
        errorRecommendInfo.addAll(validateRecommendOpDataRule(appId, recommendTalentInfo));
        return errorRecommendInfo;
    }

    /**
     * 校验当前推荐数据中的关联盘点对象是否已删除
     * 
     * @param recommendTalentInfo
     *            推荐人才信息
     */
    private List<String> validateReviewObjIsDelete(List<Map<String, Object>> recommendTalentInfo) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        List<String> errorMsgInfo = Lists.newArrayListWithExpectedSize(recommendTalentInfo.size());
        List<Long> reviewObjectIdList = recommendTalentInfo.stream()
            .map(data -> Long.valueOf(data.get("reviewObjectId").toString())).distinct().collect(Collectors.toList());
        Map<Long, Boolean> reviewObjectIsDelete = reviewObjectService.listReviewObjectIsDelete(reviewObjectIdList);
        if (reviewObjectIsDelete == null || reviewObjectIsDelete.isEmpty()) {
            reviewObjectIsDelete = new HashMap<>(0);
        }
        Set<Long> reviewObjIds = reviewObjectIsDelete.keySet();
        // 数据已不存在，无法继续操作，请刷新页面。
        String deleteErrorMsg = ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
            "RecommendTalentPlugin_4", "tdc-oatr-formplugin");
        for (Map<String, Object> dataMap : recommendTalentInfo) {
            Long reviewObjectId = Long.valueOf(dataMap.get("reviewObjectId").toString());
            // An id the service does not return counts as deleted, the same as one whose flag is
            // true.
            if (!reviewObjIds.contains(reviewObjectId) || reviewObjectIsDelete.get(reviewObjectId)) {
                errorMsgInfo.add(getRecommendErrorMsg(dataMap, deleteErrorMsg));
            }
        }
        return errorMsgInfo;
    }

    /**
     * 校验推荐人才操作数据规则权限
     * 
     * @param appId
     *            应用ID
     * @param recommendTalentInfo
     *            推荐人才信息
     */
    private List<String> validateRecommendOpDataRule(String appId, List<Map<String, Object>> recommendTalentInfo) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        List<String> errorInfo = Lists.newArrayListWithExpectedSize(recommendTalentInfo.size());
        List<Long> reviewObjectIdList = recommendTalentInfo.stream()
            .map(data -> Long.valueOf(data.get("reviewObjectId").toString())).distinct().collect(Collectors.toList());
        // The current user's data rule for oatr_reviewobject under the given app becomes a filter,
        // so only review objects the user may act on are returned.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(),
            appId, "oatr_reviewobject", "3G8MBW3LXPID");
        DynamicObject[] reviewDys = reviewObjectQueryService.listReviewObjectDataWithFilter(reviewObjectIdList,
            Collections.singletonList(dataRuleFilter));
        if (HRArrayUtils.isEmpty(reviewDys)) {
            reviewDys = new DynamicObject[0];
        }
        List<Long> hasPermReviewObjIds = Arrays.stream(reviewDys).map(obj -> obj.getLong("id"))
            .collect(Collectors.toList());
        // 你没有“加入人才池”、“盘点对象”的数据规则权限，请联系管理员。
        String dataRuleErrorMsg = ResManager.loadKDString("你没有“加入人才池”、“盘点对象”的数据规则权限，请联系管理员。",
            "RecommendTalentPlugin_5", "tdc-oatr-formplugin");
        for (Map<String, Object> dataMap : recommendTalentInfo) {
            Long reviewObjectId = Long.valueOf(dataMap.get("reviewObjectId").toString());
            // A row fails when its review object did not come back through the filtered query,
            // whether it is filtered out or does not exist.
            if (!hasPermReviewObjIds.contains(reviewObjectId)) {
                errorInfo.add(getRecommendErrorMsg(dataMap, dataRuleErrorMsg));
            }
        }
        return errorInfo;
    }

    /**
     * 获取当前数据的错误提示信息
     * 
     * @param dataMap
     *            当前数据的Map
     * @param errorMsgTips
     *            错误提示信息
     */
    private String getRecommendErrorMsg(Map<String, Object> dataMap, String errorMsgTips) {
        Object reviewObjectName = dataMap.get("reviewObjName");
        Object recommendPoolName = dataMap.get("recommendPoolName");
        // The row's object name, its pool name and the reason fill placeholders {0}, {1} and {2};
        // a null name is printed by MessageFormat as "null".
        String msgInfo = ResManager.loadKDString("“{0}”推荐至储备池“{1}”失败。原因：{2}。",
            "RecommendTalentPlugin_6", "tdc-oatr-formplugin");
        return MessageFormat.format(msgInfo, reviewObjectName, recommendPoolName, errorMsgTips);
    }

    /**
     * 存在活动ID时，将推荐分录同步至推荐人才池数据
     */
    private void syncEntryToPool(DynamicObjectCollection recommendTalentEntry) {
        // 处理活动同步
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        // Without an "activityId" parameter nothing is synced and confirm still returns the rows
        // to the parent.
        if (activityIdObj == null) {
            return;
        }
        // The parameter must hold a plain number, or parseLong throws and confirm stops before
        // returning data.
        long activityId = Long.parseLong(activityIdObj.toString());
        // 被推荐人、人才池、推荐原因
        Map<Long, List<Map<String, Object>>> reviewObjEntryMap = new HashMap<>();
        // Rows are grouped by review object id, so an object recommended to two pools yields one
        // key with two maps of pool, reason and user ids.
        for (DynamicObject entryRow : recommendTalentEntry) {
            long reviewObjId = entryRow.getLong("reviewobject.id");
            Map<String, Object> rowData = new HashMap<>(3);
            rowData.put("talentpool", entryRow.getLong("talentpool.id"));
            rowData.put("reason", entryRow.getString("reason"));
            rowData.put("recommenduser", entryRow.getLong("recommenduser.id"));
            reviewObjEntryMap.computeIfAbsent(reviewObjId, k -> new ArrayList<>()).add(rowData);
        }
        new RecommendToPoolService().batchSyncToPoolData(activityId, reviewObjEntryMap);
    }

    /**
     * 获取推荐人才数据，用于主页面回显
     * 
     * @param recommendTalentEntry
     *            推荐人才数据
     * @return 推荐人才数据
     */
    private List<Map<String, Object>> getRecommendTalentDataList(DynamicObjectCollection recommendTalentEntry) {
        List<Map<String, Object>> recommendTalentData = Lists.newArrayListWithCapacity(recommendTalentEntry.size());
        // The map keys set below are read by the validators ("reviewObjectId", "reviewObjName",
        // "recommendPoolName") and by the parent page once returned.
        if (recommendTalentEntry.isEmpty()) {
            return recommendTalentData;
        }
        for (DynamicObject talentRow : recommendTalentEntry) {
            Map<String, Object> talentInfoMap = Maps.newHashMapWithExpectedSize(5);
            // Reference fields that are empty read as 0 for ids and null for strings, so rows
            // without a pool or user still produce a map.
            talentInfoMap.put("reviewObjectId", talentRow.getLong("reviewobject.id"));
            talentInfoMap.put("talentFileId", talentRow.getLong("reviewobject.talentfile.id"));
            talentInfoMap.put("reviewObjName", talentRow.getString("reviewobject.employee.name"));
            talentInfoMap.put("recommendPoolId", talentRow.getLong("talentpool.id"));
            talentInfoMap.put("recommendPoolName", talentRow.getString("talentpool.name"));
            talentInfoMap.put("recommendReason", talentRow.getString("reason"));
            talentInfoMap.put("recommenduser", talentRow.getLong("recommenduser.id"));
            recommendTalentData.add(talentInfoMap);
        }
        return recommendTalentData;
    }

    /**
     * 删除数据行
     */
    private void deleteEntry() {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTRYENTITY);
        // Only grid-selected rows are removed; with none selected a tip is shown and nothing
        // changes.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            String errorInfo = ResManager.loadKDString("请选择要执行的数据。", "RecommendTalentPlugin_2",
                "tdc-oatr-formplugin");
            this.getView().showTipNotification(errorInfo);
            return;
        }
        List<Object> deleteIds = Lists.newArrayListWithExpectedSize(selectRows.length);
        for (int selectRow : selectRows) {
            // midid holds the id of the stored to-pool record a row was loaded from; rows added
            // fresh have none, so only positive ids are queued for deletion.
            long midId = (Long)this.getModel().getValue("midid", selectRow);
            if (midId > 0) {
                deleteIds.add(midId);
            }
        }
        if (!deleteIds.isEmpty()) {
            // New ids are merged with ids queued by earlier deletes in this session, so repeated
            // deletes before confirm lose none of them.
            String deleteIdCache = this.getPageCache().get("deleteIds");
            if (HRStringUtils.isNotEmpty(deleteIdCache)) {
                List<Object> deleteIdCacheList = (List)SerializationUtils.deSerializeFromBase64(deleteIdCache);
                deleteIds.addAll(deleteIdCacheList);
            }
            this.getPageCache().put("deleteIds", SerializationUtils.serializeToBase64(deleteIds));
        }
        // Rows are removed from the model right away, while stored records wait until confirm.
        this.getModel().deleteEntryRows(ENTRY_ENTRYENTITY, selectRows);
    }

    /**
     * 添加数据行
     */
    private void addEntry() {
        Object collaborationFlag = this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        Object activityId = this.getView().getFormShowParameter().getCustomParam("activityId");
        // The second argument makes the list multi-select, so the callback receives a row
        // collection.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true);
        showListForm.setCustomParam("activityId", activityId);
        showListForm.setCustomParam("collaboration_flag", collaborationFlag);
        showListForm.getOpenStyle().setShowType(ShowType.Modal);
        // The callback carries ACTION_ADD_REVIEW_OBJ, so closedCallBack adds the picked objects as
        // new rows.
        showListForm.setCloseCallBack(new CloseCallBack(this, ACTION_ADD_REVIEW_OBJ));
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Review objects whose reviewstatus equals the code of ObjectStatusEnum.UN_IN are hidden
        // from the picker.
        filterParameter.getQFilters()
            .add(new QFilter("reviewstatus", "!=", ObjectStatusEnum.UN_IN.getCode()));
        showListForm.setListFilterParameter(filterParameter);
        this.getView().showForm(showListForm);
    }

    /**
     * Builds an object-and-pool key for every row except the given one; rows lacking either id are
     * skipped, so half-filled rows never count as duplicates.
     */
    private List<String> getTalentPoolKeyList(DynamicObjectCollection recommendTalentEntry, int row) {
        List<String> talentPoolIdKeys = Lists.newArrayListWithExpectedSize(recommendTalentEntry.size());
        for (int i = 0; i < recommendTalentEntry.size(); i++) {
            if (i != row) {
                DynamicObject entry = recommendTalentEntry.get(i);
                long reviewObjId = entry.getLong("reviewobject.id");
                long talentPoolId = entry.getLong("talentpool.id");
                if (reviewObjId != 0L && talentPoolId != 0) {
                    talentPoolIdKeys.add(reviewObjId + "_" + talentPoolId);
                }
            }
        }
        return talentPoolIdKeys;
    }

    /**
     * A missing operation result is treated as failure, so no follow-up action runs.
     */
    private boolean isOpSuccess(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (afterDoOperationEventArgs.getOperationResult() != null) {
            return afterDoOperationEventArgs.getOperationResult().isSuccess();
        }
        return false;
    }

    private void setCreateOrg() {
        // The "createorg" parameter must be numeric text when present; otherwise the field keeps
        // its default.
        Object createOrg = this.getView().getFormShowParameter().getCustomParam("createorg");
        if (createOrg != null) {
            this.getModel().setValue("createorg", Long.valueOf(createOrg.toString()));
        }
    }

    private void setReviewObjectData() {
        Object reviewObjectIdsJson = this.getView().getFormShowParameter().getCustomParam("reviewObjectIds");
        if (reviewObjectIdsJson != null) {
            // "reviewObjectIds" is a JSON array; its items may parse as numbers or strings, and
            // each is converted through toString later.
            List<Object> reviewObjIds = (List)SerializationUtils.fromJsonString(reviewObjectIdsJson.toString(), List.class);
            // 处理活动同步
            Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
            Long activityId = (activityIdObj != null) ? Long.valueOf(activityIdObj.toString()) : null;
            Map<Long, List<DynamicObject>> toPoolMap = Collections.emptyMap();
            // Stored to-pool records are looked up only for a non-zero activity id; otherwise
            // every object gets one blank row.
            if (activityId != null && activityId != 0L) {
                List<Long> reviewObjIdLongs =
                    reviewObjIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
                toPoolMap = new RecommendToPoolService().queryByReviewObjectIds(reviewObjIdLongs);
            }
            createEntryWithToPool(reviewObjIds, toPoolMap);
        }
    }

    /**
     * Adds rows for each review object: one per stored to-pool record, or a single row with only
     * the object when it has none.
     */
    private void createEntryWithToPool(List<Object> reviewObjIds, Map<Long, List<DynamicObject>> toPoolMap) {
        if (HRCollUtil.isEmpty(reviewObjIds)) {
            return;
        }
        // Rows are counted first so they can be created in one batch; each id adds at least one.
        int totalRows = 0;
        for (Object reviewObjIdObj : reviewObjIds) {
            Long reviewObjId = Long.valueOf(reviewObjIdObj.toString());
            List<DynamicObject> toPoolRows = toPoolMap.getOrDefault(reviewObjId, Collections.emptyList());
            // Example: ids [A, B] where A has two stored records and B none gives 2 + 1 = 3 rows.
            totalRows += Math.max(toPoolRows.size(), 1);
        }
        if (totalRows == 0) {
            return;
        }
        int[] entryRows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, totalRows);
        int entryIdx = 0;
        for (Object reviewObjIdObj : reviewObjIds) {
            Long reviewObjId = Long.valueOf(reviewObjIdObj.toString());
            List<DynamicObject> toPoolRows = toPoolMap.getOrDefault(reviewObjId, Collections.emptyList());
            int count = Math.max(toPoolRows.size(), 1);
            for (int i = 0; i < count; i++) {
                // Rows are consumed in creation order, so in the example A fills the first two
                // rows and B the third.
                int entryRow = entryRows[entryIdx++];
                this.getModel().setValue("reviewobject", reviewObjId, entryRow);
                if (!toPoolRows.isEmpty()) {
                    // With stored records, i runs up to their count, so each record fills exactly
                    // one row.
                    DynamicObject toPoolRow = toPoolRows.get(i);
                    long poolId = toPoolRow.getLong("talentpool.id");
                    // A zero pool id means the record has no pool, and the row's pool is left
                    // empty.
                    if (poolId != 0L) {
                        this.getModel().setValue("talentpool", Long.valueOf(poolId), entryRow);
                    }
                    this.getModel().setValue("reason", toPoolRow.getString("reason"), entryRow);
                    DynamicObject recommendUser = toPoolRow.getDynamicObject("recommenduser");
                    if (recommendUser != null) {
                        this.getModel().setValue("recommenduser", Long.valueOf(recommendUser.getLong("id")), entryRow);
                    }
                    // Keeping the record id lets deleteEntry queue that record when the row is
                    // removed.
                    this.getModel().setValue("midid", Long.valueOf(toPoolRow.getLong("id")), entryRow);
                }
            }
        }
    }
}
