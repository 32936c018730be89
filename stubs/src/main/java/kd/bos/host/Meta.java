// Stand-in for the platform's form/entity metadata: reads metadata/<id>.json from the classpath.
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Meta {

    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private String entity;
    // the caption a user sees for the form or entity, when declared
    private String name;
    // "basedata": true for a base-data entity (its list opens it with a BaseShowParameter), else a bill
    private boolean baseData;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, Map<String, Object>> controls = new LinkedHashMap<>();
    private Map<String, FieldMeta> fields = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    // the entry an entry operation works on, when declared as {"type": ..., "entry": ...}
    private final Map<String, String> operationEntries = new LinkedHashMap<>();
    // the name a user sees for an operation, when declared as {"type": ..., "name": ...}
    private final Map<String, String> operationNames = new LinkedHashMap<>();
    // the operation service plug-ins (the operation's server side), when declared as {"type": ..., "plugins": [...]}
    private final Map<String, List<String>> operationPlugins = new LinkedHashMap<>();

    public static final class FieldMeta {
        public String type;
        public String ref;
        public Object defaultValue; // "default": the value a new record starts with
        public Map<String, FieldMeta> fields;
    }

    private Meta(String id) {
        this.id = id;
    }

    public static Meta of(String id) {
        return CACHE.computeIfAbsent(id == null ? "" : id, Meta::read);
    }

    private static Meta read(String id) {
        Meta meta = new Meta(id);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Meta.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return meta;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            meta.entity = json.getString("entity");
            meta.name = json.getString("name");
            meta.baseData = json.getBooleanValue("basedata");
            meta.plugins.addAll(strings(json.get("plugins")));
            meta.listPlugins.addAll(strings(json.get("listPlugins")));
            JSONObject controls = json.getJSONObject("controls");
            if (controls != null) {
                for (Map.Entry<String, Object> e : controls.entrySet()) {
                    Map<String, Object> decl = new LinkedHashMap<>();
                    if (e.getValue() instanceof Map) {
                        decl.putAll((Map<String, Object>) e.getValue());
                    } else {
                        decl.put("type", String.valueOf(e.getValue()));
                    }
                    meta.controls.put(e.getKey(), decl);
                }
            }
            meta.fields = readFields(json.getJSONObject("fields"));
            JSONObject ops = json.getJSONObject("operations");
            if (ops != null) {
                ops.forEach((k, v) -> {
                    if (v instanceof JSONObject) {
                        JSONObject op = (JSONObject) v;
                        meta.operations.put(k, op.getString("type"));
                        if (op.getString("entry") != null) {
                            meta.operationEntries.put(k, op.getString("entry"));
                        }
                        if (op.getString("name") != null) {
                            meta.operationNames.put(k, op.getString("name"));
                        }
                        meta.operationPlugins.put(k, strings(op.get("plugins")));
                    } else {
                        meta.operations.put(k, String.valueOf(v));
                    }
                });
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read metadata of " + id, e);
        }
        return meta;
    }

    private static Map<String, FieldMeta> readFields(JSONObject json) {
        Map<String, FieldMeta> result = new LinkedHashMap<>();
        if (json == null) {
            return result;
        }
        for (Map.Entry<String, Object> e : json.entrySet()) {
            FieldMeta fm = new FieldMeta();
            if (e.getValue() instanceof JSONObject) {
                JSONObject f = (JSONObject) e.getValue();
                fm.type = f.getString("type");
                fm.ref = f.getString("ref");
                fm.defaultValue = f.get("default");
                fm.fields = f.containsKey("fields") ? readFields(f.getJSONObject("fields")) : null;
            } else {
                fm.type = String.valueOf(e.getValue());
            }
            if ("entry".equals(fm.type) && fm.fields == null) {
                fm.fields = new LinkedHashMap<>();
            }
            result.put(e.getKey(), fm);
        }
        return result;
    }

    /** The items of a declared list (e.g. a control's "columns") as text; none when the value is not a list. */
    public static List<String> strings(Object declared) {
        List<String> out = new ArrayList<>();
        if (declared instanceof Iterable) {
            for (Object o : (Iterable<?>) declared) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    public String getId() {
        return id;
    }

    /** The declared caption, else null. */
    public String getName() {
        return name;
    }

    public boolean isBaseData() {
        return baseData;
    }

    public String getEntity() {
        return entity != null ? entity : id;
    }

    public List<String> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public List<String> getListPlugins() {
        return Collections.unmodifiableList(listPlugins);
    }

    public Map<String, Map<String, Object>> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    public String getControlType(String key) {
        Map<String, Object> decl = controls.get(key);
        return decl == null || decl.get("type") == null ? null : String.valueOf(decl.get("type"));
    }

    public Map<String, FieldMeta> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    public FieldMeta getField(String name) {
        return fields.get(name);
    }

    /** The field declared under name: a header field, else a field of an entry; null if none. */
    public FieldMeta findField(String name) {
        String entry = getEntryOf(name);
        return entry == null ? fields.get(name) : fields.get(entry).fields.get(name);
    }

    /** The entry declaring the field name; null for a header field or an undeclared one. */
    public String getEntryOf(String name) {
        if (fields.containsKey(name)) {
            return null;
        }
        for (Map.Entry<String, FieldMeta> e : fields.entrySet()) {
            if (e.getValue().fields != null && e.getValue().fields.containsKey(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** This metadata plus the operations of another that it doesn't declare (a list form over its entity's). */
    public Meta withOperationsOf(Meta other) {
        Meta merged = new Meta(id);
        merged.entity = entity;
        merged.plugins.addAll(plugins);
        merged.listPlugins.addAll(listPlugins);
        merged.controls.putAll(controls);
        merged.fields = fields;
        merged.operations.putAll(other.operations);
        merged.operations.putAll(operations);
        merged.operationEntries.putAll(other.operationEntries);
        merged.operationEntries.putAll(operationEntries);
        merged.operationNames.putAll(other.operationNames);
        merged.operationNames.putAll(operationNames);
        merged.operationPlugins.putAll(other.operationPlugins);
        merged.operationPlugins.putAll(operationPlugins);
        return merged;
    }

    /** The entry an entry operation is declared on, else null. */
    public String getOperationEntry(String opKey) {
        return operationEntries.get(opKey);
    }

    /** The operation's declared name, else null. */
    public String getOperationName(String opKey) {
        return operationNames.get(opKey);
    }

    /** The operation service plug-ins declared on the operation (class names, in order). */
    public List<String> getOperationPlugins(String opKey) {
        return operationPlugins.getOrDefault(opKey, new ArrayList<>());
    }

    public boolean hasOperation(String opKey) {
        return operations.containsKey(opKey);
    }

    public String getOperationType(String opKey) {
        return operations.getOrDefault(opKey, opKey);
    }
}
