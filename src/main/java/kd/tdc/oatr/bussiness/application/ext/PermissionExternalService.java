/*
 * Reads the current user's organisation and dimension permissions for a form and permission item
 * of this app, in the shapes the plug-ins use (permitted orgs, admin orgs, dimension values).
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public class PermissionExternalService {

    /** App id of the review app, as the plug-ins pass it to the permission service. */
    public static final String APP_ID = "32J2T2KEXE6T";
    /** Organisation view type of business units. */
    private static final String ORG_VIEW_TYPE = "34";

    /**
     * Organisations on which the current user holds the permission item of the entity.
     */
    public HasPermOrgResult getAllPermOrgs(String entityNumber, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.getAllPermOrgs(userId, ORG_VIEW_TYPE, APP_ID, entityNumber, permItemId);
    }

    /**
     * Admin organisations the user may pick for the given property: all of them, or the permitted
     * ones.
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String permItemId, String propKey,
                                                Map<String, Object> params) {
        HasPermOrgResult permOrgResult = getAllPermOrgs(entityNumber, permItemId);
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(permOrgResult.hasAllOrgPerm());
        result.setHasPermOrgs(permOrgResult.getHasPermOrgs());
        return result;
    }

    /**
     * Values of a permission dimension (for example the employee group) the user may see. The
     * dimension is answered from the entity's data rule: no rule means every value.
     */
    public DimValueResult getDimValueResult(String entityNumber, String permItemId, String dimKey) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter dataRule = PermissionServiceHelper.getDataRule(userId, APP_ID, entityNumber, permItemId);
        DimValueResult result = new DimValueResult();
        if (dataRule == null) {
            result.setAll(true);
            return result;
        }
        // The values of the dimension found on the rows the rule lets through.
        Set<String> ids = Arrays.stream(new HRBaseServiceHelper(entityNumber)
                .query("id," + dimKey + ".id", new QFilter[]{dataRule}))
                .map(obj -> String.valueOf(obj.getLong(dimKey + ".id")))
                .filter(id -> !"0".equals(id))
                .collect(Collectors.toSet());
        result.setAll(false);
        result.setDimValueIds(ids);
        return result;
    }
}
