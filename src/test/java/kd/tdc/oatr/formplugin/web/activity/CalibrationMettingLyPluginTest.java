/*
 * Tests that the calibration-meeting layout form opens the meeting bill only when it was opened
 * with a calSessionId. Each test opens the layout through openLayout, clicks openeditpage and then
 * checks which child forms the view recorded.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class CalibrationMettingLyPluginTest extends StandInTestBase {

    /**
     * Builds the show parameter for the layout form. A null sessionId leaves calSessionId unset
     * rather than set to null, and the second test depends on that.
     */
    private static FormView openLayout(Object sessionId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_calibmetting_ly");
        if (sessionId != null) {
            p.setCustomParam("calSessionId", sessionId);
        }
        return FormView.open(p);
    }

    // The button opens the meeting bill in a new main tab with calSessionId as text
    @Test
    void buttonOpensMeetingBillWithSessionIdAsText() {
        FormView view = openLayout(42L);
        view.click("openeditpage");
        assertEquals(1, view.getChildren().size());
        FormShowParameter opened = view.getChildren().get(0).getFormShowParameter();
        assertEquals("oatr_calibrationmetting", opened.getFormId());
        assertEquals(ShowType.MainNewTabPage, opened.getOpenStyle().getShowType());
        // The Long 42 passed in comes back as the String "42", so the button converts the id to
        // text before it passes it on.
        assertEquals("42", opened.getCustomParam("calSessionId"));
    }

    // no session id: the button does nothing
    @Test
    void buttonWithoutSessionOpensNothing() {
        FormView view = openLayout(null);
        view.click("openeditpage");
        assertTrue(view.getChildren().isEmpty());
    }
}
