/*
 * Read side of grid templates (oatr_gridtemplate), whose layout is stored as GridConfigInfo JSON
 * in gridconfig_tag.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class GridTemplateQueryService {

    private static final String ENTITY_GRID_TEMPLATE = "oatr_gridtemplate";

    /**
     * The grid template, or null.
     */
    public DynamicObject getGridTemplate(Long gridTemplateId) {
        return DomainDataHelper.loadById(ENTITY_GRID_TEMPLATE, gridTemplateId);
    }

    /**
     * The template's grid layout JSON; "{}" when the template or its layout is missing.
     */
    public String getGridConfigInfo(long gridTemplateId) {
        DynamicObject gridTemplate = getGridTemplate(gridTemplateId);
        String config = gridTemplate == null ? null : gridTemplate.getString("gridconfig_tag");
        return HRStringUtils.isEmpty(config) ? "{}" : config;
    }
}
