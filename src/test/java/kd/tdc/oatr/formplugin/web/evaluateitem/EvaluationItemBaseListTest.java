/*
 * Tests the evaluation item list's ref_capacityitem action. It turns capacity items picked in a
 * child picker into evaluation items that carry their grades and numbers from the code rule.
 * capacityItem seeds hbss_capacityitem rows with one rank row per given name, each defined as
 * "<rank> level". refCapacityItems opens the list, runs the pick and returns the list for
 * checking.
 */
package kd.tdc.oatr.formplugin.web.evaluateitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class EvaluationItemBaseListTest extends StandInTestBase {

    /**
     * enable "0" seeds a disabled item. type is passed through as given; types "1" and "2" are
     * used below.
     */
    static long capacityItem(String name, String enable, String type, String... ranks) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_capacityitem");
        DynamicObject item = helper.generateEmptyDynamicObject();
        item.set("name", name);
        item.set("enable", enable);
        item.set("type", type);
        for (String rank : ranks) {
            DynamicObject row = item.getDynamicObjectCollection("leftentryentity").addNew();
            row.set("grouprankname", rank);
            row.set("groupsubdefinition", rank + " level");
        }
        helper.saveOne(item);
        return item.getLong("id");
    }

    /** Opens the item list, clicks ref_capacityitem and picks these capacity items; returns the list. */
    private static ListView refCapacityItems(Object... picked) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("oatr_evaitem");
        ListView list = (ListView) FormView.open(p);
        list.click("ref_capacityitem");
        // The picker opened by the button is the list's first child.
        ListView picker = (ListView) list.getChildren().get(0);
        picker.selectRows(picked);
        picker.click("btnok");
        return list;
    }

    // Two picked enabled capacity items become two items numbered by the code rule, grades copied
    @Test
    void pickedCapacityItemsBecomeEvaluationItems() {
        // The code rule prefix "EI" yields the numbers EI0001 and EI0002 for the two new items.
        Host.setCodeRule("oatr_evaitem", "EI");
        long lead = capacityItem("Leadership", "1", "1", "High", "Low");
        long fit = capacityItem("Culture fit", "1", "2");
        capacityItem("Retired", "0", "1", "Any");
        ListView list = refCapacityItems(lead, fit);

        ListView picker = (ListView) list.getChildren().get(0);
        // The disabled "Retired" item was seeded, yet the picker shows only 2 rows, so disabled
        // capacity items are not offered.
        assertEquals(2, picker.getRows().size());
        assertTrue(list.getMessages().contains("success: 引用能力素质项成功。"), list.getMessages().toString());
        List<DynamicObject> rows = list.getRows();
        assertEquals(2, rows.size());
        DynamicObject[] items = new HRBaseServiceHelper("oatr_evaitem").loadDynamicObjectArray(
                new QFilter[]{new QFilter("capacityitem.id", "=", lead)});
        assertEquals(1, items.length);
        assertEquals("Leadership", items[0].getString("name"));
        DynamicObjectCollection grades = items[0].getDynamicObjectCollection("gradeentry");
        assertEquals(Arrays.asList("High", "Low"), Arrays.asList(grades.get(0).getString("gradename"), grades.get(1).getString("gradename")));
        // The rank names become grade names, and the rank definitions become grade definitions.
        assertEquals("Low level", grades.get(1).getString("gradedefinition"));
        DynamicObject fitItem = rows.stream().filter(r -> "Culture fit".equals(r.getString("name"))).findFirst().get();
        // "Culture fit" has no ranks, yet its type "2" still gives it 2 grade rows.
        assertEquals(2, fitItem.getDynamicObjectCollection("gradeentry").size());
        // The numbers are sorted before comparing, since row order is not fixed.
        assertEquals("[EI0001, EI0002]", Arrays.toString(rows.stream().map(r -> r.getString("number")).sorted().toArray()));
    }

    // no code rule for oatr_evaitem: says so, saves nothing
    @Test
    void withoutCodeRuleSavesNothing() {
        long lead = capacityItem("Leadership", "1", "1", "High");
        ListView list = refCapacityItems(lead);
        // With no code rule set, the action reports a single error and creates no items.
        assertEquals(List.of("error: 未设置评估项编码规则，请联系系统管理员。"), list.getMessages());
        assertTrue(list.getRows().isEmpty());
    }
}
