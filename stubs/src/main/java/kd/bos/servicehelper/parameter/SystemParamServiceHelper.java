// Stand-in for the platform's system-parameter service: app parameters from Host's table, unset (null) unless set.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public final class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return Host.getAppParameter(param.getAppId(), key);
    }
}
