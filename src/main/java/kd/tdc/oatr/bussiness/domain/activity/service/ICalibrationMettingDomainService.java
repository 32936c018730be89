/*
 * Calibration meetings (oatr_calibrationmetting), one per calibration session.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.CalibrationMettingDomainServiceImpl;

public interface ICalibrationMettingDomainService {

    static ICalibrationMettingDomainService getInstance() {
        return CalibrationMettingDomainServiceImpl.INSTANCE;
    }

    /**
     * The meeting of the session with the selected fields (all fields when empty), or null.
     */
    DynamicObject queryByCalibrateSessionId(String selectFields, Long calibrateSessionId);
}
