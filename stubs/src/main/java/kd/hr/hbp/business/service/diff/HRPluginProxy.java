// Stand-in for the platform's extension-point proxy: calls every registered extension; the stand-in registers none, so the calls run nothing and return empty results.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> plugins;

    HRPluginProxy(List<T> plugins) {
        this.plugins = new ArrayList<>(plugins);
    }

    /** Calls the function on each registered extension; with none registered, nothing runs. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> function) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(function.apply(plugin));
        }
        return results;
    }
}
