// Stand-in for the platform's tree list view: the tree part of a tree list (its model and refresh).
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();

    // Reloads the tree: refreshNode on its current (else root) node.
    void refreshTreeView();
}
