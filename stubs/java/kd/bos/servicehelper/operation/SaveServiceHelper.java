// Stand-in of the platform's kd.bos API, not the real platform: stores records as given, without validation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            MemoryStore.save(record);
        }
    }
}
