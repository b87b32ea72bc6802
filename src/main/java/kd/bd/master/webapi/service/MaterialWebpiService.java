/*
 * Turns JSON records from a web API into material master data objects, saves them through the
 * platform's save operation and returns a result for each record. createMasterData and
 * updateMasterData follow one flow. analysePropertyData reads the entity metadata into three
 * lookups: basedata fields, date fields and basedata columns of each entry. Each JSON key is then
 * routed to a helper setter: header fields go to setFormData, and the three entry keys each go to
 * their own setter. Records without a createorg are kept out of the save and reported in an error
 * map. initMaterialBizInfoByMaterial builds and saves one business-info record per material, and
 * the two status helpers fill status and enable in the JSON before it is applied.
 */
package kd.bd.master.webapi.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.EnableEnum;
import kd.bd.master.enums.StatusEnum;
import kd.bd.master.util.ErrorInfoConverUtil;
import kd.bd.master.vo.OpResultVo;
import kd.bd.master.vo.OperationApiVo;
import kd.bd.master.webapi.business.MaterialWebApiServiceHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

public class MaterialWebpiService {
	private static Log logger = LogFactory.getLog(MaterialWebpiService.class);// 日志初始化
	/**
	 * Copies JSON entries into DynamicObject fields; one instance serves both the create and the
	 * update path.
	 */
	private MaterialWebApiServiceHelper webApiServiceHelper = new MaterialWebApiServiceHelper();

	 /**
     * 物料库存单位
     */
    private static final String INVENTORY_UNIT = "inventoryunit";
    /**
     * 物料采购单位
     */
    private static final String PURCHASE_UNIT = "purchaseunit";
    /**
     * 物料销售单位
     */
    private static final String SALES_UNIT = "salesunit";
    /**
     * 物料生产单位
     */
    private static final String MFT_UNIT = "mftunit";
    
    /**
     * 物料属性
     */
    private static final String MATERIAL_ATTR = "materialattr";
    
    /**
     * 物料属性缺省值
     */
    private static final String MATERIAL_ATTR_DEFAULTVAL = "10030";
    
    /**
     * BOM版本规则
     */
    private static final String BOM_VERSION_RULE = "bomversionrule";

    /**
     * BOM版本规则缺省值
     */
    private static final Long BOM_VERSION_RULE_DEFAULTVAL = 780605109909666816L;

	/** 设置创建/修改 所需的 status 和 enable 值
	 * @param data
	 */
	public void setRequiredParameterValue(JSONObject data) {

		// Only missing or empty values are filled, so caller-supplied status and enable are kept;
		// forceSetStatusAndEnable overwrites both instead.
		String status = data.getString("status");
		String enable = data.getString("enable");
		if (StringUtils.isEmpty(status)) {
			data.put("status", StatusEnum.SAVE.getCode());
		}
		if (StringUtils.isEmpty(enable)) {
			data.put("enable", EnableEnum.ENABLE.getCode());
		}
	}

