/*
 * Default helpers shared by activity-detail plugins, all reading two custom parameters the current
 * view was opened with: activityId and collaboration_flag. The id helpers feed the checks.
 * checkData first asks whether the activity has ended, and only then checks the manager-item
 * permission, which is skipped outside collaborator pages. Other helpers build collaborator
 * filters and operation variables, verify that selected review objects still exist, check modify
 * mutexes on review groups, and refresh the tree or the parent navigation. The interface holds no
 * state, so each call queries the services again.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;
import kd.tdc.oatr.formplugin.web.common.ReviewToolMutexHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 审核活动详情共用方法
 */
public interface ReviewActivityDetailCommon {

    /**
     * Never returns null: a missing activityId parameter becomes 0L, and otherwise the stored
     * object is returned unconverted.
     */
    default Object getActivityId(IFormView view) {
        Object value = getActivityIdNoCheck(view);
        return value == null ? 0L : value;
    }


    default Object getActivityId(FormShowParameter showParameter) {
        Object value = getActivityIdNoCheck(showParameter);
        return value == null ? 0L : value;
    }

    /**
     * 获取活动id
     */
    default Long getActivityLongId(IFormView view) {
        // Converts through the string form, so a stored Long 123 or String "123" both yield 123,
        // and the 0L default yields 0; a non-numeric value makes parseLong throw
        // NumberFormatException.
        Object value = getActivityId(view);
        if (value != null) {
            String idStr = String.valueOf(value);
            return Long.parseLong(idStr);
        }
        return 0L;
    }

    /**
     * True only for the exact string "1"; a null or any other flag counts as not collaborating.
     */
    default boolean isCollaborate(IFormView view) {
        String isCollaborate = (String) view.getFormShowParameter().getCustomParam("collaboration_flag");
        return "1".equals(isCollaborate);
    }

    /**
     * Appends filters only in collaboration mode, restricting entries to those where the current
     * user is collaborator and colstatus is "1"; otherwise the list is untouched. It mutates the
     * caller's list, so the list must be modifiable.
     */
    default void collaborateGroupFilter(IFormView view, List<QFilter> qFilters) {
        if (isCollaborate(view)) {
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", currUserId), statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            qFilters.add(userQFilter);
            qFilters.add(statusQFilter);
        }
    }

    /**
     * get activityId
     */
    default Object getActivityIdNoCheck(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        return getActivityIdNoCheck(showParameter);
    }

    /**
     * 获取活动id
     */
    default Object getActivityIdNoCheck(FormShowParameter showParameter) {
        return showParameter.getCustomParam("activityId");
    }

    /**
     * 根据MI检查权限
     */
    default boolean checkPermByManagerItem(IFormView view) {
        return checkPermByManagerItem(view, null);
    }

