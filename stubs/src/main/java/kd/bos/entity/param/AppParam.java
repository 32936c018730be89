// Stand-in for the platform's application-parameter key: app id, view type, org and account-org.
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }
}
