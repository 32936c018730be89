// Stand-in for the platform's tree model of a tree list: the root node, the current node and root visibility.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void setRootVisable(boolean visible);

    void deleteNode(TreeNode node, boolean deleteChildren);
}
