// Stand-in for the platform's HR collection utility: null-safe emptiness checks.
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRCollUtil {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
