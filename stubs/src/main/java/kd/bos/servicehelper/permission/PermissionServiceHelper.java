// Stand-in for the platform's permission service: function permissions, permitted orgs, dimension values and data rules, answered from Host's tables (allowed unless set).
package kd.bos.servicehelper.permission;

import java.util.Collections;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    /** Function permission of the user on an entity's permission item. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return Host.isPermitted(entityNum, permItemId);
    }

    /** The orgs (of the given org view type) where the user holds the permission item. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        if (!Host.isPermitted(entityNum, permItemId)) {
            return new HasPermOrgResult(false, Collections.emptyList());
        }
        List<Long> orgs = Host.getPermittedOrgs();
        return orgs == null ? new HasPermOrgResult(true, Collections.emptyList()) : new HasPermOrgResult(false, orgs);
    }

    /** The data rule as a filter, or null when no rule applies (the default). */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        return Host.getDataRule(entityNum);
    }
}
