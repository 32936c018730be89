package kd.tdc.oatr.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the control metadata that colours a status label.
 */
public final class BillStatusColorUtil {

    private BillStatusColorUtil() {
    }

    /**
     * The metadata for updateControlMetadata: font colour "fc" and background colour "bc". An
     * unknown status (null) gives an empty map, which leaves the label as it is.
     */
    public static Map<String, Object> getStatusColorMap(BillStatusColorEnum colorEnum) {
        Map<String, Object> map = new HashMap<>(4);
        if (colorEnum == null) {
            return map;
        }
        map.put("fc", colorEnum.getForeColor());
        map.put("bc", colorEnum.getBackColor());
        return map;
    }
}
