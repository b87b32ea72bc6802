/*
 * Checks that the material plug-in's AI command offers audited materials as choices. Each material
 * appears twice, once under its number and once under its name, and both choices are valued by the
 * material id.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.SelectsModel;
import kd.bos.bill.events.AICommandEvent;

class GetMaterialApiPluginTest extends StoreTestSupport {

    @Test
    void offersAuditedEnabledMaterialsByNumberAndName() {
        // MAT-0002 is saved but not audited, so it must be absent from the offer.
        new MaterialSaveApiService().doCustomService(params("{'data':[{'number':'MAT-0002','name':'Nut','createorg':{'id':100000}}]}"));
        AICommandEvent event = new AICommandEvent();

        new GetMaterialApiPlugin().doAICommand(event);

        // Keyed by text, so the number and the name of one material become two entries.
        Map<String, String> offered = new HashMap<>();
        for (SelectsModel.SelectItem item : ((SelectsModel) ((ResponseModel) event.getResult().getData()).content).items) {
            offered.put(item.text, item.value);
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("MAT-0001", "3001");
        expected.put("Bolt", "3001");
        assertEquals(expected, offered);
    }
}
