// Stand-in for the platform's list column: shows one field of the listed entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private ListColumnGroup parent;
    private int visible = 1;
    private LocaleString caption;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.key = listFieldKey;
        this.listFieldKey = listFieldKey;
    }

    @Override public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    @Override public String getListFieldKey() { return listFieldKey != null ? listFieldKey : key; }
    @Override public void setCaption(LocaleString caption) { this.caption = caption; }
    // The title the user sees over the column, when one was set.
    public LocaleString getCaption() { return caption; }
    @Override public ListColumnGroup getParent() { return parent; }
    public void setParent(ListColumnGroup parent) { this.parent = parent; }
    public void setParentViewKey(String parentViewKey) { }
    @Override public int getVisible() { return visible; }
    public void setVisible(int visible) { this.visible = visible; }

    @Override
    public String toString() {
        return "ListColumn[" + getKey() + "]";
    }
}
