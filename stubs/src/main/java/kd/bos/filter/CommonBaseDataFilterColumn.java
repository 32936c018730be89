// Stand-in for the platform's common filter column over a base-data field (its values are record ids).
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
