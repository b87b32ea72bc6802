// Stand-in of the platform's kd.bos API, not the real platform: entity types, read from stub-metadata.json.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;

/**
 * Each entity of the file maps its fields in order: "date" or "datetime" makes a date field, any
 * other text a reference to the entity it names, an object an entry with fields of its own;
 * "$required" and "$unique" list the save rules.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        JSONObject entities = readJson("/stub-metadata.json");
        for (String name : entities.keySet()) {
            JSONObject fields = entities.getJSONObject(name);
            MainEntityType type = new MainEntityType(name);
            addFields(type, fields);
            type.getRequiredFields().addAll(rule(fields, "$required"));
            type.getUniqueKeys().addAll(rule(fields, "$unique"));
            TYPES.put(name, type);
        }
    }

    private static List<String> rule(JSONObject fields, String name) {
        return fields.containsKey(name) ? fields.getJSONArray(name).toJavaList(String.class) : Collections.<String>emptyList();
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object kind = field.getValue();
            if (name.startsWith("$")) {
                continue;
            }
            if (kind instanceof JSONObject) {
                DynamicObjectType itemType = new DynamicObjectType(name);
                addFields(itemType, (JSONObject) kind);
                type.getProperties().add(new EntryProp(name, itemType));
            } else if ("date".equals(kind)) {
                type.getProperties().add(new DateProp(name));
            } else if ("datetime".equals(kind)) {
                type.getProperties().add(new DateTimeProp(name));
            } else {
                type.getProperties().add(new BasedataProp(name, kind.toString()));
            }
        }
    }

    /** A JSON file of stubs/resources, its keys in the file's order. */
    public static JSONObject readJson(String resource) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream(resource)) {
            return JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("The entity " + name + " does not exist.");
        }
        return type;
    }
}
