/*
 * Exposes an OpenAPI POST endpoint that saves a batch of materials and then creates their
 * business-information records. doCustomService passes the records to generateMaterial. That
 * method creates or updates them, then submits and audits them, and returns one OperationApiVo per
 * material, keyed by material id. generateMaterialBizInfo then reloads the audited materials among
 * those ids and, for each enable flag, initialises inventory, purchase, sales, manufacturing and
 * inspection records. doCustomService merges both result maps into one response row per material;
 * the call order matters because business info is only generated for materials the audit step has
 * already moved to audited status.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;

import kd.bd.master.enums.StatusEnum;
import kd.bd.master.util.ErrorInfoConverUtil;
import kd.bd.master.vo.OpResultVo;
import kd.bd.master.vo.OperationApiVo;
import kd.bd.master.webapi.model.GenMTAndBizInfoRespModel;
import kd.bd.master.webapi.service.MaterialWebpiService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 生成物料及物料业务信息OpenAPI服务实现类
 */
@ApiController(desc = "生成物料和物料业务信息OpenAPI", value = "bd")
public class GenerateMaterialAndBizInfoApiServiceV2 implements Serializable {

    private static final long serialVersionUID = 4434540944862847555L;

    private static Log logger = LogFactory.getLog(GenerateMaterialAndBizInfoApiServiceV2.class);

    /**
     * 通用操作失败响应码
     */
    private static final String ERR_CODE_OPERATE_FAILED = "777";
    /**
     * 通用系统异常响应码
     */
    private static final String ERR_CODE_SYS_EX = "999";

    /**
     * Shared helper for the create, update, status-forcing and business-info initialisation calls
     * made by both private steps below.
     */
    private MaterialWebpiService apiService = new MaterialWebpiService();

