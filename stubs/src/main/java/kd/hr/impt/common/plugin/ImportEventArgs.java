// Stand-in for the platform's import event args base: the import context and the caller's parameters (JSON text).
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

public class ImportEventArgs {

    private final ImportContext context;

    public ImportEventArgs(ImportContext context) {
        this.context = context;
    }

    public ImportContext getContext() {
        return context;
    }

    public String getExtParams() {
        return context.getExtParams();
    }
}
