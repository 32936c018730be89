package kd.tdc.oatr.formplugin.web.reviewplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewPlanListTest extends StandInTestBase {

    private final HRBaseServiceHelper plans = new HRBaseServiceHelper("oatr_reviewplans");

    private long plan(String number, String status, long modified) {
        DynamicObject p = plans.generateEmptyDynamicObject();
        p.set("number", number);
        p.set("name", "Plan " + number);
        p.set("planstatus", status);
        p.set("modifytime", new Date(modified));
        plans.saveOne(p);
        return p.getLong("id");
    }

    private static ListView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("oatr_reviewplans");
        return (ListView) FormView.open(p);
    }

    private String status(long id) {
        return plans.loadOne(id).getString("planstatus");
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /** Presses the operation on the selected plans and presses OK on its popup. */
    private static FormView pressAndConfirm(ListView list, String op, Object... pks) {
        list.selectRows(pks);
        list.click(op);
        FormView popup = lastChild(list);
        popup.click("btnok");
        return popup;
    }

    // Newest modified first; start, end and stop go through the confirm popup and refresh the list
    @Test
    void startEndStopThroughConfirmPopup() {
        long p1 = plan("P1", "A", 1_000L);
        long p2 = plan("P2", "A", 3_000L);
        long p3 = plan("P3", "B", 2_000L);
        ListView list = openList();
        assertEquals(List.of("P2", "P3", "P1"), numbers(list));

        // the popup shows the question and why the going plan is left out; closed without OK it starts none
        list.selectRows(p1, p2, p3);
        list.click("start");
        FormView closed = lastChild(list);
        assertEquals("共选择3条数据，其中2条可启动，确认要启动吗？", ((Label) closed.getControl("confirmmsg")).getText());
        assertEquals("Plan P3：计划状态为“待启动”，才能启动。", ((Label) closed.getControl("errormsgs")).getText());
        closed.close();
        assertEquals("A", status(p1));
        assertEquals("A", status(p2));

        FormView popup = pressAndConfirm(list, "start", p1, p2, p3);
        assertTrue(popup.isClosed());
        assertEquals("oatr_batchconfirm", popup.getFormShowParameter().getFormId());
        assertEquals("启动", popup.getFormShowParameter().getCustomParam("opName"));
        assertEquals("2", popup.getFormShowParameter().getCustomParam("validnum"));
        assertEquals("B", status(p1));
        assertEquals("B", status(p2));
        // refreshed: the started plans are now the newest, the going one untouched
        assertEquals("P3", numbers(list).get(2));

        pressAndConfirm(list, "end", p1);
        pressAndConfirm(list, "stop", p2);
        assertEquals("C", status(p1));
        assertEquals("D", status(p2));
    }

    // a plan whose status does not allow the operation is reported; nothing selected is reported
    @Test
    void invalidStatusAndEmptySelectionAreReported() {
        long going = plan("P1", "B", 1_000L);
        long waiting = plan("P2", "A", 2_000L);
        ListView list = openList();
        list.selectRows(going);
        list.click("start");
        assertTrue(list.getChildren().isEmpty());
        assertEquals("error: Plan P1：计划状态为“待启动”，才能启动。", list.getMessages().get(0));

        // one of two valid: the popup reports 1 of 2 and only that one ends
        FormView popup = pressAndConfirm(list, "end", going, waiting);
        assertEquals("1", popup.getFormShowParameter().getCustomParam("validnum"));
        assertEquals("C", status(going));
        assertEquals("A", status(waiting));

        list.clearSelection();
        list.click("stop");
        assertEquals("error: 请选择要终止的数据。", lastMessage(list));
    }

    // an ended or stopped plan opens read-only in a new main tab; others the default way
    @Test
    void endedPlanOpensReadOnlyInNewTab() {
        plan("P1", "C", 2_000L);
        plan("P2", "A", 1_000L);
        ListView list = openList();
        list.clickHyperLink("number", 0);
        FormShowParameter ended = list.getChildren().get(0).getFormShowParameter();
        assertEquals(OperationStatus.VIEW, ended.getStatus());
        assertEquals(ShowType.MainNewTabPage, ended.getOpenStyle().getShowType());

        list.clickHyperLink("number", 1);
        FormShowParameter other = list.getChildren().get(1).getFormShowParameter();
        assertEquals(OperationStatus.EDIT, other.getStatus());
        assertEquals("oatr_reviewplans", other.getFormId());
    }
}
