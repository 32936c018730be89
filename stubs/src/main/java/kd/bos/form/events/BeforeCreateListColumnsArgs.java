// Stand-in for the platform's before-create-list-columns args: plug-ins add, remove and rename the list's columns and groups.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnGroup;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;
    private final List<ListColumnGroup> listGroupColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns, List<ListColumnGroup> listGroupColumns) {
        super(source);
        this.listColumns = listColumns;
        this.listGroupColumns = listGroupColumns;
    }

    public List<IListColumn> getListColumns() { return listColumns; }
    public List<ListColumnGroup> getListGroupColumns() { return listGroupColumns; }

    public IListColumn getListColumn(String listFieldKey) {
        return listColumns.stream().filter(c -> listFieldKey.equals(c.getListFieldKey()) || listFieldKey.equals(c.getKey()))
                .findFirst().orElse(null);
    }

    // The dynamic text columns among the list's columns (the same objects).
    public List<DynamicTextListColumn> getDynamicTextListColumns() {
        return listColumns.stream().filter(c -> c instanceof DynamicTextListColumn)
                .map(c -> (DynamicTextListColumn) c).collect(Collectors.toList());
    }
}
