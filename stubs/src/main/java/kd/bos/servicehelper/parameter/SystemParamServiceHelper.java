// Stand-in for the platform's system-parameter service: app parameters from an in-memory table, unset (null) unless put.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    /** Sets an application's parameter (for every org); null removes it. */
    public static void putAppParameter(String appId, String key, Object value) {
        if (value == null) {
            PARAMS.remove(appId + "/" + key);
        } else {
            PARAMS.put(appId + "/" + key, value);
        }
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return PARAMS.get(param.getAppId() + "/" + key);
    }
}
