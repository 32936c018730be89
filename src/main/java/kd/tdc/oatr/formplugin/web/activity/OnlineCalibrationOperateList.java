/*
 * Drives the detail list of an online calibration session: it shows or hides the begin, finish and
 * temp-save toolbar items, and runs begin and finish calibration in two stages. The user-facing
 * operation (begincalibrate or finishcalibrate) is checked in afterDoOperation. If the checks pass
 * and the list has rows, the matching "actual" operation is invoked programmatically, and it in
 * turn updates the form parameters and refreshes the page. State is shared through the form show
 * parameter's custom params (activityId, calSessionId, pageStatus, calibrateStatus,
 * collaboration_flag) and through page-cache entries holding temporary calibration edits. An empty
 * list on finish triggers a confirm box whose Yes re-invokes finishcalibrate with a flag set.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.OnlineCalibrationFinishFormService;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.OnlineCalibrationFormService;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 在线校准-明细列表
 */
public final class OnlineCalibrationOperateList extends HRDataBaseList {

    /**
     * The operation keys come in pairs: the plain key is the one the user triggers, and the ACTUAL
     * key is invoked from code only after the plain one has passed its checks.
     */
    private static final String OP_ACTUAL_FINISHCALIBRATE = "actualfinishcalibrate";
    private static final String OP_BEGINCALIBRATE = "begincalibrate";
    private static final String OP_ACTUAL_BEGINCALIBRATE = "actualbegincalibrate";
    private static final String OP_FINISHCALIBRATE = "finishcalibrate";
    /**
     * Used both as the confirm-box callback id and as the operate-option variable name that marks
     * finishcalibrate as already confirmed.
     */
    private static final String CONFIRM_FINISH_CAL = "confirmfinishcalibrate";
    /**
     * Toolbar item keys whose visibility showCalibrateBeginFinishButton recomputes on every data
     * bind.
     */
    private static final String TBL_BEGIN_CAL = "tblbegincal";
    private static final String TBL_FINISH_CAL = "tblfinishcal";
    private static final String TBL_TEMP_SAVE = "tbltempsave";

