// Stand-in for the platform's import event before validation: the rows about to be validated (changeable in place).
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeValidateEventArgs extends ImportEventArgs {

    private final List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(ImportContext context, List<ImportBillData> billDatas) {
        super(context);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
