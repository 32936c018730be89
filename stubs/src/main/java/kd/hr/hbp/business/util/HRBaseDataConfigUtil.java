// Stand-in for the platform's HR base-data configuration: per-form switches; the stand-in configures no audit step, so auditcheck is false.
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;

public final class HRBaseDataConfigUtil {

    /** The form's switches: {"auditcheck": Boolean}. */
    public static Map<String, Object> getStatus(String formId) {
        Map<String, Object> status = new HashMap<>(2);
        status.put("auditcheck", Boolean.FALSE);
        return status;
    }
}
