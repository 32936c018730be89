/*
 * Drives the tree-and-list picker for the review objects of one activity. initializeTree builds
 * the group tree for the activity, using the collaboration flag to choose the normal or
 * collaboration variant, and focuses the alreadyjoin node. List filtering always limits rows to
 * the activity and, when the current user has any groups, to those groups. The alreadyjoin node
 * maps to that same group set, while any other node maps to its own group id.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 盘点对象F7的树形列表插件，按评估分组过滤。
 */
public final class ReviewObjectF7TreeListPlugin extends StandardTreeListPlugin implements ReviewActivityDetailCommon {

    @Override
    public void initializeTree(EventObject e) {
        FormShowParameter p = this.getView().getFormShowParameter();
        // 普通界面打开和协同界面打开
        String collaboration = (String) p.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(this.getView());
        TreeNode root =
            ReviewActivityTreeUtil.buildReviewObjF7Tree(activityId, collaboration);
        this.getTreeModel().setRoot(root);
        // The focused node matches the branch in nodeClickFilter that uses the user's full group
        // set.
        this.getTreeModel().setCurrentNodeId("alreadyjoin");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long activityId = getActivityLongId(this.getView());
        QFilter groupQFilter = this.getGroupQFilter();

        e.getQFilters().add(new QFilter("reviewactivity.id", QCP.equals, activityId));
        // When no groups are found, no group restriction is added and every review object of the
        // activity is listed.
        if (groupQFilter != null) {
            e.getQFilters().add(groupQFilter);
        }

    }

    protected QFilter nodeClickFilter() {
        TreeView userGroupTree = this.getControl("treeview");
        String focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
        if ("alreadyjoin".equals(focusNodeId)) {
            return getGroupQFilter();
        } else if (StringUtils.isNotEmpty(focusNodeId)) {
            // Other node ids are parsed as group ids, so a non-numeric node id throws
            // NumberFormatException.
            return new QFilter("reviewgroup.id", QCP.equals, Long.parseLong(focusNodeId));
        } else {
            return null;
        }
    }

    private QFilter getGroupQFilter() {
        FormShowParameter p = this.getView().getFormShowParameter();
        // 普通界面打开和协同界面打开
        String collaboration = (String) p.getCustomParam("collaboration_flag");

        Long activityId = getActivityLongId(this.getView());
        // Only the string "1" selects collaboration mode; null or any other value uses the normal
        // mode.
        boolean equals = "1".equals(collaboration);
        DynamicObject[] dynamicObjects = ReviewActivityTreeUtil.getGroupInfo(activityId,
            RequestContext.get().getCurrUserId(), equals);
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        List<Long> groupIdList = Arrays.stream(dynamicObjects)
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return new QFilter("reviewgroup.id", QCP.in, groupIdList);
    }
}
