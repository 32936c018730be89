/*
 * Server side of beginning a calibration session (actualbegincalibrate of
 * OnlineCalibrationOperateList, run over the session's calibration records, which the list selects
 * all of first). The session becomes going and keeps the map it calibrates on (its config and
 * axis dimensions, which the pages of a going session read from the session), and each record
 * gets its position before calibration: its object's placement on that map.
 */
package kd.tdc.oatr.opplugin.web.activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 在线校准-开始校准
 */
public class OnlineCalibrationBeginCalibrateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper sessionHelper = new HRBaseServiceHelper(CalibrateSessionApplicationService.ENTITY_SESSION);
        Map<Long, List<DynamicObject>> recordsOfSession = Arrays.stream(e.getDataEntities())
                .collect(Collectors.groupingBy(record -> record.getLong("calibratesession.id")));
        recordsOfSession.forEach((sessionId, records) -> {
            DynamicObject session = sessionHelper.loadOne(sessionId);
            String mapId = session.getString("talentmap");
            // 校准会固定所用地图
            DynamicObject talentMap = new ReviewTalentMapQueryService()
                    .getOneTalentMapConfig(session.getLong("reviewactivity.id"), Long.valueOf(mapId))
                    .getDynamicObjectCollection("talentmapentry").get(0);
            session.set("calibratestatus", CalibrateSessionStatusEnum.GOING.getCode());
            session.set("talentmapconfig_tag", talentMap.getString("talentmapconfig_tag"));
            session.set("xaxisdim", talentMap.get("xaxisdim"));
            session.set("yaxisdim", talentMap.get("yaxisdim"));
            sessionHelper.saveOne(session);
            // 校准前落位：被评对象在该地图的落位
            Map<Long, String> calibrateBefore = new OnlineCalibrationApplicationService().getCalibrateResultBefore(
                    records.stream().map(record -> record.getDynamicObject("reviewobject")).toArray(DynamicObject[]::new), mapId);
            records.forEach(record -> record.set("calibratebefore", calibrateBefore.get(record.getLong("reviewobject.id"))));
            new HRBaseServiceHelper(OnlineCalibrationApplicationService.ENTITY_ONLINE_CALIBRATION).save(records.toArray(new DynamicObject[0]));
        });
    }
}
