/*
 * Checks that the template list, opened as bos_list over oatr_reacttpl, shows templates by
 * modifytime, newest first.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewActivityTmplListTest extends StandInTestBase {

    // Newest modification first
    @Test
    void listsTemplatesNewestModificationFirst() {
        // The templates are saved out of order (1000, 3000, 2000 ms), so insertion order alone
        // cannot yield T3, T2, T1.
        save("oatr_reacttpl", "number", "T1", "modifytime", new Date(1_000L));
        save("oatr_reacttpl", "number", "T3", "modifytime", new Date(3_000L));
        save("oatr_reacttpl", "number", "T2", "modifytime", new Date(2_000L));
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("oatr_reacttpl");
        ListView list = (ListView) FormView.open(p);
        List<String> numbers = list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(List.of("T3", "T2", "T1"), numbers);
    }
}
