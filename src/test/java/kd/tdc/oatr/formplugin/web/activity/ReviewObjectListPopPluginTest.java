/*
 * Checks that the review object popup, given a list of object ids, fills its entry with one row
 * per id in the order given.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

class ReviewObjectListPopPluginTest extends StandInTestBase {

    // One entry row per review object id passed, in order
    @Test
    void fillsOneRowPerReviewObject() {
        List<Long> ids = new ArrayList<>();
        for (String name : new String[]{"Ann", "Bob", "Cid"}) {
            ids.add(ReviewSeed.id(ReviewSeed.save("oatr_reviewobject", "name", name)));
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_reviewobjlistpop");
        // The ids are passed as a List<Long> itself, not as a JSON string as in the collaborator
        // popup.
        p.setCustomParam("list_select_review_objs", ids);
        FormView view = FormView.open(p);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals("Bob", rows.get(1).getDynamicObject("reviewobject").getString("name"));
        // The third row references the third saved object by id.
        assertEquals(ids.get(2).longValue(), rows.get(2).getDynamicObject("reviewobject").getLong("id"));
    }
}
