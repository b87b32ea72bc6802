// Stand-in of the platform's kd.bos API, not the real platform: the platform's database, in memory: records by entity and id, seeded from stub-data.json.
package kd.bos.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * A stored record keeps its references as bare ids; a loaded one is a copy whose references are
 * copies of the records they name, so a change counts only once saved.
 */
public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private static long lastId;

    static {
        reset();
    }

    /** Drops every change: the store holds the seed data again. */
    public static synchronized void reset() {
        // Unlike the platform's database, which keeps saved records, this clears every table and
        // the id counter and reloads only the seed, so records saved since then are lost here and
        // at each restart of the process.
        TABLES.clear();
        lastId = 0;
        JSONObject seed = EntityMetadataCache.readJson("/stub-data.json");
        List<DynamicObject> records = new ArrayList<>();
        for (String entity : seed.keySet()) {
            for (Object row : seed.getJSONArray(entity)) {
                records.add(fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row));
            }
        }
        for (DynamicObject record : records) {
            save(record);
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty property = type.getProperties().get(field.getKey());
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (Object row : (JSONArray) field.getValue()) {
                    record.getDynamicObjectCollection(field.getKey()).add(fromJson(rowType, (JSONObject) row));
                }
            } else if (property instanceof BasedataProp) {
                DynamicObject reference = new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()));
                reference.set("id", field.getValue());
                record.set(field.getKey(), reference);
            } else {
                record.set(field.getKey(), field.getValue());
            }
        }
        lastId = Math.max(lastId, record.getLong("id"));
        return record;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** Stores the record as given; it and its entry rows get an id where theirs is 0. */
    public static synchronized void save(DynamicObject record) {
        giveId(record);
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveId(row);
                }
            }
        }
        table(record.getDataEntityType().getName()).put(record.getLong("id"), copy(record, false));
    }

    private static void giveId(DynamicObject record) {
        if (record.getLong("id") == 0) {
            record.set("id", nextId());
        }
    }

    /** A copy of the record with that id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject record = table(entity).get(Long.valueOf(id.toString()));
        return record == null ? null : copy(record, true);
    }

    /** Copies of the records that pass every filter; a null filter is skipped. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            boolean hit = true;
            for (QFilter filter : filters) {
                hit &= filter == null || filter.matches(record);
            }
            if (hit) {
                records.add(copy(record, true));
            }
        }
        return records;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> records = select(entity, filters);
        for (DynamicObject record : records) {
            table(entity).remove(record.getLong("id"));
        }
        return records.size();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static DynamicObject copy(DynamicObject source, boolean resolve) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, resolve));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                DynamicObject stored = !resolve ? null : TABLES.getOrDefault(reference.getDataEntityType().getName(),
                        Collections.emptyMap()).get(reference.getLong("id"));
                if (stored != null) {
                    value = copy(stored, false);
                } else {
                    value = new DynamicObject(reference.getDynamicObjectType());
                    ((DynamicObject) value).set("id", reference.getPkValue());
                }
            } else if (value instanceof LocaleString) {
                value = new LocaleString(value.toString());
            }
            copy.getValues().put(field.getKey(), value);
        }
        return copy;
    }
}
