/*
 * Drives the edit page of a calibration session that belongs to a review activity. It fills the
 * talent-map combo, keeps the review-object entry grid in line with stored review objects, and
 * opens the preview, object-picker and header forms. The framework calls the hooks in a fixed
 * order: beforeBindData builds the combo items, afterCreateNewData or afterLoadData fill the model
 * and header, and afterBindData sets what is visible. beforeDoOperation checks the map and the
 * permission, then writes variables into the operation option. afterDoOperation reads those
 * variables back to rebuild the grid. Adding objects goes through a modal list answered in
 * closedCallBack, and removing goes through a confirm whose callback runs the same operation
 * again.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.FormBizChangeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述：校准会基本信息界面
 */
public final class CalibrateSessionEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon {


    /**
     * 表格框-预览宫格地图-标签页
     */
    private static final String DO_NOTHING_PREVIEW = "donothing_preview";
    /**
     * 表格框-添加被评对象-标签页
     */
    private static final String DO_NOTHING_JOIN_OBJ = "donothing_joinobj";
    /**
     * 表格框-移除被评对象-标签页
     */
    private static final String DO_NOTHING_REMOVE_OBJ = "donothing_removeobj";

    /**
     * Operation key for save-and-notify; both operation hooks treat it exactly like "save".
     */
    private static final String SAVE_SEND_NOTICE = "savesendnotice";
    /**
     * Container key that the header sub-form is rendered into. It is hidden for new data and made
     * visible after the first successful save.
     */
    public static final String BILLHEAD_FLEX = "billhead_flex";


    /**
     * Combo items are loaded before binding so the stored talentmap value can match an item when
     * the field is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setTalentFieldComboItems();
    }

    /**
     * Runs before every operation. The permission check returns early, so option variables are
     * only written for users who hold the calibration session permission.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // For preview and save, a map that is not valid for the activity clears the field and
        // reloads the combo so the user picks again; the operation is then cancelled.
        if ((DO_NOTHING_PREVIEW.equals(operateKey) || "save".equals(operateKey) || SAVE_SEND_NOTICE.equals(operateKey))
                && !this.validateTalentMapExists()) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("宫格地图不存在，请重新选择数据。", "CalibrateSessionEdit_4",
                                    "tdc-oatr-formplugin", new Object[0]));
            this.getModel().setValue("talentmap", (Object) null);
            this.setTalentFieldComboItems();
            args.setCancel(true);
        }

        OperateOption option = operate.getOption();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String collaborationFlag = (String) formShowParameter.getCustomParam("collaboration_flag");
        // Every operation on this page needs the calibration session permission. The refusal tip
        // is built with the query permission item name.
        boolean hasCalibrationPerm = ReviewPermUtils.getInstance().hasPerm("oatr_calibratesession");
        if (!hasCalibrationPerm) {
            String entityName = ResManager.loadKDString("校准会", "ReviewActivityEdit_7", "tdc-oatr-formplugin", new Object[0]);
            String noPermTip = ReviewPermUtils.getInstance().getNoPermTip(entityName, PermItemName.QUERY.getName());
            this.getView().showErrorNotification(noPermTip);
            args.setCancel(true);
            return;
        }
        // Option variables travel with the operation and are read back in afterDoOperation; opName
        // carries the localized operation name.
        option.setVariableValue("collaboration_flag", collaborationFlag);
        option.setVariableValue("opName", operate.getOperateName().getLocaleValue());
        // Both save keys get the activity id, the map id and the review-object ids that still
        // exist in storage.
        if ("save".equals(operateKey) || SAVE_SEND_NOTICE.equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection reviewObjEntry = dataEntity.getDynamicObjectCollection("entryentity");
            // Example: the grid holds objects 11, 12 and 13, but only 11 and 13 are still stored.
            // reviewObjIds becomes [11, 13] and is sent as JSON. After a successful save, the grid
            // is rebuilt from that list, so row 12 disappears.
            List<Long> reviewObjIds = reviewObjEntry.stream()
                    .map(obj -> obj.getLong("reviewobject_id")).collect(Collectors.toList());
            DynamicObject[] dbReviewObjs = reviewObjectService.listReviewObject(reviewObjIds);
            Set<Long> dbReviewObjIds = Arrays.stream(dbReviewObjs).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            reviewObjIds.removeIf(obj -> !dbReviewObjIds.contains(obj));
            // The activityId custom parameter must be present on the show parameter, because
            // toString is called on it directly.
            option.setVariableValue("activityId", formShowParameter.getCustomParam("activityId").toString());
            option.setVariableValue("reviewObjIds", JsonUtils.toString(reviewObjIds));
            option.setVariableValue("talentmap", dataEntity.getString("talentmap"));
        }
        // Removal needs at least one selected row. An empty selection is cancelled here, before
        // any confirm is shown.
        if (DO_NOTHING_REMOVE_OBJ.equals(operateKey)) {
            int[] selectRows = this.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "CalibrateSessionEdit_6", "tdc-oatr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Only sessions still waiting to start are checked: the stored map id must be a key of the
     * activity's map-name map. Any other status returns true, because afterLoadData disables the
     * map field for those sessions.
     */
    private boolean validateTalentMapExists() {
        ReviewTalentMapConfigApplicationService mapService = new ReviewTalentMapConfigApplicationService();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("calibratestatus");
        // A null or unknown status counts as not waiting, so the method returns true.
        if (CalibrateSessionStatusEnum.WAIT_START.getCode().equals(status)) {
            String talentMapIdStr = this.getModel().getDataEntity().getString("talentmap");
            Map<String, String> talentMapNameMap = mapService.getTalentMapName(this.getActivityLongId(this.getView()));
            return talentMapNameMap.containsKey(talentMapIdStr);
        }
        return true;
    }

