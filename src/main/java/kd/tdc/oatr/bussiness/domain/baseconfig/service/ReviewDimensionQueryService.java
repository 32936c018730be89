/*
 * Read side of review dimensions (oatr_reviewdimension).
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewDimensionQueryService {

    private static final String ENTITY_DIMENSION = "oatr_reviewdimension";

    /**
     * The dimension, or null.
     */
    public DynamicObject getReviewDimension(Long dimensionId) {
        return DomainDataHelper.loadById(ENTITY_DIMENSION, dimensionId);
    }

    /**
     * The dimensions with these ids, in the order of the ids; missing ones are left out.
     */
    public List<DynamicObject> getReviewDimensions(List<Long> dimensionIds) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject dimension : DomainDataHelper.loadByIds(ENTITY_DIMENSION, dimensionIds)) {
            byId.put(dimension.getLong("id"), dimension);
        }
        List<DynamicObject> result = new ArrayList<>();
        if (dimensionIds != null) {
            for (Long id : dimensionIds) {
                DynamicObject dimension = byId.get(id);
                if (dimension != null && !result.contains(dimension)) {
                    result.add(dimension);
                }
            }
        }
        return result;
    }
}
