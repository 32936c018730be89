// Stand-in for the platform's HR JSON utility: converts JSON text to typed objects with fastjson.
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;

public final class HRJSONUtils {

    /** JSON text to a collection of elementClass (when collectionClass is a Collection), else to collectionClass. */
    public static Object cast(String json, Class<?> collectionClass, Class<?> elementClass) throws IOException {
        try {
            if (Collection.class.isAssignableFrom(collectionClass)) {
                return JSON.parseArray(json, elementClass);
            }
            return JSON.parseObject(json, collectionClass);
        } catch (RuntimeException e) {
            throw new IOException("cannot read JSON: " + e.getMessage(), e);
        }
    }
}
