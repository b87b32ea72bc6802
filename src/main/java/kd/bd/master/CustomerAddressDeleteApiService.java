/*
 * Deletes address records of the bd_address entity for the customers named in the request. The
 * data array lists customers by id, each with the address numbers to remove. These are collected
 * into a customer-to-numbers map, and all addresses of those customers are loaded in one query.
 * Only the addresses whose number appears in the owning customer's list are then deleted, in one
 * call, and doCustomService turns any exception into a failed ApiResult.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 * ClassName: CustomerAddressDeleteApiService 
 * Function:  客户地址删除API插件，该接口实现删除客户地址.
 *
 */
public class CustomerAddressDeleteApiService implements IBillWebApiPlugin {
	
	private static Log logger = LogFactory.getLog(CustomerAddressDeleteApiService.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult apiResult = null;
		try {
			apiResult = executeDeleteCustomerAddress(params);
		} catch (Exception e) {
			// The message is the text of the wrapping Throwable, so it reads "java.lang.Throwable:
			// " followed by the original exception's toString.
			apiResult = ApiResult.fail(new Throwable(e).toString());
			logger.error("errorinfo:" + new Throwable(e));
		}
		return apiResult;
	}
	
	/**
	 * 
	 * executeDeleteCustomerAddress:(执行客户地址删除). <br/>
	 *
	 * @param params 参数.
	 * @return apiresult.
	 */
	@SuppressWarnings("unchecked")
	private ApiResult executeDeleteCustomerAddress(Map<String, Object> params) {
		ApiResult result = null;
		// The operation parameter must be exactly "deleteaddress"; a missing value also fails here
		// because equals on null is false.
		if(!"deleteaddress".equals(params.get("operation"))){
			return ApiResult.fail("data formatting error");
		}
		String datas = JSON.toJSONString(params.get("data"));
		if (!StringUtils.isEmpty(datas)) {
			JSONArray customers = JSON.parseArray(datas);
			if(customers != null && customers.size() > 0) {//处理删除客户地址
				Long id = null;
				JSONObject cus = null;
				JSONObject add = null;
				List<String> ids = new ArrayList<String>(customers.size());//客户主键List。
				List<String> entryNumbers = null;//地址编码List。
				String addnumber;//地址编码。
				Map<String,List<String>> map = new HashMap<String,List<String>>(customers.size());//收集客户和对应of客户地址编码关系Map。
				for (Object customer : customers) {
					cus = JSON.parseObject(customer.toString());
					id = cus.getLong("id");
					JSONArray customerAddressDatas = JSON.parseArray(cus.getString("entry_address"));
					// Entries with no id, an id of 0 or no entry_address items are skipped without
					// error. A repeated customer id is added twice to ids, and the later entry's
					// number list replaces the earlier one in map.
					if(id!=null&&id!=0&&customerAddressDatas != null && customerAddressDatas.size() > 0){//必填检验
						ids.add(id.toString());
						entryNumbers = new ArrayList<String>(customerAddressDatas.size());
						for (Object address : customerAddressDatas) {//处理客户地址
								add = JSON.parseObject(address.toString());
								addnumber = add.getString("number");//地址编码。
								entryNumbers.add(addnumber);
							}
						map.put(id.toString(), entryNumbers);
					}
				}
				// The query returns every address of the listed customers, not just the requested
				// ones; the number check below narrows the set.
				DynamicObject[] customerAddressDatas = BusinessDataServiceHelper.load("bd_address" , "id,customerid,number", new QFilter[]{new QFilter("customerid", "in", ids)});
				if(customerAddressDatas!=null&&customerAddressDatas.length>0) {
					List<Long> pks=new ArrayList<Long>(customerAddressDatas.length);
					for (DynamicObject address : customerAddressDatas) {
						// The lookup uses the customer id as a string, matching the keys built
						// from id.toString(). Example: customer 100 asks for A1 and owns A1 and
						// A2, so only A1's id reaches pks.
						List<String> numbers = map.get(address.getString("customerid"));
						if (numbers != null && numbers.contains(address.getString("number"))) {
							pks.add(address.getLong("id"));
						}
					}
					DeleteServiceHelper.delete("bd_address", new QFilter[]{new QFilter("id", "in", pks)});
				}
				result = ApiResult.success("operate successfully.");
			}
		}
		return result;
	}

	

}
