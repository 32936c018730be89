/*
 * Server side of donothing_joinreviewobj on review objects: the operation's objects that are in
 * no group join the group passed as reviewgroup, through the activity service that joins review
 * objects. An object already in a group fails with the message the join list uses for it.
 */
package kd.tdc.oatr.opplugin.web.activity.reviewobj;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点对象加入盘点组操作
 */
public final class ReviewObjectJoinOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> talentFileIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject reviewObject : e.getDataEntities()) {
            if (reviewObject.getLong("reviewgroup.id") != 0L) {
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, reviewObject.getPkValue());
                info.setMessage(String.format(ResManager.loadKDString("“%1$s”已加入“%2$s”盘点组。", "ReviewObjectJoinOp_0",
                        "tdc-oatr-opplugin"), reviewObject.getString("employee.name"), reviewObject.getString("reviewgroup.name")));
                getOperationResult().addErrorInfo(info);
                continue;
            }
            talentFileIds.add(reviewObject.getLong("talentfile.id"));
        }
        new ReviewActivityApplicationService().generatorReviewObject(Pair.of(new ArrayList<>(), talentFileIds),
                Long.valueOf(getOption().getVariableValue("reviewactivity")), Long.valueOf(getOption().getVariableValue("reviewgroup")));
    }
}
