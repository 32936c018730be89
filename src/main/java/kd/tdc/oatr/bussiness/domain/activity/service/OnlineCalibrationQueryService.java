/*
 * Read side of online calibration records (oatr_onlinecalibration): one record per review object
 * of a calibration session, holding the placement before and after calibration
 * (calibratebefore, calibrateresult) and the recommended pools and echelons (topool_entry,
 * toechelon_entry).
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class OnlineCalibrationQueryService {

    private static final String ENTITY_ONLINE_CALIBRATION = "oatr_onlinecalibration";

    /**
     * The calibration record, or null.
     */
    public DynamicObject getOnlineCalibration(Long onlineCalibrationId) {
        return DomainDataHelper.loadById(ENTITY_ONLINE_CALIBRATION, onlineCalibrationId);
    }

    /**
     * The calibration record, or null.
     */
    public DynamicObject getOnlineCalibrationById(Long onlineCalibrationId) {
        return DomainDataHelper.loadById(ENTITY_ONLINE_CALIBRATION, onlineCalibrationId);
    }

    /**
     * All calibration records of the session.
     */
    public DynamicObject[] getOnlineCalibrationOriginalData(long calibrateSessionId) {
        return DomainDataHelper.load(ENTITY_ONLINE_CALIBRATION,
                new QFilter("calibratesession.id", "=", calibrateSessionId));
    }

    /**
     * The calibration records with these ids.
     */
    public DynamicObject[] listOnlineCalibrationOriginalData(List<Long> onlineCalibrationIds) {
        return DomainDataHelper.loadByIds(ENTITY_ONLINE_CALIBRATION, onlineCalibrationIds);
    }

    /**
     * The calibration records with these ids; callers read id and reviewobject.
     */
    public DynamicObject[] listOnlineCalibrationReviewObjId(List<Long> onlineCalibrationIds) {
        return DomainDataHelper.loadByIds(ENTITY_ONLINE_CALIBRATION, onlineCalibrationIds);
    }

    /**
     * The calibration records with these ids, with their recommended talent pools (topool_entry).
     */
    public DynamicObject[] listOnlineCalibrationRecTalentPool(List<Long> onlineCalibrationIds) {
        return DomainDataHelper.loadByIds(ENTITY_ONLINE_CALIBRATION, onlineCalibrationIds);
    }

    /**
     * The calibration records with these ids, with their recommended echelons (toechelon_entry).
     */
    public DynamicObject[] listOnlineCalibrationRecEchelon(List<Long> onlineCalibrationIds) {
        return DomainDataHelper.loadByIds(ENTITY_ONLINE_CALIBRATION, onlineCalibrationIds);
    }

    /**
     * Per session, the number of records whose result is set and differs from the placement
     * before calibration; sessions without such records are absent.
     */
    public Map<Long, Integer> queryCalibrationSessionAdjustNum(List<Long> calibrateSessionIds) {
        Map<Long, Integer> result = new HashMap<>();
        if (calibrateSessionIds == null || calibrateSessionIds.isEmpty()) {
            return result;
        }
        DynamicObject[] records = DomainDataHelper.load(ENTITY_ONLINE_CALIBRATION,
                new QFilter("calibratesession.id", "in", calibrateSessionIds));
        for (DynamicObject record : records) {
            String after = trim(record.getString("calibrateresult"));
            String before = trim(record.getString("calibratebefore"));
            if (HRStringUtils.isNotEmpty(after) && !HRStringUtils.equals(after, before)) {
                result.merge(DomainDataHelper.idOf(record.get("calibratesession")), 1, Integer::sum);
            }
        }
        return result;
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }
}
