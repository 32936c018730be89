// Stand-in for the platform's query filter: property, operator, value, with and/or nests; it really filters.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one comparison (property path, an operator trimmed and lower-cased, and a value) plus a
 * chain of nested filters joined by AND or OR, and evaluates it in memory against values that a
 * caller's function supplies for each path. matches tests the filter's own condition first, then
 * folds in each nest from left to right, so a OR b AND c reads as (a OR b) AND c. When a path
 * yields several values, the condition holds if any one of them passes; a path with no values is
 * tested as a single null. Comparisons use a reference's primary key, compare numbers by value and
 * booleans as 1/0, and otherwise use natural order or text. Under equality a null matches 0 or
 * blank text, but it fails every ordered comparison. Filters round-trip as Java serialization
 * encoded in Base64.
 */
public class QFilter implements Serializable {

    public static final String equals = "=";
    public static final String in = "in";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Adds a condition that must also hold; returns this filter. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(Boolean.TRUE);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds an alternative condition; returns this filter. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(Boolean.FALSE);
        }
        return this;
    }

    /** The properties this filter and its nests test. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        nests.forEach(n -> properties.addAll(n.getProperties()));
        return properties;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized filter: " + text, e);
        }
    }

    /**
     * Evaluates the filter. valuesOf gives, for a property path, the values found on the row
     * (several when the path runs through entry rows: the condition holds when any of them matches).
     * Nests apply left to right: this AND/OR nest1 AND/OR nest2 ...
     */
    public boolean matches(Function<String, List<Object>> valuesOf) {
        boolean result = test(valuesOf.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            if (nestIsAnd.get(i)) {
                result = result && nests.get(i).matches(valuesOf);
            } else {
                result = result || nests.get(i).matches(valuesOf);
            }
        }
        return result;
    }

    private boolean test(List<Object> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        for (Object candidate : candidates) {
            if (test(normalize(candidate))) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return ordered(compare(v, value));
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return isBlank(v);
            case "is not null":
                return !isBlank(v);
            default:
                throw new UnsupportedOperationException("filter operator not supported: " + cp);
        }
    }

    /** Whether a value's order against this filter's value passes the operator; never when they cannot be compared. */
    private boolean ordered(int order) {
        return order != Integer.MIN_VALUE && switch (cp) {
            case ">" -> order > 0;
            case ">=" -> order >= 0;
            case "<" -> order < 0;
            default -> order <= 0;
        };
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString || v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static boolean isBlank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
            return false;
        }
        return null;
    }

    /** Equality as the database sees it: numbers by value, booleans as 1/0, an empty reference as 0. */
    static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            if (other == null) {
                return true;
            }
            // an unset reference is stored as 0 and an unset text as blank
            return other instanceof Number ? ((Number) other).doubleValue() == 0 : other.toString().trim().isEmpty();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            return x != null && x.equals(bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values; Integer.MIN_VALUE when they cannot be compared (a null among them). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return Integer.signum(((Comparable) a).compareTo(b));
        }
        return Integer.signum(a.toString().compareTo(b.toString()));
    }

    /** Sort order of two values, nulls first. */
    public static int sortOrder(Object a, Object b) {
        int c = compare(a, b);
        if (c != Integer.MIN_VALUE) {
            return c;
        }
        return a == null ? (b == null ? 0 : -1) : 1;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + value));
        for (int i = 0; i < nests.size(); i++) {
            s.append(nestIsAnd.get(i) ? " AND (" : " OR (").append(nests.get(i)).append(')');
        }
        return nests.isEmpty() ? s.toString() : "(" + s + ")";
    }
}
