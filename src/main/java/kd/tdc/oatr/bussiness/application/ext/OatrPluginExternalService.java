/*
 * Extension point for talent file filters and review object checks. No extension is registered
 * with the platform's plug-in proxy, so the filters and messages given are left as they are.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class OatrPluginExternalService {

    /**
     * Lets extensions add conditions to the talent file query of a scene ("addReviewObj",
     * "importValidate", ...). Without extensions the list is unchanged.
     */
    public void setQueryTalentFileFilter(String scene, Long activityId, List<QFilter> filters) {
        // no extension registered: nothing to add
    }

    /**
     * Lets extensions add messages (by talent file id) for talent files that may not join the
     * activity. Without extensions no message is added.
     */
    public void addReviewObjExternalValidate(DynamicObject[] talentFiles, Map<Long, String> talentFilePkNumbers,
                                             DynamicObject reviewActivity, Map<Long, List<String>> errInfoMap) {
        // no extension registered: nothing to check
    }
}