    @Override
    public void afterBindData(EventObject evt) {
        // Because this runs on every bind, each refresh invoked after a status change also
        // recomputes the toolbar from the freshly loaded activity and session.
        super.afterBindData(evt);

        // 控制开始校准、完成校准、暂存按钮的显示
        showCalibrateBeginFinishButton();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Both services are created fresh on every operation; no state is kept between calls.
        OnlineCalibrationFormService onlineCalibrationFormService = new OnlineCalibrationFormService();
        OnlineCalibrationFinishFormService finishFormService = new OnlineCalibrationFinishFormService();

        FormOperate source = (FormOperate) args.getSource();
        final String operateKey = source.getOperateKey();

        // The result is true only when the activityId and calSessionId params are present and both
        // records still load. Any operation, whatever its key, is cancelled when either is
        // missing.
        boolean isDelete = validateDataIsDelete();
        if (!isDelete) {
            args.setCancel(true);
            return;
        }

        // 验证完成校准事件之前
        if (HRStringUtils.equals(operateKey, OP_FINISHCALIBRATE)) {

            // 获取缓存的临时校准信息
            String tempCalInfoStr = (String) getPageCache().get("tempCalibrationInfo");
            // If no temporary edits are cached, the per-person checks and the update are skipped
            // and finishcalibrate goes on unchanged.
            if (HRStringUtils.isEmpty(tempCalInfoStr)) {
                return;
            }
            // The cache holds a Base64-serialized map from a string key to PersonCardInfo. A map
            // that deserializes empty is treated the same as no cache.
            Map<String, PersonCardInfo> tempCalInfoMap = SerializationUtils.deSerializeFromBase64(tempCalInfoStr);
            if (CollectionUtils.isEmpty(tempCalInfoMap)) {
                return;
            }

            // 校验完成校准的数据，有错误时提示
            List<String> wholeMsgList = onlineCalibrationFormService.validateCalibrate(this);
            // When whole-session checks fail, the cached edits and both init maps are discarded
            // and the page is refreshed, so the list reloads stored data instead of the unsaved
            // edits. The operation is then cancelled.
            if (!CollectionUtils.isEmpty(wholeMsgList)) {
                onlineCalibrationFormService.showCalibrateErrorMsg(wholeMsgList, ResManager.loadKDString("完成校准", "OnlineCalibrationOperateList_18", "tdc-oatr-formplugin"), this);
                getPageCache().put("tempCalibrationInfo", null);
                getPageCache().put("isInitRecTalentPoolMap", null);
                getPageCache().put("isInitRecEchelonMap", null);

                // 刷新页面
                getView().invokeOperation("refresh");
                args.setCancel(true);
                return;
            }

            // 校验人员的校准信息
            Map<String, String> msgOfPersonMap = onlineCalibrationFormService.validateCalibratePerson(tempCalInfoMap, this);
            // 更新校准信息
            onlineCalibrationFormService.updateCalibrationInfo(tempCalInfoMap, this);

            if (!CollectionUtils.isEmpty(msgOfPersonMap)) {
                onlineCalibrationFormService.showValidateResult(msgOfPersonMap, this);
                args.setCancel(true);
                return;
            }
            // 清空缓冲区
            getPageCache().put("tempCalibrationInfo", null);
            getPageCache().put("isInitRecTalentPoolMap", null);
            getPageCache().put("isInitRecEchelonMap", null);

            // The list control is refreshed directly here rather than through the refresh
            // operation, which would itself pass through beforeDoOperation again.
            BillList list = getView().getControl("billlistap");
            list.refresh();
        }
        // The actual finish step needs both ids. Without either one the operation is cancelled
        // before any option values are set.
        if (HRStringUtils.equals(operateKey, OP_ACTUAL_FINISHCALIBRATE)) {
            Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
            Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
            if (activityIdObj == null || sessionIdObj == null) {
                args.setCancel(true);
                return;
            }
            // The ids are copied as strings into the operate option, so the operation's later
            // processing reads them as variables rather than from the form.
            OperateOption option = source.getOption();

            // 参数放到option后续处理
            option.setVariableValue("activityId", String.valueOf(activityIdObj));
            option.setVariableValue("calSessionId", String.valueOf(sessionIdObj));

            // 完成校准，调用validator之前判断
            finishFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
    }

    /**
     * The plain begin and finish keys continue only on a successful result. The actual keys reach
     * their handlers whatever the result, because those handlers test success themselves.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OnlineCalibrationFormService onlineCalibrationFormService = new OnlineCalibrationFormService();

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 校准页面 - 开始校准
        if (HRStringUtils.equals(operateKey, OP_BEGINCALIBRATE)) {
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            doBeginCalibrate(afterDoOperationEventArgs);
        }
        if (HRStringUtils.equals(operateKey, OP_ACTUAL_BEGINCALIBRATE)) {
            // Called even when operationResult is null; doActualBeginCalibrate checks for that.
            doActualBeginCalibrate(operationResult);
        }
        // 完成校准
        if (HRStringUtils.equals(operateKey, OP_FINISHCALIBRATE)) {
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            doFinishCalibrate(afterDoOperationEventArgs);
        }
        if (HRStringUtils.equals(operateKey, OP_ACTUAL_FINISHCALIBRATE)) {
            doActualFinishCalibrate(operationResult);
        }

        // Runs after every operation key, including those this class does not otherwise handle.
        onlineCalibrationFormService.setReviewActivityInfo(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        OnlineCalibrationFinishFormService finishFormService = new OnlineCalibrationFinishFormService();
        // All close callbacks are handed to the finish service; this class adds no handling of its
        // own.
        finishFormService.callOperateCloseCallback(closedCallBackEvent, this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the empty-session finish prompt acts. Any other answer or callback
        // id does nothing.
        if (StringUtils.equals(callBackId, CONFIRM_FINISH_CAL) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // A new option carrying the flag "1" makes the re-invoked finishcalibrate skip the
            // prompt in doFinishCalibrate. That re-invocation passes through beforeDoOperation and
            // afterDoOperation again.
            OperateOption option = OperateOption.create();
            option.setVariableValue(CONFIRM_FINISH_CAL, "1");
            this.getView().invokeOperation("finishcalibrate", option);
        }
    }

    /**
     * 验证数据是否被删除
     */
    private boolean validateDataIsDelete() {
        // The same message is shown for every failure: missing params, a missing activity or a
        // missing session. A param whose text is not a number makes Long.valueOf or Long.parseLong
        // throw instead of returning false.
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();

        String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin");

        // 参数
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object calSessionId = this.getView().getFormShowParameter().getCustomParam("calSessionId");

        if (activityIdObj == null || calSessionId == null) {
            this.getView().showErrorNotification(msg);
            return false;
        }

        DynamicObject reviewActivity = activityQueryService.getReviewActivity(Long.valueOf(activityIdObj.toString()));
        if (reviewActivity == null) {
            this.getView().showErrorNotification(msg);
            return false;
        }

        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(calSessionId.toString()));
        if (calibrateSession == null) {
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 完成校准实际事件
     *
     * @param operationResult
     */
    private void doActualFinishCalibrate(OperationResult operationResult) {
        // 操作后视图更改为“查看”状态
        if (operationResult != null && operationResult.isSuccess()) {
            // On success the page switches to view mode. In showCalibrateBeginFinishButton this
            // hides the finish and temp-save items.
            this.getView().getFormShowParameter().setCustomParam("pageStatus", "view");
            this.getView().cacheFormShowParameter();
        }
        // calibrateStatus is set to END even if the operation failed. cacheFormShowParameter
        // stores the changed parameter so that it survives the refresh that follows.
        this.getView().getFormShowParameter().setCustomParam("calibrateStatus", CalibrateSessionStatusEnum.END.getCode());
        this.getView().cacheFormShowParameter();
        // 刷新页面
        this.getView().invokeOperation("refresh");
    }

    /**
     * 完成校准
     *
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    private void doFinishCalibrate(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The default result message is suppressed because this method shows its own notifications
        // or hands off to the actual operation.
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();

        // 不显示操作结果提示
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);

        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        OperateOption option = operate.getOption();
        // The flag defaults to an empty string, so a first user-triggered finish always counts as
        // unconfirmed.
        String isConfirmFinishCalibrate = option.getVariableValue(CONFIRM_FINISH_CAL, "");

        // validateCalibrateFinish requires the session to be GOING and shows its own error; on
        // failure nothing further happens.
        if (validateCalibrateFinish()) {
            BillList billList = this.getView().getControl("billlistap");
            // All rows are selected only to test whether the list has any row at all.
            billList.selectAllRows();

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Example trace: on an empty list the first click has flag "", so the confirm box is
            // shown and the method returns. Yes re-invokes with flag "1". The session is then
            // finished directly through the application service, a success notification is shown,
            // calibrateStatus becomes END and the page refreshes. A non-empty list skips all of
            // this and invokes the actual finish operation.
            if (selectedRows.isEmpty()) {
                // 列表无数据时，询问是否进行完成校准
                if(!isConfirmFinishCalibrate.equals("1")){
                    this.getView().showConfirm(ResManager.loadKDString("该操作不可撤销，确认要继续吗？（注意：该校准会中没有盘点对象）", "OnlineCalibrationOperateList_10", "tdc-oatr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_FINISH_CAL));
                    return;
                }
                // 参数
                Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
                // A missing or empty session id ends the method silently, with no notification.
                if (sessionIdObj == null || HRStringUtils.isEmpty(sessionIdObj.toString())) {
                    return;
                }
                // 更新校准会状态 为“已完成”
                sessionApplicationService.finishCalibrate(Long.parseLong(sessionIdObj.toString()));

                String msg = ResManager.loadKDString("操作成功。", "OnlineCalibrationOperateList_1", "tdc-oatr-formplugin");
                this.getView().showSuccessNotification(msg);
                this.getView().getFormShowParameter().setCustomParam("calibrateStatus", CalibrateSessionStatusEnum.END.getCode());
                this.getView().cacheFormShowParameter();
                // 刷新页面
                this.getView().invokeOperation("refresh");
                return;
            }
            // Goes through the OP_ACTUAL_FINISHCALIBRATE branch of beforeDoOperation, which
            // attaches the ids to the option.
            this.getView().invokeOperation(OP_ACTUAL_FINISHCALIBRATE);
        }
    }

    /**
     * 开始校准实际事件
     *
     * @param operationResult
     */
    private void doActualBeginCalibrate(OperationResult operationResult) {
        // The client callback is sent only on success. calibrateStatus is set to GOING and the
        // page refreshed whatever the result.
        if (operationResult != null && operationResult.isSuccess()) {
            this.getView().addClientCallBack("beginCalibrateAction");
        }
        this.getView().getFormShowParameter().setCustomParam("calibrateStatus", CalibrateSessionStatusEnum.GOING.getCode());
        this.getView().cacheFormShowParameter();
        // 刷新页面
        this.getView().invokeOperation("refresh");
    }

    /**
     * 开始校准
     *
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    private void doBeginCalibrate(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // 不显示操作结果提示
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);

        // Unlike finish, begin never proceeds on an empty list. It reports an error instead of
        // asking for confirmation.
        if (validateCalibrateBegin()) {
            BillList billList = this.getView().getControl("billlistap");
            billList.selectAllRows();

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("校准会中有校准对象时，才能开始校准。", "OnlineCalibrationOperateList_11", "tdc-oatr-formplugin"));
                return;
            }
            this.getView().invokeOperation(OP_ACTUAL_BEGINCALIBRATE);
        }
    }

    /**
     * 控制开始校准、完成校准、暂存按钮的显示
     */
    private void showCalibrateBeginFinishButton() {
        // The three items start visible and are then hidden case by case, so a calibrate status
        // not matched below leaves all three shown.
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();

        getView().setVisible(Boolean.TRUE, TBL_BEGIN_CAL, TBL_FINISH_CAL, TBL_TEMP_SAVE);

        // 参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        final Object activityIdObj = formShowParameter.getCustomParam("activityId");
        final Object calSessionId = formShowParameter.getCustomParam("calSessionId");

        String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin");

        // Missing params show the error but leave all three items visible.
        if (activityIdObj == null || calSessionId == null) {
            getView().showErrorNotification(msg);
            return;
        }

        DynamicObject reviewActivity = activityQueryService.getReviewActivity(Long.valueOf(activityIdObj.toString()));
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(calSessionId.toString()));
        if (reviewActivity == null || calibrateSession == null) {
            getView().showErrorNotification(msg);
            return;
        }
        String activityStatus = reviewActivity.getString("activitystatus");
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // An activity or session without a status hides all three items.
        if (HRStringUtils.isEmpty(activityStatus) || HRStringUtils.isEmpty(calibrateStatus)) {
            getView().setVisible(Boolean.FALSE, TBL_BEGIN_CAL, TBL_FINISH_CAL, TBL_TEMP_SAVE);
            return;
        }

        String pageStatus = (String) formShowParameter.getCustomParam("pageStatus");

        // Example trace: with pageStatus view, activity GOING, session WAIT_START and no
        // collaboration flag, finish and temp save are hidden and begin is shown. If any of these
        // conditions changes, begin is hidden too. This branch also catches an edit page whose
        // activity is not GOING, and there begin is always hidden.
        if (HRStringUtils.equals(pageStatus, "view") || !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
            getView().setVisible(Boolean.FALSE, TBL_FINISH_CAL, TBL_TEMP_SAVE);
            getView().setVisible(HRStringUtils.equals(pageStatus, "view")
                    && HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())
                    && HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())
                    && isOrganizer(calibrateSession), TBL_BEGIN_CAL);
            return;
        }

