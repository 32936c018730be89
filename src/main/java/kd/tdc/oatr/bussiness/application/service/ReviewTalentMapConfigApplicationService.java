/*
 * Talent map configuration of an activity (its talentmapentry rows): map names, whether a map
 * has a percent axis, and the grid position ("customNumber-blockName") of persons from their
 * dimension values.
 *
 * Placing on an axis: its divide scale holds one value per scale, the upper bound of that scale
 * from low to high (score and percent), or the grade names of that scale (grade, comma
 * separated). Blocks are listed row by row from the top row (highest y) and, in a row, from the
 * lowest x.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisDivideScaleInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapRangeEnum;

public class ReviewTalentMapConfigApplicationService {

    private static final Log LOG = LogFactory.getLog(ReviewTalentMapConfigApplicationService.class);

    /**
     * Map id (text) to "x axis name+y axis name" for the activity's maps with both axes named.
     */
    public Map<String, String> getTalentMapName(Long activityId) {
        Map<String, String> names = new LinkedHashMap<>(8);
        for (DynamicObject mapEntry : listMapEntries(activityId)) {
            String xName = dimName(mapEntry.getDynamicObject("xaxisdim"));
            String yName = dimName(mapEntry.getDynamicObject("yaxisdim"));
            if (HRStringUtils.isEmpty(xName) || HRStringUtils.isEmpty(yName)) {
                continue;
            }
            names.put(String.valueOf(mapEntry.getLong("id")), xName + "+" + yName);
        }
        return names;
    }

    /**
     * Whether one of the activity's maps has an axis valued in percent.
     */
    public boolean hasPercentAxisMap(Long activityId) {
        for (DynamicObject mapEntry : listMapEntries(activityId)) {
            TalentMapConfigInfo config = readConfig(mapEntry);
            if (config != null && hasPercentAxis(config)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grid positions of persons on the activity's maps without a percent axis.
     *
     * @param personDimensionData person key (review object id) -> dimension id -> value
     * @return person key -> map id -> position; persons or maps that cannot be placed are left out
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData,
                                                                    Long activityId) {
        return getTalentMapGridPosition(personDimensionData, activityId, false);
    }

    /**
     * Grid positions of persons on the activity's maps. With includePercent, maps with a percent
     * axis are placed too: a person's percent is the share of the given persons whose value is
     * not above theirs. Without it those maps are skipped.
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData,
                                                                    Long activityId, boolean includePercent) {
        Map<String, Map<Long, String>> result = new HashMap<>(16);
        if (personDimensionData == null || personDimensionData.isEmpty()) {
            return result;
        }
        for (DynamicObject mapEntry : listMapEntries(activityId)) {
            TalentMapConfigInfo config = readConfig(mapEntry);
            DynamicObject xDim = mapEntry.getDynamicObject("xaxisdim");
            DynamicObject yDim = mapEntry.getDynamicObject("yaxisdim");
            if (config == null || config.getGridData() == null || xDim == null || yDim == null) {
                continue;
            }
            if (!includePercent && hasPercentAxis(config)) {
                continue;
            }
            long mapId = mapEntry.getLong("id");
            long xDimId = xDim.getLong("id");
            long yDimId = yDim.getLong("id");
            Map<String, BigDecimal> xPercents = percentsOf(personDimensionData, xDimId);
            Map<String, BigDecimal> yPercents = percentsOf(personDimensionData, yDimId);
            for (Map.Entry<String, Map<Long, Object>> person : personDimensionData.entrySet()) {
                Map<Long, Object> values = person.getValue();
                if (values == null) {
                    continue;
                }
                int xLevel = axisLevel(config.getxAxisInfo(), values.get(xDimId), xPercents.get(person.getKey()));
                int yLevel = axisLevel(config.getyAxisInfo(), values.get(yDimId), yPercents.get(person.getKey()));
                String position = positionOf(config.getGridData(), xLevel, yLevel);
                if (HRStringUtils.isNotEmpty(position)) {
                    result.computeIfAbsent(person.getKey(), key -> new HashMap<>(4)).put(mapId, position);
                }
            }
        }
        return result;
    }

    /** The activity's map rows; empty when there is none. */
    private static List<DynamicObject> listMapEntries(Long activityId) {
        if (activityId == null || activityId == 0L) {
            return new ArrayList<>(0);
        }
        DynamicObject activity = new HRBaseServiceHelper(ReviewActivityApplicationService.ENTITY_ACTIVITY).queryOne(activityId);
        if (activity == null) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection entries = activity.getDynamicObjectCollection("talentmapentry");
        return entries == null ? new ArrayList<>(0) : new ArrayList<>(entries);
    }

    private static TalentMapConfigInfo readConfig(DynamicObject mapEntry) {
        String configData = mapEntry.getString("talentmapconfig_tag");
        if (HRStringUtils.isEmpty(configData)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(configData, TalentMapConfigInfo.class);
        } catch (Exception e) {
            LOG.error("ReviewTalentMapConfigApplicationService: bad talent map config", e);
            return null;
        }
    }

    private static String dimName(DynamicObject dimension) {
        return dimension == null ? null : dimension.getString("name");
    }

    private static boolean hasPercentAxis(TalentMapConfigInfo config) {
        return isPercent(config.getxAxisInfo()) || isPercent(config.getyAxisInfo());
    }

    private static boolean isPercent(AxisInfo axisInfo) {
        return axisInfo != null && axisInfo.getValueType() != null
                && MapAxisValueTypeEnum.PERCENT.getValue().equals(axisInfo.getValueType().getType());
    }

    private static boolean isGrade(AxisInfo axisInfo) {
        return axisInfo != null && axisInfo.getValueType() != null
                && MapAxisValueTypeEnum.GRADE.getValue().equals(axisInfo.getValueType().getType());
    }

    /** Each person's percent on one dimension: share of persons with a value not above theirs. */
    private static Map<String, BigDecimal> percentsOf(Map<String, Map<Long, Object>> data, long dimId) {
        Map<String, BigDecimal> numbers = new HashMap<>(data.size());
        data.forEach((person, values) -> {
            BigDecimal number = values == null ? null : toNumber(values.get(dimId));
            if (number != null) {
                numbers.put(person, number);
            }
        });
        Map<String, BigDecimal> percents = new HashMap<>(numbers.size());
        int total = numbers.size();
        numbers.forEach((person, number) -> {
            long notAbove = numbers.values().stream().filter(other -> other.compareTo(number) <= 0).count();
            percents.put(person, BigDecimal.valueOf(notAbove * 100.0 / total));
        });
        return percents;
    }

    /**
     * Scale index (0 = lowest) of a value on an axis, -1 when it cannot be placed.
     */
    private static int axisLevel(AxisInfo axisInfo, Object value, BigDecimal percent) {
        if (axisInfo == null || axisInfo.getDivideScale() == null || value == null) {
            return -1;
        }
        AxisDivideScaleInfo divideScale = axisInfo.getDivideScale();
        String[] bounds = divideScale.getValues();
        if (bounds == null || bounds.length == 0) {
            return -1;
        }
        if (isGrade(axisInfo)) {
            String grade = value.toString().trim();
            for (int i = 0; i < bounds.length; i++) {
                if (bounds[i] != null && Arrays.stream(bounds[i].split("[,，]")).map(String::trim).anyMatch(grade::equals)) {
                    return i;
                }
            }
            return -1;
        }
        BigDecimal number = isPercent(axisInfo) ? percent : toNumber(value);
        if (number == null) {
            return -1;
        }
        // LEFT: a scale holds its lower end, so a value equal to an upper bound goes up a scale.
        boolean leftClosed = MapRangeEnum.LEFT.getValue().equals(divideScale.getRange());
        for (int i = 0; i < bounds.length; i++) {
            BigDecimal upper = toNumber(bounds[i]);
            if (upper == null) {
                return -1;
            }
            int cmp = number.compareTo(upper);
            if (cmp < 0 || (cmp == 0 && (!leftClosed || i == bounds.length - 1))) {
                return i;
            }
        }
        return -1;
    }

    /** "customNumber-name" of the block at the levels; "" when out of the grid. */
    private static String positionOf(GridConfigInfo gridData, int xLevel, int yLevel) {
        List<GridBlockInfo> blocks = gridData.getGridBlocks();
        int xScales = gridData.getxAxisScales();
        int yScales = gridData.getyAxisScales();
        if (blocks == null || xLevel < 0 || yLevel < 0 || xLevel >= xScales || yLevel >= yScales) {
            return "";
        }
        int index = (yScales - 1 - yLevel) * xScales + xLevel;
        if (index >= blocks.size()) {
            return "";
        }
        GridBlockInfo block = blocks.get(index);
        String number = HRStringUtils.isNotEmpty(block.getCustomNumber()) ? block.getCustomNumber() : block.getNumber();
        String name = block.getName() == null || HRStringUtils.isEmpty(block.getName().getText())
                ? number : block.getName().getText();
        // The position keeps one "-": it separates the block number from the name.
        return number + "-" + name.replace("-", "_");
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
