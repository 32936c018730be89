// Stand-in for the platform's talent-app shared form service: list column placement and change-tracking helpers used by the plug-ins.
package kd.tdc.tdcs.bussiness.application.formservice;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

public class FormCommonService {

    /** Moves the column of the given field key to the front, so it stays the list's first (fixed) column. */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String fixFieldKey) {
        List<IListColumn> columns = args.getListColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (fixFieldKey != null && fixFieldKey.equals(columns.get(i).getListFieldKey())) {
                columns.add(0, columns.remove(i));
                return;
            }
        }
    }

    /** Marks the properties as not changed by the user (per-property change state is not modelled, so nothing is kept). */
    public void setPropertyNotDataChanged(IDataModel model, String[] propertyKeys) {
    }
}
