package kd.tdc.oatr.common.utils;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True when the value equals one of the candidates; a null value matches nothing. */
    public static boolean anyMatchStr(String value, String[] candidates) {
        if (value == null || candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (value.equals(candidate)) {
                return true;
            }
        }
        return false;
    }
}
