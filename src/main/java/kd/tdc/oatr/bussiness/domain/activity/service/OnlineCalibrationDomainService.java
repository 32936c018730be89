/*
 * Online calibration records (oatr_onlinecalibration) seen from their calibration session.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class OnlineCalibrationDomainService {

    private static final String ENTITY_ONLINE_CALIBRATION = "oatr_onlinecalibration";

    /**
     * The session's calibration records (one per review object), whole.
     */
    public DynamicObject[] queryReviewByCalibration(long calibrateSessionId) {
        return DomainDataHelper.load(ENTITY_ONLINE_CALIBRATION,
                new QFilter("calibratesession.id", "=", calibrateSessionId));
    }
}
