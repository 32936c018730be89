// Stand-in for the platform's list operation column: a column of operation links (its cell value is the item list).
package kd.bos.list.column;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    private final List<String> operationKeys;

    public ListOperationColumnDesc(String key, List<String> operationKeys) {
        super(key, key);
        this.operationKeys = operationKeys == null ? new ArrayList<>() : operationKeys;
    }

    // Each row gets its own items, all visible, for packageData to adjust.
    @Override
    public Object getValue(DynamicObject row) {
        List<OperationColItem> items = new ArrayList<>();
        for (String op : operationKeys) {
            OperationColItem item = new OperationColItem();
            item.setOperationKey(op);
            items.add(item);
        }
        return items;
    }
}
