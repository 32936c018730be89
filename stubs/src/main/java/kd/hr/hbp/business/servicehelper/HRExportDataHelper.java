// Stand-in for the platform's Excel export helper: writes the rows as a real .xlsx (Apache POI) to a temp file and returns its path.
package kd.hr.hbp.business.servicehelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class HRExportDataHelper {

    static {
        // POI logs through log4j-api; without an implementation on the classpath it would complain on stderr.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    /**
     * One header row of the captions, then one row per map with the values under each header's key.
     * Returns the absolute path of the written file.
     */
    public static String getExportExcelUrl(String excelName, List<Map<String, Object>> dataList,
            List<HRExportHeadObject> headList) throws IOException {
        String base = excelName == null || excelName.trim().isEmpty() ? "export" : excelName.trim();
        File file = File.createTempFile(base.replaceAll("[\\\\/:*?\"<>|]", "_") + "_", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet(base.length() > 31 ? base.substring(0, 31) : base);
            Row header = sheet.createRow(0);
            for (int c = 0; c < headList.size(); c++) {
                HRExportHeadObject head = headList.get(c);
                header.createCell(c).setCellValue(head.getName() == null ? head.getKey() : head.getName());
                if (head.getWidth() > 0) {
                    sheet.setColumnWidth(c, head.getWidth() * 256);
                }
            }
            if (dataList != null) {
                for (int r = 0; r < dataList.size(); r++) {
                    Row row = sheet.createRow(r + 1);
                    Map<String, Object> data = dataList.get(r);
                    for (int c = 0; c < headList.size(); c++) {
                        Object value = data == null ? null : data.get(headList.get(c).getKey());
                        if (value instanceof Number) {
                            row.createCell(c).setCellValue(((Number) value).doubleValue());
                        } else {
                            row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                        }
                    }
                }
            }
            workbook.write(out);
        }
        return file.getAbsolutePath();
    }
}
