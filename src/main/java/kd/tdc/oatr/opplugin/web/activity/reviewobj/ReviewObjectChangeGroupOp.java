/*
 * Server side of donothing_changegroup on review objects: the operation's objects move to the
 * review group that the object list picked and passed as after_reviewgroup.
 */
package kd.tdc.oatr.opplugin.web.activity.reviewobj;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 修改评估分组操作
 */
public final class ReviewObjectChangeGroupOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long reviewGroupId = Long.parseLong(getOption().getVariableValue("after_reviewgroup"));
        for (DynamicObject reviewObject : e.getDataEntities()) {
            reviewObject.set("reviewgroup", reviewGroupId);
        }
        new HRBaseServiceHelper("oatr_reviewobject").save(e.getDataEntities());
    }
}
