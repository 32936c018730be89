// Stand-in for the platform's import event before a referenced base-data value is looked up: the field and the lookup filters (changeable in place).
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeQueryRefBdEventArgs extends ImportEventArgs {

    private final String fieldId;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(ImportContext context, String fieldId, QFilter[] filters) {
        super(context);
        this.fieldId = fieldId;
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
