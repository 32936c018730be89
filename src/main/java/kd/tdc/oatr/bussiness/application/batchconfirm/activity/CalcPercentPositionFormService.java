/*
 * Batch placement of review objects on the activity's maps with a percent axis: a person's
 * percent is ranked among all review objects of the activity in progress, and the position is
 * written to the object's map-before entry (entryentity_mapbefore).
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;

/**
 * The records are review objects; only objects in progress pass the check, and each confirmed
 * object is placed by ranking it against its whole activity.
 */
public class CalcPercentPositionFormService extends AbstractReviewObjectBatchFormService {

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("计算百分比落位", "CalcPercentPositionFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String getActionId(String opKey) {
        // The close callback comes back under this fixed id rather than the operation key, so the
        // list plugin has to match this id to reach doOperationClosedCallBack.
        return "calcpercentpositionAction";
    }

    @Override
    protected String validate(DynamicObject reviewObject) {
        if (!isGoing(reviewObject)) {
            return ResManager.loadKDString("盘点状态为“进行中-未校准、进行中-已校准”，才能计算落位。",
                    "CalcPercentPositionFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    @Override
    protected void execute(List<DynamicObject> records, AbstractFormPlugin plugin, OperateOption option) {
        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(ENTITY_OBJECT);
        // Objects from several activities are ranked per activity: two selected objects of
        // activity A and one of B give two groups and two loads below.
        Map<Long, List<DynamicObject>> recordsByActivity = records.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("reviewactivity.id")));
        int placed = 0;
        for (Map.Entry<Long, List<DynamicObject>> activityRecords : recordsByActivity.entrySet()) {
            long activityId = activityRecords.getKey();
            // Ranks are taken among all objects of the activity in progress.
            DynamicObject[] activityObjects = objectHelper.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("reviewactivity.id", "=", activityId)});
            // Keyed by the object id as a string, because the positions come back under the same
            // string keys.
            Map<String, Map<Long, Object>> dimensionData = new HashMap<>(16);
            for (DynamicObject object : activityObjects) {
                // Objects of the activity that were not selected still enter the ranking, as long
                // as they are in progress and have at least one dimension value.
                if (isGoing(object)) {
                    Map<Long, Object> values = dimensionValues(object);
                    if (!values.isEmpty()) {
                        dimensionData.put(String.valueOf(object.getLong("id")), values);
                    }
                }
            }
            // The result maps each object id string to its map id and position, one entry per map.
            Map<String, Map<Long, String>> positions = new ReviewTalentMapConfigApplicationService()
                    .getTalentMapGridPosition(dimensionData, activityId, true);
            for (DynamicObject record : activityRecords.getValue()) {
                Map<Long, String> objectPositions = positions.get(String.valueOf(record.getLong("id")));
                // A selected object with no position, for example one with no dimension values, is
                // skipped and not counted.
                if (objectPositions == null || objectPositions.isEmpty()) {
                    continue;
                }
                writeMapBefore(record, objectPositions);
                // Each placed object is saved on its own, as soon as it is written.
                objectHelper.saveOne(record);
                placed++;
            }
        }
        // The count is of objects saved, which can be fewer than the number confirmed.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已计算%s人的落位。",
                "CalcPercentPositionFormService_2", "tdc-oatr-business"), placed));
    }

    /** Dimension id to value of an object (dimensionvalue, else dimorigvalue). */
    private static Map<Long, Object> dimensionValues(DynamicObject object) {
        Map<Long, Object> values = new HashMap<>(8);
        // No dimension entry gives an empty map, which leaves the object out of the ranking.
        DynamicObjectCollection dimEntry = object.getDynamicObjectCollection("entryentity_dimension");
        if (dimEntry == null) {
            return values;
        }
        for (DynamicObject row : dimEntry) {
            long dimId = row.getLong("dimension.id");
            String value = row.getString("dimensionvalue");
            if (HRStringUtils.isEmpty(value)) {
                value = row.getString("dimorigvalue");
            }
            // Rows with no dimension id or no value are dropped.
            if (dimId > 0 && HRStringUtils.isNotEmpty(value)) {
                values.put(dimId, value);
            }
        }
        return values;
    }

    /** Upserts one map-before row per map. */
    private static void writeMapBefore(DynamicObject object, Map<Long, String> positions) {
        // Rows are keyed by the map id as a string; rows of maps absent from positions stay as
        // they were.
        DynamicObjectCollection mapEntry = object.getDynamicObjectCollection("entryentity_mapbefore");
        positions.forEach((mapId, position) ->
                upsertEntryRow(mapEntry, "mapbeforekey", String.valueOf(mapId), "mapbeforevalue", position));
    }
}
