/*
 * Exercises the material save service in four cases: a create and an update in one call, a batch
 * where one create lacks createorg, a create whose number is already taken, and an update of an
 * unknown id. The result data is a map of OperationApiVo keyed by record id. Each test checks both
 * that map and what the store holds afterwards.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.master.vo.OperationApiVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

class MaterialSaveApiServiceTest extends StoreTestSupport {

    @SuppressWarnings("unchecked")
    private static Map<String, OperationApiVo> outcomes(ApiResult result) {
        // The cast assumes the result data is the per-record map.
        return (Map<String, OperationApiVo>) result.getData();
    }

    @Test
    void createAndUpdateInOneCall() {
        ApiResult result = new MaterialSaveApiService().doCustomService(params("{'data':[{'number':'MAT-0002','name':'Nut',"
                + "'createorg':{'number':'100000'},'baseunit':{'number':'kg'}},{'id':3001,'name':'Bolt M8',"
                + "'auxptyentry':[{'auxptyvalue':'red'},{'auxptyvalue':'blue'}]}]}"));

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject created = storedOne("bd_material", "number", "MAT-0002");
        // A new material is saved in state A and enabled as "1", without being audited.
        assertEquals("A", created.getString("status"));
        assertEquals("1", created.getString("enable"));
        assertEquals(11L, created.getDynamicObject("baseunit").getLong("id"));
        DynamicObject updated = storedOne("bd_material", "id", 3001);
        assertEquals("Bolt M8", updated.getString("name"));
        // The auxiliary property rows get seq 1 and 2 from their order in the input.
        assertEquals("1", updated.getDynamicObjectCollection("auxptyentry").get(0).getString("seq"));
        assertEquals("2", updated.getDynamicObjectCollection("auxptyentry").get(1).getString("seq"));
        assertEquals("true", outcomes(result).get(created.getString("id")).getIsSuccesss());
        assertEquals("true", outcomes(result).get("3001").getIsSuccesss());
    }

    @Test
    void createWithoutCreateorgIsReportedBesideTheSavedOne() {
        ApiResult result = new MaterialSaveApiService().doCustomService(params("{'data':[{'number':'MAT-0002','name':'Nut',"
                + "'createorg':{'number':'100000'}},{'number':'MAT-0003','name':'Washer'}]}"));

        // The batch still succeeds overall although one record was rejected. The rejected one has
        // no stored id, so it is found by number instead of by key.
        assertTrue(result.isSuccess());
        DynamicObject saved = storedOne("bd_material", "number", "MAT-0002");
        assertEquals("MAT-0002", outcomes(result).get(saved.getString("id")).getNumber());
        assertNull(storedOne("bd_material", "number", "MAT-0003"));
        OperationApiVo reported = outcomes(result).values().stream().filter(vo -> "MAT-0003".equals(vo.getNumber())).findFirst().get();
        assertEquals("false", reported.getIsSuccesss());
        assertEquals("createOrg as required, not allowed to be empty.", reported.getMessage());
    }

    @Test
    void createFailingTheSaveIsReportedWithTheSaveMessage() {
        ApiResult result = new MaterialSaveApiService().doCustomService(params(
                "{'data':[{'number':'MAT-0001','name':'Copy','createorg':{'id':100000}}]}"));

        // MAT-0001 is already held by seeded material 3001, so the save itself fails and the
        // overall result is false.
        assertFalse(result.isSuccess());
        OperationApiVo reported = outcomes(result).values().iterator().next();
        assertEquals("false", reported.getIsSuccesss());
        assertTrue(reported.getMessage().contains("MAT-0001 of number already exists"), reported.getMessage());
        // Still one MAT-0001, so the copy was not stored.
        assertEquals(1, stored("bd_material", "number", "MAT-0001").length);
    }

    @Test
    void updateOfAnIdNotStoredFails() {
        ApiResult result = new MaterialSaveApiService().doCustomService(params("{'data':[{'id':9999,'name':'Ghost'}]}"));

        assertFalse(result.isSuccess());
        OperationApiVo reported = outcomes(result).values().iterator().next();
        // An id that is not in the store is reported with this message, and nothing is created
        // under it.
        assertEquals("There is a problem with the incoming data, the database does not exist", reported.getMessage());
        assertNull(storedOne("bd_material", "id", 9999));
    }
}
