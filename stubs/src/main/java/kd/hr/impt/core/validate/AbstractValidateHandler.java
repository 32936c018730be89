// Stand-in for the platform's import validator base: checks the rows and writes row errors to the log.
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractValidateHandler {

    /** When this validator runs relative to the others. */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
