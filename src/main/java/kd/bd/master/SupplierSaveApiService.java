/*
 * Web API plugin that saves suppliers on the bd_supplier form through MasterWebApiService. Records
 * with a non-zero id are collected and updated in one batch after the loop. Records with a null or
 * zero id are created immediately inside the loop, one call per record. Any Throwable becomes a
 * failed ApiResult holding the exception text.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.webapi.service.MasterWebApiService;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 供应商保存接口
 */
public class SupplierSaveApiService implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(SupplierSaveApiService.class);

    private MasterWebApiService apiService = new MasterWebApiService();

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult apiResult = null;
        try {
            apiResult = executeSupplierInfo(params);

        } catch (Throwable e) {
            apiResult = ApiResult.fail(e.toString());
            logger.error("supplierSaveApiService errorinfo:" + e);
        }
        return apiResult;

    }

    private ApiResult executeSupplierInfo(Map<String, Object> params) throws Throwable {

        ApiResult result = null;
        String datas = params.get("data") == null ? null : JSON.toJSONString(params.get("data"));
        if (!StringUtils.isEmpty(datas)) {
            JSONArray suppliers = JSON.parseArray(datas);
            if (suppliers != null && suppliers.size() > 0) {
                List<Long> ids = new ArrayList<>(suppliers.size());
                Map<Long, JSONObject> jsonDatas = new HashMap<>(suppliers.size());
                for (Object supplier : suppliers) {
                    JSONObject sup = JSON.parseObject(supplier.toString());
                    Long id = sup.getLong("id");
                    // Creates therefore happen before the batch update, and a throw partway
                    // through the loop leaves the creates already made in place as far as this
                    // code goes, with no update run.
                    if (id != null && id != 0) {
                        //first saved into the collection. them batch processed.
                        ids.add(id);
                        // A repeated id keeps both copies in ids, but jsonDatas holds only the
                        // later record.
                        jsonDatas.put(id, sup);
                    } else {
                        //new record, created one by one
                        apiService.createMasterData(sup, "bd_supplier");
                    }
                }
                if (ids.size() > 0) {
                    apiService.updateMasterData(ids, jsonDatas, "bd_supplier");
                }
                // Success is reported whenever no exception escapes, whatever the create and
                // update calls returned. With an empty list, result stays null and null is
                // returned.
                result = ApiResult.success("operate successfully.");
            }
        } else {
            // Reached only when data is absent, since a value that is present serialises to a
            // non-empty JSON string.
            result = ApiResult.fail("The incoming JSON data is empty.");
        }
        return result;
    }

}
