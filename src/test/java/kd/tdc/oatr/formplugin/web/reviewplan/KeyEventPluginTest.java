/*
 * Tests the key event dialog on its own. openDialog opens a parent form and then the dialog as its
 * child, passing the event's date, name and description and the entry row number as custom
 * parameters. The dialog's close callback goes to an Opener plugin. The edit test checks that the
 * fields are filled and that the user and time are stamped, then presses OK and closes the dialog
 * and reads what the opener received. The add test checks that the same parameters are ignored.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class KeyEventPluginTest extends StandInTestBase {

    // the opener's side: keeps what its close callback receives
    static final class Opener extends AbstractFormPlugin {
        /**
         * Set by closedCallBack and null until the dialog closes, so tests read it only after
         * close().
         */
        ClosedCallBackEvent received;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            received = e;
        }
    }

    /**
     * The dialog needs the parent view to be open, and the CloseCallBack names the Opener so that
     * the return data reaches it. Row 2 stands for the row of the calling entry.
     */
    private static FormView openDialog(OperationStatus status, Opener opener) {
        FormShowParameter parentParam = new FormShowParameter();
        parentParam.setFormId("test_opener");
        FormView parent = FormView.open(parentParam);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_keyeventdlg");
        p.setStatus(status);
        // 86_400_000 ms is one day, a fixed date the edit test compares exactly.
        p.setCustomParam("eventdate", new Date(86_400_000L));
        p.setCustomParam("eventname", "Kick-off");
        p.setCustomParam("eventdesc", "plan starts");
        p.setCustomParam("key_event_entry_row", 2);
        p.setCloseCallBack(new CloseCallBack(opener, "oatr_keyeventdlg"));
        return FormView.open(p, parent);
    }

    // Edit status fills the fields and stamps the user; after OK the parent gets the data and the row
    @Test
    void editDialogFillsFieldsAndReturnsDataWithRow() {
        RequestContext.get().setCurrUserId(7L);
        Opener opener = new Opener();
        // Taken before opening, so the modify time stamped on open must be at least this value.
        long before = System.currentTimeMillis();
        FormView dlg = openDialog(OperationStatus.EDIT, opener);
        DynamicObject data = dlg.getModel().getDataEntity();
        assertEquals("Kick-off", data.getString("eventname"));
        assertEquals("plan starts", data.getString("eventdesc"));
        assertEquals(new Date(86_400_000L), data.getDate("eventdate"));
        assertEquals(7L, data.getDynamicObject("eventmodify").getLong("id"));
        assertTrue(data.getDate("eventmodifydate").getTime() >= before);

        dlg.click("btnok");
        dlg.close();
        // The return map carries the row number that was passed in and the data under
        // "key_event_data".
        Map<?, ?> returned = (Map<?, ?>) opener.received.getReturnData();
        assertEquals(2, returned.get("key_event_entry_row"));
        // assertSame shows that the opener gets the dialog's own data entity object, not a copy.
        assertSame(dlg.getModel().getDataEntity(), returned.get("key_event_data"));
    }

    // a new event (add status) opens empty and unstamped
    @Test
    void addDialogStaysEmpty() {
        FormView dlg = openDialog(OperationStatus.ADDNEW, new Opener());
        // In add status the name reads "" even though "Kick-off" was passed, so the custom
        // parameters are not applied.
        assertEquals("", dlg.getModel().getDataEntity().getString("eventname"));
        assertNull(dlg.getModel().getValue("eventmodify"));
        assertNull(dlg.getModel().getValue("eventmodifydate"));
    }
}
