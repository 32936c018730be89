/*
 * Server side of terminate on review objects. An object waiting to start or in progress ends its
 * review (reviewstatus END), and a superior evaluation not yet evaluated becomes terminated. Any
 * other object fails with the status rule's message and so leaves the success ids.
 */
package kd.tdc.oatr.opplugin.web.activity.reviewobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;

/**
 * 终止盘点操作
 */
public final class ReviewObjectTerminateOp extends AbstractOperationServicePlugIn {

    private static final List<String> TERMINABLE_STATUSES = Arrays.asList(ObjectStatusEnum.WAIT_START.getCode(),
            ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode());

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> terminated = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject reviewObject : e.getDataEntities()) {
            if (!TERMINABLE_STATUSES.contains(reviewObject.getString("reviewstatus"))) {
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, reviewObject.getPkValue());
                info.setMessage(ResManager.loadKDString("盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。",
                        "ReviewObjectTerminateOp_0", "tdc-oatr-opplugin"));
                getOperationResult().addErrorInfo(info);
                continue;
            }
            reviewObject.set("reviewstatus", ObjectStatusEnum.END.getCode());
            if (!SuperEvalStatusEnum.EVALUATED.getCode().equals(reviewObject.getString("superevalstatus"))) {
                reviewObject.set("superevalstatus", SuperEvalStatusEnum.TERMINATED.getCode());
            }
            terminated.add(reviewObject);
        }
        new HRBaseServiceHelper("oatr_reviewobject").save(terminated.toArray(new DynamicObject[0]));
    }
}
