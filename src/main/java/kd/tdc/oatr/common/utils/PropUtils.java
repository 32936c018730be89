package kd.tdc.oatr.common.utils;

/**
 * Builds the dotted property paths of a base-data field's id, number and name.
 */
public final class PropUtils {

    private PropUtils() {
    }

    /** "field.id" */
    public static String getIdDot(String field) {
        return field + ".id";
    }

    /** "field.number" */
    public static String getNumberDot(String field) {
        return field + ".number";
    }

    /** "field.name" */
    public static String getNameDot(String field) {
        return field + ".name";
    }
}
