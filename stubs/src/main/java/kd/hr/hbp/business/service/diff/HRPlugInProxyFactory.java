// Stand-in for the platform's extension-point proxy factory: no extension is registered in the stand-in, so every proxy is empty.
package kd.hr.hbp.business.service.diff;

import java.util.Collections;

public final class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(Object defaultPlugin, Class<T> extPointClass, String extPointName,
            Object filter) {
        return new HRPluginProxy<>(Collections.emptyList());
    }
}
