/*
 * Turns JSON values from a web API request into platform data. Each public method takes one map
 * entry, a field key with its JSON value, and writes it onto a DynamicObject: either a header
 * field or rows of the entry_groupstandard, entry_bank or entry_linkman collections. The create
 * methods build fresh rows, while the update methods merge into what the object already holds,
 * matching linkman and bank rows by id and addresses by number. A reference is resolved the same
 * way throughout: a non-zero id wins, otherwise the number is looked up through a caller-supplied
 * key-to-entity-name map, and an unresolved reference leaves the field untouched. Only
 * updateAddressInfoData saves anything itself; the other methods change only the object they are
 * given.
 */
package kd.bd.master.webapi.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <b>主数据webApi支撑类</b><br>
 */
public class MasterWebApiServiceHelper {

	/**
	 * Appends one entry_groupstandard row per element of the JSON array in the entry's value;
	 * entityNameMap is not read here. Only JSONObject members are used, each resolved against the
	 * entity name found for that member key in entryMap's entry_groupstandard map, so plain values
	 * in an element are dropped. Rows are added without a seq.
	 */
	public void createGroupStandData(DynamicObject result,Map<String, String> entityNameMap, Map<String, Map<String, String>> entryMap,Entry<String, Object> entry) {
		// The entry's value must be non-null, since its string form is what fastjson parses.
		JSONArray groupstandards = JSON.parseArray(entry.getValue().toString());
		if (groupstandards != null && groupstandards.size() > 0) {
			JSONObject object = null;
			// The row type comes from the entry property's item type, so each new row fits the
			// collection it is added to.
			EntryProp entryProp = (EntryProp) result.getDynamicObjectType().getProperties().get("entry_groupstandard");
			DynamicObject groupstand = null;
			for (int i = 0; i < groupstandards.size(); i++) {
				object = JSONObject.parseObject(groupstandards.getString(i));
				Iterator<Entry<String, Object>> it = object.entrySet().iterator();
				Entry<String, Object> map = null;
				groupstand = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
				while (it.hasNext()) {
					map = it.next();
					if (map.getValue() instanceof JSONObject) {
						JSONObject groupInfo = JSON.parseObject(map.getValue().toString());
						Long id = groupInfo.getLong("id");
						String number = groupInfo.getString("number");
						DynamicObject obj = null;
						// Unlike the bank and form methods, the id path here loads the full record
						// from cache instead of building a bare object carrying only the id. A
						// zero or missing id skips to the number lookup.
						if (id != null && id != 0) {
							obj =  BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("entry_groupstandard").get(map.getKey()), new QFilter[]{new QFilter("id", QCP.equals, id) });
						}
						// The number fallback loads the entity named under entry_groupstandard
						// in entryMap.
						if(obj == null && !StringUtils.isBlank(number)&& !StringUtils.isEmpty(entryMap.get("entry_groupstandard").get(map.getKey()))) {
							obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("entry_groupstandard").get(map.getKey()), new QFilter[]{new QFilter("number", QCP.equals, number) });
						}
						// When neither id nor number finds a record, that member key stays unset
						// on the row.
						if (obj != null) {
							groupstand.set(map.getKey(), obj);
						}
					}
				}
				// Each row is added even when none of its members resolved, so two array elements
				// give two new rows.
				result.getDynamicObjectCollection("entry_groupstandard").add(groupstand);
			}
		}
	}

	/**
	 * Appends one entry_bank row per array element, numbered by array position. Reference members
	 * are resolved through entryMap's entry_bank map; entityNameMap is not read.
	 */
	public void createBankData(DynamicObject result,Map<String, String> entityNameMap, Map<String, Map<String, String>> entryMap,Entry<String, Object> entry) {
		JSONArray banks = JSON.parseArray(entry.getValue().toString());
		if (banks != null && banks.size() > 0) {
			JSONObject object = null;
			EntryProp entryProp = (EntryProp) result.getDynamicObjectType().getProperties().get("entry_bank");
			DynamicObject bank = null;
			for (int i = 0; i < banks.size(); i++) {
				object = JSONObject.parseObject(banks.getString(i));
				Iterator<Entry<String, Object>> it = object.entrySet().iterator();
				Entry<String, Object> map = null;
				bank = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
				bank.set("seq", i + 1);//行号
				while (it.hasNext()) {
					map = it.next();
					if (map.getValue() instanceof JSONObject) {
						JSONObject bankInfo = JSON.parseObject(map.getValue().toString());
						Long id = bankInfo.getLong("id");
						String number = bankInfo.getString("number");
						DynamicObject obj = null;
						if (id != null && id != 0) {
							// A non-zero id yields a new object of the mapped entity with only its
							// id set, with no database read. Only when the id is missing or zero
							// is the record looked up by number.
							obj = BusinessDataServiceHelper.newDynamicObject(entryMap.get("entry_bank").get(map.getKey()));
							obj.set("id", id);
						}
						if(obj == null && !StringUtils.isBlank(number)&& !StringUtils.isEmpty(entryMap.get("entry_bank").get(map.getKey()))) {
							obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("entry_bank").get(map.getKey()), new QFilter[]{new QFilter("number", QCP.equals, number) });
						}
						if (obj != null) {
							bank.set(map.getKey(), obj);
						}
					} else {
						// Non-object values are copied to the row under their own key unchanged.
						bank.set(map.getKey(), map.getValue());
					}
				}
				result.getDynamicObjectCollection("entry_bank").add(bank);
			}
		}
	}

	/**
	 * Appends one entry_linkman row per array element, with seq equal to array position plus one.
	 * Every key of the element is copied as given, so nested objects are stored as they come
	 * rather than resolved as references.
	 */
	public void createLinkManData(DynamicObject result, Entry<String, Object> entry) {
		JSONArray linkmans = JSON.parseArray(entry.getValue().toString());
		if (linkmans != null && linkmans.size() > 0) {
			JSONObject object = null;
			EntryProp entryProp = (EntryProp) result.getDynamicObjectType().getProperties().get("entry_linkman");
			DynamicObject linkMan = null;
			for (int i = 0; i < linkmans.size(); i++) {
				object = JSONObject.parseObject(linkmans.getString(i));
				Iterator<Entry<String, Object>> it = object.entrySet().iterator();
				Entry<String, Object> map = null;
				linkMan = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
				linkMan.set("seq", i + 1);
				while (it.hasNext()) {
					map = it.next();
					linkMan.set(map.getKey(), map.getValue());
				}
				result.getDynamicObjectCollection("entry_linkman").add(linkMan);
			}
		}
	}

	/**
	 * Sets one header field on result from the entry. A JSONObject value is a reference resolved
	 * through entityNameMap by the entry's key, a key listed in dateProSet is parsed as a date,
	 * and anything else is stored as given.
	 */
	public void createFormData(DynamicObject result, Map<String, String> entityNameMap,Entry<String, Object> entry,Set<String> dateProSet) throws Throwable {
		if (entry.getValue() instanceof JSONObject) {
			JSONObject object = JSON.parseObject(entry.getValue().toString());
			Long id = object.getLong("id");
			String number = object.getString("number");
			DynamicObject obj = null;
			if (id != null && id != 0) {
				obj = BusinessDataServiceHelper.newDynamicObject(entityNameMap.get(entry.getKey()));
				obj.set("id", id);
			}
			if(obj == null && !StringUtils.isBlank(number)&& !StringUtils.isEmpty(entityNameMap.get(entry.getKey()))) {
				obj = BusinessDataServiceHelper.loadSingleFromCache(entityNameMap.get(entry.getKey()), new QFilter[]{new QFilter("number", QCP.equals, number) });
			}
			if (obj != null) {
				result.set(entry.getKey(), obj);//对象
			}
		}else if(dateProSet.contains(entry.getKey()) && entry.getValue() != null){
			// The text must match the pattern exactly, with hours, minutes and seconds, or parse
			// throws ParseException to the caller. A new formatter is made on each call because
			// SimpleDateFormat is not thread-safe and must not be shared.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			result.set(entry.getKey(), sdf.parse(String.valueOf(entry.getValue())));
		} else {
			result.set(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Builds unsaved bd_address objects, one per array element, and returns them. It returns null
	 * rather than an empty list when the array is absent or empty, so callers must check for null.
	 * Reference members are resolved through addressEntityNameMap; entityNameMap and entryMap are
	 * not read.
	 */
	public List<DynamicObject> getAddressInfo(Map<String, String> entityNameMap,Map<String, Map<String, String>> entryMap,Entry<String, Object> entry, Map<String, String> addressEntityNameMap) {
		JSONArray addressList = JSON.parseArray(entry.getValue().toString());
		List<DynamicObject> result = null;
		if (addressList != null && addressList.size() > 0) {
			result = new ArrayList<DynamicObject>(addressList.size());
			DynamicObject address = null;
			Entry<String, Object> map = null;
			JSONObject object = null;
			for(int i=0;i < addressList.size();i++){
				address = BusinessDataServiceHelper.newDynamicObject("bd_address");
				object = JSONObject.parseObject(addressList.getString(i));
				Iterator<Entry<String, Object>> it = object.entrySet().iterator();
				while (it.hasNext()) {
					map = it.next();
					if (map.getValue() instanceof JSONObject) {
						JSONObject data = JSON.parseObject(map.getValue().toString());
						Long id = data.getLong("id");
						String number = data.getString("number");
						DynamicObject obj = null;
						// Here the id path also requires a mapped entity name, so a member key
						// with no entry in addressEntityNameMap is skipped even if it carries an
						// id.
						if (id != null && id != 0 && !StringUtils.isEmpty(addressEntityNameMap.get(map.getKey()))) {
							obj =  BusinessDataServiceHelper.newDynamicObject(addressEntityNameMap.get(map.getKey()));
							obj.set("id", id);
						}
						if(obj == null && !StringUtils.isBlank(number)&& !StringUtils.isEmpty(addressEntityNameMap.get(map.getKey()))) {
							obj = BusinessDataServiceHelper.loadSingleFromCache(addressEntityNameMap.get(map.getKey()), new QFilter[]{new QFilter("number", QCP.equals, number) });
						}
						if (obj != null) {
							address.set(map.getKey(), obj);
						}
					} else {
						address.set(map.getKey(), map.getValue());
					}
				}
				result.add(address);
			}
		}
		return result;
	}

	/**
	 * Takes the same three branches as createFormData, but for a reference field it first compares
	 * against the value already held, so an unchanged reference is not replaced.
	 */
	public void updateFormData(DynamicObject result, Map<String, String> entityNameMap, Entry<String, Object> entry,Set<String> dateProSet) throws ParseException {
		if (entry.getValue() instanceof JSONObject) {
			JSONObject object = JSON.parseObject(entry.getValue().toString());
			// A missing id becomes 0, so an object carrying only a number is compared as id 0
			// against the old value.
			Long id = object.getLong("id") == null ? 0l : object.getLong("id");
			String number = object.getString("number");
			DynamicObject oldData = result.getDynamicObject(entry.getKey());
			DynamicObject obj = null;
			// Only a field that already holds the same reference is left as it is; an empty field
			// gets the reference built below, as when creating.
			if(oldData != null){
				Long oldPk = oldData.getLong("id");
				// Example: if the field holds id 5 and the JSON gives id 5, the method returns.
				// JSON id 7 replaces it with a new object carrying id 7. JSON with only a number,
				// against old id 5, goes on to the number lookup.
				if(oldPk.equals(id)){
					//如果相同不做处理
					return;
				}
			}
			if (id != null && id != 0) {
				obj = BusinessDataServiceHelper.newDynamicObject(entityNameMap.get(entry.getKey()));
				obj.set("id", id);
			}
			if(obj == null && !StringUtils.isBlank(number)&& !StringUtils.isEmpty(entityNameMap.get(entry.getKey()))) {
				obj = BusinessDataServiceHelper.loadSingleFromCache(entityNameMap.get(entry.getKey()), new QFilter[]{new QFilter("number", QCP.equals, number) });
			}
			// If the number lookup finds nothing, the old reference stays in place.
			if (obj != null) {
				result.set(entry.getKey(), obj);//对象
			}
		}else if(dateProSet.contains(entry.getKey()) && entry.getValue() != null){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			result.set(entry.getKey(), sdf.parse(String.valueOf(entry.getValue())));
		} else {
			result.set(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 更新联系人分录数据
	 */
	public void updateLinkManData(DynamicObject dynamicObject, Entry<String, Object> entry) {
		// Merges entry_linkman rows. Elements with a non-zero id update the existing row of the
		// same id, and the rest are appended as new rows. Updates are gathered in updateMap first
		// and applied after the loop; if an id appears twice, the later element wins.
		DynamicObjectCollection linkmanDyns = dynamicObject.getDynamicObjectCollection("entry_linkman");
		JSONArray linkmans = JSON.parseArray(entry.getValue().toString());
		Map<String, JSONObject> updateMap = new HashMap<String, JSONObject>();
		if (linkmans != null && linkmans.size() > 0) {
			JSONObject object = null;
			EntryProp entryProp = (EntryProp) dynamicObject.getDynamicObjectType().getProperties().get("entry_linkman");
			DynamicObject linkMan = null;
			// num starts at the count of rows already present and grows with each append, so it
			// always gives the next seq.
			int num = linkmanDyns.size();
			for (int i = 0; i < linkmans.size(); i++) {
				object = JSONObject.parseObject(linkmans.getString(i));
				String id = object.getString("id");
				// A non-numeric id makes Long.parseLong throw NumberFormatException. An id of "0",
				// or no id at all, counts as a new row.
				if(!StringUtils.isEmpty(id) && Long.parseLong(id) != 0){//操作修改分录数据
					updateMap.put(id, object);
					continue;
				}else{//操作新增分录数据
					Iterator<Entry<String, Object>> it = object.entrySet().iterator();
					Entry<String, Object> map = null;
					linkMan = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
					// New rows are numbered after the existing rows. With three existing rows, two
					// new ones get seq 4 and 5.
					linkMan.set("seq", num + 1);
					num++;
					while (it.hasNext()) {
						map = it.next();
						linkMan.set(map.getKey(), map.getValue());
					}
					dynamicObject.getDynamicObjectCollection("entry_linkman").add(linkMan);
				}
			}
		}
		// An existing row whose id is not in updateMap is left unchanged. An update id that
		// matches no existing row is ignored, not added.
		if(linkmanDyns != null && linkmanDyns.size() > 0){
			JSONObject linkmanObject = null;
			for(DynamicObject linkman : linkmanDyns){
				linkmanObject = updateMap.get(linkman.getString("id"));
				if(linkmanObject != null){
					Iterator<Entry<String, Object>> it = linkmanObject.entrySet().iterator();
					Entry<String, Object> map = null;
					while (it.hasNext()) {
						map = it.next();
						// Every key of the update object is copied, including id, and nested
						// objects are stored as given, not resolved.
						linkman.set(map.getKey(), map.getValue());
					}
				}
			}
		}
	}

	/**
	 * 更新银行分录信息
	 */
	public void updateBankData(DynamicObject dynamicObject, Map<String, Map<String, String>> entryMap,Map<String, String> entryEntityNameMap, Entry<String, Object> entry) {
		// Uses the same add-or-update split as updateLinkManData, here for entry_bank. Only
		// updated rows resolve JSONObject members to references; appended rows copy every value as
		// given. entryEntityNameMap is not read.
		DynamicObjectCollection bankDyns = dynamicObject.getDynamicObjectCollection("entry_bank");
		JSONArray banks = JSON.parseArray(entry.getValue().toString());
		Map<String, JSONObject> updateMap = new HashMap<String, JSONObject>();
		if (banks != null && banks.size() > 0) {
			JSONObject object = null;
			EntryProp entryProp = (EntryProp) dynamicObject.getDynamicObjectType().getProperties().get("entry_bank");
			DynamicObject bank = null;
			int num = bankDyns.size();
			for (int i = 0; i < banks.size(); i++) {
				object = JSONObject.parseObject(banks.getString(i));
				String id = object.getString("id");
				// A non-zero id marks an update, as for linkmen. Rows without one are appended
				// with seq after the existing rows.
				if(!StringUtils.isEmpty(id) && Long.parseLong(id) != 0){//操作修改分录数据
					updateMap.put(id, object);
					continue;
				}else{//操作新增分录数据
					Iterator<Entry<String, Object>> it = object.entrySet().iterator();
					Entry<String, Object> map = null;
					bank = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
					bank.set("seq", num + 1);//行号
					num++;
					while (it.hasNext()) {
						map = it.next();
						bank.set(map.getKey(), map.getValue());
					}
					dynamicObject.getDynamicObjectCollection("entry_bank").add(bank);
				}
			}
		}
		if(bankDyns != null && bankDyns.size() > 0){
			JSONObject bankObject = null;
			for(DynamicObject bank : bankDyns){
				bankObject = updateMap.get(bank.getString("id"));
				if(bankObject != null){
					Iterator<Entry<String, Object>> it = bankObject.entrySet().iterator();
					Entry<String, Object> map = null;
					while (it.hasNext()) {
						map = it.next();
						// Reference resolution for updated rows follows createBankData: a non-zero
						// id yields a bare object with that id, otherwise a lookup by number
						// through entryMap's entry_bank map. An unresolved reference leaves the
						// field as it was.
						if (map.getValue() instanceof JSONObject) {
							JSONObject bankInfo = JSON.parseObject(map.getValue().toString());
							Long id = bankInfo.getLong("id");
							String number = bankInfo.getString("number");
							DynamicObject obj = null;
							if (id != null && id != 0) {
								obj = BusinessDataServiceHelper.newDynamicObject(entryMap.get("entry_bank").get(map.getKey()));
								obj.set("id", id);
							}
							if(obj == null && !StringUtils.isBlank(number)&& !StringUtils.isEmpty(entryMap.get("entry_bank").get(map.getKey()))) {
								obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("entry_bank").get(map.getKey()), new QFilter[]{new QFilter("number", QCP.equals, number) });
							}
							if (obj != null) {
								bank.set(map.getKey(), obj);
							}
						} else {
							bank.set(map.getKey(), map.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * 更新分组标准分录
	 */
	public void updateGroupStandData(DynamicObject dynamicObject,Map<String, String> entityNameMap, Map<String, Map<String, String>> entryMap,Entry<String, Object> entry) {
		// Existing rows are neither read nor removed; each array element becomes an additional
		// entry_groupstandard row. entityNameMap is not read.
		JSONArray groupstandards = JSON.parseArray(entry.getValue().toString());
		if (groupstandards != null && groupstandards.size() > 0) {
			JSONObject object = null;
			EntryProp entryProp = (EntryProp) dynamicObject.getDynamicObjectType().getProperties().get("entry_groupstandard");
			DynamicObject groupstand = null;
			for (int i = 0; i < groupstandards.size(); i++) {
				object = JSONObject.parseObject(groupstandards.getString(i));
				Iterator<Entry<String, Object>> it = object.entrySet().iterator();
				Entry<String, Object> map = null;
				groupstand = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
				while (it.hasNext()) {
					map = it.next();
					if (map.getValue() instanceof JSONObject) {
						JSONObject groupInfo = JSON.parseObject(map.getValue().toString());
						Long id = groupInfo.getLong("id");
						String number = groupInfo.getString("number");
						DynamicObject obj = null;
						if (id != null && id != 0) {
							// Unlike createGroupStandData, a non-zero id gives a bare object with
							// only the id set instead of a record loaded from cache.
							obj = BusinessDataServiceHelper.newDynamicObject(entryMap.get("entry_groupstandard").get(map.getKey()));
							obj.set("id", id);
						}
						if(obj == null && !StringUtils.isBlank(number)&& !StringUtils.isEmpty(entryMap.get("entry_groupstandard").get(map.getKey()))) {
							obj = BusinessDataServiceHelper.loadSingleFromCache(entryMap.get("entry_groupstandard").get(map.getKey()), new QFilter[]{new QFilter("number", QCP.equals, number) });
						}
						if (obj != null) {
							groupstand.set(map.getKey(), obj);
						}
					}
				}
				dynamicObject.getDynamicObjectCollection("entry_groupstandard").add(groupstand);
			}
		}
	}

	/**
	 * 更新地址分录
	 */
	public void updateAddressInfoData(DynamicObject dynamicObject,Map<String, String> entryEntityNameMap, Map<String, Map<String, String>> entryMap,Entry<String, Object> entry, String entityName, Map<String, String> addressEntityNameMap) {
		// Writes addresses straight to the bd_address entity rather than to a collection on
		// dynamicObject, and saves them through the platform's save operation. entryEntityNameMap
		// and entryMap are not read.
		JSONArray addressList = JSON.parseArray(entry.getValue().toString());
		List<String> numbers = new ArrayList<String>();
		if (addressList != null && addressList.size() > 0) {
			JSONObject object = null;
			List<JSONObject> addJsonObjs = new ArrayList<JSONObject>(addressList.size());
			for(int i=0;i< addressList.size();i++){
				object = JSONObject.parseObject(addressList.getString(i));
				// Numbers are taken from the number key of each element, and these drive the match
				// against existing addresses.
				numbers.add(object.getString("number"));
				addJsonObjs.add(object);
			}
			//按编码加载已有地址，与传来的数据对比，编码一致为修改，反之为新增
			String selectProperties = "id,number,name,linkman,phone,addemail,timezone,enable,status,"
					+"invalid,default,detailaddress,admindivision,issupplieradd,supplierid,iscustomeradd,customerid";
			// Loads only the existing addresses whose number is among those sent and, for a
			// supplier or customer, whose owner id equals dynamicObject's id. An address with the
			// same number under another owner is therefore treated as new.
			QFilter qf1 = new QFilter("number","in",numbers);//把传来的数据对应的地址查询出来
			QFilter qf2 = null;
			if("bd_supplier".equals(entityName)){
				qf2 = new QFilter("supplierid","=",dynamicObject.getString("id"));//加载供应商下的所有地址信息
			}else if("bd_customer".equals(entityName)){
				qf2 = new QFilter("customerid","=",dynamicObject.getString("id"));//加载客户下的所有地址信息
			}
			DynamicObject[] existDatas = BusinessDataServiceHelper.load("bd_address", selectProperties, new QFilter[]{qf1,qf2});
			List<DynamicObject> datas = dealAddress(addJsonObjs,existDatas,dynamicObject,addressEntityNameMap);
			if(datas != null && datas.size() > 0){
				// Addresses to update and addresses to create go together in one save call.
				// Nothing is saved when dealAddress returns no objects.
				OperationServiceHelper.executeOperate("save", "bd_address", datas.toArray(new DynamicObject[datas.size()]), null);
			}
		}
	}

	/**
	 * Returns one object per JSON element, in input order. Each is either the loaded address with
	 * the same number, updated in place, or a new bd_address tied to the owner.
	 */
	private List<DynamicObject> dealAddress(List<JSONObject> addJsonObjs,DynamicObject[] existDatas, DynamicObject object, Map<String, String> addressEntityNameMap) {
		List<DynamicObject> datas = new ArrayList<DynamicObject>(addJsonObjs.size());
		//拿到所有的数据之后进行一个编码跟对象的map转换
		Map<String, DynamicObject> map = new HashMap<String, DynamicObject>();
		if(existDatas != null && existDatas.length > 0){
			for( DynamicObject add : existDatas){
				// If two loaded addresses share a number, the later one in the array wins.
				map.put(add.getString("number"), add);
			}
		}
		for(JSONObject address : addJsonObjs){
			// Matching uses the number key, while a new address takes its number from addnumber.
			// An element therefore needs number to match an existing address and addnumber to
			// create one. For example, an element whose number is A1 updates the loaded A1;
			// otherwise the add-prefixed keys such as addname, addphone and addfulladdress fill
			// the new record.
			if(map != null && map.size() > 0 && map.get(address.getString("number")) != null){//根据编码进行一个新增还是修改操作的区分
				DynamicObject existAdd = map.get(address.getString("number"));
				//修改地址
				existAdd.getLocaleString("name").setLocaleValue(address.getString("name"));
				existAdd.getLocaleString("phone").setLocaleValue(address.getString("phone"));
				existAdd.set("linkman",address.getString("linkman"));
				existAdd.set("addemail",address.getString("addemail"));
				existAdd.set("invalid",address.get("invalid"));
				existAdd.set("default",address.get("default"));
				// An empty detail address is stored as a single space rather than as empty text.
				existAdd.getLocaleString("detailaddress").setLocaleValue(StringUtils.isEmpty(address.getString("detailaddress")) ? " " : address.getString("detailaddress"));
				existAdd.set("timezone", this.queryData(address, "timezone", addressEntityNameMap));
				// A missing administrative division is stored as 0.
				existAdd.set("admindivision",address.get("admindivision") == null ? 0 : address.get("admindivision"));//区域
				datas.add(existAdd);
			}else{
				//新增地址
				DynamicObject addressDyn = BusinessDataServiceHelper.newDynamicObject("bd_address");
				// The owner type is read from the entity name of the object. A name containing
				// bd_supplier or bd_customer sets the matching owner id and flag; for any other
				// entity the new address gets no owner.
				if(object.getDataEntityType().getName().contains("bd_supplier")){
					addressDyn.set("supplierid", String.valueOf(object.getPkValue()));
					addressDyn.set("issupplieradd",true);
				}else if(object.getDataEntityType().getName().contains("bd_customer")){
					addressDyn.set("customerid", String.valueOf(object.getPkValue()));
					addressDyn.set("iscustomeradd",true);
				}
				addressDyn.set("number",address.get("addnumber"));
				addressDyn.set("name",new LocaleString(address.getString("addname")));
				addressDyn.set("phone",new LocaleString(address.getString("addphone")));
				addressDyn.set("linkman",address.get("addlinkman"));
				addressDyn.set("addemail",address.get("addemail"));
				addressDyn.set("invalid",address.get("addinvalid"));
				addressDyn.set("default",address.get("default"));
				addressDyn.set("detailaddress", new LocaleString(address.getString("addfulladdress")));
				addressDyn.set("timezone", this.queryData(address, "timezone", addressEntityNameMap));
				addressDyn.set("admindivision",address.get("addadmindivision") == null ? 0 : address.get("addadmindivision"));//区域
				datas.add(addressDyn);
			}
		}
		return datas;
	}

	/**
	 * Resolves the JSON object stored under key in an address element to a reference. A non-zero
	 * id gives a bare object of the entity mapped for key, otherwise the record is looked up by
	 * number. Returns null when the value parses to no object or when neither id nor number
	 * resolves.
	 */
	private DynamicObject queryData(JSONObject address, String key, Map<String, String> addressEntityNameMap) {
		DynamicObject obj = null;
		JSONObject jsonObject = JSON.parseObject(address.getString(key));
	    if (jsonObject != null) {
			Long id = jsonObject.getLong("id");
			String number = jsonObject.getString("number");
			if (id != null && id != 0 && jsonObject != null) {
				obj =  BusinessDataServiceHelper.newDynamicObject(addressEntityNameMap.get(key));
				obj.set("id", id);
			}
			if(obj == null && !StringUtils.isBlank(number)&& jsonObject != null) {
				obj = BusinessDataServiceHelper.loadSingleFromCache(addressEntityNameMap.get(key), new QFilter[]{new QFilter("number", QCP.equals, number) });
			}
		}
		return obj;
	}

}
