package kd.tdc.oatr.formplugin.web.activity;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewActivityListTest extends StandInTestBase {

    /**
     * Saves an activity with the given status, a modify time in epoch milliseconds and a stored
     * collaborator count; the modify time decides the list's row order.
     */
    static DynamicObject activity(String number, String status, long modified, int collaborators) {
        return save("oatr_reviewactivity", "number", number, "name", "Act " + number, "activitystatus", status,
                "modifytime", new Date(modified), "collaboratornum", collaborators);
    }

    static ListView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("oatr_reviewactivity");
        return (ListView) FormView.open(p);
    }

    static String status(DynamicObject activity) {
        // Rereads the status from storage by primary key, because the list operations update the
        // stored record and not the seeded DynamicObject held by the test.
        return new HRBaseServiceHelper("oatr_reviewactivity").queryOne(activity.getPkValue()).getString("activitystatus");
    }

    static void confirm(FormView popup) {
        // Start and end first open a confirm popup, and nothing changes until its OK button is
        // pressed.
        popup.click("btnok");
    }

    @Test
    void activityListJob() {
        DynamicObject older = activity("A1", "A", 1000L, 2);
        DynamicObject newer = activity("A2", "B", 2000L, 0);
        DynamicObject third = activity("A3", "A", 500L, 0);
        DynamicObject u1 = save("bos_user", "number", "u1", "name", "User one");
        DynamicObject u2 = save("bos_user", "number", "u2", "name", "User two");
        // The group on the older activity has u1 with flag "1" and u2 with flag "0"; the
        // collaborator popup later lists only u1, so only flag "1" counts as an active member.
        long group = ReviewSeed.group((Long) older.getPkValue(), "G1", 1, new Object[]{u1.getPkValue(), "1"},
                new Object[]{u2.getPkValue(), "0"});
        // o1 is the only object in the group, and it is in status B, which starting the activity
        // moves on to C.
        DynamicObject o1 = save("oatr_reviewobject", "number", "o1", "reviewactivity", older, "reviewgroup", group, "reviewstatus", "B");
        save("oatr_reviewobject", "number", "o2", "reviewactivity", older, "reviewstatus", "A");
        save("oatr_reviewobject", "number", "o3", "reviewactivity", newer, "reviewstatus", "C");

        ListView list = openList();
        // newest modification first; object counts per row
        assertEquals(newer.getPkValue(), list.getRows().get(0).getPkValue());
        // reviewpernum counts the objects of each row: the newer activity has o3, so 1, and the
        // older one has o1 and o2, so 2.
        assertEquals(1L, list.getBillList().getCellValue(0, "reviewpernum"));
        assertEquals(2L, list.getBillList().getCellValue(1, "reviewpernum"));

        // creating is refused by the licence check: the notice opens, no activity form
        list.click("new");
        // Exactly one child form means the licence notice opened and no activity edit form opened
        // with it.
        assertEquals(1, list.getChildren().size());
        assertEquals("hbp_certnotice", list.getChildren().get(0).getFormShowParameter().getFormId());
        assertTrue(list.getChildren().get(0).getFormShowParameter().<String>getCustomParam("message").contains("许可"));

        // start all three: the popup counts two valid of three; closed without OK it starts none
        list.selectRows(older.getPkValue(), newer.getPkValue(), third.getPkValue());
        list.click("start");
        FormView popup = lastChild(list);
        assertEquals("oatr_batchconfirm", popup.getFormShowParameter().getFormId());
        // validnum is a string: the older and third activities are in status A and the newer one
        // is in B, so two of the three selected can be started.
        assertEquals("2", (Object) popup.getFormShowParameter().getCustomParam("validnum"));
        popup.close();
        assertEquals("A", status(older));
        assertEquals("A", status(third));
        // its OK starts the two waiting ones and leaves the going one
        list.click("start");
        confirm(lastChild(list));
        assertEquals("B", status(older));
        assertEquals("B", status(third));
        // The newer activity was already going, so its modify time stays at 2000, which shows the
        // start skipped it.
        assertEquals(new Date(2000L), new HRBaseServiceHelper("oatr_reviewactivity").queryOne(newer.getPkValue()).getDate("modifytime"));
        // the list was refreshed: its rows show the new status
        assertTrue(list.getRows().stream().allMatch(r -> "B".equals(r.getString("activitystatus"))));
        // Starting the older activity also moved its grouped object o1 from B to C.
        assertEquals("C", new HRBaseServiceHelper("oatr_reviewobject").queryOne(o1.getPkValue()).getString("reviewstatus"));
        // end the two going ones, then stop: nothing left to stop
        list.selectRows(older.getPkValue(), newer.getPkValue());
        list.click("end");
        confirm(lastChild(list));
        assertEquals("C", status(older));
        assertEquals("C", status(newer));
        list.click("stop");
        // Both selected activities have ended, so stop finds nothing to act on, reports an error
        // and changes no status.
        assertTrue(lastMessage(list).startsWith("error: "));
        assertEquals("C", status(older));

        // collaborator count: the popup lists the active collaborator with the group and object count
        int olderRow = list.getRows().get(0).getPkValue().equals(older.getPkValue()) ? 0 : 1;
        list.clickRow(olderRow, "collaboratornum");
        FormView collaborators = lastChild(list);
        assertEquals("oatr_collaboratorpopup", collaborators.getFormShowParameter().getFormId());
        DynamicObjectCollection rows = collaborators.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(u1.getPkValue(), rows.get(0).getDynamicObject("user").getPkValue());
        // reviewobjnum is 1 because u1's only group holds only o1.
        assertEquals(1L, rows.get(0).getLong("reviewobjnum"));
        List<Object> groups = rows.get(0).getDynamicObjectCollection("reviewgroup").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // The popup row's group multi-select holds exactly the one seeded group, compared by its
        // long id.
        assertEquals(Collections.singletonList(group), groups);
    }
}
