// Stand-in for the platform's form configuration: the plug-ins registered on the form (a plug-in may drop one in preOpenForm).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormConfig {

    private final List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return plugins;
    }

    /** One registered plug-in class. */
    public static class Plugin {
        private final String className;

        public Plugin(String className) {
            this.className = className;
        }

        public String getClassName() {
            return className;
        }
    }
}
