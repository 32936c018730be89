// Stand-in for the platform's tree list model: the tree beside a list (root, current node).
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    // a tree starts with just its root node, which is current
    private TreeNode root = new TreeNode(null, "root", "");
    private Object currentNodeId = "root";

    @Override public TreeNode getRoot() { return root; }
    @Override public void setRoot(TreeNode root) { this.root = root; }
    @Override public Object getCurrentNodeId() { return currentNodeId; }
    @Override public void setCurrentNodeId(Object nodeId) { this.currentNodeId = nodeId; }
    @Override public void setRootVisable(boolean visible) { }

    public void setGobackToRoot(boolean gobackToRoot) { }

    // Removes the node from its parent (its children go with it).
    @Override
    public void deleteNode(TreeNode node, boolean deleteChildren) {
        if (root == null || node == null) {
            return;
        }
        TreeNode parent = root.getTreeNode(node.getParentid());
        List<TreeNode> siblings = parent == null ? null : parent.getChildren();
        if (siblings != null) {
            siblings.removeIf(n -> n == node || n.getId() != null && n.getId().equals(node.getId()));
        }
        if (node.getId() != null && node.getId().equals(String.valueOf(currentNodeId))) {
            currentNodeId = parent == null ? null : parent.getId();
        }
    }
}
