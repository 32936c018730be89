// Stand-in for the platform's import row: the rows of one record read from a sheet, as JSON keyed by entity.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private String sheetName;
    private int startIndex;
    private int endIndex;
    private JSONObject data;
    private String opType = "new";

    /** data is {entity: {field: value, basedataField: {"id": .. | "number": .. | other key: ..}}}. */
    public ImportBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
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

    public JSONObject getData() {
        return data;
    }

    /** "new" or "update": whether the row makes a record or changes one. */
    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
