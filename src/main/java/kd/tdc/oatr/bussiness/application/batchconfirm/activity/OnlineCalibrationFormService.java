/*
 * Checks and saving of the online calibration pages (card view and detail list). The activity,
 * session and collaboration flag come from the page's custom params activityId, calSessionId and
 * collaboration_flag.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * Keeps no state of its own: each method reads activityId or calSessionId again from the plugin's
 * show parameter. updateCalibrationInfo chains validateCalibratePerson,
 * updateDBOnlineCalibrationInfo and recordCollaborationBusinessData, so the per-person rule is
 * applied to cards before they are saved.
 */
public class OnlineCalibrationFormService {

    /** The dialog listing the persons that failed the per-person check. */
    public static final String FORM_NO_PASS = "oatr_finishcalnopass";

    /**
     * Whole-session check before a calibration is saved: the session must be going (see
     * OnlineCalibrationApplicationService.validateCalibrateCondition for the codes). Empty when
     * calibration may go on.
     */
    public List<String> validateCalibrate(AbstractFormPlugin plugin) {
        // Both ids are checked below before the service is called, because
        // validateCalibrateCondition takes primitive longs and a null Long would fail on unboxing.
        FormShowParameter parameter = plugin.getView().getFormShowParameter();
        Long activityId = DomainDataHelper.toLong(parameter.getCustomParam("activityId"));
        Long sessionId = DomainDataHelper.toLong(parameter.getCustomParam("calSessionId"));
        // At most two codes can be collected here, one for each missing id.
        List<String> errors = new ArrayList<>(2);
        if (activityId == null) {
            errors.add(OnlineCalibrationApplicationService.ERR_ACTIVITY_EMPTY);
        }
        if (sessionId == null) {
            errors.add(OnlineCalibrationApplicationService.ERR_SESSION_EMPTY);
        }
        // Returns early, for example as [ERR_SESSION_EMPTY] when calSessionId is absent, and
        // showCalibrateErrorMsg turns that into the "data no longer exists" message.
        if (!errors.isEmpty()) {
            return errors;
        }
        // May be null; the service checks organizers only when the flag equals "1", so a page
        // without it skips that check.
        String collaborationFlag = (String) parameter.getCustomParam("collaboration_flag");
        // Only the GOING session status is accepted here, so a session in any other status yields
        // ERR_CALIBRATE_STATUS.
        return new OnlineCalibrationApplicationService().validateCalibrateCondition(activityId, sessionId,
                collaborationFlag, Collections.singletonList(CalibrateSessionStatusEnum.GOING.getCode()));
    }

    /**
     * Shows the first message of the codes, by priority, for the operation named opName.
     */
    public void showCalibrateErrorMsg(List<String> errorMsg, String opName, AbstractFormPlugin plugin) {
        // A null or empty list shows no notification at all.
        if (errorMsg == null || errorMsg.isEmpty()) {
            return;
        }
        String msg;
        // The order of the branches sets the priority and only one message is shown; for example,
        // [ERR_CALIBRATE_STATUS, ERR_ACTIVITY_STATUS] shows the activity-status text filled with
        // opName.
        if (errorMsg.contains(OnlineCalibrationApplicationService.ERR_SESSION_EMPTY)
                || errorMsg.contains(OnlineCalibrationApplicationService.ERR_ACTIVITY_EMPTY)) {
            // A missing activity and a missing session both lead to the same refresh message.
            msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationFormService_0", "tdc-oatr-business");
        } else if (errorMsg.contains(OnlineCalibrationApplicationService.ERR_ORGANIZER)) {
            msg = String.format(ResManager.loadKDString("只有活动管理员及校准会组织者可操作%s。", "OnlineCalibrationFormService_1", "tdc-oatr-business"), opName);
        } else if (errorMsg.contains(OnlineCalibrationApplicationService.ERR_ACTIVITY_STATUS)) {
            msg = String.format(ResManager.loadKDString("盘点活动状态为“进行中”，才能%s。", "OnlineCalibrationFormService_2", "tdc-oatr-business"), opName);
        } else if (errorMsg.contains(OnlineCalibrationApplicationService.ERR_TALENT_MAP)) {
            msg = ResManager.loadKDString("宫格地图不存在，请在校准会中重新选择数据。", "OnlineCalibrationFormService_3", "tdc-oatr-business");
        } else if (errorMsg.contains(OnlineCalibrationApplicationService.ERR_CALIBRATE_STATUS)) {
            msg = String.format(ResManager.loadKDString("校准会状态是“进行中”，才能%s。", "OnlineCalibrationFormService_4", "tdc-oatr-business"), opName);
        } else {
            // Codes not matched above are shown raw, one per line.
            msg = String.join("\n", errorMsg);
        }
        plugin.getView().showErrorNotification(msg);
    }

