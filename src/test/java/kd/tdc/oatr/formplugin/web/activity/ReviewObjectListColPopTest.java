/*
 * Checks the popup that lists review objects with their collaborators: it gets a JSON array of
 * collaborator-object pairs as a custom parameter and fills one entry row per pair, in the given
 * order.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.formplugin.web.ReviewSeed;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The popup lists each review object with each of its collaborators. */
class ReviewObjectListColPopTest extends StandInTestBase {

    /**
     * Saves a record with only a name and returns its id.
     */
    private static long save(String entity, String name) {
        return ReviewSeed.id(ReviewSeed.save(entity, "name", name));
    }

    /**
     * The pairs go in as a JSON string under list_select_review_objs.
     */
    private static FormView open(String json) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_reviewobjcollistpop");
        param.setCustomParam("list_select_review_objs", json);
        return FormView.open(param);
    }

    @Test
    void listsEachObjectWithItsCollaborator() {
        long obj1 = save("oatr_reviewobject", "Ann");
        long obj2 = save("oatr_reviewobject", "Bob");
        long user1 = save("bos_user", "Carl");
        long user2 = save("bos_user", "Dora");
        // Each pair holds the user id and code and the object id and code; obj1 appears with both
        // users.
        FormView view = open(JsonUtils.toString(Arrays.asList(new CollaboratorObject(user1, "U1", obj1, "O1"),
                new CollaboratorObject(user2, "U2", obj1, "O1"), new CollaboratorObject(user1, "U1", obj2, "O2"))));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Three pairs give three rows in input order, so the first object is repeated for its
        // second collaborator before the second object appears.
        assertEquals(3, rows.size());
        assertEquals("Ann", rows.get(0).getString("reviewobject.name"));
        assertEquals("Carl", rows.get(0).getString("user.name"));
        assertEquals("Dora", rows.get(1).getString("user.name"));
        assertEquals("Bob", rows.get(2).getString("reviewobject.name"));
    }
}
