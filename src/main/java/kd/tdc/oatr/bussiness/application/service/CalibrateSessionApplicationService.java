/*
 * Application service of calibration sessions (oatr_calibratesession): finishing a session and
 * the talent map names fixed on the sessions of an activity.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class CalibrateSessionApplicationService {

    public static final String ENTITY_SESSION = "oatr_calibratesession";

    /**
     * Sets the session to "ended" (a missing session is ignored).
     */
    public void finishCalibrate(long calSessionId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_SESSION);
        DynamicObject session = helper.queryOne(calSessionId);
        if (session == null) {
            return;
        }
        session.set("calibratestatus", CalibrateSessionStatusEnum.END.getCode());
        session.set("modifier", RequestContext.get().getCurrUserId());
        session.set("modifytime", new Date());
        helper.saveOne(session);
    }

    /**
     * Session id (as text) to "x axis name+y axis name" for the activity's sessions that have
     * started: their map is fixed on the session itself.
     */
    public Map<String, String> getSessionTalentMapName(Long activityId) {
        Map<String, String> names = new HashMap<>(16);
        if (activityId == null) {
            return names;
        }
        DynamicObject[] sessions = new HRBaseServiceHelper(ENTITY_SESSION).query(
                "id,calibratestatus,xaxisdim.name,yaxisdim.name",
                new QFilter[]{new QFilter("reviewactivity.id", "=", activityId)});
        for (DynamicObject session : sessions) {
            if (HRStringUtils.equals(session.getString("calibratestatus"), CalibrateSessionStatusEnum.WAIT_START.getCode())) {
                continue;
            }
            String xName = session.getString("xaxisdim.name");
            String yName = session.getString("yaxisdim.name");
            if (HRStringUtils.isEmpty(xName) || HRStringUtils.isEmpty(yName)) {
                continue;
            }
            names.put(String.valueOf(session.getLong("id")), xName + "+" + yName);
        }
        return names;
    }
}
