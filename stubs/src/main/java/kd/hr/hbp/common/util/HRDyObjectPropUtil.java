// Stand-in for the platform's HR record property utility: null-safe reads of id, name and other properties.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    /** The record's id, 0 for null. */
    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    /** The record's name, null for null. */
    public static String getName(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }

    public static String getString(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getString(prop);
    }
}