        // Edit page with the activity GOING: WAIT_START shows only begin, GOING shows finish and
        // temp save, and END hides all three.
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
            getView().setVisible(Boolean.FALSE, TBL_FINISH_CAL, TBL_TEMP_SAVE);
        }
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())) {
            getView().setVisible(Boolean.FALSE, TBL_BEGIN_CAL);
        }
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
            getView().setVisible(Boolean.FALSE, TBL_BEGIN_CAL, TBL_FINISH_CAL, TBL_TEMP_SAVE);
        }
    }

    public boolean isOrganizer(DynamicObject calibrateSession) {

        // Only the value "1" turns on the organizer check; null or any other value grants access.
        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");

        if (HRStringUtils.equals(collaborationFlag, "1")) {
            DynamicObjectCollection organizers = calibrateSession.getDynamicObjectCollection("organizers");
            if(CollectionUtils.isEmpty(organizers)){
                return false;
            }
            // Organizer ids come from each entry's fbasedataid_id. Example: organizers with ids 11
            // and 12 and a current user of 12 gives true, while a user of 13 gives false. An empty
            // organizer collection always gives false.
            List<Long> organizerIds = organizers.stream().map(organizer -> organizer.getLong("fbasedataid_id")).collect(Collectors.toList());

            long currUserId = RequestContext.get().getCurrUserId();
            return organizerIds.contains(currUserId);
        }
        // 非协同模式，默认有权限
        return true;
    }

    /*****************************************************************
     * 开始校准的相关验证
     *****************************************************************/

    private boolean validateCalibrateBegin() {
        // Begin requires the session to be in WAIT_START. The collaboration flag is passed through
        // unchanged so the service can apply its organizer rule.
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();

        // 获取各种参数判断
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        if (activityIdObj == null) {
            String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin");
            this.getView().showErrorNotification(msg);
            return false;
        }
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (sessionIdObj == null) {
            String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin");
            this.getView().showErrorNotification(msg);
            return false;
        }

        long sessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        List<String> requireCalibrateStatus = Collections.singletonList(CalibrateSessionStatusEnum.WAIT_START.getCode());

        // The returned list is used without a null check. The method returns true only when it is
        // empty, after the first matching message has been shown.
        List<String> errorMsg = calibrationApplicationService.validateCalibrateCondition(activityId, sessionId, collaborationFlag, requireCalibrateStatus);
        // 报错提示
        showBeginCalibrateErrorMsg(errorMsg);

        return errorMsg.isEmpty();
    }


    /*****************************************************************
     * 完成校准的相关验证
     *****************************************************************/

    private boolean validateCalibrateFinish() {
        // Same as validateCalibrateBegin, except that the required status is GOING and missing
        // params return false without any notification.
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();

        // 获取各种参数判断
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        if (activityIdObj == null) {
            return false;
        }
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (sessionIdObj == null) {
            return false;
        }

        long sessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        List<String> requireCalibrateStatus = Collections.singletonList(CalibrateSessionStatusEnum.GOING.getCode());

        List<String> errorMsg = calibrationApplicationService.validateCalibrateCondition(activityId, sessionId, collaborationFlag, requireCalibrateStatus);
        // 报错提示
        showFinishCalibrateErrorMsg(errorMsg);

        return errorMsg.isEmpty();
    }


    /*****************************************************************
     * 各种验证的报错提示
     *****************************************************************/

    private void showBeginCalibrateErrorMsg(List<String> errorMsg) {
        // Only one message is shown, chosen by fixed priority: missing data, organizer, activity
        // status, talent map, calibrate status. Example: ["calibrateStatusError",
        // "organizerError"] shows only the organizer message. A code outside these shows nothing,
        // yet validateCalibrateBegin still returns false.
        if (errorMsg.isEmpty()) {
            return;
        }

        if (errorMsg.contains("sessionEmptyError") || errorMsg.contains("activityEmptyError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin"));
            return;
        }
        if (errorMsg.contains("organizerError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有活动管理员及校准会组织者可操作开始校准。", "OnlineCalibrationOperateList_4", "tdc-oatr-formplugin"));
            return;
        }
        if (errorMsg.contains("activityStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能开始校准。", "OnlineCalibrationOperateList_5", "tdc-oatr-formplugin"));
            return;
        }
        if (errorMsg.contains("talentMapError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("宫格地图不存在，请在校准会中重新选择数据。", "OnlineCalibrationOperateList_8", "tdc-oatr-formplugin"));
            return;
        }
        if (errorMsg.contains("calibrateStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准会状态是“待启动”，才能开始校准。", "OnlineCalibrationOperateList_2", "tdc-oatr-formplugin"));
        }
    }

    /**
     * Same priority as the begin messages but without the talent map case. A talentMapError code
     * alone therefore shows nothing, yet still blocks finishing.
     */
    private void showFinishCalibrateErrorMsg(List<String> errorMsg) {
        if (errorMsg.isEmpty()) {
            return;
        }

        if (errorMsg.contains("sessionEmptyError") || errorMsg.contains("activityEmptyError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin"));
            return;
        }
        if (errorMsg.contains("organizerError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有活动管理员及校准会组织者可操作完成校准。", "OnlineCalibrationOperateList_14", "tdc-oatr-formplugin"));
            return;
        }
        if (errorMsg.contains("activityStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能完成校准。", "OnlineCalibrationOperateList_6", "tdc-oatr-formplugin"));
            return;
        }
        if (errorMsg.contains("calibrateStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准会状态是“进行中”，才能完成校准。", "OnlineCalibrationOperateList_3", "tdc-oatr-formplugin"));
        }
    }
}
