/*
 * Drives the V2 generation service with a list of material maps instead of a params map and checks
 * its typed answer. On success it holds one GenMTAndBizInfoRespModel per material with status
 * true. On failure the status is false and the error code is 777, while the per-material data is
 * still returned.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.master.webapi.model.GenMTAndBizInfoRespModel;
import kd.bos.openapi.common.result.CustomApiResult;

class GenerateMaterialAndBizInfoApiServiceV2Test extends StoreTestSupport {

    private static List<Map<String, Object>> materials(String json) {
        // The TypeReference keeps the generic list type, so fastjson builds each element as a map.
        return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {});
    }

    @Test
    void answersOneModelPerMaterial() {
        CustomApiResult<List<GenMTAndBizInfoRespModel>> result = new GenerateMaterialAndBizInfoApiServiceV2()
                .doCustomService(materials("[" + GenerateMaterialAndBizInfoApiServiceTest.WASHER + "]"));

        assertTrue(result.isStatus(), result.getMessage());
        GenMTAndBizInfoRespModel model = result.getData().get(0);
        assertTrue(model.isSuccess());
        assertEquals("MAT-0003", model.getMaterialNumber());
        assertEquals("C", storedOne("bd_material", "id", model.getMaterialId()).getString("status"));
        // The manufacturing-info id in the response must match the record stored for that
        // material.
        assertEquals(model.getMaterialMftInfoId(), storedOne("bd_materialmftinfo", "masterid", model.getMaterialId()).getString("id"));
    }

    @Test
    void aFailedMaterialAnswersCode777WithData() {
        CustomApiResult<List<GenMTAndBizInfoRespModel>> result = new GenerateMaterialAndBizInfoApiServiceV2()
                .doCustomService(materials("[{'number':'MAT-0005','name':'Spring','enableinv':true}]"));

        assertFalse(result.isStatus());
        assertEquals("777", result.getErrorCode());
        GenMTAndBizInfoRespModel model = result.getData().get(0);
        assertFalse(model.isSuccess());
        // MAT-0005 has no createorg, so it fails the required-field check with this message.
        assertEquals("createOrg as required, not allowed to be empty.", model.getMessage());
    }
}
