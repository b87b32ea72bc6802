/*
 * Removes linkman rows from the entry_linkman entry of bd_customer records. The request names
 * customers by id, each with the ids of the linkman rows to drop, and these are gathered into a
 * customer-to-row-ids map. The customers are loaded with only their id and linkman row ids.
 * Matching rows are removed from the in-memory entry collections, and the loaded customers are
 * then saved back together. doCustomService turns any exception into a failed ApiResult.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * ClassName: CustomerLinkmanDeleteApiService Function:
 * 客户联系人删除API删除插件，该接口实现删除客户联系人.
 * 
 */
public class CustomerLinkmanDeleteApiService implements IBillWebApiPlugin {

	private static Log logger = LogFactory.getLog(CustomerLinkmanDeleteApiService.class);

	@SuppressWarnings("unchecked")
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult apiResult = null;
		try {
			apiResult = executeDeleteCustomerLinkman(params);
		} catch (Exception e) {
			// The text is "java.lang.Throwable: " plus the original exception's toString, because
			// the exception is wrapped before toString is called.
			apiResult = ApiResult.fail(new Throwable(e).toString());
			logger.error("errorinfo:" + new Throwable(e));
		}
		return apiResult;
	}

	/**
	 * 
	 * executeDeleteCustomerLinkman:(执行客户联系人删除).
	 * 
	 * @param params 参数.
	 * @return apiresult.
	 */
	@SuppressWarnings("unchecked")
	private ApiResult executeDeleteCustomerLinkman(Map<String, Object> params) {
		ApiResult result = null;
		// Only the exact operation value "deletelinkman" is accepted; a missing value fails as
		// well.
		if (!"deletelinkman".equals(params.get("operation"))) {
			return ApiResult.fail("data formatting error");
		}
		String datas = JSON.toJSONString(params.get("data"));
		if (!StringUtils.isEmpty(datas)) {
			JSONArray customers = JSON.parseArray(datas);
			if (customers != null && customers.size() > 0) {// 处理删除客户联系人
				Long id = null;
				JSONObject cus = null;
				JSONObject lm = null;
				JSONArray customerLinkmans = null;
				List<Long> ids = new ArrayList<Long>(customers.size());// 客户主键List。
				Map<Long, List<Long>> map = new HashMap<Long, List<Long>>(customers.size());// 收集客户和对应of客户联系人主键关系Map。
				List<Long> entryId = null;// entry主键。
				Long entryid;// 联系人主键。
				for (Object customer : customers) {
					cus = JSON.parseObject(customer.toString());
					id = cus.getLong("id");
					customerLinkmans = JSON.parseArray(cus.getString("entry_linkman"));
					// Customers without an id, with id 0 or with no linkman items are dropped. For
					// a repeated id, the later list of row ids replaces the earlier one.
					if (id != null && id != 0 && customerLinkmans != null && customerLinkmans.size() > 0) {// 必填检验
						ids.add(id);
						entryId = new ArrayList<Long>(customerLinkmans.size());
						for (Object linkman : customerLinkmans) {// 处理客户联系人
							lm = JSON.parseObject(linkman.toString());
							entryid = lm.getLong("id");//联系人主键ID
							entryId.add(entryid);
						}
						map.put(id, entryId);
					}
				}
				// Only id and the linkman row ids are loaded, which is enough to locate the rows
				// to remove.
				DynamicObject[] customerDatas = BusinessDataServiceHelper.load("bd_customer", "id,entry_linkman.id", new QFilter[] { new QFilter("id", "in", ids) });
				if (customerDatas != null && customerDatas.length > 0) {
					int i;
					DynamicObjectCollection	entryLinkmans=null;
					for (DynamicObject customer : customerDatas) {
						entryLinkmans = customer.getDynamicObjectCollection("entry_linkman");
						if (entryLinkmans != null && entryLinkmans.size() > 0) {
							for (i = 0; i < entryLinkmans.size(); i++) {
								// Rows are matched against the ids sent for this customer.
								// Example: entries with ids [5, 6, 7] and a requested [6] leave
								// [5, 7].
								if (map.get(customer.getLong("id")).contains(entryLinkmans.get(i).getLong("id"))) {
									entryLinkmans.remove(i);
									// 删除后后续元素前移，需重新检查当前下标
									i--;
								}
							}
						}
					}
				}
				// Saving the loaded customers persists the shortened entry collections; the
				// removal above only changes the objects in memory.
				SaveServiceHelper.save(customerDatas);
				result = ApiResult.success("operate successfully.");
			}
		}
		return result;
	}

}
