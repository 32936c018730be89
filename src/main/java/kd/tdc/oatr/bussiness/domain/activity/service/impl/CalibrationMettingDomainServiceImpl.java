/*
 * Looks up calibration meetings (oatr_calibrationmetting) by their session field calibratesession.
 */
package kd.tdc.oatr.bussiness.domain.activity.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ICalibrationMettingDomainService;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public final class CalibrationMettingDomainServiceImpl implements ICalibrationMettingDomainService {

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    public static final CalibrationMettingDomainServiceImpl INSTANCE = new CalibrationMettingDomainServiceImpl();

    private static final String ENTITY_METTING = "oatr_calibrationmetting";

    private CalibrationMettingDomainServiceImpl() {
    }

    @Override
    public DynamicObject queryByCalibrateSessionId(String selectFields, Long calibrateSessionId) {
        // A null session id returns null without querying.
        if (calibrateSessionId == null) {
            return null;
        }
        QFilter sessionFilter = new QFilter("calibratesession.id", "=", calibrateSessionId);
        // An empty select list loads whole records and returns the first match, or null when none
        // matches. Otherwise queryOne reads only the selected fields.
        if (HRStringUtils.isEmpty(selectFields)) {
            DynamicObject[] meetings = DomainDataHelper.load(ENTITY_METTING, sessionFilter);
            return meetings.length == 0 ? null : meetings[0];
        }
        return new HRBaseServiceHelper(ENTITY_METTING).queryOne(selectFields, new QFilter[]{sessionFilter});
    }
}
