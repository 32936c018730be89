// Stand-in for the platform's list column interface: key, shown field, caption, group and visibility of a list column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getKey();

    void setKey(String key);

    // The (possibly dotted) field the column shows; the key when none was set.
    String getListFieldKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    ListColumnGroup getParent();

    void setParent(ListColumnGroup parent);

    void setParentViewKey(String parentViewKey);

    // 0 hides the column.
    int getVisible();

    void setVisible(int visible);
}
