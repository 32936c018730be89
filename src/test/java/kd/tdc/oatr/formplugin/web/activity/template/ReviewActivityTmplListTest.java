package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewActivityTmplListTest extends StandInTestBase {

    // A3: newest modification first
    @Test
    void listsTemplatesNewestModificationFirst() {
        HRBaseServiceHelper tpls = new HRBaseServiceHelper("oatr_reacttpl");
        saveTpl(tpls, "T1", 1_000L);
        saveTpl(tpls, "T3", 3_000L);
        saveTpl(tpls, "T2", 2_000L);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("oatr_reacttpl");
        ListView list = (ListView) FormView.open(p);
        List<String> numbers = list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(List.of("T3", "T2", "T1"), numbers);
    }

    private static void saveTpl(HRBaseServiceHelper helper, String number, long modified) {
        DynamicObject t = helper.generateEmptyDynamicObject();
        t.set("number", number);
        t.set("modifytime", new Date(modified));
        helper.saveOne(t);
    }
}
