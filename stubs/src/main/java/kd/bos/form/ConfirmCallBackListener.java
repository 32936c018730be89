// Stand-in for the platform's confirm callback: the callback id and the plug-in that gets confirmCallBack.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {

    private final String callBackId;
    private final transient Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in to answer, or null: then every plug-in of the view is answered. */
    public Object getPlugin() {
        return plugin;
    }
}