    /**
     * For a session still waiting to start, the combo offers every map configured on the activity.
     * For any other status it offers only the stored map, labelled from its two axis dimension
     * names. If the map id or either dimension name is empty, the list stays empty.
     */
    private void setTalentFieldComboItems() {
        ReviewTalentMapConfigApplicationService mapService = new ReviewTalentMapConfigApplicationService();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        final String calibrateStatus = dataEntity.getString("calibratestatus");
        Map<String, String> talentMapName = new HashMap<>(0);

        if (!HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
            String talentMapId = dataEntity.getString("talentmap");
            if (HRStringUtils.isNotEmpty(talentMapId)) {
                String xAxisDimName = HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("xaxisdim"));
                String yAxisDimName = HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("yaxisdim"));
                if (HRStringUtils.isNotEmpty(xAxisDimName) && HRStringUtils.isNotEmpty(yAxisDimName)) {
                    // Example: x dimension "Performance" and y dimension "Potential" produce the
                    // label "Performance+Potential", keyed by the stored map id.
                    String mapName = MessageFormat.format("{0}+{1}", xAxisDimName, yAxisDimName);
                    talentMapName.put(talentMapId, mapName);
                }
            }
        } else {
            talentMapName = mapService.getTalentMapName(this.getActivityLongId(this.getView()));
        }

        // All items are replaced on each call. HashMap iteration order is not defined, so item
        // order is not fixed.
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("talentmap");
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(talentMapName.size());
        talentMapName.forEach((mapId, mapName) -> comboItems.add(new ComboItem(new LocaleString(mapName), mapId)));
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Reacts only to talentmap changes. An empty new value skips the existence check.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("talentmap".equals(name)) {
            // Only the first change entry is read; the new value is cast to String.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (HRStringUtils.isNotEmpty(newValue)) {
                if (!this.validateTalentMapExists()) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("宫格地图不存在，请重新选择数据。", "CalibrateSessionEdit_4",
                                    "tdc-oatr-formplugin", new Object[0]));

                    this.getModel().setValue("talentmap", (Object) null);
                    this.setTalentFieldComboItems();
                }
            }
            // The preview label follows the value from the change entry, even when the check above
            // has just cleared the field.
            this.showPreviewLabel(newValue);
        }
    }

    /**
     * Second half of the remove flow. On Yes, the remove operation is invoked again with
     * pop_submit set, so that afterDoOperation deletes the rows instead of asking again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (DO_NOTHING_REMOVE_OBJ.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("pop_submit", "1");
            this.getView().invokeOperation("donothing_removeobj", operateOption);
        }
    }

    /**
     * The previewmap label is visible only while a map is chosen.
     */
    private void showPreviewLabel(String talentMapValue) {
        this.getView().setVisible(StringUtils.isNotEmpty(talentMapValue), "previewmap");
    }

    /**
     * A new session is linked to the activity taken from the show parameters. The header stays
     * hidden because the session has no saved name or number yet.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("reviewactivity", this.getActivityId(this.getView()));
        this.getView().setVisible(Boolean.FALSE, BILLHEAD_FLEX);
    }

    /**
     * Rebuilds the grid from this session's online calibration records, so each row gets its
     * review object and the employee photo.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OnlineCalibrationDomainService onlineCalibrationDomainService = new OnlineCalibrationDomainService();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        long id = dataEntity.getLong("id");
        DynamicObject[] onlineCalibrationObjs = onlineCalibrationDomainService.queryReviewByCalibration(id);
        // When two records point to the same review object, the first one is kept, which avoids a
        // duplicate-key failure in toMap.
        Map<Long, DynamicObject> reviewObjMap = Arrays.stream(onlineCalibrationObjs)
                .collect(Collectors.toMap(obj -> obj.getLong("reviewobject.id"), Function.identity(), (k1, k2) -> k1));

        this.setEntryReviewObjectValue(reviewObjMap);
        String status = dataEntity.getString("calibratestatus");
        // The map is locked once the session has left the waiting-to-start status, which matches
        // the shortcut in validateTalentMapExists.
        if (!CalibrateSessionStatusEnum.WAIT_START.getCode().equals(status)) {
            this.getView().setEnable(Boolean.FALSE, "talentmap");
        }
        this.showBillHead();
    }

    /**
     * Renders the header sub-form inside BILLHEAD_FLEX. It passes the session name, number and
     * status together with the activity name, period and description. It is called after load and
     * after each successful save, so the header shows the saved values.
     */
    private void showBillHead() {
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setHasRight(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(BILLHEAD_FLEX);
        formShowParameter.setFormId("oatr_calibratesessionhead");
        formShowParameter.setCustomParam("name", dataEntity.getString("name"));
        formShowParameter.setCustomParam("number", dataEntity.getString("number"));
        formShowParameter.setCustomParam("status", dataEntity.getString("calibratestatus"));

        // The activity is looked up by the id from the show parameters; its fields are read
        // without a null check.
        Long activityId = this.getActivityLongId(this.getView());
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        formShowParameter.setCustomParam("activityname", reviewActivity.getString("name"));
        Date startDate = reviewActivity.getDate("startdate");
        Date endDate = reviewActivity.getDate("enddate");
        // The period is shown as "start ~ end", built from the two formatted dates.
        String activityTime = HRDateTimeUtils.formatDate(startDate) + " ~ " + HRDateTimeUtils.formatDate(endDate);
        formShowParameter.setCustomParam("activitytime", activityTime);
        formShowParameter.setCustomParam("activitydesc", reviewActivity.getString("description"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * In VIEW status, the add and remove labels are hidden. The preview label follows the stored
     * map value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showPreviewLabel(this.getModel().getDataEntity().getString("talentmap"));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.VIEW == status) {
            this.getView().setVisible(Boolean.FALSE, "joinobj_lbl", "removeobj_lbl");
        }
    }

    /**
     * Dispatches on the operation key. Preview, add and remove act only on success, while the save
     * branch handles both success and failure.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (DO_NOTHING_PREVIEW.equals(operateKey) && operationResult.isSuccess()) {
            String talentMapStr = this.getModel().getDataEntity().getString("talentmap");
            // talentmap holds a numeric id string; parseLong throws if it is empty or not numeric.
            long talentMapId = Long.parseLong(talentMapStr);
            this.showTalentMap(talentMapId);
        }
        // Opens a modal multi-select list of review objects for this activity. Its close is routed
        // back through the callback id that closedCallBack matches.
        if (DO_NOTHING_JOIN_OBJ.equals(operateKey) && operationResult.isSuccess()) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true);
            showListForm.setFormId("oatr_reviewgrouptreelistf7");
            showListForm.setCustomParam("activityId",this.getActivityId(this.getView()));
            showListForm.setCustomParam("activityId",this.getActivityId(this.getView()));
            showListForm.setCustomParam("collaboration_flag",this.getView().getFormShowParameter().getCustomParam("collaboration_flag"));
            showListForm.getOpenStyle().setShowType(ShowType.Modal);
            // This callback id must equal DO_NOTHING_JOIN_OBJ, or closedCallBack ignores the
            // returned rows.
            showListForm.setCloseCallBack(new CloseCallBack(this, "donothing_joinobj"));

            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            // Only objects in these three statuses are offered. closedCallBack checks the same
            // statuses again against stored data.
            qFilters.add(new QFilter("reviewstatus", "in", Lists.newArrayList(ObjectStatusEnum.WAIT_START.getCode(),
                    ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode())));

            // The current grid objects are preselected, so the returned selection is the full new
            // set, which replaces the grid.
            Object[] joinedObjIds = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity")
                    .stream().map(obj -> obj.getLong("reviewobject.id")).toArray();
            showListForm.setSelectedRows(joinedObjIds);
            this.getView().showForm(showListForm);
            // 新增动态表单设置-界面配置-不审批启用的控制
            String formId = this.getView().getFormShowParameter().getFormId();
            // If the form's base-data config requires audit, nothing more happens. Otherwise,
            // status is set to "A" when isCommonType allows it. The same block follows the remove
            // branch.
            boolean audit = isNeedAudit(formId);
            if (audit) {
                return;
            }
            if (isCommonType()) {
                this.getModel().setValue("status", "A");
            }
        }
        if (DO_NOTHING_REMOVE_OBJ.equals(operateKey) && operationResult.isSuccess()) {
            AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
            OperateOption option = operate.getOption();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // pop_submit注入完成，提交
            if (!option.containsVariable("pop_submit")) {
                // First pass: with no pop_submit variable, only a confirm showing the selected-row
                // count appears and nothing is deleted. The second pass comes from confirmCallBack
                // and carries pop_submit, so the selected rows are deleted from the grid model.
                this.getView()
                        .showConfirm(String.format(
                                        ResManager.loadKDString("你已选中%s条记录，移除后将不可恢复，是否继续？",
                                                "CalibrateSessionEdit_3", "tdc-oatr-formplugin", new Object[0]),
                                        this.getSelectRows().length), "",
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                new ConfirmCallBackListener(DO_NOTHING_REMOVE_OBJ, this));
            } else if (operationResult.isSuccess() || CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                // The rows are read again at deletion time, so the selection must not change
                // between the confirm and this point.
                int[] selectRows = this.getSelectRows();
                this.getModel().deleteEntryRows("entryentity", selectRows);
            }
            // 新增动态表单设置-界面配置-不审批启用的控制
            String formId = this.getView().getFormShowParameter().getFormId();
            boolean audit = isNeedAudit(formId);
            if (audit) {
                return;
            }
            if (isCommonType()) {
                this.getModel().setValue("status", "A");
            }
        }
        // On success, the filtered ids from beforeDoOperation rebuild the rows, then the header is
        // shown and refreshed. On failure, the grid is rebuilt from its own rows, keyed by object
        // id, so that photos are filled again.
        if ("save".equals(operateKey) || SAVE_SEND_NOTICE.equals(operateKey)) {
            if (operationResult.isSuccess()) {
                AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
                // Returns null when beforeDoOperation did not set the variable, and the row
                // refresh is then skipped.
                String reviewObjIdStr = operate.getOption().getVariableValue("reviewObjIds", null);
                // 刷新分录的名字
                if (!HRStringUtils.isEmpty(reviewObjIdStr)) {
                    // The JSON written in beforeDoOperation is read back as a list of Long ids.
                    List<Long> reviewObjIds = JsonUtils.toObject(reviewObjIdStr, new TypeReference<List<Long>>() {
                    });
                    this.setEntryReviewObjectValue(reviewObjIds.toArray());
                }

                this.getView().setVisible(Boolean.TRUE, BILLHEAD_FLEX);
                this.showBillHead();
            } else {
                Map<Long, DynamicObject> reviewObjEntry = this.getModel()
                        .getDataEntity(true)
                        .getDynamicObjectCollection("entryentity").stream()
                        .collect(Collectors.toMap(obj -> obj.getLong("reviewobject_id"), obj -> obj.getDynamicObject("reviewobject"), (v1, v2) -> v1));
                this.setEntryReviewObjectValue(reviewObjEntry);
            }
        }
    }

    /**
     * Returns true for entities that do not inherit the historical-model template. For entities
     * that do, it returns true only for the current version whose data status is temp or empty.
     */
    private boolean isCommonType() {
        boolean inheritHisModelTemplate = HisModelServiceHelper.isInheritHisModelTemplate(this.getModel().getDataEntity().getDataEntityType().getName());
        if (inheritHisModelTemplate) {
            // 校验数据状态是否符合要求
            Boolean isCurrentVersion = (Boolean) this.getModel().getValue("iscurrentversion");
            String dataStatus = (String) this.getModel().getValue("datastatus");
            return isCurrentVersion && (HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus()) || HRStringUtils.isEmpty(dataStatus));
        }
        return true;
    }

    /**
     * Reads the auditcheck flag from the form's base-data status config.
     */
    private boolean isNeedAudit(String formId) {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
        return (boolean) status.get("auditcheck");
    }

    /**
     * Opens the preview modal with the session primary key, the chosen map id and the activity id.
     */
    private void showTalentMap(long talentMapId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_previewtalentmap");
        // 设置弹出方式为模态
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        formShowParameter.setCustomParam("calibrateSessionId", pkValue);
        formShowParameter.setCustomParam("mapEntryId", talentMapId);
        formShowParameter.setCustomParam("activityId", this.getActivityId(this.getView()));
        // 弹出框弹出指定页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * Indexes of the selected grid rows, used both for the confirm count and for deletion.
     */
    private int[] getSelectRows() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        return entryGrid.getSelectRows();
    }

    /**
     * Handles the return of the add-object list. A null result leaves the grid unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        String actionId = closedCallBackEvent.getActionId();
        if (DO_NOTHING_JOIN_OBJ.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                // Primary keys of the picked rows are cast to Long.
                Long[] selReviewObjIds = listSelectedRows.stream()
                        .map(obj -> (Long) obj.getPrimaryKeyValue()).toArray(Long[]::new);
                DynamicObject[] existObjs = reviewObjectService.listReviewObject(Lists.newArrayList(selReviewObjIds));
                // The picked ids are checked against storage, and only objects whose status is
                // still one of the three allowed ones are kept.
                Long[] existObjIds = Arrays.stream(existObjs)
                        .filter(obj -> this.checkReviewStatus(obj.getString("reviewstatus")))
                        .map(obj -> obj.getLong("id")).toArray(Long[]::new);
                // If no picked object qualifies, including an empty selection, the grid is left as
                // it was rather than cleared.
                if (ArrayUtils.isNotEmpty(existObjIds)) {
                    this.setEntryReviewObjectValue(existObjIds);
                }
            }
        }
    }

    /**
     * The allowed object statuses: waiting to start, and the two in-progress states.
     */
    private boolean checkReviewStatus(String status) {
        return ObjectStatusEnum.WAIT_START.getCode().equals(status)
                || ObjectStatusEnum.GOING_UNCHECK.getCode().equals(status)
                || ObjectStatusEnum.GOING_CHECK.getCode().equals(status);
    }

    /**
     * Replaces the whole grid with one row per id, in array order. An empty array leaves the
     * existing rows.
     */
    private void setEntryReviewObjectValue(Object[] selReviewObjIds) {
        if (ArrayUtils.isNotEmpty(selReviewObjIds)) {
            this.getModel().deleteEntryData("entryentity");
            // Starts with no fields; each addField call appends one row's value for the field.
            TableValueSetter tableValueSetter = new TableValueSetter(new String[]{});
            for (Object selReviewObjId : selReviewObjIds) {
                tableValueSetter.addField("reviewobject", new Object[]{selReviewObjId});
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
            // Clearing the changed flag keeps these programmatic rebuilds from marking the form as
            // edited.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Same as the array version, but fills the photo from the employee's headsculpture when an
     * employee is present. Rows follow the map's iteration order.
     */
    private void setEntryReviewObjectValue(Map<Long, DynamicObject> selReviewObjIds) {
        if (MapUtils.isNotEmpty(selReviewObjIds)) {
            this.getModel().deleteEntryData("entryentity");
            TableValueSetter tableValueSetter = new TableValueSetter(new String[]{});
            selReviewObjIds.forEach((objId, obj) -> {
                tableValueSetter.addField("reviewobject", new Object[]{objId});
                DynamicObject employee = obj.getDynamicObject("employee");
                tableValueSetter.addField("picturefield", new Object[]{employee != null ? employee.get("headsculpture") : null});
            });
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * On close, after the base handling runs, the full data entity and the reviewobject field key
     * are passed to FormBizChangeUtils.setBizChanged.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "reviewobject");
    }
}
