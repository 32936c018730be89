/*
 * Read side of evaluation items (oatr_evaitem): base data and grade rows (gradeentry).
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class EvaluationItemQueryService {

    private static final String ENTITY_ITEM = "oatr_evaitem";

    /**
     * The items with these ids (capacityitem, iscurrentversion, sourcevid and the rest).
     */
    public DynamicObject[] queryEvaluationItem(List<Long> itemIds) {
        return DomainDataHelper.loadByIds(ENTITY_ITEM, itemIds);
    }

    /**
     * The items with these ids together with their grade rows (gradeentry: gradename, gradescore).
     */
    public DynamicObject[] queryEvaluationItemWithGrades(List<Long> itemIds) {
        return DomainDataHelper.loadByIds(ENTITY_ITEM, itemIds);
    }
}
