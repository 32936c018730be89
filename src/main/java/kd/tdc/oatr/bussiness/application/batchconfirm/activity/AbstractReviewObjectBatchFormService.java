/*
 * Batch operations on the selected review objects (oatr_reviewobject) of the review object list.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.batchconfirm.AbstractBatchConfirmFormService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

public abstract class AbstractReviewObjectBatchFormService extends AbstractBatchConfirmFormService {

    public static final String ENTITY_OBJECT = "oatr_reviewobject";

    @Override
    protected String getEntity() {
        return ENTITY_OBJECT;
    }

    /** Objects are named by their employee. */
    @Override
    protected String displayName(DynamicObject record) {
        String name = record.getString("employee.name");
        return HRStringUtils.isEmpty(name) ? super.displayName(record) : name;
    }

    /** Whether the object is in progress (calibrated or not). */
    protected static boolean isGoing(DynamicObject reviewObject) {
        String status = reviewObject.getString("reviewstatus");
        return ObjectStatusEnum.GOING_UNCHECK.getCode().equals(status) || ObjectStatusEnum.GOING_CHECK.getCode().equals(status);
    }
}
