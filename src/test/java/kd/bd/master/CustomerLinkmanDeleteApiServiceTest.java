/*
 * Checks that the linkman delete service removes from customer 1001's entry_linkman only the rows
 * whose ids are listed, and leaves header fields such as the number unchanged.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;

class CustomerLinkmanDeleteApiServiceTest extends StoreTestSupport {

    /**
     * Loads the customer again on every call, so each assertion sees what is stored at that
     * moment.
     */
    private static DynamicObjectCollection linkmen() {
        return storedOne("bd_customer", "id", 1001).getDynamicObjectCollection("entry_linkman");
    }

    @Test
    void bothListedLinkmenAreRemoved() {
        ApiResult result = new CustomerLinkmanDeleteApiService().doCustomService(params(
                "{'operation':'deletelinkman','data':[{'id':1001,'entry_linkman':[{'id':1101},{'id':1102}]}]}"));

        assertTrue(result.isSuccess());
        assertEquals(0, linkmen().size());
        assertEquals("CUS-0001", storedOne("bd_customer", "id", 1001).getString("number"));
    }

    @Test
    void theUnlistedLinkmanStays() {
        new CustomerLinkmanDeleteApiService().doCustomService(params(
                "{'operation':'deletelinkman','data':[{'id':1001,'entry_linkman':[{'id':1101}]}]}"));

        assertEquals(1, linkmen().size());
        // Of the seeded rows 1101 and 1102, deleting 1101 must leave exactly 1102.
        assertEquals(1102L, linkmen().get(0).getLong("id"));
    }
}
