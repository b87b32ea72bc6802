// Stand-in of the platform's kd.bos API, not the real platform: deletes records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.delete(entity, filters);
    }
}
