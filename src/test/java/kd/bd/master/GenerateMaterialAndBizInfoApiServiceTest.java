/*
 * Checks that generating a material audits it and creates five business-info records. Each record
 * is saved but not audited and is linked to the material by masterid, and the response row names
 * each record's id. A second run for the same material must fail on its business info without
 * adding records. A call without data is refused with a fixed message.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

class GenerateMaterialAndBizInfoApiServiceTest extends StoreTestSupport {

    /**
     * Shared with the V2 test. The five enable flags match the five business-info forms checked
     * below, and baseunit is given by number.
     */
    static final String WASHER = "{'number':'MAT-0003','name':'Washer','createorg':{'id':100000},'baseunit':{'number':'kg'},"
            + "'enableinv':true,'enablepur':true,'enablesale':true,'enableproduct':true,'enableinspect':true}";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(ApiResult result) {
        // The result data is a list of maps, one per material; only the first map is read.
        return ((List<Map<String, Object>>) result.getData()).get(0);
    }

    @Test
    void newMaterialIsAuditedWithItsFiveBizInfoRecords() {
        ApiResult result = new GenerateMaterialAndBizInfoApiService().doCustomService(params("{'data':[" + WASHER + "]}"));

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject material = storedOne("bd_material", "number", "MAT-0003");
        assertEquals("C", material.getString("status"));
        Map<String, Object> row = row(result);
        assertEquals(material.getString("id"), row.get("materialid"));
        assertEquals(true, row.get("success"));
        // Each row gives a form, the response key that holds that form's record id, and the field
        // expected to be filled. Units must resolve to 11, the id kg gets, and the inspection
        // config must get create org 100000.
        String[][] forms = {{"bd_materialinventoryinfo", "materialinventoryinfoid", "inventoryunit"},
            {"bd_materialpurchaseinfo", "materialpurchaseinfoid", "purchaseunit"}, {"bd_materialsalinfo", "materialsaleinfoid", "salesunit"},
            {"bd_materialmftinfo", "materialmftinfoid", "mftunit"}, {"bd_inspect_cfg", "materialinspectcfgid", "createorg"}};
        for (String[] form : forms) {
            DynamicObject bizInfo = storedOne(form[0], "masterid", material.getPkValue());
            assertEquals(bizInfo.getString("id"), row.get(form[1]), form[0]);
            // Business info stays in state A, while the material itself is C.
            assertEquals("A", bizInfo.getString("status"));
            assertEquals(form[2].equals("createorg") ? 100000L : 11L, bizInfo.getDynamicObject(form[2]).getLong("id"));
        }
        assertEquals("1", storedOne("bd_materialinventoryinfo", "masterid", material.getPkValue()).getString("ctrlstrategy"));
    }

    @Test
    void generatingTheSameMaterialAgainFailsOnItsBizInfo() {
        new GenerateMaterialAndBizInfoApiService().doCustomService(params("{'data':[" + WASHER + "]}"));
        String id = storedOne("bd_material", "number", "MAT-0003").getString("id");

        ApiResult result = new GenerateMaterialAndBizInfoApiService().doCustomService(params(
                "{'data':[" + WASHER.replace("{'number'", "{'id':" + id + ",'number'") + "]}"));

        assertFalse(result.isSuccess());
        Map<String, Object> row = row(result);
        assertEquals(false, row.get("success"));
        // The failed inventory info is reported with an empty id.
        assertEquals("", row.get("materialinventoryinfoid"));
        assertTrue(row.get("message").toString().contains("already exists in bd_materialinventoryinfo"), row.get("message").toString());
        // Still one inventory record for the material, so the failed run added nothing.
        assertEquals(1, stored("bd_materialinventoryinfo", "masterid", id).length);
    }

    @Test
    void aCallWithoutDataFails() {
        ApiResult result = new GenerateMaterialAndBizInfoApiService().doCustomService(params("{}"));

        assertFalse(result.isSuccess());
        assertEquals("The 'data' parameter is empty.", result.getMessage());
    }
}
