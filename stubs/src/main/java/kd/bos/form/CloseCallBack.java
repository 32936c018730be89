// Stand-in for the platform's close callback: which plug-in of the parent gets closedCallBack, and the action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private final String controllerClassName;
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.controllerClassName = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.controllerClassName = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    /** The plug-in instance given, or null when only the class name is known. */
    public Object getPlugin() {
        return plugin;
    }
}
