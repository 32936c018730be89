/*
 * Server side of saving a calibration session (save and savesendnotice of CalibrateSessionEdit,
 * whose option carries reviewObjIds, the grid's objects still stored, and activityId): the
 * session's calibration records (oatr_onlinecalibration), which the online calibration pages list
 * and the edit page reloads its grid from, follow the grid: a record for each object added, none
 * for an object removed.
 */
package kd.tdc.oatr.opplugin.web.activity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * 校准会保存：在线校准记录跟随校准会的被评对象
 */
public class CalibrateSessionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String reviewObjIdStr = this.getOption().getVariableValue("reviewObjIds", null);
        if (HRStringUtils.isEmpty(reviewObjIdStr)) {
            return;
        }
        List<Long> reviewObjIds = JsonUtils.toObject(reviewObjIdStr, new TypeReference<List<Long>>() {
        });
        Long activityId = Long.valueOf(this.getOption().getVariableValue("activityId"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(OnlineCalibrationApplicationService.ENTITY_ONLINE_CALIBRATION);
        for (DynamicObject session : e.getDataEntities()) {
            DynamicObject[] records = new OnlineCalibrationDomainService().queryReviewByCalibration(session.getLong("id"));
            // 移除的被评对象删除其校准记录
            helper.delete(Arrays.stream(records)
                    .filter(record -> !reviewObjIds.contains(record.getLong("reviewobject.id"))).toArray());
            // 新增的被评对象生成校准记录
            Set<Long> recordedObjIds = Arrays.stream(records).map(record -> record.getLong("reviewobject.id")).collect(Collectors.toSet());
            List<Long> addedObjIds = reviewObjIds.stream().filter(id -> !recordedObjIds.contains(id)).collect(Collectors.toList());
            DynamicObject[] addedRecords = Arrays.stream(new ReviewObjectService().listReviewObject(addedObjIds)).map(reviewObj -> {
                DynamicObject record = helper.generateEmptyDynamicObject();
                record.set("calibratesession", session.getPkValue());
                record.set("reviewactivity", activityId);
                record.set("reviewobject", reviewObj.getPkValue());
                record.set("employee", reviewObj.get("employee"));
                return record;
            }).toArray(DynamicObject[]::new);
            helper.save(addedRecords);
        }
    }
}
