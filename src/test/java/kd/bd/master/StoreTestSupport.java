package kd.bd.master;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each test starts on the stand-in platform's seed data, calls a plug-in as the host does and reads
 * back what was stored.
 */
abstract class StoreTestSupport {

    @BeforeEach
    void resetStore() {
        MemoryStore.reset();
    }

    /** The params map of a call, from its JSON body. */
    static Map<String, Object> params(String json) {
        return JSON.parseObject(json);
    }

    /** The stored records of an entity whose field has the value. */
    static DynamicObject[] stored(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter(field, "=", value)});
    }

    static DynamicObject storedOne(String entity, String field, Object value) {
        DynamicObject[] records = stored(entity, field, value);
        return records.length == 1 ? records[0] : null;
    }
}
