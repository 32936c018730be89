// Stand-in for the platform's scheme filter column: a field of the filter scheme panel, with combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems == null ? new ArrayList<>() : comboItems; }
}
