/*
 * Tree list for the review objects of one review activity, where the selected group node drives
 * what the list shows. initTreeNode rebuilds the whole tree from ReviewActivityTreeUtil for the
 * activity and collaboration flag, then calls updateCustomParams. That method stores the node's
 * group ids and node id in the form show parameters and, when the node actually changed, resets
 * the list's filters. Refresh, search, filter and operation events all lead back to initTreeNode
 * or to a simulated node click, with "alreadyjoin" as the fallback whenever the root or nothing is
 * current. The nodeId custom parameter is the shared memory of the last selected node.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;

public final class ReviewObjectTreeList extends StandardTreeListPlugin implements ReviewActivityDetailCommon {

    private static final Log LOGGER = LogFactory.getLog(ReviewObjectTreeList.class);

    /**
     * Toolbar keys of the group add, edit and delete buttons, which initTreeToolbar hides
     * depending on how the page was opened and on the activity's status.
     */
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    private static final String CLOSE_GROUP_ADD = "closeGroupAdd";
    private static final String CLOSE_GROUP_EDIT = "closeGroupEdit";

    @Override
    public void initializeTree(EventObject evt) {
        // The tree always opens on "alreadyjoin"; refreshNode, focusCurOrDefNode and
        // rebuildTreeNode use the same id as their fallback.
        String defaultNodeId = "alreadyjoin";
        this.initTreeNode(defaultNodeId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        LocaleString localeString = ResManager.getLocaleString("请输入名称后按回车键",
                "ReviewObjectTreeList_0", "tdc-oatr-formplugin");
        // The search box placeholder is set by pushing an emptytip entry into the searchap control
        // metadata before binding.
        Map<String, Object> searchApCtrl = Maps.newHashMapWithExpectedSize(1);
        searchApCtrl.put("emptytip", localeString);
        this.getView().updateControlMetadata("searchap", searchApCtrl);
    }

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
        super.refreshNode(evt);
        String curNodeId = evt.getNodeId().toString();
        // The root is hidden, so a refresh of the root is redirected to the default node and the
        // event is updated to match.
        if (HRStringUtils.equals(curNodeId, "root")) {
            // 树根节点恢复默认值
            curNodeId = "alreadyjoin";
            evt.setNodeId(curNodeId);
        }
        TreeView treeView = this.getView().getControl("treeview");
        // The view's nodes are cleared first because initTreeNode adds a freshly built root to the
        // view rather than replacing it.
        treeView.deleteAllNodes();
        this.initTreeNode(curNodeId);
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.getRoot();
        TreeNode currNode = root.getTreeNode(curNodeId);
        if (currNode != null) {
            List<TreeNode> children = currNode.getChildren();
            // Child nodes are handed to the event only when the node exists in the rebuilt tree
            // and has children.
            if (children != null && !children.isEmpty()) {
                evt.setChildNodes(currNode.getChildren());
            }
        }
        treeView.setRootVisible(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作结果
        OperationResult operationResult = args.getOperationResult();
        // A null operation result is treated as no successes. The tree is rebuilt on an explicit
        // refresh, or when any record of any operation succeeded; for example, a save returning
        // one id rebuilds it, while an operation where every record failed leaves the tree as it
        // was.
        List<Object> successPkIds =
                operationResult == null ? Lists.newArrayListWithCapacity(0) : operationResult.getSuccessPkIds();
        if (HRStringUtils.equals(args.getOperateKey(), "refresh") || !CollectionUtils.isEmpty(successPkIds)) {
            this.rebuildTreeNode();
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String openPage = (String) showParameter.getCustomParam("openKey");
        // 从盘点对象页面打开时，将分组增、删、改隐藏
        if (HRStringUtils.equals(openPage, "oatr_reviewobject")) {
            this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
        }
        Object activityId = getActivityId(this.getView());
        DynamicObject activity = activityQueryService.getReviewActivity(activityId);
        if (activity != null) {
            String activityStatus = activity.getString("activitystatus");
            // For an activity in END or STOP status, add and delete are hidden wherever the page
            // was opened from, while edit stays visible. If no activity is found, the buttons stay
            // as set above.
            if (HRStringUtils.equals(ActivityStatusEnum.END.getCode(), activityStatus) || HRStringUtils.equals(ActivityStatusEnum.STOP.getCode(), activityStatus)) {
                this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_DEL);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // An empty search does not run the base search; it refocuses and re-clicks the current or
        // default node, which brings the list back to that node.
        if (HRStringUtils.isEmpty(searchText)) {
            this.focusCurOrDefNode();
        } else {
            super.search(evt);
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        ITreeListView treeListView = this.getTreeListView();
        if (treeListView != null) {
            ((TreeListModel)treeListView.getTreeModel()).setGobackToRoot(false);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> fastFilters = filterValues.get("fastfilter");
        // When the search carries no fast filter values, the current or default node is refocused,
        // the same as an empty tree search.
        if (CollectionUtils.isEmpty(fastFilters)) {
            this.focusCurOrDefNode();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        ITreeModel treeModel = this.getTreeModel();
        String curNodeId = treeModel.getCurrentNodeId().toString();
        if (HRStringUtils.equals(curNodeId, "root")) {
            // 树根节点不处理
            return;
        }
        IFormView formView = getView();
        FormShowParameter showParameter = formView.getFormShowParameter();
        // nodeId is the last node written by updateCustomParams. Clicking that same node again
        // cancels the event, so the list is not reloaded.
        String preNodeId = (String) showParameter.getCustomParam("nodeId");
        // 节点未切换时不处理
        if (HRStringUtils.equals(preNodeId, curNodeId)) {
            e.setCancel(true);
            return;
        }
        this.updateCustomParams(curNodeId);
    }

    /**
     * 初始化树节点
     *
     * @param curNodeId 当前树节点ID
     */
    private void initTreeNode(final String curNodeId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String openKey = (String) formShowParameter.getCustomParam("openKey");
        String collaboration = (String) formShowParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(this.getView());
        // The tree is rebuilt from data on every call, using the activity id and the collaboration
        // flag passed by the caller.
        TreeNode rootNode = ReviewActivityTreeUtil.buildReviewObjTree(activityId, collaboration);
        ITreeModel treeModel = this.getTreeModel();
        treeModel.setRoot(rootNode);
        treeModel.setRootVisable(false);
        // The order matters: model root and current node first, then the view node and its focus,
        // then the stored parameters, so updateCustomParams sees the new current node.
        treeModel.setCurrentNodeId(curNodeId);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode.getTreeNode(curNodeId));
        this.updateCustomParams(curNodeId);
        // 从盘点对象页面打开时，将未加入盘点对象的节点隐藏
        if (HRStringUtils.equals(openKey, "oatr_reviewobject")) {
            // On the review object page the "notjoin" node is removed from the model only after
            // focus and parameters are set.
            TreeNode notJoinNode = rootNode.getTreeNode("notjoin");
            if (notJoinNode != null) {
                treeModel.deleteNode(notJoinNode, true);
            }
        }
    }

    /**
     * 聚焦到当前节点，或者默认节点
     */
    private void focusCurOrDefNode() {
        TreeView treeView = this.getView().getControl("treeview");
        if (Objects.nonNull(treeView)) {
            ITreeModel treeModel = this.getTreeModel();
            TreeNode rootNode = treeModel.getRoot();
            Object currentNodeId = treeModel.getCurrentNodeId();
            Object focusNodeId = currentNodeId;
            // If nothing or the root is current, focus falls back to the stored nodeId, and then
            // to "alreadyjoin"; for example, an empty current id with no stored nodeId focuses
            // "alreadyjoin".
            if (HRObjectUtils.isEmpty(currentNodeId) || HRObjectUtils.equals("root", currentNodeId)) {
                String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
                focusNodeId = HRStringUtils.isEmpty(nodeId) ? "alreadyjoin" : nodeId;
            }
            treeModel.setCurrentNodeId(focusNodeId);
            treeView.focusNode(rootNode.getTreeNode(focusNodeId.toString()));
            // The simulated click under the root id runs the click handling, which refreshes the
            // list for that node.
            treeView.treeNodeClick(rootNode.getId(), focusNodeId.toString());
        }
    }

    /**
     * 重新刷新树节点，默认保持之前的节点不变
     */
    private void rebuildTreeNode() {
        TreeView treeView = this.getView().getControl("treeview");
        // The view's focus node is kept across the rebuild; a focused root maps to "alreadyjoin".
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (HRStringUtils.equals(focusNodeId, "root")) {
            focusNodeId = "alreadyjoin";
        }
        treeView.deleteAllNodes();
        this.initTreeNode(focusNodeId);
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.getRoot();
        String currNodeId = treeModel.getCurrentNodeId().toString();
        TreeNode currNode = root.getTreeNode(currNodeId);
        treeView.setRootVisible(false);
        if (Objects.nonNull(currNode)) {
            // 触发树节点点击，刷新过滤条件及列表
            treeView.treeNodeClick(currNode.getParentid(), currNodeId);
        }
    }

    /**
     * 根据当前树节点切换重新设置列表参数：盘点对象分组ID、当前树节点ID、过滤条件
     *
     * @param curNodeId 当前树节点ID
     */
    private void updateCustomParams(final String curNodeId) {
        // The root carries no groups, so selecting it leaves the stored parameters and the list
        // filter unchanged.
        if (HRStringUtils.equals(curNodeId, "root")) {
            // 树根节点不需要处理
            return;
        }
        IFormView formView = getView();
        FormShowParameter showParameter = formView.getFormShowParameter();
        String collaborate = (String) showParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(formView);
        // A null or zero activity id stores nothing, so the list keeps its previous parameters.
        if (activityId != null && activityId != 0) {
            String preNodeId = (String) showParameter.getCustomParam("nodeId");
            // The node's group ids, resolved for the activity and collaboration flag, are stored
            // as groupId next to nodeId.
            List<Long> groupIdList = getGroupIdList(curNodeId, activityId, collaborate);
            showParameter.setCustomParam("groupId", groupIdList);
            showParameter.setCustomParam("nodeId", curNodeId);
            // Caching the changed show parameter is what lets later events read the new nodeId,
            // for example treeNodeClick's same-node check.
            formView.cacheFormShowParameter();
            // Filters are reset only on a real switch. The first initialization has no previous
            // nodeId, and re-selecting the same node matches it, so both skip the reset; a move
            // from "alreadyjoin" to another node triggers it.
            if (HRStringUtils.isNotEmpty(preNodeId) && !HRStringUtils.equals(preNodeId, curNodeId)) {
                formView.updateView("filtercontainerap");
                BillList billList = this.getControl("billlistap");
                // 按盘点状态过滤列表
                QFilter reviewStatusFilter = new QFilter("reviewstatus", "in",
                        Lists.newArrayList(ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.GOING_UNCHECK.getCode(),
                                ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode()));
                // The client-side filter limits the list to the four review statuses: waiting to
                // start, the two going statuses, and end.
                billList.setClientQueryFilterParameter(new FilterParameter(reviewStatusFilter, null));
            }
        }
    }
}
