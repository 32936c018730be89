// Stand-in for the platform's import event before the save operation: the valid rows and records, and the operation key and options per entity.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeCallOperationEventArgs extends ImportEventArgs {

    private final Object[] dynamicObjects;
    private final List<ImportBillData> importBillDatas;
    private Map<String, OperateOption> operateOptions = new HashMap<>();
    private Map<String, String> submitOPs = new HashMap<>();

    public BeforeCallOperationEventArgs(ImportContext context, Object[] dynamicObjects, List<ImportBillData> importBillDatas) {
        super(context);
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
    }

    /** The records to save (a DynamicObject[]). */
    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public void setOperateOptions(Map<String, OperateOption> operateOptions) {
        this.operateOptions = operateOptions;
    }

    /** Operation key per entity (default "save"). */
    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public void setSubmitOPs(Map<String, String> submitOPs) {
        this.submitOPs = submitOPs;
    }
}
