/*
 * Checks that the collaboration and tool page embeds a group page in flex_reviewgroup, choosing
 * the layout by collaboration_flag and passing on the activity id.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The group page embedded in flex_reviewgroup follows collaboration_flag and gets the activity id. */
class CollaborationAndToolTest extends StandInTestBase {

    /**
     * Opens the host page and asserts that it has exactly one child, embedded in flex_reviewgroup
     * with the same flag, then returns the child's parameters.
     */
    private static FormShowParameter embedded(long activityId, String flag) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("oatr_collaborationandtool");
        p.setCustomParam("activityId", activityId);
        p.setCustomParam("collaboration_flag", flag);
        FormView view = FormView.open(p);
        assertEquals(1, view.getChildren().size());
        FormShowParameter child = view.getChildren().get(0).getFormShowParameter();
        assertEquals(ShowType.InContainer, child.getOpenStyle().getShowType());
        assertEquals("flex_reviewgroup", child.getOpenStyle().getTargetKey());
        assertEquals(flag, child.getCustomParam("collaboration_flag"));
        return child;
    }

    @Test
    void normalOrCollaborationGroupPageByFlag() {
        // Flag "0" gives the normal group layout, and the activity id arrives as the Long 123.
        FormShowParameter normal = embedded(123L, "0");
        assertEquals("oatr_reviewgroup_layout", normal.getFormId());
        assertEquals(123L, (Long) normal.getCustomParam("activityId"));

        // Flag "1" switches to the collaboration group layout.
        assertEquals("oatr_colrevgroup_layout", embedded(123L, "1").getFormId());
    }
}
