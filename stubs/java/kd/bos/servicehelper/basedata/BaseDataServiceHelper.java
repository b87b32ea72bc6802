// Stand-in of the platform's kd.bos API, not the real platform: control strategies of organizations.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class BaseDataServiceHelper {

    /** Each org's control strategy, as its bos_org record holds it, by the org id's text. */
    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        Map<String, String> strategies = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = MemoryStore.find("bos_org", orgId);
            strategies.put(String.valueOf(orgId), org == null ? null : org.getString("ctrlstrategy"));
        }
        return strategies;
    }
}
