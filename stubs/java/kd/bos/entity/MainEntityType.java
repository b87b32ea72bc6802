// Stand-in of the platform's kd.bos API, not the real platform: an entity's type, with the save rules declared for it.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final List<String> requiredFields = new ArrayList<>();

    private final List<String> uniqueKeys = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Fields that save requires to be filled. */
    public List<String> getRequiredFields() {
        return requiredFields;
    }

    /** Comma-separated field lists whose values no two records may share. */
    public List<String> getUniqueKeys() {
        return uniqueKeys;
    }
}
