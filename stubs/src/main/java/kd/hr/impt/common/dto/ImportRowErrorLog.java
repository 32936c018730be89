// Stand-in for the platform's import row error: the sheet rows an error message belongs to.
package kd.hr.impt.common.dto;

public class ImportRowErrorLog {

    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final String message;

    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String message, ImportLog importLog) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.message = message;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return sheetName + "[" + startIndex + "-" + endIndex + "]: " + message;
    }
}
