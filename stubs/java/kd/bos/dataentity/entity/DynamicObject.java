// Stand-in of the platform's kd.bos API, not the real platform: a data object, one value per field name.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The field values, in the order they were set (read by the stand-in's store). */
    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String name, Object value) {
        if ("id".equals(name) && value != null && value.toString().matches("-?\\d+")) {
            value = Long.valueOf(value.toString());
        }
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        String value = getString(name);
        return "true".equals(value) || "1".equals(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    public LocaleString getLocaleString(String name) {
        Object value = values.get(name);
        if (!(value instanceof LocaleString)) {
            value = new LocaleString(value == null ? null : value.toString());
            values.put(name, value);
        }
        return (LocaleString) value;
    }
}
