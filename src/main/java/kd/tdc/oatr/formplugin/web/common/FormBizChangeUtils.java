/*
 * Marks fields of a form's data entity as not changed by the user, so that setting them from code
 * (tags, mirrored fields, status flags) does not count as an edit of the bill.
 */
package kd.tdc.oatr.formplugin.web.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class FormBizChangeUtils {

    private FormBizChangeUtils() {
    }

    /**
     * Clears the biz-changed flag of the named properties of the data entity.
     */
    public static void setBizChanged(DynamicObject dataEntity, String... propertyNames) {
        if (dataEntity == null || propertyNames == null) {
            return;
        }
        for (String propertyName : propertyNames) {
            clear(dataEntity, propertyName);
        }
    }

    // The property may sit on the header or on the rows of an entry: every object that holds it
    // gets its flag cleared.
    private static void clear(DynamicObject dataEntity, String propertyName) {
        if (dataEntity.containsProperty(propertyName)) {
            dataEntity.getDataEntityState().setBizChanged(propertyName, false);
        }
        for (String name : dataEntity.valueNames()) {
            Object value = dataEntity.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clear(row, propertyName);
                }
            }
        }
    }
}
