package kd.tdc.oatr.formplugin.web.activity.group;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewGroupListTest extends StandInTestBase {

    // A2: sortnum descending, then number ascending
    @Test
    void listsGroupsBySortnumThenNumber() {
        HRBaseServiceHelper groups = new HRBaseServiceHelper("oatr_reviewgroup");
        saveGroup(groups, "G3", 2);
        saveGroup(groups, "G2", 5);
        saveGroup(groups, "G1", 5);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("oatr_reviewgroup");
        ListView list = (ListView) FormView.open(p);
        List<String> numbers = list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(List.of("G1", "G2", "G3"), numbers);
    }

    private static void saveGroup(HRBaseServiceHelper helper, String number, int sortnum) {
        DynamicObject g = helper.generateEmptyDynamicObject();
        g.set("number", number);
        g.set("name", "group " + number);
        g.set("sortnum", sortnum);
        helper.saveOne(g);
    }
}
