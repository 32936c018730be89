/*
 * Batch status change of review plans (oatr_reviewplans, field planstatus) from the plan list.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject plan : records) {
            plan.set("planstatus", getTargetStatus());
            plan.set("modifier", userId);
            plan.set("modifytime", now);
        }
        new HRBaseServiceHelper(ENTITY_PLAN).save(records.toArray(new DynamicObject[0]));
    }
}
