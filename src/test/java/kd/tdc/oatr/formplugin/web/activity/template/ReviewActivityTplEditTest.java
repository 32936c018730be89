/*
 * Tests the activity template edit page. saveTemplate stores a template with a person-scope filter
 * tag through the platform save service, openTemplate opens a template in a given status, and
 * child picks a sub-form of that page. The tests check four things. The filter grid loads from the
 * stored tag, and its changes are written back into the tag on save. The embedded activity list is
 * filtered to the template's id, using -1 until the template is saved. View status disables the
 * grid.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The activity template edit with its person-scope grid and its activities. */
class ReviewActivityTplEditTest extends StandInTestBase {

    static final String TPL = "oatr_reacttpl";

    /**
     * The id is read after the save. filterTag may be a JSON string, "" or null; the tests use all
     * three.
     */
    static long saveTemplate(String name, String filterTag) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject(TPL);
        tpl.set("name", name);
        tpl.set("perscopefilter_tag", filterTag);
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        return tpl.getLong("id");
    }

    static FormView openTemplate(Object pk, OperationStatus status) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(TPL);
        param.setPkId(pk);
        param.setStatus(status);
        return FormView.open(param);
    }

    /**
     * reduce((a, b) -> b) keeps the last child with that form id, so after a save the list opened
     * last is the one read. It returns null when no such child exists.
     */
    static FormView child(FormView parent, String formId) {
        return parent.getChildren().stream().filter(c -> formId.equals(c.getFormId())).reduce((a, b) -> b).orElse(null);
    }

    @Test
    void templateEditLoadsGridShowsActivitiesAndSavesGridBack() {
        // T1's tag holds one filter row on field org; T2 has an empty tag.
        long first = saveTemplate("T1", "{\"filterRow\":[{\"fieldName\":\"org\",\"value\":[\"7\"]}]}");
        long second = saveTemplate("T2", "");
        // A1 belongs to T1 and A2 to T2, so T1's embedded list must show only A1.
        ReviewSeed.save("oatr_reviewactivity", "number", "A1", "name", "A1", "activitytemplate", first);
        ReviewSeed.save("oatr_reviewactivity", "number", "A2", "name", "A2", "activitytemplate", second);
        FormView view = openTemplate(first, OperationStatus.EDIT);

        FilterGrid grid = view.getControl("reviewperscopefilterconf");
        assertEquals("oatr_reviewpersonfilter", grid.getEntityNumber());
        // The grid's first filter row comes from the stored tag, so its field is org.
        assertEquals("org", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("fieldName"));
        assertTrue(grid.isEnable());
        FormView list = child(view, "oatr_reviewactivity_layout");
        assertEquals("oatr_reviewactivity_layout", list.getFormId());
        // The activity list opens inside the page's yyhdqd_flex container.
        assertEquals("yyhdqd_flex", list.getFormShowParameter().getOpenStyle().getTargetKey());
        String filter = list.getFormShowParameter().getCustomParam("activity_bill_list_filter");
        // The filter travels serialized; both sides are compared as strings after a round trip
        // through QFilter.
        assertEquals(new QFilter("activitytemplate.id", "=", first).toString(),
                QFilter.fromSerializedString(filter).toString());
        List<DynamicObject> shown = ((BillList) list.getControl("billlistap")).getRows();
        assertEquals(List.of("A1"), shown.stream().map(a -> a.getString("number")).toList());

        // the user changes the grid and saves: the stored tag carries the new condition
        FilterCondition changed = new FilterCondition();
        Map<String, Object> row = new HashMap<>();
        row.put("fieldName", "employee");
        changed.getFilterRow().add(row);
        // The grid gets a condition with one row on field employee, as a user edit would set it.
        grid.SetValue(changed);
        view.click("save");
        String stored = BusinessDataServiceHelper.loadSingle(first, TPL).getString("perscopefilter_tag");
        // stored is passed as the failure message, so a mismatch prints the whole tag.
        assertTrue(stored.contains("employee"), stored);
    }

    @Test
    void newTemplateListsNoActivityAndViewStatusLocksTheGrid() {
        // A new template has no pk yet; null is passed with ADDNEW.
        FormView fresh = openTemplate(null, OperationStatus.ADDNEW);
        String filter = child(fresh, "oatr_reviewactivity_layout").getFormShowParameter().getCustomParam("activity_bill_list_filter");
        // Before the first save the list filters on id -1, so no activity can match.
        assertEquals(new QFilter("activitytemplate.id", "=", -1L).toString(),
                QFilter.fromSerializedString(filter).toString());
        List<Map<String, Object>> rows = ((FilterGrid) fresh.getControl("reviewperscopefilterconf"))
                .getFilterGridState().getFilterCondition().getFilterRow();
        assertTrue(rows.isEmpty());
        // saved, the template reloads from the store: its activity list is now the saved template's
        fresh.setItemValue("name", "T0");
        fresh.click("save");
        long saved = fresh.getModel().getDataEntity().getLong("id");
        // child returns the list opened last, which now filters on the saved id.
        filter = child(fresh, "oatr_reviewactivity_layout").getFormShowParameter().getCustomParam("activity_bill_list_filter");
        assertEquals(new QFilter("activitytemplate.id", "=", saved).toString(),
                QFilter.fromSerializedString(filter).toString());

        // A null tag still opens, and in VIEW status the grid is disabled.
        long pk = saveTemplate("T3", null);
        FormView viewed = openTemplate(pk, OperationStatus.VIEW);
        assertFalse(((FilterGrid) viewed.getControl("reviewperscopefilterconf")).isEnable());
    }
}