	/** 创建
	 * @param newDatas
	 * @return
	 */
	public OpResultVo createMasterData(List<JSONObject> newDatas, String entityName) throws Throwable {
		// Keyed by the generated id as a string; gets a success entry for each record that passes
		// the createorg check.
		Map<String, OperationApiVo> resultMap = new HashMap<String,OperationApiVo>(newDatas.size());// 接口返回值
		
		// 要保存的动态对象集合
		DynamicObject material = null;
		List<DynamicObject> materialObjs = new ArrayList<DynamicObject>(newDatas.size());// 动态对象集合，用于保存/提交

		// Ids are reserved in one batch sized to the input, so record i receives ids[i] before any
		// of its fields are set.
		long[] ids = DB.genLongIds("T_BD_MATERIAL", newDatas.size());// 批量获取id
		// Stays null until the first record without a createorg, which lets the save branch tell
		// whether any record was rejected.
		Map<String, OperationApiVo> errorMap = null;
		for(int i = 0; i < newDatas.size(); i++){
			// The object type comes from entityName, but the save below always targets
			// bd_material.
			material = BusinessDataServiceHelper.newDynamicObject(entityName);// 物料
			material.set("id",ids[i]);
			
    		// Rebuilt for each record from the same entityName metadata; analysePropertyData fills
    		// all three collections.
    		Map<String,String> entityNameMap = new HashMap<>();//基础资料映射集合
    		Set<String> dateProSet = new HashSet<>();
    		Map<String,Map<String,String>> entryMap = new HashMap<>();
    		analysePropertyData(entityName, entityNameMap, dateProSet,entryMap);//分析动态对象的属性
    		Iterator<Map.Entry<String, Object>> iter = newDatas.get(i).entrySet().iterator();
    		Map.Entry<String, Object> entry = null;
    		while(iter.hasNext()){
    			entry = iter.next();
    			// Any key other than the three entry keys is a header field and goes to
    			// setFormData with the basedata and date lookups; each entry key goes to its own
    			// setter with entryMap.
    			if(!"auxptyentry".equals(entry.getKey()) && !"entryentity".equals(entry.getKey()) && !"entry_groupstandard".equals(entry.getKey())) {
    				
    				webApiServiceHelper.setFormData(material, entityNameMap, entry, dateProSet);
					
				}else if("auxptyentry".equals(entry.getKey())) {
					
					// The create path uses setEntryAuxptyentryData here, while the update path
					// uses updateEntryAuxptyentryData for the same key.
					webApiServiceHelper.setEntryAuxptyentryData(material, entryMap, entry);
					
    			}else if("entryentity".equals(entry.getKey())) {
    				
    				webApiServiceHelper.setEntryentityData(material, entryMap, entry);
					
    			}else if("entry_groupstandard".equals(entry.getKey())) {
    				
    				webApiServiceHelper.setGroupStandData(material, entryMap, entry);
					
    			}
    			
    		}
    		
    		// createorg is read after all fields are applied, so on creation it must come from the
    		// JSON; without it the record is not saved and gets a failure entry instead.
    		DynamicObject createorg = material.getDynamicObject("createorg");
    		if(createorg != null){
    			resultMap.put(String.valueOf(ids[i]), new OperationApiVo(String.valueOf(ids[i]),material.getString("number"),"","true"));
    			materialObjs.add(material);
    		}else{
    			if(errorMap == null){
    				errorMap = new HashMap<>();
    			}
    			// Uses the id set above in string form, so error keys match the keys used in
    			// resultMap.
    			errorMap.put(material.getString("id"), new OperationApiVo(material.getString("id"),material.getString("number"),"createOrg as required, not allowed to be empty.","false"));
    		}
		}
		
/*************************************** 执行保存 *******************************************/
		
		if(materialObjs.size() > 0){
			OperateOption saveOption = OperateOption.create();
			// One save call covers every accepted record at once.
			OperationResult result = OperationServiceHelper.executeOperate("save",
					"bd_material", materialObjs.toArray(new DynamicObject[materialObjs.size()]), saveOption);
			
			//处理保存失败结果信息
			if(!result.isSuccess() || errorMap != null){
				if(errorMap == null){
					errorMap = new HashMap<>();
				}
				
				// Adds the save result's errors to errorMap alongside any createorg rejections.
				ErrorInfoConverUtil.billPKErrorMapping(errorMap,result);
				// Partial success still sets the flag to true. For example, with three records
				// where one lacks a createorg and the other two save, the result is true with
				// errorMap holding the rejected record.
				if(result.getSuccessPkIds().size()>0){
					return new OpResultVo(true, errorMap);
				}else{
					return new OpResultVo(false, errorMap);
				}
			}
			
			for(Object id : result.getSuccessPkIds()){
				String key = id.toString();
				if(!resultMap.containsKey(key)){
					resultMap.remove(key);
				}
			}
		} else {// 如果没有可支持的数据，直接返回
			// Every record was rejected for a missing createorg, so only errors come back, with a
			// false flag. With an empty input list errorMap stays null, and the method falls
			// through to a true result with an empty resultMap.
			if (errorMap != null) {
				return new OpResultVo(false, errorMap);
			}
		}
		
		// Reached when all accepted records saved with no rejections, or when the input was empty.
		return new OpResultVo(true, resultMap);
	}

