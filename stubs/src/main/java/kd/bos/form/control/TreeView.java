// Stand-in for the platform's tree control: its nodes and focus; fires node click, refresh and search.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RefreshNodeListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<RefreshNodeListener> refreshNodeListeners = new ArrayList<>();
    private final List<SearchEnterListener> searchEnterListeners = new ArrayList<>();

    /** What the tree shows: focus. */
    public static class TreeState {

        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The top nodes shown (each with its children). */
    public List<TreeNode> getNodes() {
        return new ArrayList<>(nodes);
    }

    /** A shown node by id, searched through all levels; null if absent. */
    public TreeNode getNode(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds a node: under its parent when that is shown, else at the top. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent != null) {
            parent.addChild(node);
        } else {
            nodes.add(node);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.setFocusNodeId(null);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    public void setRootVisible(boolean rootVisible) {
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addOnce(treeNodeClickListeners, listener);
    }

    public void addRefreshNodeListener(RefreshNodeListener listener) {
        addOnce(refreshNodeListeners, listener);
    }

    public void addSearchEnterListener(SearchEnterListener listener) {
        addOnce(searchEnterListeners, listener);
    }

    /** A node is clicked (by the user or a plug-in): it takes the focus, then treeNodeClick to every listener until one cancels. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(evt);
            if (evt.isCancel()) {
                return;
            }
        }
    }

    /** The user clicks a shown node by id. */
    public void clickNode(String nodeId) {
        TreeNode node = getNode(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** The user expands/refreshes a node: refreshNode to every listener; children they give are shown under the node. */
    public RefreshNodeEvent refreshNode(Object nodeId) {
        RefreshNodeEvent evt = new RefreshNodeEvent(this, nodeId);
        fire(refreshNodeListeners, l -> l.refreshNode(evt));
        List<TreeNode> children = evt.getChildNodes();
        TreeNode node = evt.getNodeId() == null ? null : getNode(evt.getNodeId().toString());
        if (children != null && node != null && node.getChildren() != children) {
            node.setChildren(new ArrayList<>(children));
        }
        return evt;
    }

    /** The user searches in the tree's search box: search to every listener. */
    public void search(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        fire(searchEnterListeners, l -> l.search(evt));
    }
}
