/*
 * Server side of donothing_changeevaluator on review objects: op_pop_data, the map from review
 * object id to evaluator id that the change-evaluator modal returned, gives each object of the
 * operation its new superior evaluator; objects the map leaves out keep theirs.
 */
package kd.tdc.oatr.opplugin.web.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * 修改评估人操作
 */
public final class ReviewObjectChangeEvaluatorOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<Long, Long> evaluators = JsonUtils.toObject(getOption().getVariableValue("op_pop_data"),
                new TypeReference<Map<Long, Long>>() {
                });
        for (DynamicObject reviewObject : e.getDataEntities()) {
            Long evaluatorId = evaluators.get(reviewObject.getLong("id"));
            if (evaluatorId != null) {
                reviewObject.set("superevalemp", evaluatorId);
            }
        }
        new HRBaseServiceHelper("oatr_reviewobject").save(e.getDataEntities());
    }
}
