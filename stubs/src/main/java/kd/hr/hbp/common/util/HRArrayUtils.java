// Stand-in for the platform's HR array utility: null-safe emptiness checks.
package kd.hr.hbp.common.util;

public final class HRArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
