/*
 * Web API plugin that saves materials from the data parameter by batching creates and updates on
 * the bd_material form through MaterialWebpiService. doCustomService delegates to
 * executeMaterialInfo and turns any Throwable into a failed ApiResult carrying the exception text.
 * executeMaterialInfo fills required values on new records before creating them and updates the
 * others by id. It then merges both outcomes and returns success or failure with the merged result
 * map as data.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.vo.OpResultVo;
import kd.bd.master.webapi.service.MaterialWebpiService;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * <h1>物料保存接口</h1>
 * 本接口支持对物料信息的创建和更新，JSON数据中记录包含非零ID时代表对物料进行更新，
 * 其余情况代表创建新的物料。
 * <p>
 * data=[{"id":"1","field1":"value1","field2":"value2"},{"id":"2","field1":"value1"}]
 */
public class MaterialSaveApiService implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(MaterialSaveApiService.class);

    private MaterialWebpiService apiService = new MaterialWebpiService();

    /**
     * Never throws: any error becomes ApiResult.fail(e.toString()) and is logged, while a normal
     * run may still return null as described below.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult apiResult = null;
        try {
            apiResult = executeMaterialInfo(params);
        } catch (Throwable e) {
            apiResult = ApiResult.fail(e.toString());
            logger.error("MaterialSaveApiService errorinfo:" + e);
        }
        return apiResult;
    }

    private ApiResult executeMaterialInfo(Map<String, Object> params) throws Throwable {

        ApiResult result = null;
        OpResultVo opResultVo = null;
        // With an empty record list, or no record producing a result, result stays null and null is
        // returned.
        String datas = params.get("data") == null ? null : JSON.toJSONString(params.get("data"));
        if (!StringUtils.isEmpty(datas)) {
            JSONArray materials = JSON.parseArray(datas);
            if (materials != null && materials.size() > 0) {
                List<Long> ids = new ArrayList<>(materials.size());
                Map<Long, JSONObject> jsonDatas = new HashMap<>(materials.size());
                List<JSONObject> newDatas = new ArrayList<>();
                for (Object material : materials) {
                    JSONObject mst = JSON.parseObject(material.toString());
                    Long id = mst.getLong("id");

                    if (id == null || id == 0) {
                        //new record: set required parameter values, then batch created
                        apiService.setRequiredParameterValue(mst);
                        newDatas.add(mst);
                    } else {
                        //first saved into the collection. them batch processed.
                        ids.add(id);
                        // A repeated id keeps both copies in ids, but jsonDatas holds only the
                        // later record; for example, two records with id 3 give [3, 3] and the
                        // second record's fields.
                        jsonDatas.put(id, mst);
                    }
                }
                if (newDatas != null && newDatas.size() > 0) {
                    opResultVo = apiService.createMasterData(newDatas,"bd_material");
                }

                // Creates run before updates. When both ran, update entries are put after create
                // entries, so on a shared key the update entry wins, and the merged result is the
                // AND of both.
                if (ids.size() > 0) {
                    OpResultVo updateOpResultVo = apiService.updateMasterData(ids, jsonDatas, "bd_material");
                    if (opResultVo != null) {
                        //merge create and update results
                        OpResultVo mergedOpResultVo = new OpResultVo();
                        mergedOpResultVo.setResult(opResultVo.isResult() && updateOpResultVo.isResult());
                        mergedOpResultVo.getMap().putAll(opResultVo.getMap());
                        mergedOpResultVo.getMap().putAll(updateOpResultVo.getMap());
                        opResultVo = mergedOpResultVo;
                    } else {
                        opResultVo = updateOpResultVo;
                    }
                }
            }

            if (opResultVo != null) {
                // The result map is attached on failure as well as success, so the caller still
                // receives every record's entry.
                if (opResultVo.isResult()) {
                    result = ApiResult.success("operate successfully.");
                    result.setData(opResultVo.getMap());
                } else {
                    result = ApiResult.fail("operate fail.");
                    result.setData(opResultVo.getMap());
                }
            }
        } else {
            result = ApiResult.fail("The incoming JSON data is empty.");
        }
        return result;
    }
}
