package kd.tdc.oatr.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Function permission checks of the current user in the review app, and the no-permission tip.
 */
public final class ReviewPermUtils {

    /** The review app. */
    private static final String APP_ID = "32J2T2KEXE6T";

    private static final ReviewPermUtils INSTANCE = new ReviewPermUtils();

    private ReviewPermUtils() {
    }

    public static ReviewPermUtils getInstance() {
        return INSTANCE;
    }

    /** The query permission on an entity. */
    public boolean hasPerm(String entityNumber) {
        return hasPerm(entityNumber, PermItemName.QUERY.getId());
    }

    /** The given permission item on an entity. */
    public boolean hasPerm(String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), APP_ID,
                entityNumber, permItemId);
    }

    /** The tip shown when the user lacks the named permission on the named object. */
    public String getNoPermTip(String objectName, String permItemName) {
        return ResManager.loadKDString("无“{0}”的“{1}”操作的功能权限。", "ReviewPermUtils_0", "tdc-oatr-common",
                objectName, permItemName);
    }
}