    /**
     * Per-person check of calibrated cards (person id -> card): when the session requires a
     * reason, a moved card needs one. Person id -> message for the cards that fail.
     */
    public Map<String, String> validateCalibratePerson(Map<String, PersonCardInfo> personCardInfoMap, AbstractFormPlugin plugin) {
        // Insertion order follows the iteration order of the given map, so messages keep the order
        // of the cards.
        Map<String, String> messages = new LinkedHashMap<>(4);
        if (personCardInfoMap == null || personCardInfoMap.isEmpty()) {
            return messages;
        }
        // The session row is queried on every call; nothing is cached between calls.
        DynamicObject session = getSession(plugin);
        // Only the value "1" turns the rule on; a missing session or any other value lets every
        // card pass.
        boolean requireReason = session != null && "1".equals(session.getString("calibratereason"));
        if (!requireReason) {
            return messages;
        }
        personCardInfoMap.forEach((personId, card) -> {
            // A card passes when it is null, has not moved, or has a reason; the trim means a
            // reason of only spaces is tested as it would be once trimmed.
            if (card == null || !isMoved(card) || HRStringUtils.isNotEmpty(trim(card.getReason()))) {
                return;
            }
            // Falls back to the map key when the card has no person name.
            String name = HRStringUtils.isEmpty(card.getPersonName()) ? personId : card.getPersonName();
            messages.put(personId, String.format(ResManager.loadKDString("%s：请填写校准原因。",
                    "OnlineCalibrationFormService_5", "tdc-oatr-business"), name));
        });
        return messages;
    }

    /**
     * Saves the calibrated cards that pass the per-person check and records collaboration data.
     */
    public void updateCalibrationInfo(Map<String, PersonCardInfo> personCardInfoMap, AbstractFormPlugin plugin) {
        // With no cards nothing is saved and no collaboration record is written.
        if (personCardInfoMap == null || personCardInfoMap.isEmpty()) {
            return;
        }
        // Failing persons are dropped and the rest are still saved, so a save can be partial.
        Map<String, String> failed = validateCalibratePerson(personCardInfoMap, plugin);
        // A copy is made so that removing the failed keys leaves the caller's map unchanged.
        Map<String, PersonCardInfo> passed = new LinkedHashMap<>(personCardInfoMap);
        failed.keySet().forEach(passed::remove);
        // The id string is "" when no row was written, either because all cards failed or because
        // no row matched, so collaboration data is recorded only after a real save.
        if (HRStringUtils.isNotEmpty(updateDBOnlineCalibrationInfo(passed, plugin))) {
            recordCollaborationBusinessData(plugin);
        }
    }