    /**
     * Returns success with all rows when every row succeeded, including an empty list when the
     * save step produced no entries. It returns code 777 with all rows when any row failed, and
     * code 999 with only the rows built so far when anything throws.
     */
    @ApiPostMapping("/generatemtbizinfo")
    public CustomApiResult<List<GenMTAndBizInfoRespModel>> doCustomService(@NotEmpty @ApiParam("物料参数，List表示支持传入多个物料，Map代表一个物料，key为物料元数据上的字段，value为字段值。") List<Map<String,Object>> materialsList) {

        // Every path through the try or the catch assigns this before it is returned.
        CustomApiResult<List<GenMTAndBizInfoRespModel>> result = null;
        //记录操作结果
        boolean resultSuccess = true;
        //记录最终结果
        List<GenMTAndBizInfoRespModel> apiResult = new LinkedList<>();

        try{
            // The incoming maps are round-tripped through a JSON string so the save step works on
            // fastjson JSONObjects and can read fields such as id with typed getters.
            String dataStr = JSON.toJSONString(materialsList);
            JSONArray materials = JSON.parseArray(dataStr);
            logger.info("materials record size:" + materials.size());

            //先处理物料
            OpResultVo materialResult = generateMaterial(materials);
            // Its keys are used as material ids and drive the loop below, so a record that
            // produced no entry here gets no response row.
            Map<String, OperationApiVo> materialResultMap = materialResult.getMap();
            //后处理物料业务信息
            OpResultVo bizInfoResult = generateMaterialBizInfo(materialResultMap);
            Map<String, OperationApiVo> bizInfoResultMap = bizInfoResult.getMap();

            GenMTAndBizInfoRespModel apiDataModel = null;
            // Builds one response row per saved material by looking up its five business-info
            // entries under keys derived from the material id and form id.
            for(Map.Entry<String, OperationApiVo> mapEntry: materialResultMap.entrySet()) {
                apiDataModel = new GenMTAndBizInfoRespModel();
                String materialId = mapEntry.getKey();
                OperationApiVo materialApiVo = mapEntry.getValue();
                String materialNumber = materialApiVo.getNumber();
                //物料库存信息
                String invKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialinventoryinfo");
                // A form that produced no entry for this material, for example because that enable
                // flag is off, falls back to the successEmpty placeholder instead of null, so the
                // getters below need no null checks.
                OperationApiVo invInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(invKey)).orElseGet(OperationApiVo::successEmpty);
                //物料采购信息
                String purKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialpurchaseinfo");
                OperationApiVo purInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(purKey)).orElseGet(OperationApiVo::successEmpty);
                //物料销售信息
                String saleKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialsalinfo");
                OperationApiVo saleInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(saleKey)).orElseGet(OperationApiVo::successEmpty);
                //物料生产信息
                String mftKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialmftinfo");
                OperationApiVo mftInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(mftKey)).orElseGet(OperationApiVo::successEmpty);
                //物料质检信息
                String inspectCfgKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_inspect_cfg");
                OperationApiVo inspectCfgApiVo = Optional.ofNullable(bizInfoResultMap.get(inspectCfgKey)).orElseGet(OperationApiVo::successEmpty);

                //是否所有操作都成功了
                boolean isSuccess = Boolean.parseBoolean(materialApiVo.getIsSuccesss())
                        && Boolean.parseBoolean(invInfoApiVo.getIsSuccesss())
                        && Boolean.parseBoolean(purInfoApiVo.getIsSuccesss())
                        && Boolean.parseBoolean(saleInfoApiVo.getIsSuccesss())
                        && Boolean.parseBoolean(mftInfoApiVo.getIsSuccesss())
                        && Boolean.parseBoolean(inspectCfgApiVo.getIsSuccesss());
                // Boolean.parseBoolean above counts only a case-insensitive "true" as success, so
                // a null or any other flag value fails the row. Messages are joined with single
                // spaces in the order material, inventory, purchase, sales, manufacturing,
                // inspection. trim strips spaces only at the ends, so "saved" followed by five
                // empty messages becomes "saved".
                StringJoiner msgJoiner = new StringJoiner(" ");
                msgJoiner.add(mapEntry.getValue().getMessage()).add(invInfoApiVo.getMessage()).add(purInfoApiVo.getMessage())
                        .add(saleInfoApiVo.getMessage()).add(mftInfoApiVo.getMessage()).add(inspectCfgApiVo.getMessage());

                apiDataModel.setMaterialId(materialId);
                apiDataModel.setMaterialNumber(materialNumber);
                apiDataModel.setMaterialInvInfoId(invInfoApiVo.getId());
                apiDataModel.setMaterialPurInfoId(purInfoApiVo.getId());
                apiDataModel.setMaterialSalesInfoId(saleInfoApiVo.getId());
                apiDataModel.setMaterialMftInfoId(mftInfoApiVo.getId());
                apiDataModel.setMaterialInspectCfgId(inspectCfgApiVo.getId());
                apiDataModel.setSuccess(isSuccess);
                apiDataModel.setMessage(msgJoiner.toString().trim());
                apiResult.add(apiDataModel);

                // A single failed row turns the whole response into a failure, though every row is
                // still returned as data.
                if (!isSuccess) {
                    resultSuccess = false;
                }
            }

            if(resultSuccess){
                result = CustomApiResult.success(apiResult);
            }else{
                result = CustomApiResult.fail(ERR_CODE_OPERATE_FAILED, "operate fail.");
                result.setData(apiResult);
            }
        }catch(Throwable e) {
            logger.error("GenerateMaterialAndBizInfoApiServiceV2 exception", e);
            result = CustomApiResult.fail(ERR_CODE_SYS_EX, e.getMessage());
            result.setData(apiResult);
        }

        return result;
    }

    /**
     * Splits records by id: a null or zero id means create, and anything else means update by that
     * id; both kinds go through forceSetStatusAndEnable first. Records saved successfully are then
     * submitted, and only the submitted ones are audited. Failures from either step are passed to
     * billPKErrorMapping along with the same result map that this method returns.
     */
    private OpResultVo generateMaterial(JSONArray materials) throws Throwable{

        Map<Long, JSONObject> needUpdateDatas = new HashMap<>(materials.size());
        List<Long> needUpdateDataIds = new ArrayList<>(materials.size());
        List<JSONObject> newDatas = new ArrayList<>(materials.size());
        for (Object material : materials) {
            JSONObject mst = JSON.parseObject(material.toString());
            Long id = mst.getLong("id");

            if (id == null || id == 0) {
                //new record: set default status and enable, then batch created
                apiService.forceSetStatusAndEnable(mst);
                newDatas.add(mst);
            } else {
                //first saved into the collection. them batch processed.
                apiService.forceSetStatusAndEnable(mst);
                needUpdateDataIds.add(id);
                // A repeated id overwrites the earlier record here while needUpdateDataIds keeps
                // both copies; for example, two records with id 7 give ids [7, 7] but only the
                // second record's fields.
                needUpdateDatas.put(id, mst);
            }
        }
        OpResultVo opResultVo = new OpResultVo();
        OpResultVo createOpResultVo = new OpResultVo();
        OpResultVo updateOpResultVo = new OpResultVo();
        logger.info("before save material, newDatas size:" + newDatas.size() + ",needUpdateDatas size:" + needUpdateDatas.size());
        // A mixed batch runs create, then update, and merges both maps into a fresh OpResultVo
        // whose result is the AND of the two. With only one kind, that single call's result is
        // used as is. An empty batch keeps the fresh OpResultVo and returns at the empty check
        // below.
        if (!newDatas.isEmpty() && !needUpdateDataIds.isEmpty()) {
            createOpResultVo = apiService.createMasterData(newDatas,"bd_material");
            updateOpResultVo = apiService.updateMasterData(needUpdateDataIds, needUpdateDatas, "bd_material");
            opResultVo.setResult(createOpResultVo.isResult() && updateOpResultVo.isResult());
            opResultVo.getMap().putAll(createOpResultVo.getMap());
            opResultVo.getMap().putAll(updateOpResultVo.getMap());
        } else if (!newDatas.isEmpty()){
            createOpResultVo = apiService.createMasterData(newDatas,"bd_material");
            opResultVo = createOpResultVo;
        }else if(!needUpdateDataIds.isEmpty()){
            updateOpResultVo = apiService.updateMasterData(needUpdateDataIds, needUpdateDatas, "bd_material");
            opResultVo = updateOpResultVo;
        }

        Map<String, OperationApiVo> resultMap = opResultVo.getMap();
        // Only entries whose isSuccesss is exactly the string "true" are submitted, and their ids
        // go through Long.valueOf, which throws on text that is not a number.
        List<Long> saveSuccessPkIds = resultMap.values().stream().filter(m -> "true".equals(m.getIsSuccesss()))
                .map(m -> Long.valueOf(m.getId())).collect(Collectors.toList());
        logger.info("before submit material, size:" + saveSuccessPkIds.size());
        if (saveSuccessPkIds.isEmpty()) {
            return opResultVo;
        }
        //执行提交操作
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "bd_material",
                saveSuccessPkIds.toArray(), OperateOption.create());
        // billPKErrorMapping is given resultMap, taken from opResultVo.getMap(), to record submit
        // errors against the failed material ids.
        if (!submitResult.isSuccess()) {
            ErrorInfoConverUtil.billPKErrorMapping(resultMap, submitResult);
        }

        // Audit is attempted only for ids the submit reported as successful. A material that
        // failed submit stays unaudited, so the status filter in generateMaterialBizInfo later
        // skips it.
        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
        logger.info("before audit material, size:" + submitSuccessPkIds.size());
        if (submitSuccessPkIds.isEmpty()) {
            return opResultVo;
        }
        //执行审核操作
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "bd_material",
                submitSuccessPkIds.toArray(), OperateOption.create());
        if (!auditResult.isSuccess()) {
            ErrorInfoConverUtil.billPKErrorMapping(resultMap, auditResult);
        }

        return opResultVo;
    }


    /**
     * Takes every id present in the material results, whether or not that material succeeded, and
     * lets the database decide: only rows now in audited status are loaded. Each loaded material
     * joins one list per enabled flag, and each non-empty list is initialised as one batch on its
     * form. The overall result is the AND of the five form results, and the map is their union.
     */
    private OpResultVo generateMaterialBizInfo(Map<String, OperationApiVo> materialInfoMap) {
        // Returned unchanged when there are no ids or no audited materials, giving success with an
        // empty map; doCustomService then fills in successEmpty placeholders.
        OpResultVo result = new OpResultVo(true, new HashMap<>(1));

        // Entries with an empty id are dropped here, so Long.valueOf only sees non-empty ids.
        List<Long> allMaterialIds = materialInfoMap.values().stream()
                .filter(m -> StringUtils.isNotEmpty(m.getId()))
                .map(m -> Long.valueOf(m.getId())).collect(Collectors.toList());
        logger.info("generateMaterialBizInfo, allMaterialIds size:" + allMaterialIds.size());
        if(allMaterialIds.isEmpty()) {
            return result;
        }

        //查询已审核的物料信息，按启用标志生成对应的物料业务信息
        QFilter condition1 = new QFilter("id", "in", allMaterialIds);
        QFilter condition2 = new QFilter("status", "=", StatusEnum.AUDIT.getCode());
        QFilter[] conditions = {condition1, condition2};

        DynamicObject[] materialArr = BusinessDataServiceHelper.load("bd_material", "id,number,createorg,baseunit,"
                + "enablepur,enablesale,enableinv,enableproduct,enableinspect,configproperties", conditions);
        logger.info("generateMaterialBizInfo query material, result size:" + materialArr.length);
        if(materialArr.length == 0){
            return result;
        }
        List<DynamicObject> enablePurMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableSaleMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableInvMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableProductMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableInspectMaterialList = new ArrayList<>(materialArr.length);

        // A material can join several lists; for example, one with enableinv and enablesale set is
        // initialised on both the inventory and the sales form.
        for(DynamicObject material : materialArr) {
            if (material.getBoolean("enablepur")) {
                enablePurMaterialList.add(material);
            }
            if (material.getBoolean("enablesale")) {
                enableSaleMaterialList.add(material);
            }
            if (material.getBoolean("enableinv")) {
                enableInvMaterialList.add(material);
            }
            if (material.getBoolean("enableproduct")) {
                enableProductMaterialList.add(material);
            }
            if (material.getBoolean("enableinspect")) {
                enableInspectMaterialList.add(material);
            }
        }

        // Each form starts from a successful OpResultVo with an empty map, so a form with no
        // enabled material neither fails the AND below nor adds entries.
        OpResultVo materialInvInfoResult = new OpResultVo(true, new HashMap<>(1));
        if(!enableInvMaterialList.isEmpty()) {
            materialInvInfoResult = apiService.initMaterialBizInfoByMaterial(enableInvMaterialList, "bd_materialinventoryinfo");
        }

        OpResultVo materialPurInfoResult = new OpResultVo(true, new HashMap<>(1));
        if(!enablePurMaterialList.isEmpty()) {
            materialPurInfoResult = apiService.initMaterialBizInfoByMaterial(enablePurMaterialList, "bd_materialpurchaseinfo");
        }

        OpResultVo materialSaleInfoResult = new OpResultVo(true, new HashMap<>(1));
        if(!enableSaleMaterialList.isEmpty()) {
            materialSaleInfoResult = apiService.initMaterialBizInfoByMaterial(enableSaleMaterialList, "bd_materialsalinfo");
        }

        OpResultVo materialProductInfoResult = new OpResultVo(true, new HashMap<>(1));
        if(!enableProductMaterialList.isEmpty()) {
            materialProductInfoResult = apiService.initMaterialBizInfoByMaterial(enableProductMaterialList, "bd_materialmftinfo");
        }

        OpResultVo materialInspectResult = new OpResultVo(true, new HashMap<>(1));
        if(!enableInspectMaterialList.isEmpty()) {
            materialInspectResult = apiService.initMaterialBizInfoByMaterial(enableInspectMaterialList, "bd_inspect_cfg");
        }

        boolean isSuccess = materialInvInfoResult.isResult() &&
                materialPurInfoResult.isResult() && materialSaleInfoResult.isResult() &&
                materialProductInfoResult.isResult() && materialInspectResult.isResult();

        // The maps are merged in the order inventory, purchase, sales, manufacturing, inspection,
        // so on an identical key a later form's entry replaces the earlier one. doCustomService
        // reads them back per material with getMtBizInfoErrMapKey(materialId, formId).
        Map<String, OperationApiVo> resultMap = new HashMap<>(materialArr.length);
        resultMap.putAll(materialInvInfoResult.getMap());
        resultMap.putAll(materialPurInfoResult.getMap());
        resultMap.putAll(materialSaleInfoResult.getMap());
        resultMap.putAll(materialProductInfoResult.getMap());
        resultMap.putAll(materialInspectResult.getMap());

        result.setResult(isSuccess);
        result.setMap(resultMap);
        return result;
    }
}
