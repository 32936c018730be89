/*
 * Read side of review plans (oatr_reviewplans).
 */
package kd.tdc.oatr.bussiness.domain.reviewplan.service;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewPlansQueryService {

    private static final String ENTITY_PLANS = "oatr_reviewplans";

    /**
     * Whether a plan matches all the filters.
     */
    public boolean isExists(QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY_PLANS).isExists(DomainDataHelper.filters(filters));
    }
}
