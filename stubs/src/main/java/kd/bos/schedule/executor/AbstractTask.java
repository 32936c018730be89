// Stand-in for the platform's background task base: JobForm instantiates the task class by name and calls execute in-process.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    /** Data the task hands back; JobForm adds it to the close callback's return data. */
    public void feedbackCustomdata(Map<String, Object> data) {
        if (data != null) {
            customData.putAll(data);
        }
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
