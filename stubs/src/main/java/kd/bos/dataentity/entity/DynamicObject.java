// Stand-in for the platform's data entity: named values over a DynamicObjectType, with dotted-path reads.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

/**
 * Keeps each record's values in an insertion-ordered map keyed by property name, with its
 * DynamicObjectType supplying the declared properties. The constructor starts every declared
 * collection as an empty DynamicObjectCollection and puts in any declared default. get answers in
 * a fixed order: a stored value, an empty entry for a declared collection, null for another
 * declared property, the referenced id for "x_id" of a base data field, then a dotted path walked
 * one object at a time. set turns a base data id into the stored record (or an object holding only
 * the id), a multi base data value into rows keyed by fbasedataid, and a non-text combo value into
 * text; a name not declared on the type is registered there first. The typed getters convert
 * through BigDecimal, so getLong and getInt give 0 for null or blank.
 */
public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : DynamicObjectType.of("", null);
        for (IDataEntityProperty p : new ArrayList<>(this.type.getProperties())) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(
                        ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()));
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).defaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).defaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Accepts the current values as unchanged; the stand-in tracks no changes, so nothing is left to do. */
    public void refreshDataEntityState() {
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** Reads a property; "a.b.c" walks through referenced objects, "x_id" is the id of base data x. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p != null) {
            return null;
        }
        String base = baseDataOfId(name);
        if (base != null) {
            Object ref = values.get(base);
            Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            return id == null ? 0L : id;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            // a reference kept as its bare id (field not declared in the metadata)
            if (head != null && !(head instanceof Collection) && "id".equals(rest)) {
                return head;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && !values.containsKey(name)) {
            String base = baseDataOfId(name);
            if (base != null) {
                set(base, value);
                return;
            }
            int dot = name.lastIndexOf('.');
            Object head = dot > 0 ? get(name.substring(0, dot)) : null;
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
            type.registerProperty(new DynamicSimpleProperty(name, null));
        }
        if (p instanceof BasedataProp) {
            value = reference(((BasedataProp) p).getBaseEntityId(), value);
        } else if (p instanceof MulBasedataProp) {
            value = mulReference((MulBasedataProp) p, value);
        } else if (p instanceof EntryProp && value == null) {
            value = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType());
        } else if (p instanceof DynamicSimpleProperty && "combo".equals(((DynamicSimpleProperty) p).getFieldType())
                && value != null && !(value instanceof String)) {
            // a combo field holds its option value as text
            value = String.valueOf(value);
        }
        values.put(name, value);
    }

    /** For "x_id" of a declared base data field x: x; else null. */
    private String baseDataOfId(String name) {
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        return base != null && type.getProperty(base) instanceof BasedataProp ? base : null;
    }

    /** The referenced record for an id (from the store; an object with just the id when absent). */
    private static Object reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (Store.isEmptyId(value)) {
            return null;
        }
        DynamicObject stored = Store.get(entity, value);
        if (stored != null) {
            return stored;
        }
        DynamicObject ref = new DynamicObject(entity == null ? null : EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", Store.key(value));
        return ref;
    }

    private Object mulReference(MulBasedataProp p, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType());
        if (value == null) {
            return rows;
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Arrays.asList(value);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType().getProperty("fbasedataid") != null) {
                rows.add((DynamicObject) item);
            } else if (item != null) {
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public long getLong(String name) {
        return toBigDecimal(get(name), BigDecimal.ZERO).longValue();
    }

    public int getInt(String name) {
        return toBigDecimal(get(name), BigDecimal.ZERO).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name), null);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        // a reference kept as its bare id
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", v);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        DynamicObjectCollection rows;
        if (p instanceof DynamicCollectionProperty) {
            rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
        } else if (v == null && name.indexOf('.') < 0) {
            // an entry the metadata does not declare: declared now, with rows of a lenient type
            EntryProp entry = new EntryProp(name, DynamicObjectType.of(name, null));
            type.registerProperty(entry);
            rows = new DynamicObjectCollection(entry.getDynamicCollectionItemPropertyType());
        } else {
            return (DynamicObjectCollection) v;
        }
        values.put(name, rows);
        return rows;
    }

    private static BigDecimal toBigDecimal(Object v, BigDecimal ifNull) {
        if (v == null) {
            return ifNull;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue(), ifNull);
        }
        String s = v.toString().trim();
        return s.isEmpty() ? ifNull : new BigDecimal(s);
    }

    /** Names of the values this object holds (declared or set). */
    public List<String> valueNames() {
        List<String> names = new ArrayList<>(values.keySet());
        for (IDataEntityProperty p : type.getProperties()) {
            if (!names.contains(p.getName())) {
                names.add(p.getName());
            }
        }
        return names;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
