/*
 * Answers an AI command on the bill web API with a selection list of materials that are audited
 * and have enable set. getMaterialInfo queries id, name and number and maps both the number and
 * the name of each material to its id. doAICommand turns every map entry into a SelectItem inside
 * a SelectsModel titled with the localised word for material, and sets that as the command result.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.enums.StatusEnum;
import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.SelectsModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class GetMaterialApiPlugin extends AbstractBillWebApiPlugin {

    private  static  final String MATERIAL="bd_material";

    private   static  final String ID="id";

    private  static  final String NAME="name";

    private  static  final String NUMBER="number";
    private  static  final String ENABLE="enable";

    private  static  final String  STATUS="status";


    @Override
    public void doAICommand(AICommandEvent aiCommandEvent) {
        // try-with-resources closes the trace span even when the query throws; the exception
        // itself is not caught here and propagates to the caller.
        try (TraceSpan tracespan = Tracer.create("GetMaterialApiPlugin", "doAICommand")) {
            Map<String, String> material = getMaterialInfo();
            ApiResult ret=new ApiResult();
            List<SelectsModel.SelectItem> items = new ArrayList<>(material.size());
            material.forEach((k, v)->{
                // Each item is built from the id and a key that is either a number or a name, so
                // one material usually yields two items.
                SelectsModel.SelectItem item = new SelectsModel.SelectItem(v, k);
                items.add(item);
            });
            SelectsModel  selects=new SelectsModel(ResManager.loadKDString("物料", "GetMaterialApiPlugin_0", "bd-master-webapi"),items);
            ResponseModel response = ResponseModel.createSelectsResponse(selects);
            ret.setData(response);
            aiCommandEvent.setResult(ret);
        }
    }

    private Map<String,String> getMaterialInfo(){
        String selectFields=ID+","+NAME+","+NUMBER;
        // Only audited materials with enable set are offered.
        QFilter qFilter=new QFilter(STATUS,"=",StatusEnum.AUDIT.getCode());
        qFilter.and(ENABLE,"=",Boolean.TRUE);
        DynamicObjectCollection materialInfos = QueryServiceHelper.query(MATERIAL,selectFields, new QFilter[]{qFilter});
        Map<String, String> materialInfoMap = new HashMap<>(materialInfos.size());
        for (DynamicObject materialInfo:materialInfos) {
            if(materialInfo.get("id")==null || materialInfo.get("name")==null || materialInfo.get("number")==null){
                continue;
            }
            // Numbers and names share one HashMap, so a name equal to another material's number or
            // name replaces that entry, and the row read later wins. A material whose name equals
            // its own number yields a single entry.
            materialInfoMap.put(materialInfo.getString("number"),materialInfo.getString("id"));
            materialInfoMap.put(materialInfo.getString("name"),materialInfo.getString("id"));
        }
        return materialInfoMap;
    }
}
