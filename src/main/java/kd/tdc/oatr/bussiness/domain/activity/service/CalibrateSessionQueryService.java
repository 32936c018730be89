/*
 * Read side of calibration sessions (oatr_calibratesession).
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class CalibrateSessionQueryService {

    private static final String ENTITY_SESSION = "oatr_calibratesession";

    /**
     * The session with all its fields, or null.
     */
    public DynamicObject getCalibrateSession(Long calibrateSessionId) {
        return DomainDataHelper.loadById(ENTITY_SESSION, calibrateSessionId);
    }
}
