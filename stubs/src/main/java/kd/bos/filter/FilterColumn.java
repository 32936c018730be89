// Stand-in for the platform's filter container column: a field offered in the list's filter panel, with default values.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private Object[] defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
    public Object[] getDefaultValues() { return defaultValues; }
    public void setDefaultValues(Object... defaultValues) { this.defaultValues = defaultValues; }
}
