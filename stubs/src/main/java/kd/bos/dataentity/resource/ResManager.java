// Stand-in for the platform's localised-string resources: returns the default text, formatted with its args.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (result.contains("%")) {
            try {
                result = String.format(result, args);
            } catch (java.util.IllegalFormatException e) {
                // not a format pattern: keep the text as it is
            }
        }
        return result;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }
}
