/*
 * Tests the operation-column links of the review activity list. Each test seeds records through
 * ReviewSeed and opens the list with openActivities. link selects a row's operation column and
 * then presses an operation key. The tests then check either the child page the list opened and
 * its show parameters, or the messages the list recorded when it opened nothing. shownLinks reads
 * which links a row displays.
 */
package kd.tdc.oatr.formplugin.web.formservice;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.group;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.id;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The activity list's operation-column links open their related lists. */
class ReviewActivityFormServiceTest extends StandInTestBase {

    /**
     * Opens the list of the given bill form, so the same helper serves both "oatr_reviewactivity"
     * and the collaborator list "oatr_colreviewactivity".
     */
    static ListView openActivities(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (ListView) FormView.open(p);
    }

    static int row(ListView list, long pk) {
        // Finds the row by a linear scan on the "id" column. When the record is missing it throws
        // AssertionError, so the test fails with the pk named instead of passing -1 on as a row
        // index.
        for (int i = 0; i < list.getRows().size(); i++) {
            if (list.getRows().get(i).getLong("id") == pk) {
                return i;
            }
        }
        throw new AssertionError("no row " + pk);
    }

    // the user clicks a link of a row's operation column
    static void link(ListView list, long pk, String opKey) {
        // Clicking the operation column first selects that row, so the operation click that
        // follows applies to this pk's record.
        list.clickRow(row(list, pk), "operatecolumnap");
        list.click(opKey);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Boolean> shownLinks(ListView list, long pk) {
        // The operation column's cell holds its links as a list of OperationColItem.
        // Collectors.toMap would throw IllegalStateException if two links shared an operation key.
        List<OperationColItem> items = (List<OperationColItem>) list.getBillList().getCellValue(row(list, pk), "operatecolumnap");
        return items.stream().collect(Collectors.toMap(OperationColItem::getOperationKey, OperationColItem::isVisible));
    }

    @Test
    void linksOpenTheRelatedListsInAMainTabReusingThePage() {
        long org = id(save("bos_org", "number", "HQ", "name", "HQ"));
        long going = id(save("oatr_reviewactivity", "number", "A1", "name", "Spring", "activitystatus", "B", "createorg", org));
        long waiting = id(save("oatr_reviewactivity", "number", "A2", "name", "Autumn", "activitystatus", "A"));
        group(going, "G1", 1);

        ListView list = openActivities("oatr_reviewactivity");
        assertEquals(Map.of("openreviewgroup", true, "openreviewprocess", false, "opencalibratesession", false),
                shownLinks(list, waiting));
        assertEquals(Map.of("openreviewgroup", true, "openreviewprocess", true, "opencalibratesession", true),
                shownLinks(list, going));

        link(list, going, "openreviewgroup");
        // The link's page is the list's only child at this point.
        FormView groups = list.getChildren().get(0);
        FormShowParameter p = groups.getFormShowParameter();
        assertEquals("oatr_reviewobjecttreelist", p.getFormId());
        assertEquals("oatr_reviewobject", ((ListShowParameter) p).getBillFormId());
        assertEquals("Spring-盘点对象及分组", p.getCaption());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(going, (Long) p.getCustomParam("activityId"));
        assertEquals("0", p.getCustomParam("collaboration_flag"));
        assertEquals("oatr_reviewgroup", p.getCustomParam("openKey"));
        assertEquals(org, (Long) p.getCustomParam("createorg"));
        // The list remembers the opened page id under the bill form id, the operation key and the
        // activity id joined, for example "oatr_reviewactivityopenreviewgroup" followed by the pk.
        // The repeated click below finds the page through this key.
        assertEquals(p.getPageId(), list.getFormShowParameter().getCustomParam("oatr_reviewactivityopenreviewgroup" + going));

        // the same link again targets the page already open
        link(list, going, "openreviewgroup");
        // The second click adds a child view, but it carries the first page's id, so the open tab
        // is reused rather than a new one created.
        assertEquals(p.getPageId(), list.getChildren().get(1).getFormShowParameter().getPageId());

        link(list, going, "openreviewprocess");
        // Index 2 because each of the three clicks added a child, including the repeated one.
        FormShowParameter process = list.getChildren().get(2).getFormShowParameter();
        assertEquals("bos_templatetreelist", process.getFormId());
        assertEquals("Spring-盘点过程", process.getCaption());
        assertEquals("oatr_reviewobject", process.getCustomParam("openKey"));
    }

    @Test
    void noQueryPermissionOrNoLongerCollaboratorOpensNothing() {
        long going = id(save("oatr_reviewactivity", "number", "A1", "name", "Spring", "activitystatus", "B"));
        // The extra row adds user 7 to G1, and the returned group id is deleted later.
        long g1 = group(going, "G1", 1, new Object[]{7L, "1"});
        // With query permission on the review group denied, the link only records an error and
        // opens no child.
        Host.denyPermission("oatr_reviewgroup");
        ListView list = openActivities("oatr_reviewactivity");
        link(list, going, "openreviewgroup");
        assertEquals(List.of("error: 无“盘点组”的“查询”操作的功能权限。"), list.getMessages());
        assertTrue(list.getChildren().isEmpty());

        // As user 7, a member of G1, the collaborator list shows the going activity.
        RequestContext.get().setCurrUserId(7L);
        ListView colList = openActivities("oatr_colreviewactivity");
        // the user's group is removed while the list is open
        new HRBaseServiceHelper("oatr_reviewgroup").delete(g1);
        link(colList, going, "openreviewprocess");
        assertEquals(List.of("confirm: 你的权限已发生变更，无法继续操作，请刷新或重新打开页面。"), colList.getMessages());
        assertTrue(colList.getChildren().isEmpty());
    }
}
