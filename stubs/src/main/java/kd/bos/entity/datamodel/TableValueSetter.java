// Stand-in for the platform's batch row values: per field, the values of rows 0..n-1 for batchCreateNewEntryRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            columns.put(field, new ArrayList<>());
        }
    }

    /** Appends the values to the field's column: the i-th value of a field goes to the i-th new row. */
    public void addField(String field, Object... values) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(values));
    }

    public Map<String, List<Object>> getColumns() {
        return columns;
    }

    /** The number of rows: the longest column. */
    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    public Object getValue(String field, int row) {
        List<Object> column = columns.get(field);
        return column == null || row >= column.size() ? null : column.get(row);
    }
}
