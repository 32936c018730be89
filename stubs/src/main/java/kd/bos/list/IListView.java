// Stand-in for the platform's list view interface: a form view showing a bill list, with its selection and tree.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    // The tree beside the list; null for a list without one.
    ITreeListView getTreeListView();
}
