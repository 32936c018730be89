/*
 * Collaborator checks of the review activity pages. A page opened with collaboration_flag "1" is a
 * collaborator page; there the current user may work on an activity's manager items only while
 * some review group of that activity lists the user as an active collaborator (colstatus "1") and
 * the user holds the manager item (a permission item of the activity named by the item's code).
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;

public final class ManagerItemUtil {

    private static final String COLLABORATION_FLAG = "collaboration_flag";

    private static final String APP_ID = "32J2T2KEXE6T";

    private static final String ENTITY_ACTIVITY = "oatr_reviewactivity";

    private ManagerItemUtil() {
    }

    /**
     * True when the view was opened as a collaborator page (collaboration_flag "1").
     */
    public static boolean isCollaboratorPage(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return false;
        }
        Object flag = view.getFormShowParameter().getCustomParam(COLLABORATION_FLAG);
        return flag != null && "1".equals(String.valueOf(flag));
    }

    /**
     * Whether the current user may still work on the activity's manager item.
     */
    public static boolean checkPermByManagerItem(ManagerItemEnum managerItem, Object activityId) {
        return checkPermByManagerItem(managerItem, activityId, null);
    }

    /**
     * Whether the current user may still work on the activity's manager item: the user must be an
     * active collaborator in one of the activity's review groups and hold the manager item (a
     * permission item of the activity, by its code; a null item needs the membership only). On
     * failure fun (when given) receives whether the user is still such a collaborator (true: may
     * still view); on success it is not called.
     */
    public static boolean checkPermByManagerItem(ManagerItemEnum managerItem, Object activityId, Consumer<Boolean> fun) {
        boolean collaborator = !getCollaborateGroup(activityId).isEmpty();
        boolean permitted = collaborator && (managerItem == null || PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), APP_ID, ENTITY_ACTIVITY, managerItem.getCode()));
        if (!permitted && fun != null) {
            fun.accept(collaborator);
        }
        return permitted;
    }

    /**
     * Ids of the activity's review groups where the current user is an active collaborator.
     */
    public static List<Long> getCollaborateGroup(Object activityId) {
        DynamicObject[] groups = new ReviewGroupService().getReviewGroupByBosUser(DomainDataHelper.idOf(activityId),
                RequestContext.get().getCurrUserId());
        return Arrays.stream(groups).map(group -> group.getLong("id")).collect(Collectors.toList());
    }
}
