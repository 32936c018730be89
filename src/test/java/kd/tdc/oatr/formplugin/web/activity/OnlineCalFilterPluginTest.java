/*
 * Tests the online-calibration filter panel opened under a parent page. The employee F7 is limited
 * by a fieldFilter map passed as a Base64-serialized custom parameter, and the admin-org F7 gets
 * no extra filter in this setup. The panel's query and reset buttons run operations on the parent,
 * whose Parent plugin records each operation key it sees. Employees and orgs are saved first so
 * the pickers have rows to list.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class OnlineCalFilterPluginTest extends StandInTestBase {

    // the calibration page that hosts the panel: records the operations run on it
    public static final class Parent extends AbstractFormPlugin {
        /**
         * beforeDoOperation fills this list in call order, so the final assertion also checks that
         * dofilter ran before resetfilter.
         */
        final List<String> ops = new ArrayList<>();

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs e) {
            ops.add(((AbstractOperate) e.getSource()).getOperateKey());
        }
    }

    /**
     * Saves one hrpi_employee row with the given name and returns its id for use in the
     * fieldFilter QFilter.
     */
    private static long employee(String name) {
        return ReviewSeed.id(ReviewSeed.save("hrpi_employee", "name", name));
    }

    // The employee F7 offers only the ids of fieldFilter, the org F7 the objects' admin orgs; query
    // and reset run the parent's operations
    @Test
    void panelFiltersF7AndDrivesParent() {
        long ann = employee("Ann");
        // Bob is saved but left out of the filter, so his absence from the picker shows the filter
        // was applied.
        employee("Bob");
        long cid = employee("Cid");
        ReviewSeed.save("haos_adminorghr", "name", "Sales");
        ReviewSeed.save("haos_adminorghr", "name", "Finance");
        Map<String, List<QFilter>> fieldFilter = new HashMap<>();
        // The filter list is wrapped in a mutable ArrayList, and the whole map is serialized to
        // Base64 before it goes into the panel's custom parameter.
        fieldFilter.put("employee", new ArrayList<>(List.of(new QFilter("id", "in", List.of(ann, cid)))));
        FormShowParameter parentParam = new FormShowParameter();
        parentParam.setFormId("test_calfilter_parent");
        FormView parent = FormView.open(parentParam);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_onlinecalfilter");
        p.setCustomParam("fieldFilter", SerializationUtils.serializeToBase64(fieldFilter));
        FormView panel = FormView.open(p, parent);

        ((BasedataEdit) panel.getControl("employee")).click();
        // Each F7 click adds one child list view, so the employee picker is child 0 and the org
        // picker is child 1.
        ListView picker = (ListView) panel.getChildren().get(0);
        assertEquals(List.of("Ann", "Cid"), picker.getRows().stream().map(r -> r.getString("name")).toList());
        ((BasedataEdit) panel.getControl("adminorg")).click();
        ListView orgPicker = (ListView) panel.getChildren().get(1);
        // The org picker received no filters, so it lists both saved orgs in the order they were
        // saved.
        assertTrue(orgPicker.getBillList().getLastFilters().isEmpty());
        assertEquals(List.of("Sales", "Finance"), orgPicker.getRows().stream().map(r -> r.getString("name")).toList());

        panel.click("btnquery");
        panel.click("btnreset");
        assertEquals(List.of("dofilter", "resetfilter"), ((Parent) parent.getPlugins().get(0)).ops);
    }
}
