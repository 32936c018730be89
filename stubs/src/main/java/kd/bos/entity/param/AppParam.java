// Stand-in for the platform's application-parameter key: the app id.
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

    private String appId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
