// Stand-in for the platform's tree list plug-in base: tree events (initialize, toolbar, node click, refresh, search) and the tree model.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RefreshNodeListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractListPlugin
        implements TreeNodeClickListener, RefreshNodeListener, SearchEnterListener {

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    // The clicked node becomes the model's current node; the list re-reads after every listener unless one cancels.
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        ITreeModel model = getTreeModel();
        if (model != null && e.getNodeId() != null) {
            model.setCurrentNodeId(e.getNodeId());
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
    }

    // The first node below the root whose text holds the searched text becomes current and is clicked (the list follows).
    @Override
    public void search(SearchEnterEvent evt) {
        ITreeModel model = getTreeModel();
        TreeNode found = model == null || evt.getText() == null ? null : find(model.getRoot(), evt.getText());
        if (found != null && evt.getSource() instanceof TreeView) {
            model.setCurrentNodeId(found.getId());
            ((TreeView) evt.getSource()).treeNodeClick(found.getParentid(), found.getId());
        }
    }

    private static TreeNode find(TreeNode node, String text) {
        for (TreeNode child : node == null || node.getChildren() == null ? new java.util.ArrayList<TreeNode>() : node.getChildren()) {
            TreeNode found = child.getText() != null && child.getText().contains(text) ? child : find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The list is limited by the filter of the current node (none by default).
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter nodeFilter = nodeClickFilter();
        if (nodeFilter != null) {
            e.getQFilters().add(nodeFilter);
        }
    }

    // The filter the current tree node puts on the list; null for none.
    protected QFilter nodeClickFilter() {
        return null;
    }

    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        ITreeListView tree = getTreeListView();
        return tree == null ? null : tree.getTreeModel();
    }
}
