// Stand-in for the platform's import context: the import type and the caller's parameters.
package kd.hr.impt.common.dto;

public class ImportContext {

    private final String importtype;
    private final String extParams;

    public ImportContext(String importtype, String extParams) {
        this.importtype = importtype;
        this.extParams = extParams;
    }

    /** "new", "update" or "updateandnew". */
    public String getImporttype() {
        return importtype;
    }

    public String getExtParams() {
        return extParams;
    }
}
