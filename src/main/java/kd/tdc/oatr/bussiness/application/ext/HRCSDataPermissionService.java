/*
 * Gives the data rule of the review object list for a user, as a filter the pickers add to
 * their own filters.
 */
package kd.tdc.oatr.bussiness.application.ext;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HRCSDataPermissionService {

    private static final String ENTITY_REVIEW_OBJECT = "oatr_reviewobject";
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * The user's data rule on review objects; null when no rule restricts the user.
     */
    public QFilter getDataRule(long userId) {
        return PermissionServiceHelper.getDataRule(userId, PermissionExternalService.APP_ID,
                ENTITY_REVIEW_OBJECT, PERM_ITEM_VIEW);
    }
}
