// Stand-in for the platform's list column group: a header grouping list columns; removing it hides its columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnGroup {
    private String key;
    private int visible = 1;
    private LocaleString name;
    private final List<Object> items = new ArrayList<>();

    public ListColumnGroup() {
    }

    public ListColumnGroup(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }
    // The header the user sees over the group's columns, when one was set.
    public LocaleString getName() { return name; }
    public void setParentViewKey(String parentViewKey) { }
    public int getVisible() { return visible; }
    public void setVisible(int visible) { this.visible = visible; }

    // The group's columns (IListColumn), in order.
    public List<Object> getItems() { return items; }
}
