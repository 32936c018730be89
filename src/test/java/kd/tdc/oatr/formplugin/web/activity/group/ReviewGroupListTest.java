/*
 * Saves three review groups with sortnum values chosen so that only the combined ordering passes,
 * opens the bill list on them and compares the number column.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewGroupListTest extends StandInTestBase {

    // Sortnum descending, then number ascending
    @Test
    void listsGroupsBySortnumThenNumber() {
        save("oatr_reviewgroup", "number", "G3", "sortnum", 2);
        save("oatr_reviewgroup", "number", "G2", "sortnum", 5);
        // G1 and G2 tie at 5, so number decides between them, and G3 with sortnum 2 comes last.
        // Saving G3 first shows the order does not follow insertion.
        save("oatr_reviewgroup", "number", "G1", "sortnum", 5);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("oatr_reviewgroup");
        ListView list = (ListView) FormView.open(p);
        List<String> numbers = list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(List.of("G1", "G2", "G3"), numbers);
    }
}
