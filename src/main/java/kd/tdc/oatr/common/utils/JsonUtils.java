package kd.tdc.oatr.common.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * JSON conversion of the values passed between forms (custom parameters, operation variables).
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** Serialises an object to a JSON string; null gives null. */
    public static String toString(Object obj) {
        if (obj == null) {
            return null;
        }
        return JSON.toJSONString(obj);
    }

    /** Parses a JSON string into the type the reference names; an empty string gives null. */
    public static <T> T toObject(String json, TypeReference<T> typeReference) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, typeReference.getType());
    }
}
