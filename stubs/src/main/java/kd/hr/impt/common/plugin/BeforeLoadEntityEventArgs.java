// Stand-in for the platform's import event before existing records are loaded for update: the load filters (changeable in place).
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeLoadEntityEventArgs extends ImportEventArgs {

    private QFilter[] qFilters;

    public BeforeLoadEntityEventArgs(ImportContext context, QFilter[] qFilters) {
        super(context);
        this.qFilters = qFilters;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }
}
