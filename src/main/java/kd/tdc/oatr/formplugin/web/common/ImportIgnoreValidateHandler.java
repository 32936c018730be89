/*
 * Import validator that accepts every row. The review imports put it in place of the framework's
 * data-rule permission validator, because they check the user's rights on the rows themselves.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ImportIgnoreValidateHandler extends AbstractValidateHandler {

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Nothing to check: no row is rejected and nothing is logged.
    }
}
