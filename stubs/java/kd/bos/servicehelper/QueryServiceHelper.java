// Stand-in of the platform's kd.bos API, not the real platform: rows of named fields from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** A reference comes as its id, multilingual text as text. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : MemoryStore.select(entity, filters)) {
            DynamicObject row = new DynamicObject(record.getDynamicObjectType());
            for (String field : fields.split(",")) {
                Object value = record.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof LocaleString ? value.toString() : value);
            }
            rows.add(row);
        }
        return rows;
    }
}
