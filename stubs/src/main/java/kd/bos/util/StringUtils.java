// Stand-in for the platform's string utility: the checks the plug-ins call.
package kd.bos.util;

public final class StringUtils {

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
