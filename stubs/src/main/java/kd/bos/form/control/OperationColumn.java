// Stand-in for the platform's operation column of a grid: its links come from the metadata "items".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {

    /** Fresh links for one row, one per operation key in the declaration's "items" list. */
    public List<OperationColItem> newItems() {
        List<OperationColItem> items = new ArrayList<>();
        Object declared = getDecl().get("items");
        if (declared instanceof List) {
            for (Object opKey : (List<?>) declared) {
                items.add(new OperationColItem(String.valueOf(opKey)));
            }
        }
        return items;
    }
}
