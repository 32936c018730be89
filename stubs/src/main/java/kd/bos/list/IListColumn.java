// Stand-in for the platform's list column interface: key, shown field, caption, group and visibility of a list column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getKey();

    // The (possibly dotted) field the column shows; the key when none was set.
    String getListFieldKey();

    void setCaption(LocaleString caption);

    ListColumnGroup getParent();

    // 0 hides the column.
    int getVisible();
}
