/*
 * Application service of online calibration (oatr_onlinecalibration rows of a calibration
 * session): conditions for calibrating, positions before calibration, calibration history,
 * saving calibrated cards and the position/path conversions of the card view.
 *
 * A position is stored as "gridNumber-name" (for example "5-高潜"); the card view shows it as the
 * path "name(gridNumber)", the grid number in the last parentheses.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class OnlineCalibrationApplicationService {

    public static final String ENTITY_ONLINE_CALIBRATION = "oatr_onlinecalibration";

    /** Error codes of validateCalibrateCondition, read by the calibration pages. */
    public static final String ERR_SESSION_EMPTY = "sessionEmptyError";
    public static final String ERR_ACTIVITY_EMPTY = "activityEmptyError";
    public static final String ERR_ORGANIZER = "organizerError";
    public static final String ERR_ACTIVITY_STATUS = "activityStatusError";
    public static final String ERR_TALENT_MAP = "talentMapError";
    public static final String ERR_CALIBRATE_STATUS = "calibrateStatusError";

    /**
     * Checks that calibration may go on: activity and session exist, the activity is going, the
     * session's map is still configured on the activity, the session is in one of the required
     * statuses and, in collaboration mode, the user organises the session. Empty when all pass.
     */
    public List<String> validateCalibrateCondition(long activityId, long sessionId, String collaborationFlag,
                                                   List<String> requireCalibrateStatus) {
        List<String> errors = new ArrayList<>(4);
        DynamicObject activity = new HRBaseServiceHelper(ReviewActivityApplicationService.ENTITY_ACTIVITY).queryOne(activityId);
        DynamicObject session = new HRBaseServiceHelper(CalibrateSessionApplicationService.ENTITY_SESSION).queryOne(sessionId);
        if (activity == null) {
            errors.add(ERR_ACTIVITY_EMPTY);
        }
        if (session == null) {
            errors.add(ERR_SESSION_EMPTY);
        }
        if (activity == null || session == null) {
            return errors;
        }
        if ("1".equals(collaborationFlag) && !isOrganizer(session)) {
            errors.add(ERR_ORGANIZER);
        }
        if (!HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.GOING.getCode())) {
            errors.add(ERR_ACTIVITY_STATUS);
        }
        String mapId = session.getString("talentmap");
        if (HRStringUtils.isEmpty(mapId) || !new ReviewTalentMapConfigApplicationService().getTalentMapName(activityId).containsKey(mapId)) {
            errors.add(ERR_TALENT_MAP);
        }
        if (requireCalibrateStatus != null && !requireCalibrateStatus.isEmpty()
                && !requireCalibrateStatus.contains(session.getString("calibratestatus"))) {
            errors.add(ERR_CALIBRATE_STATUS);
        }
        return errors;
    }

    /** Whether the current user is among the session's organizers. */
    private static boolean isOrganizer(DynamicObject session) {
        DynamicObjectCollection organizers = session.getDynamicObjectCollection("organizers");
        if (organizers == null || organizers.isEmpty()) {
            return false;
        }
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject organizer : organizers) {
            if (organizer.getLong("fbasedataid_id") == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Review object id to its position before calibration on the map ("" when not placed).
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjectData, String mapId) {
        Map<Long, String> result = new HashMap<>(16);
        if (reviewObjectData == null || reviewObjectData.length == 0) {
            return result;
        }
        List<Long> ids = Arrays.stream(reviewObjectData).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Read again with the entry: the objects given may hold only some of their fields.
        DynamicObject[] objects = DomainDataHelper.loadByIds(ReviewActivityApplicationService.ENTITY_OBJECT, ids);
        ids.forEach(id -> result.put(id, ""));
        for (DynamicObject object : objects) {
            DynamicObjectCollection mapBefore = object.getDynamicObjectCollection("entryentity_mapbefore");
            if (mapBefore == null) {
                continue;
            }
            for (DynamicObject row : mapBefore) {
                if (HRStringUtils.equals(mapId, row.getString("mapbeforekey"))) {
                    String value = row.getString("mapbeforevalue");
                    result.put(object.getLong("id"), value == null ? "" : value);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Calibrations of the review objects on the same map in other, ended sessions: review object
     * id to rows of sessionName, beforeCalibrate, calibrateResult, calibrateReason (oldest first).
     */
    public Map<Long, List<Map<String, String>>> queryCalibrationHistory(long sessionId, String mapId, List<Long> reviewObjIds) {
        Map<Long, List<Map<String, String>>> history = new HashMap<>(16);
        if (reviewObjIds == null || reviewObjIds.isEmpty() || HRStringUtils.isEmpty(mapId)) {
            return history;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_ONLINE_CALIBRATION).query(
                "id,reviewobject.id,calibratesession.id,calibratesession.name,calibratesession.talentmap,"
                        + "calibratesession.calibratestatus,calibratebefore,calibrateresult,calibratereason",
                new QFilter[]{new QFilter("reviewobject.id", "in", reviewObjIds),
                        new QFilter("calibratesession.id", "!=", sessionId)}, "id asc");
        for (DynamicObject row : rows) {
            if (!HRStringUtils.equals(mapId, row.getString("calibratesession.talentmap"))
                    || !HRStringUtils.equals(row.getString("calibratesession.calibratestatus"), CalibrateSessionStatusEnum.END.getCode())) {
                continue;
            }
            Map<String, String> his = new HashMap<>(8);
            his.put("sessionName", row.getString("calibratesession.name"));
            his.put("beforeCalibrate", row.getString("calibratebefore"));
            his.put("calibrateResult", row.getString("calibrateresult"));
            his.put("calibrateReason", row.getString("calibratereason"));
            history.computeIfAbsent(row.getLong("reviewobject.id"), key -> new ArrayList<>(4)).add(his);
        }
        return history;
    }

    /**
     * "gridNumber-name" to "name(gridNumber)"; "" when the position is not of that form.
     */
    public String transCalibratePositionToPath(String calibratePosition) {
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        }
        String[] split = calibratePosition.trim().split("-", 2);
        if (split.length < 2) {
            return "";
        }
        return split[1] + "(" + split[0] + ")";
    }

    /**
     * "name(gridNumber)" (of a path "a(1)->b(2)", its last step) to "gridNumber-name".
     */
    public String transCalibratePathToPosition(String calibratePath) {
        if (HRStringUtils.isEmpty(calibratePath)) {
            return "";
        }
        String path = calibratePath.trim();
        int arrow = path.lastIndexOf("->");
        if (arrow >= 0) {
            path = path.substring(arrow + 2);
        }
        int open = path.lastIndexOf('(');
        int close = path.lastIndexOf(')');
        if (open < 0 || close < open) {
            return "";
        }
        return path.substring(open + 1, close) + "-" + path.substring(0, open);
    }

    /**
     * Saves the calibrated cards of a session (person id -> card): each person's row gets the
     * after position and the reason. Returns the ids of the rows saved, comma separated ("" when
     * none).
     */
    public String updateOnlineCalibrateResult(Long calibrateSessionId, Map<String, PersonCardInfo> personCardInfoMap) {
        if (calibrateSessionId == null || personCardInfoMap == null || personCardInfoMap.isEmpty()) {
            return "";
        }
        List<Long> empIds = personCardInfoMap.keySet().stream().filter(id -> id != null && id.matches("\\d+"))
                .map(Long::valueOf).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_ONLINE_CALIBRATION);
        DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("calibratesession.id", "=", calibrateSessionId), new QFilter("employee.id", "in", empIds)});
        List<DynamicObject> toSave = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            PersonCardInfo card = personCardInfoMap.get(String.valueOf(row.getLong("employee.id")));
            if (card == null) {
                continue;
            }
            CalibratePath path = card.getCalibratePath();
            String after = path == null ? "" : transCalibratePathToPosition(path.getAfterCard());
            row.set("calibrateresult", after);
            row.set("calibratereason", card.getReason() == null ? "" : card.getReason());
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", new Date());
            toSave.add(row);
        }
        if (toSave.isEmpty()) {
            return "";
        }
        helper.save(toSave.toArray(new DynamicObject[0]));
        return toSave.stream().map(row -> String.valueOf(row.getLong("id"))).collect(Collectors.joining(","));
    }

    /**
     * Records that collaboration data of the activity changed.
     */
    public void recordCollaborationBusinessData(Long activityId) {
        new ReviewActivityApplicationService().recordCollaborationBusinessData(activityId);
    }

    /**
     * Online calibration rows with the selected fields.
     */
    public DynamicObject[] queryOnlineCalibrate(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY_ONLINE_CALIBRATION).query(selectFields, filters);
    }
}
