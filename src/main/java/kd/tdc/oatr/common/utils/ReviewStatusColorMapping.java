package kd.tdc.oatr.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * Colour of each status code in the status labels of the review pages.
 */
public final class ReviewStatusColorMapping {

    /** Calibration session status code -> label colour: waiting blue, going green, ended gray. */
    public static final Map<String, BillStatusColorEnum> STATUS_CALIBRATE_SESSION_COLOR_MAP;

    static {
        Map<String, BillStatusColorEnum> map = new HashMap<>(4);
        map.put(CalibrateSessionStatusEnum.WAIT_START.getCode(), BillStatusColorEnum.BLUE);
        map.put(CalibrateSessionStatusEnum.GOING.getCode(), BillStatusColorEnum.GREEN);
        map.put(CalibrateSessionStatusEnum.END.getCode(), BillStatusColorEnum.GRAY);
        STATUS_CALIBRATE_SESSION_COLOR_MAP = Collections.unmodifiableMap(map);
    }

    private ReviewStatusColorMapping() {
    }
}
