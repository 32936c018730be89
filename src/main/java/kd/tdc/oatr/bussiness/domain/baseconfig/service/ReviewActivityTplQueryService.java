/*
 * Read side of review activity templates (oatr_reacttpl).
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewActivityTplQueryService {

    private static final String ENTITY_TEMPLATE = "oatr_reacttpl";

    /**
     * The template with its talent map configuration rows (talentmapentry), or null.
     */
    public DynamicObject getReviewActivityTplTalentMapConfig(Long templateId) {
        return DomainDataHelper.loadById(ENTITY_TEMPLATE, templateId);
    }
}
