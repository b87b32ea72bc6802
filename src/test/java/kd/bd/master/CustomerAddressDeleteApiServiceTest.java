/*
 * Checks that the customer address delete service removes only the listed address numbers that
 * belong to the named customer. It also checks that a request whose operation is not deleteaddress
 * is refused. Each test starts on freshly reset seed data through StoreTestSupport and reads the
 * outcome back from the store.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;

class CustomerAddressDeleteApiServiceTest extends StoreTestSupport {

    @Test
    void deletesOnlyTheListedNumbersOfTheirOwnCustomer() {
        // ADDR-11 belongs to supplier 2001, not to customer 1001.
        ApiResult result = new CustomerAddressDeleteApiService().doCustomService(params(
                "{'operation':'deleteaddress','data':[{'id':1001,'entry_address':[{'number':'ADDR-02'},{'number':'ADDR-11'}]}]}"));

        assertTrue(result.isSuccess());
        assertNull(storedOne("bd_address", "number", "ADDR-02"));
        // ADDR-01 was not listed, so it must survive.
        assertNotNull(storedOne("bd_address", "number", "ADDR-01"));
        assertNotNull(storedOne("bd_address", "number", "ADDR-11"));
    }

    @Test
    void anotherOperationFailsAndDeletesNothing() {
        ApiResult result = new CustomerAddressDeleteApiService().doCustomService(params(
                "{'operation':'deletelinkman','data':[{'id':1001,'entry_address':[{'number':'ADDR-02'}]}]}"));

        assertFalse(result.isSuccess());
        // A wrong operation is refused as a format error, and ADDR-02 below proves no row was
        // removed.
        assertEquals("data formatting error", result.getMessage());
        assertNotNull(storedOne("bd_address", "number", "ADDR-02"));
    }
}
