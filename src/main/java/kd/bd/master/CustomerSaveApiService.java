/*
 * Creates or updates bd_customer records from a JSON array in the data parameter. Items without a
 * usable id are created one at a time through MasterWebApiService as they are read. Items with an
 * id are gathered and updated in a single call afterwards, so all creations in a request happen
 * before any update.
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
 * ClassName: CustomerSaveApiService
 * Function:  实现接口IBillWebApiPlugin，基础资料客户保存插件类.
 */
public class CustomerSaveApiService implements IBillWebApiPlugin {

	private static Log logger = LogFactory.getLog(CustomerSaveApiService.class);

	//通用服务类。
	private MasterWebApiService apiService = new MasterWebApiService();

	@SuppressWarnings("unchecked")
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult apiResult = null;
		try {
			apiResult = executeCustomerInfo(params);
		} catch (Throwable e) {
			// Catching Throwable turns errors as well as exceptions into a failed result.
			apiResult = ApiResult.fail(e.toString());
			logger.error("customerSaveApiService errorinfo:" + e);
		}
		return apiResult;
	}


	/**
	 * executeCustomerInfo:(执行客户信息维护).
	 * @param params 参数.
	 * @return apiresult.
	 * @throws Throwable 往上抛.
	 */
	@SuppressWarnings("unchecked")
	private ApiResult executeCustomerInfo(Map<String, Object> params) throws Throwable {
		ApiResult result = null;
		String datas = params.get("data") == null ? null : JSON.toJSONString(params.get("data"));
		if (!StringUtils.isEmpty(datas)) {
			JSONArray customers = JSON.parseArray(datas);
			if (customers != null && customers.size() > 0) {
				List<Long> ids = new ArrayList<Long>(customers.size());
				Long id = null;
				JSONObject cus = null;
				Map<Long, JSONObject> jsonDatas = new HashMap<Long, JSONObject>(customers.size());
				for (Object customer : customers) {
					cus = JSON.parseObject(customer.toString());
					id = cus.getLong("id");
					// An id of null or 0 marks a new record. A repeated id is added twice to ids,
					// while jsonDatas keeps only the last item for it.
					if (id != null && id != 0L) {
						ids.add(id);
						jsonDatas.put(id, cus);
					} else {
						apiService.createMasterData(cus, "bd_customer");
					}
				}
				if (ids.size() > 0) {
					apiService.updateMasterData(ids, jsonDatas, "bd_customer");
				}
				result = ApiResult.success("operate successfully.");
			}
		} else {
			// Only a missing or empty data value gets this message; a data array with no items
			// leaves result null.
			result = ApiResult.fail("The incoming JSON data is empty.");
		}
		return result;
	}
}
