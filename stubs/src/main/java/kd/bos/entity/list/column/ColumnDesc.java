// Stand-in for the platform's plain list column description: a column that shows one (possibly dotted) field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
