/*
 * Talent map configuration of review activities (oatr_reviewactivity, entry talentmapentry: one
 * row per map with xaxisdim, yaxisdim, isdefaultmap and talentmapconfig_tag).
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class ReviewTalentMapQueryService {

    private static final String ENTITY_ACTIVITY = "oatr_reviewactivity";

    private static final String ENTRY_TALENT_MAP = "talentmapentry";

    /**
     * The activity with all its map rows, or null.
     */
    public DynamicObject getReviewTalentMapActivity(long activityId) {
        return DomainDataHelper.loadById(ENTITY_ACTIVITY, activityId);
    }

    /**
     * The activity with its dimension rows and its map rows, or null.
     */
    public DynamicObject getReviewDimensionAndTalentMapActivity(long activityId) {
        return DomainDataHelper.loadById(ENTITY_ACTIVITY, activityId);
    }

    /**
     * The activity with only the map row whose id is mapId; null when the activity or the row
     * doesn't exist.
     */
    public DynamicObject getOneTalentMapConfig(Long activityId, Long mapId) {
        DynamicObject activity = DomainDataHelper.loadById(ENTITY_ACTIVITY, activityId);
        if (activity == null || mapId == null) {
            return null;
        }
        DynamicObjectCollection maps = activity.getDynamicObjectCollection(ENTRY_TALENT_MAP);
        if (maps == null) {
            return null;
        }
        maps.removeIf(row -> DomainDataHelper.idOf(row.getPkValue()) != mapId);
        return maps.isEmpty() ? null : activity;
    }

    /**
     * The activity with only its default map row (isdefaultmap), or its first map row when none
     * is marked; the map entry stays empty when the activity has no maps. Null when the activity
     * doesn't exist.
     */
    public DynamicObject getDefaultTalentMapConfig(long activityId) {
        DynamicObject activity = DomainDataHelper.loadById(ENTITY_ACTIVITY, activityId);
        if (activity == null) {
            return null;
        }
        DynamicObjectCollection maps = activity.getDynamicObjectCollection(ENTRY_TALENT_MAP);
        if (maps == null || maps.isEmpty()) {
            return activity;
        }
        DynamicObject chosen = maps.stream().filter(row -> row.getBoolean("isdefaultmap")).findFirst().orElse(maps.get(0));
        maps.removeIf(row -> row != chosen);
        return activity;
    }
}