	/**
	 * 修改 updateMasterData
	 * @param jsonDatas 传入的json数据
	 * @param ids 查询的主数据id
	 * @return 修改结果的返回值
	 * @throws Throwable 操作异常
	 */
	public OpResultVo updateMasterData(List<Long> ids, Map<Long,JSONObject> jsonDatas,String entityName) throws Throwable {
		// Stays null unless the load finds rows; the branch for no rows returns before it is used.
		Map<String,OperationApiVo> resultMap = null;
		
// 根据id查询数据，不存在则需要返回错误
		DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType();
		// Loads the existing rows by id; ids with no row are absent from datas, so their JSON is
		// never applied and they get no result entry.
		DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(new Long[ids.size()]), dynamicObjectType);
		
		if(datas != null && datas.length > 0){
			
			JSONObject jsondata = null;
			resultMap = new HashMap<String,OperationApiVo>(datas.length);
			
			// 要保存的动态对象集合
			List<DynamicObject> materialObjs = new ArrayList<DynamicObject>(datas.length);// 动态对象集合，用于保存/提交
			Map<String,OperationApiVo> errorMap = null;// 错误信息集合
			
			for(DynamicObject material :datas){
				// The JSON is looked up by the loaded object's primary key, so jsonDatas must be
				// keyed by the same Long ids.
				jsondata = jsonDatas.get(material.getPkValue());
				
    			Map<String,String> entityNameMap = new HashMap<>();//基础资料映射集合

        		Set<String> dateProSet = new HashSet<>();
        		Map<String,Map<String,String>> entryMap = new HashMap<>();
        		// Same metadata scan for each record as in createMasterData.
        		analysePropertyData(entityName, entityNameMap, dateProSet,entryMap);//分析动态对象的属性
        		Iterator<Map.Entry<String, Object>> iter = jsondata.entrySet().iterator();
        		Map.Entry<String, Object> entry = null;
        		while(iter.hasNext()){
        			entry = iter.next();
        			if(!"auxptyentry".equals(entry.getKey()) && !"entryentity".equals(entry.getKey()) && !"entry_groupstandard".equals(entry.getKey())) {
        				
        				// Values are written onto the loaded object, so only keys present in the
        				// JSON are changed and other stored fields keep their values.
        				webApiServiceHelper.setFormData(material, entityNameMap, entry, dateProSet);
    					
    				}else if("auxptyentry".equals(entry.getKey())) {
    					
    					webApiServiceHelper.updateEntryAuxptyentryData(material, entryMap, entry);
    					
        			}else if("entryentity".equals(entry.getKey())) {
        				
        				webApiServiceHelper.setEntryentityData(material, entryMap, entry);
    					
        			}else if("entry_groupstandard".equals(entry.getKey())) {
        				
        				webApiServiceHelper.setGroupStandData(material, entryMap, entry);
    					
        			}
        			
        		}
        		
        		// Same createorg rule as on creation, except the value may also come from the
        		// stored row rather than from the JSON.
        		DynamicObject createorg = material.getDynamicObject("createorg");
        		if(createorg!=null){
        			resultMap.put(material.getString("id"), new OperationApiVo(material.getString("id"),material.getString("number"),"","true"));
        			materialObjs.add(material);
        		}else{
        			if(errorMap == null){
        				errorMap = new HashMap<>();
        			}
        			errorMap.put(material.getString("id"), new OperationApiVo(material.getString("id"),material.getString("number"),"createOrg as required, not allowed to be empty.","false"));
        		}
			}
			
/*****************************************执行保存*******************************************/

			if(materialObjs.size() > 0){
				OperateOption saveOption = OperateOption.create();
				OperationResult result = OperationServiceHelper.executeOperate("save",
				"bd_material", materialObjs.toArray(new DynamicObject[materialObjs.size()]), saveOption);

				//处理保存失败结果信息
				if(!result.isSuccess() || errorMap != null){
					if(errorMap == null){
						errorMap = new HashMap<String,OperationApiVo>();
					}
					ErrorInfoConverUtil.billPKErrorMapping(errorMap,result);
					if(result.getSuccessPkIds().size()>0){
						return new OpResultVo(true, errorMap);
					}else{
						return new OpResultVo(false, errorMap);
					}
				}
				
				for(Object id : result.getSuccessPkIds()){
					String key = id.toString();
					if(!resultMap.containsKey(key)){
						resultMap.remove(key);
					}
				}
			}
		}else{
			// None of the requested ids exist, so a single failure entry, keyed by its own
			// message, is returned.
			Map<String,OperationApiVo> map = new HashMap<String,OperationApiVo>(1);
			map.put("There is a problem with the incoming data, the database does not exist", new OperationApiVo("","","There is a problem with the incoming data, the database does not exist","false"));
			return new OpResultVo(false, map);// 如果没有需要支持的数据，直接返回
		}
		return new OpResultVo(true, resultMap);
	}
	
	/**
	 * 处理字段映射：
	 * 				1.基础资料
	 * 				2.日期细节
	 * 				3.分录基础资料
	 * @param entityName
	 * @param entityNameMap
	 * @param dateProSet
	 * @param entryMap
	 */
	private void analysePropertyData(String entityName,Map<String,String> entityNameMap,Set<String> dateProSet, Map<String,Map<String,String>> entryMap){
		// The cast requires entityName to name a main entity type.
		MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection propertyColl = type.getProperties();
        DynamicProperty property = null;
        Map<String,String> entryEntityNameMap = null;
        int propertyCount = propertyColl.size();
        // Walks the top-level properties; entry columns are scanned one level deep in the
        // EntryProp branch.
        for (int i = 0; i < propertyCount; i++) {
            property = (DynamicProperty)propertyColl.get(i);
            //基础资料
            if(property instanceof BasedataProp){
            	// Maps each basedata field name to the id of the basedata entity it references.
            	entityNameMap.put(property.getName(),((BasedataProp)property).getBaseEntityId());
            }
            // DateProp and DateTimeProp field names are collected into dateProSet, which
            // setFormData receives.
            if(property instanceof DateProp || property instanceof DateTimeProp){
            	dateProSet.add(property.getName());
            }
            if(property instanceof EntryProp) {
            	EntryProp entryProp = (EntryProp) property;
            	DataEntityPropertyCollection propertyCollection = entryProp.getDynamicCollectionItemPropertyType().getProperties();
            	entryEntityNameMap = new HashMap<String,String>();
            	// Each entry property gets a map even when it has no basedata columns, so
            	// entryMap.get(entryName) is non-null for any entry name.
            	entryMap.put(property.getName(), entryEntityNameMap);
            	if(propertyCollection != null && propertyCollection.size() > 0) {
            		int itemcount = propertyCollection.size();
            		for(int j=0;j<itemcount;j++) {
            			// Only the basedata columns of the entry are recorded; other column types
            			// are not mapped.
            			if(propertyCollection.get(j) instanceof BasedataProp) {
            				entryEntityNameMap.put(propertyCollection.get(j).getName(), ((BasedataProp) propertyCollection.get(j)).getBaseEntityId());
            			}
            		}
            	}
            }
        }
	}
	
	/**
	 * 更新完物料后，通过物料列表初始化物料的业务信息
	 * @param materialList
	 * @param bizInfoFormId
	 * @return
	 */
	public OpResultVo initMaterialBizInfoByMaterial(List<DynamicObject> materialList, String bizInfoFormId)
	{
		// Logs only the list size and the form id, not the material data.
		logger.info("initMaterialBizInfoByMaterial, materialList size:" + materialList.size() + ",bizInfoFormId:"+bizInfoFormId);
		// Every material must carry a createorg, or this line and the strategy lookup in the loop
		// will fail. Distinct org ids keep the strategy lookup to one batch call.
		List<Long> createOrgs = materialList.stream().map(m->m.getDynamicObject("createorg").getLong("id")).distinct().collect(Collectors.toList());
		// The result is keyed by org id as a string and matched below through
		// materialCreateOrg.getString("id"); an org missing from the map leaves ctrlstrategy null.
		Map<String, String> ctrlStrgyMap = BaseDataServiceHelper.getBdCtrlStrgyBatch(bizInfoFormId, createOrgs);
		DynamicObject[] materialBizInfoArr = new DynamicObject[materialList.size()];
		// Global ids, one per material, assigned by list position.
		long[] bizInfoIds = DB.genGlobalLongIds(materialList.size());
		int len = materialList.size();
		for(int i = 0; i < len; i++)
		{
			DynamicObject material = materialList.get(i);
			DynamicObject materialCreateOrg = material.getDynamicObject("createorg");
			DynamicObject materialBizInfo = BusinessDataServiceHelper.newDynamicObject(bizInfoFormId);
			materialBizInfo.set("id", bizInfoIds[i]);
			// masterid and createorg link each business-info record back to its material and that
			// material's org.
			materialBizInfo.set("masterid", material);
			materialBizInfo.set("createorg", materialCreateOrg);
			materialBizInfo.set("ctrlstrategy", ctrlStrgyMap.get(materialCreateOrg.getString("id")));
			materialBizInfo.set("status", StatusEnum.SAVE.getCode());
			materialBizInfo.set("enable", EnableEnum.ENABLE.getCode());
			// The form id decides which unit field is seeded from the material's base unit; the
			// inventory form also copies baseunit itself, and unlisted forms get only the common
			// fields.
			if("bd_materialinventoryinfo".equals(bizInfoFormId))
			{
				materialBizInfo.set(INVENTORY_UNIT, material.get("baseunit"));	
				materialBizInfo.set("baseunit", material.get("baseunit"));
			}
			else if("bd_materialpurchaseinfo".equals(bizInfoFormId))
			{
				materialBizInfo.set(PURCHASE_UNIT, material.get("baseunit"));
			}
			else if("bd_materialsalinfo".equals(bizInfoFormId))
			{
				materialBizInfo.set(SALES_UNIT, material.get("baseunit"));
			}
			else if("bd_materialmftinfo".equals(bizInfoFormId))
			{
				materialBizInfo.set(MFT_UNIT, material.get("baseunit"));
				// The manufacturing form also gets fixed defaults for material attribute and BOM
				// version rule, plus a material reference.
				materialBizInfo.set(MATERIAL_ATTR, MATERIAL_ATTR_DEFAULTVAL);
				materialBizInfo.set(BOM_VERSION_RULE, BOM_VERSION_RULE_DEFAULTVAL);
				materialBizInfo.set("material", material);
			}
			else if("bd_inspect_cfg".equals(bizInfoFormId))
			{
				materialBizInfo.set("material", material);
			}
			materialBizInfoArr[i] = materialBizInfo;		
		}
		// All business-info records are saved in one operation on bizInfoFormId.
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", bizInfoFormId, materialBizInfoArr, OperateOption.create());
		Map<String, OperationApiVo> resultMap = ErrorInfoConverUtil.buildMaterialBizInfoErrorMapping(materialBizInfoArr, saveResult);
		// The flag follows the save's overall success; resultMap is built by ErrorInfoConverUtil
		// in both cases.
		if (saveResult.isSuccess()) {
			return new OpResultVo(true, resultMap);
		} else {
			return new OpResultVo(false, resultMap);
		}
	}
	
	/**
	 * 强制把新建/保存的物料数据的状态，数据状态都修改为新建保存，可用
	 * @param jsonObj
	 */
	public void forceSetStatusAndEnable(JSONObject jsonObj) {
		// Null input is ignored; otherwise both fields are overwritten whatever their current
		// values.
		if (jsonObj == null) return;
		jsonObj.put("status", StatusEnum.SAVE.getCode());
		jsonObj.put("enable", EnableEnum.ENABLE.getCode());
	}
}
