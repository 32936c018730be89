// Stand-in for the platform's import log: collects the row errors of one import.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {

    private final List<ImportRowErrorLog> rowLogs = new ArrayList<>();

    public synchronized void writeRowLog(ImportRowErrorLog rowLog) {
        rowLogs.add(rowLog);
    }

    public synchronized List<ImportRowErrorLog> getRowLogs() {
        return new ArrayList<>(rowLogs);
    }

    /** True when an error was written for the row's sheet and index range. */
    public synchronized boolean hasError(ImportBillData row) {
        for (ImportRowErrorLog log : rowLogs) {
            if (String.valueOf(log.getSheetName()).equals(String.valueOf(row.getSheetName()))
                    && log.getStartIndex() <= row.getEndIndex() && row.getStartIndex() <= log.getEndIndex()) {
                return true;
            }
        }
        return false;
    }
}
