// Stand-in for the platform's collection utility: null-safe emptiness checks.
package kd.bos.util;

import java.util.Collection;

public final class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
