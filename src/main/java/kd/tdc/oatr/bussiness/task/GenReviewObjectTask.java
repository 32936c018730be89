/*
 * Background task started when an activity is saved with a person scope: generates the
 * activity's not-joined review objects from the scope (param "reviewActivity": the activity,
 * serialized to Base64); the job hands back the activity id.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;

public class GenReviewObjectTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(GenReviewObjectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Object activityParam = map == null ? null : map.get("reviewActivity");
        if (activityParam == null) {
            LOG.info("GenReviewObjectTask: no activity given");
            return;
        }
        DynamicObject activity = SerializationUtils.deSerializeFromBase64(String.valueOf(activityParam));
        long activityId = activity == null ? 0L : activity.getLong("id");
        if (activityId == 0L) {
            LOG.info("GenReviewObjectTask: the activity is not saved");
            return;
        }
        // The stored activity is read again, so the scope used is the one saved.
        new ReviewActivityApplicationService().refreshReviewObjectByActivityConfig(activityId);
        Map<String, Object> data = new HashMap<>(2);
        data.put("activityId", String.valueOf(activityId));
        feedbackCustomdata(data);
    }
}
