/*
 * Batch status change of review plans (oatr_reviewplans, field planstatus) from the plan list.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReviewPlanBatchFormService extends AbstractBatchConfirmFormService {

    public static final String ENTITY_PLAN = "oatr_reviewplans";

    @Override
    protected String getEntity() {
        return ENTITY_PLAN;
    }

    /** The status the plans get. */
    protected abstract String getTargetStatus();

    @Override
    protected void execute(List<DynamicObject> records, AbstractFormPlugin plugin, OperateOption option) {
        saveStatus(records, "planstatus", getTargetStatus());
    }
}
