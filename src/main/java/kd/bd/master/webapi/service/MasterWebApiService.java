/*
 * Turns JSON payloads into master data records of a given entity type and saves them, either
 * creating one new record or updating loaded records by primary key. Both paths first read the
 * entity metadata to collect basedata field names with their base entity ids, date field names,
 * and the basedata fields inside each entry collection, plus the basedata fields of bd_address.
 * Each top-level JSON key is then sent to a MasterWebApiServiceHelper method chosen by key, and
 * the record goes through the platform "save" operation. A failed save throws an Exception whose
 * text joins the operation message with every error and validation message.
 */
package kd.bd.master.webapi.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.master.webapi.business.MasterWebApiServiceHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class MasterWebApiService {

	/**
	 * One helper per service instance; every JSON key is converted through it, and the metadata
	 * maps built here are passed in on each call.
	 */
	private MasterWebApiServiceHelper webApiServiceHelper = new MasterWebApiServiceHelper();

	/**
	 * 根据传入的数据创建并保存主数据，地址信息在保存成功后单独保存
	 */
	public DynamicObject createMasterData(JSONObject data, String entityName) throws Throwable {

		// Runs before any metadata or object work, so a payload missing number, name or createorg
		// fails without creating anything.
		checkRequired(data);

		DynamicObject result = BusinessDataServiceHelper.newDynamicObject(entityName);

		MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(entityName);

		DataEntityPropertyCollection propertyColl = type.getProperties();
		DynamicProperty property = null;

		// Maps a top-level basedata field name to its base entity id, as returned by
		// getBaseEntityId.
		Map<String, String> entityNameMap = new HashMap<>();// 存储表单一级字段的基础资料字段

		Set<String> dateProSet = new HashSet<>();// 存储日期类型

		// Reassigned for every entry property, so each entry collection gets its own map inside
		// entryMap.
		Map<String, String> entryEntityNameMap = null;// 存储每个分录实体的基础资料字段
		Map<String, Map<String, String>> entryMap = new HashMap<>();// 存储所有分录实体的基础资料字段

		List<DynamicObject> addressList = null;

		for (int i = 0, propertyCount = propertyColl.size(); i < propertyCount; i++) {
			property = (DynamicProperty) propertyColl.get(i);
			// A property may match several of these independent checks; each adds only to its own
			// collection.
			if (property instanceof BasedataProp) {
				// 基础资料
				entityNameMap.put(property.getName(), ((BasedataProp) property).getBaseEntityId());
			}

			if (property instanceof DateProp || property instanceof DateTimeProp) {
				// 日期类型
				dateProSet.add(property.getName());
			}

			if (property instanceof EntryProp) {
				// 分录
				DataEntityPropertyCollection propertyCollection =
						((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();

				entryEntityNameMap = new HashMap<>();
				entryMap.put(property.getName(), entryEntityNameMap);

				// An entry with no basedata fields still gets an empty map in entryMap.
				if (propertyCollection != null && propertyCollection.size() > 0) {
					for (int j = 0, entryPropertyCount = propertyCollection.size(); j < entryPropertyCount; j++) {
						if (propertyCollection.get(j) instanceof BasedataProp) {
							entryEntityNameMap.put(propertyCollection.get(j).getName(),
									((BasedataProp) propertyCollection.get(j)).getBaseEntityId());
						}
					}
				}
			}
		}
		
		// Address fields are described by bd_address's own metadata, separate from the main
		// entity, because addresses are built as separate records.
		MainEntityType addressType = (MainEntityType) EntityMetadataCache.getDataEntityType("bd_address");
		DataEntityPropertyCollection addressPropertyColl = addressType.getProperties();
		DynamicProperty addressProperty = null;

		Map<String, String> addressEntityNameMap = new HashMap<>();// 存储地址表单一级字段的基础资料字段

		for (int i = 0, addressPropertyCount = addressPropertyColl
				.size(); i < addressPropertyCount; i++) {
			addressProperty = (DynamicProperty) addressPropertyColl.get(i);
			if (addressProperty instanceof BasedataProp) {
				// 基础资料
				addressEntityNameMap.put(addressProperty.getName(),
						((BasedataProp) addressProperty).getBaseEntityId());
			}

		}

		Iterator<Entry<String, Object>> iter = data.entrySet().iterator();
		Entry<String, Object> entry = null;

		// Keys are matched exactly; any key not in the four entry names, including number, name
		// and createorg, goes to createFormData.
		while (iter.hasNext()) {
			entry = iter.next();
			if ("entry_linkman".equals(entry.getKey())) {
				// 创建联系人信息
				webApiServiceHelper.createLinkManData(result, entry);
			} else if ("entry_bank".equals(entry.getKey())) {
				// 创建银行信息
				webApiServiceHelper.createBankData(result, entityNameMap, entryMap, entry);
			} else if ("entry_groupstandard".equals(entry.getKey())) {
				// 创建集团标准信息
				webApiServiceHelper.createGroupStandData(result, entityNameMap, entryMap, entry);
			} else if ("entry_address".equals(entry.getKey())) { 
				//创建地址信息
				addressList = webApiServiceHelper.getAddressInfo(entityNameMap, entryMap, entry,
						addressEntityNameMap);
			} else {
				// 创建表单信息
				webApiServiceHelper.createFormData(result, entityNameMap, entry, dateProSet);
			}
		}

		// 触发保存操作
		OperationResult opResult = OperationServiceHelper.executeOperate("save", entityName,
				new DynamicObject[] {result}, OperateOption.create());

		// A single object is saved, so success means exactly one primary key; a null list or any
		// other count counts as failure.
		if (opResult.getSuccessPkIds() == null || opResult.getSuccessPkIds().size() != 1) {

			List<OperateErrorInfo> errors = opResult.getAllErrorInfo();

			List<ValidateResult> vas = opResult.getValidateResult().getValidateErrors();

			// Starts from the overall message, then appends the operation errors and the error
			// info of each validation result in that order, with no separator.
			StringBuilder error = new StringBuilder(opResult.getMessage());
			for (OperateErrorInfo opError : errors) {
				error.append(opError.getMessage());
			}

			for (ValidateResult va : vas) {
				for (OperateErrorInfo operr : va.getAllErrorInfo()) {
					error.append(operr.getMessage());
				}
			}
			throw new Exception(error.toString());
		}else {
			List<Object> ids = opResult.getSuccessPkIds();
			// Addresses are saved only after the main save succeeded, so a failed save leaves no
			// address records behind.
			if(addressList != null && addressList.size() > 0){
				for(DynamicObject address : addressList) {
					// The new key goes into supplierid for bd_supplier and customerid for
					// bd_customer; for other entity names no link field is set.
					if("bd_supplier".equals(entityName)) {
						address.set("supplierid", ids.get(0));
					}else if("bd_customer".equals(entityName)) {
						address.set("customerid", ids.get(0));
					}
					
				}
				// Addresses are written with SaveServiceHelper.save directly rather than through
				// the "save" operation used for the main record.
				SaveServiceHelper.save(addressList.toArray(new DynamicObject[addressList.size()]));
			}
			
		}
		// Returns the same in-memory object that was passed to the save operation.
		return result;
	}

	/**
	 * Checks all three required fields before throwing, so one message lists every missing one;
	 * for example a blank number and absent createorg give the prefix followed by both the number
	 * and the creation-organization texts.
	 */
	public static void checkRequired(JSONObject data) throws Exception {

		boolean flag = false;
		StringBuilder error = new StringBuilder();
		error.append(ResManager.loadKDString("数据：", "MasterWebapiService_0", "bd-master-webapi"));
		String number = data.getString("number");
		String name = data.getString("name");
		// createorg must be present as a nested JSON object, not just as a non-blank string.
		JSONObject createOrg = data.getJSONObject("createorg");

		if (StringUtils.isBlank(number)) {
			flag = true;
			error.append(ResManager.loadKDString("必填项编码为空；", "MasterWebapiService_1", "bd-master-webapi"));
		}

		if (StringUtils.isBlank(name)) {
			flag = true;
			error.append(ResManager.loadKDString("必填项名称为空；", "MasterWebapiService_2", "bd-master-webapi"));
		}

		if (createOrg == null) {
			flag = true;
			error.append(ResManager.loadKDString("必填项创建组织为空。", "MasterWebapiService_3", "bd-master-webapi"));
		}

		if (flag) {
			throw new Exception(error.toString());
		}
	}

	/**
	 * 按主键加载已有数据，用对应的传入数据更新后逐条保存
	 */
	public void updateMasterData(List<Long> ids, Map<Long, JSONObject> jsonDatas, String entityName)
			throws Exception {

		// A fresh object is built only to obtain the entity's DynamicObjectType, which load needs
		// to know which fields to read.
		DynamicObjectType dynamicObjectType =
				BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType();
		DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(new Long[ids.size()]),
				dynamicObjectType);
		// Empty id lists or no matches mean no work and no exception.
		if (datas != null && datas.length > 0) {

			JSONObject jsondata = null;

			for (DynamicObject dynamicObject : datas) {
				// The JSON for a record is looked up by the loaded object's primary key, so the
				// map keys must be the same Long values as the ids passed in.
				jsondata = jsonDatas.get(dynamicObject.getPkValue());

				DynamicProperty property = null;

				// Metadata collection repeats for each loaded record; entityName does not change,
				// so every pass yields the same maps.
				MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(entityName);
				DataEntityPropertyCollection propertyColl = type.getProperties();

				Map<String, String> entityNameMap = new HashMap<>();// 存储表单一级字段的基础资料字段
				// After the property loop this holds the map of the last entry property met, or
				// stays null if the entity has none; that value is what the bank, group-standard
				// and address handlers receive below.
				Map<String, String> entryEntityNameMap = null;// 存储每个分录实体的基础资料字段
				Set<String> dateProSet = new HashSet<>();// 存储日期类型
				Map<String, Map<String, String>> entryMap = new HashMap<>();// 存储所有分录实体的基础资料字段

				for (int i = 0, propertyCount = propertyColl.size(); i < propertyCount; i++) {
					property = (DynamicProperty) propertyColl.get(i);

					if (property instanceof BasedataProp) {
						// 基础资料
						entityNameMap.put(property.getName(), ((BasedataProp) property).getBaseEntityId());
					}

					if (property instanceof DateProp || property instanceof DateTimeProp) {
						// 日期类型
						dateProSet.add(property.getName());
					}

					if (property instanceof EntryProp) {
						// 分录
						DataEntityPropertyCollection propertyCollection =
								((EntryProp) property).getDynamicCollectionItemPropertyType()
										.getProperties();
						entryEntityNameMap = new HashMap<>();
						entryMap.put(property.getName(), entryEntityNameMap);

						if (propertyCollection != null && propertyCollection.size() > 0) {
							for (int j = 0, entryPropertyCount = propertyCollection
									.size(); j < entryPropertyCount; j++) {
								if (propertyCollection.get(j) instanceof BasedataProp) {
									entryEntityNameMap.put(propertyCollection.get(j).getName(),
											((BasedataProp) propertyCollection.get(j)).getBaseEntityId());
								}
							}
						}
					}
				}
				
				MainEntityType addressType = (MainEntityType) EntityMetadataCache.getDataEntityType("bd_address");
				DataEntityPropertyCollection addressPropertyColl = addressType.getProperties();
				DynamicProperty addressProperty = null;

				Map<String, String> addressEntityNameMap = new HashMap<>();// 存储地址表单一级字段的基础资料字段

				for (int i = 0, addressPropertyCount = addressPropertyColl
						.size(); i < addressPropertyCount; i++) {
					addressProperty = (DynamicProperty) addressPropertyColl.get(i);
					if (addressProperty instanceof BasedataProp) {
						// 基础资料
						addressEntityNameMap.put(addressProperty.getName(),
								((BasedataProp) addressProperty).getBaseEntityId());
					}

				}

				// Only keys present in the record's JSON are applied; fields not mentioned keep
				// their loaded values.
				Iterator<Entry<String, Object>> iter = jsondata.entrySet().iterator();
				Entry<String, Object> entry = null;

				while (iter.hasNext()) {
					entry = iter.next();
					if ("entry_linkman".equals(entry.getKey())) {
						// 更新联系人信息
						webApiServiceHelper.updateLinkManData(dynamicObject, entry);
					} else if ("entry_bank".equals(entry.getKey())) {
						// 更新银行信息
						webApiServiceHelper.updateBankData(dynamicObject, entryMap, entryEntityNameMap,
								entry);
					} else if ("entry_groupstandard".equals(entry.getKey())) {
						// 更新集团标准信息
						webApiServiceHelper.updateGroupStandData(dynamicObject, entryEntityNameMap,
								entryMap, entry);
					} else if ("entry_address".equals(entry.getKey())) {
						// 更新地址信息
						webApiServiceHelper.updateAddressInfoData(dynamicObject,
								entryEntityNameMap, entryMap, entry, entityName, addressEntityNameMap);
					}else {
						// 更新表单信息
						webApiServiceHelper.updateFormData(dynamicObject, entityNameMap, entry,
								dateProSet);
					}
				}

				// 触发保存操作
				OperationResult opResult = OperationServiceHelper.executeOperate("save", entityName,
						new DynamicObject[] {dynamicObject}, OperateOption.create());

				// One record is saved at a time, so success means exactly one saved primary key, as
				// in createMasterData.
				if (opResult.getSuccessPkIds() == null || opResult.getSuccessPkIds().size() != 1) {

					List<OperateErrorInfo> errors = opResult.getAllErrorInfo();

					List<ValidateResult> vas = opResult.getValidateResult().getValidateErrors();

					StringBuilder error = new StringBuilder(opResult.getMessage());
					for (OperateErrorInfo opError : errors) {
						error.append(opError.getMessage());
					}

					for (ValidateResult va : vas) {
						for (OperateErrorInfo operr : va.getAllErrorInfo()) {
							error.append(operr.getMessage());
						}
					}

					// The exception text is built the same way as in createMasterData.
					throw new Exception(error.toString());
				}
			}
		}
	}
}