    /**
     * Opens the no-pass dialog (FinishCalibrateNoPassConfirmPlugin) with the number of persons that
     * failed and their messages for its Excel export.
     */
    public void showValidateResult(Map<String, String> msgOfPersonMap, AbstractFormPlugin plugin) {
        if (msgOfPersonMap == null || msgOfPersonMap.isEmpty()) {
            return;
        }
        // One row per message under key "errormsg", which must match the key of the header column
        // built below.
        List<Map<String, Object>> rows = new ArrayList<>(msgOfPersonMap.size());
        msgOfPersonMap.values().forEach(msg -> rows.add(Collections.singletonMap("errormsg", msg)));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_NO_PASS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passed as text; the count is the number of persons, not the number of rows in the
        // session.
        parameter.setCustomParam("noPassNum", String.valueOf(msgOfPersonMap.size()));
        parameter.setCustomParam("excelname", ResManager.loadKDString("校准不通过详情", "OnlineCalibrationFormService_6", "tdc-oatr-business"));
        parameter.setCustomParam("exportdatalist", rows);
        // The header is sent as JSON text, while the rows go in as the list object itself.
        parameter.setCustomParam("headdatalist", SerializationUtils.toJsonString(Collections.singletonList(
                new HRExportHeadObject("errormsg", ResManager.loadKDString("不通过原因", "OnlineCalibrationFormService_7", "tdc-oatr-business")))));
        plugin.getView().showForm(parameter);
    }

    /**
     * Writes the cards to the session's calibration rows; the ids saved, comma separated.
     */
    public String updateDBOnlineCalibrationInfo(Map<String, PersonCardInfo> personCardInfoMap, AbstractFormPlugin plugin) {
        // Without a session id nothing is written and "" is returned, which also stops
        // updateCalibrationInfo from recording collaboration data.
        Long sessionId = DomainDataHelper.toLong(plugin.getView().getFormShowParameter().getCustomParam("calSessionId"));
        if (sessionId == null) {
            return "";
        }
        // Rows are matched by employee id through the card map's keys; keys that are not all
        // digits are dropped by the service.
        return new OnlineCalibrationApplicationService().updateOnlineCalibrateResult(sessionId, personCardInfoMap);
    }

    /**
     * Records that collaboration data of the page's activity changed.
     */
    public void recordCollaborationBusinessData(AbstractFormPlugin plugin) {
        // A missing activityId is passed on as null; no check is made here.
        Long activityId = DomainDataHelper.toLong(plugin.getView().getFormShowParameter().getCustomParam("activityId"));
        new ReviewActivityApplicationService().recordCollaborationBusinessData(activityId);
    }

    /**
     * Puts the activity's current status and name into the page's params (activityStatus,
     * activityName) and keeps them for later requests.
     */
    public void setReviewActivityInfo(AbstractFormPlugin plugin) {
        FormShowParameter parameter = plugin.getView().getFormShowParameter();
        Long activityId = DomainDataHelper.toLong(parameter.getCustomParam("activityId"));
        if (activityId == null) {
            return;
        }
        // A deleted activity gives null, and the params stay as they were.
        DynamicObject activity = new HRBaseServiceHelper(ReviewActivityApplicationService.ENTITY_ACTIVITY).queryOne(activityId);
        if (activity == null) {
            return;
        }
        parameter.setCustomParam("activityStatus", activity.getString("activitystatus"));
        parameter.setCustomParam("activityName", activity.getString("name"));
        plugin.getView().cacheFormShowParameter();
    }

    /**
     * Null when calSessionId is absent; otherwise whatever queryOne returns for that id, which can
     * itself be null.
     */
    private static DynamicObject getSession(AbstractFormPlugin plugin) {
        Long sessionId = DomainDataHelper.toLong(plugin.getView().getFormShowParameter().getCustomParam("calSessionId"));
        return sessionId == null ? null
                : new HRBaseServiceHelper(CalibrateSessionApplicationService.ENTITY_SESSION).queryOne(sessionId);
    }

    /** A card whose after path differs from its before path. */
    private static boolean isMoved(PersonCardInfo card) {
        // An empty after card counts as not moved; for example, before "高潜(5)" and after "高潜(5)"
        // is not moved, but after "骨干(4)" is.
        CalibratePath path = card.getCalibratePath();
        return path != null && HRStringUtils.isNotEmpty(path.getAfterCard())
                && !HRStringUtils.equals(path.getBeforeCard(), path.getAfterCard());
    }

    /**
     * Keeps null as null, so the emptiness test in the caller handles it.
     */
    private static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
