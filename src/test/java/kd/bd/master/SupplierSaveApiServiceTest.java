/*
 * Checks that the supplier save service creates and renames suppliers in one call. It also checks
 * that changing seeded supplier 2001's number to one another supplier already holds is refused
 * with the duplicate message and leaves the old number in place.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;

class SupplierSaveApiServiceTest extends StoreTestSupport {

    /**
     * Creates SUP-0002, so the second test has a number to collide with.
     */
    private static final String CREATE = "{'data':[{'number':'SUP-0002','name':'Second','createorg':{'number':'100000'}}]}";

    @Test
    void createAndUpdate() {
        ApiResult result = new SupplierSaveApiService().doCustomService(params(
                "{'data':[{'number':'SUP-0002','name':'Second','createorg':{'number':'100000'}},{'id':2001,'name':'Renamed'}]}"));

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("Second", storedOne("bd_supplier", "number", "SUP-0002").getString("name"));
        assertEquals("Renamed", storedOne("bd_supplier", "id", 2001).getString("name"));
    }

    @Test
    void updateToANumberAnotherSupplierHoldsFailsWithTheSaveMessage() {
        new SupplierSaveApiService().doCustomService(params(CREATE));

        ApiResult result = new SupplierSaveApiService().doCustomService(params("{'data':[{'id':2001,'number':'SUP-0002'}]}"));

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("SUP-0002 of number already exists"), result.getMessage());
        // SUP-0001 is the seeded number, unchanged after the failed save.
        assertEquals("SUP-0001", storedOne("bd_supplier", "id", 2001).getString("number"));
    }
}
