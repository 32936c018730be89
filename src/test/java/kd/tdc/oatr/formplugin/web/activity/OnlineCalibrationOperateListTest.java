package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** L3: begin, finish and temp-save of the online calibration list. */
class OnlineCalibrationOperateListTest extends StandInTestBase {

    @Test
    void beginRunsChecksThenActualOperationAndRefreshes() {
        OnlineCalibrationSeed seed = new OnlineCalibrationSeed("A", "1");
        ListView view = seed.open(null);
        assertTrue(view.getControl("tblbegincal").isVisible());
        assertFalse(view.getControl("tblfinishcal").isVisible());

        view.click("begincalibrate");

        assertEquals("B", view.getFormShowParameter().getCustomParam("calibrateStatus"));
        System.out.println(view.getMessages());
    }
}