    /**
     * 根据MI检查权限
     */
    default boolean checkPermByManagerItem(IFormView view, Consumer<Boolean> fun) {
        // Non-collaborator pages always pass; collaborator pages consult the COLLABORATOR_TOOL
        // manager item for this activity and hand fun along.
        if (!ManagerItemUtil.isCollaboratorPage(view)) {
            return true;
        }

        return ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.COLLABORATOR_TOOL, getActivityId(view), fun);
    }

    /**
     * 检查活动状态
     *
     * @return 是否活动已结束
     */
    default boolean checkActivity(IFormView view) {
        return checkActivity(view, null);
    }


    /**
     * 检查活动状态
     *
     * @return 是否活动已结束
     */
    default boolean checkActivity(IFormView view, Consumer<Boolean> function) {
        ReviewActivityQueryService service = new ReviewActivityQueryService();
        boolean flag = service.getReviewActivityEnd(getActivityId(view));
        // The function is called with TRUE only when the activity has ended; otherwise it is never
        // called and false is returned.
        if (flag && Objects.nonNull(function)) {
            function.accept(Boolean.TRUE);
        }
        return flag;
    }

    /**
     * 检查操作是否允许
     */
    default boolean checkData(IFormView view) {
        // An ended activity returns false before any permission query; otherwise the result is the
        // manager-item permission check.
        boolean flag = checkActivity(view);
        if (flag) {
            return false;
        }
        return checkPermByManagerItem(view);
    }

    /**
     * 检查操作是否允许
     */
    default boolean checkData(IFormView view, Consumer<Boolean> function) {
        // The same function may receive TRUE from the end check; if the activity is still open, it
        // is passed on to the permission check instead.
        boolean flag = checkActivity(view, function);
        if (flag) {
            return false;
        }
        return checkPermByManagerItem(view, function);
    }

    /**
     * 根据MI检查权限
     */
    default boolean checkPermConfirm(IFormView view, BiConsumer<String, String> confirm) {
        boolean checkPermByManagerItem = checkPermByManagerItem(view);
        if (!checkPermByManagerItem) {
            // The confirm callback is invoked only on failure, with the key failManagerItem and
            // the localized message.
            confirm.accept("failManagerItem", ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                    "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin", new Object[0]));
        }
        return checkPermByManagerItem;
    }

    /**
     * 设置操作参数
     */
    default void setOptionParam(IFormView view, OperateOption option) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long activityId = getActivityLongId(view);
        // The id is sent as text, so a missing activity becomes "0".
        option.setVariableValue("reviewactivity", String.valueOf(activityId));
        option.setVariableValue("collaboration_flag", (String) formShowParameter.getCustomParam("collaboration_flag"));
        // Only the first group id is passed: with groupId [5, 7], reviewgroup is "5". A null or
        // empty list sets no reviewgroup variable.
        List<Long> groupIdList = (List<Long>) formShowParameter.getCustomParam("groupId");
        if (CollectionUtils.isNotEmpty(groupIdList)) {
            Long groupId = groupIdList.get(0);
            option.setVariableValue("reviewgroup", String.valueOf(groupId));
        }
    }



    default void refreshTreeView(IFormView view) {
        // Casts the view to IListView, so the method must be called with a list view; a list
        // without a tree view is left alone.
        ITreeListView treeListView = ((IListView) view).getTreeListView();
        if (treeListView == null) {
            return;
        }
        treeListView.refreshTreeView();
    }

    /**
     * 获取层级组id
     */
    default List<Long> getGroupIdList(String curNodeId, Long activityId, String collaborate) {
        // Starts empty, and this empty list is returned for notjoin and for alreadyjoin when the
        // current user has no groups.
        List<Long> groupIdList = Lists.newArrayListWithCapacity(0);
        // alreadyjoin returns every group of this activity found for the current user, looked up
        // as collaborator when collaborate is "1".
        if (HRStringUtils.equals(curNodeId, "alreadyjoin")) {
            boolean isCollaborator = "1".equals(collaborate);
            DynamicObject[] groupInfos = ReviewActivityTreeUtil.getGroupInfo(activityId, RequestContext.get().getCurrUserId(), isCollaborator);
            if (groupInfos == null || groupInfos.length == 0) {
                return groupIdList;
            }
            groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        } else if (HRStringUtils.equals(String.valueOf(curNodeId), "notjoin")) {
            return groupIdList;
        } else {
            // Any other node id is treated as a group id. It must match a group of this activity,
            // or a KDBizException asks the user to refresh.
            DynamicObject groupInfo = ReviewActivityTreeUtil.getGroupInfo(String.valueOf(curNodeId), activityId);
            if (Objects.isNull(groupInfo)) {
                throw new KDBizException(ResManager.loadKDString("盘点组不存在，请刷新页面。", "ReviewActivityDetailCommon_1", "tdc-oatr-formplugin", new Object[0]));
            }
            groupIdList.add(groupInfo.getLong("id"));
        }

        return groupIdList;
    }

    /**
     * 重建树
     */
    default void rebuildNavigation(IFormView view) {
        IFormView parentView = view.getParentView();
        // Without a parent view nothing is rebuilt.
        if (parentView == null) {
            return;
        }
        parentView.invokeOperation("rebuildnavigation");
        // Sends the parent's pending actions, produced by the rebuildnavigation operation, so the
        // client sees the rebuilt tree.
        view.sendFormAction(view.getParentView());
    }

    /**
     * 检查所选数据是否已不存在或全部已删除
     *
     * @return boolean true : 无数据可操作(已提示并取消操作), false : 存在有效数据
     */
    default boolean checkAllDataDelete(IFormView view, BeforeDoOperationEventArgs args,
            ListSelectedRowCollection selectedRows) {
        // With no selection it returns true without showing a tip or cancelling args.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return true;
        }
        // Primary keys are cast to Long, so every selected row key must be a Long.
        List<Long> reviewObjIds = selectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue())
                .collect(Collectors.toList());
        Map<Long, Boolean> reviewObjExistMap = new ReviewObjectService().listReviewObjectIsDelete(reviewObjIds);
        // An empty map means none of the ids were found, so the tip is shown and the operation
        // cancelled.
        if (MapUtils.isEmpty(reviewObjExistMap)) {
            showTip(view, args);
            return true;
        }
        // Cancels only when every map value is true; for example {1: true, 2: false} returns false
        // and the operation is not cancelled.
        boolean allDataDelete = reviewObjExistMap.values().stream().allMatch(obj -> obj);
        if (allDataDelete) {
            showTip(view, args);
            return true;
        }
        return false;
    }

    /**
     * 检查所选数据是否已不存在
     */
    default boolean checkPhysicalDataDelete(IFormView view, BeforeDoOperationEventArgs args,
            ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            return true;
        }
        List<Long> reviewObjIds = selectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // Unlike checkAllDataDelete, this ignores the map values and cancels only when the map is
        // empty, so rows flagged true still pass.
        Map<Long, Boolean> reviewObjExistMap = new ReviewObjectService().listReviewObjectIsDelete(reviewObjIds);
        if (MapUtils.isEmpty(reviewObjExistMap)) {
            showTip(view, args);
            return true;
        }
        return false;
    }

    default void showTip(IFormView view, BeforeDoOperationEventArgs args) {
        view.showErrorNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                "ReviewActivityDetailCommon_2", "tdc-oatr-formplugin", new Object[0]));
        // Cancelling args stops the pending operation after the error notification.
        args.setCancel(true);
    }

    /**
     * 被协作人 层级组
     */
    default List<Long> collaborateGroupIdList(IFormView view) {
        // Outside collaborator pages it returns an immutable empty list, so callers must not add
        // to it.
        if (!ManagerItemUtil.isCollaboratorPage(view)) {
            return Collections.emptyList();
        }

        Object activityId = getActivityId(view);

        return ManagerItemUtil.getCollaborateGroup(activityId);
    }

    /**
     *协作人层级组操作, 需要判断权限
     */
    default boolean reviewObjListOpCheckCollaboratorPerm(IFormView view, String itemKey) {
        String collaborationFlag = (String) view.getFormShowParameter().getCustomParam("collaboration_flag");
        List<String> opItems = Lists.newArrayList("tblclose", "close");
        // The query runs only in collaboration mode ("1") and for items other than tblclose and
        // close. It looks for a group in this activity where the current user is a collaborator
        // with colstatus "1"; closing is always allowed.
        if (HRStringUtils.equals("1", collaborationFlag) && !opItems.contains(itemKey)) {
            Long activityId = getActivityLongId(view);
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", currUserId),
                    statusQFilter = new QFilter("entryentity.colstatus", "=", "1"),
                    activityQF = new QFilter("reviewactivity.id", "=", activityId);
            boolean exists = new ReviewGroupService().isExists(new QFilter[]{userQFilter, statusQFilter, activityQF});
            // When no such group exists, a confirm box reports the permission change and false is
            // returned.
            if (!exists) {
                view.showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                return false;
            }
        }
        return true;
    }

    default Pair<Boolean, String> haveModifyMutex(Object pkValue) {
        // Checks the modify mutex on a single oatr_reviewgroup record.
        DynamicObject[] dynamicObjects = ReviewToolMutexHelper.checkHasMutex("oatr_reviewgroup", Collections.singletonList(pkValue), "modify");
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Pair.of(Boolean.FALSE, null);
        }

        // Only the first holder's user name is formatted into the message, and the true flag marks
        // the record as being edited.
        DynamicObject dynamicObject = dynamicObjects[0];
        String userName = dynamicObject.getString(PropUtils.getNameDot("user"));

        return Pair.of(Boolean.TRUE, String.format(ResManager.loadKDString("%s 正在PC端编辑该记录，请稍后再试或联系系统管理员",
                "ReviewActivityDetailCommon_7",
                "tdc-oatr-formplugin", new Object[0]), userName));
    }
}
