/*
 * Turns a JSON array of materials into saved bd_material records and then into their
 * business-information records, reporting one result row per material. generateMaterial creates or
 * updates the materials and carries the saved ones through submit and audit. Its result map, keyed
 * by material id, is passed to generateMaterialBizInfo. That method creates inventory, purchase,
 * sales, manufacturing and inspection-configuration records only for audited materials whose
 * matching enable flag is set. doCustomService then joins both maps per material id and marks the
 * whole call failed if any material has a failed step.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.master.enums.StatusEnum;
import kd.bd.master.util.ErrorInfoConverUtil;
import kd.bd.master.vo.OpResultVo;
import kd.bd.master.vo.OperationApiVo;
import kd.bd.master.webapi.service.MaterialWebpiService;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Description: 物料和物料业务信息生成的API服务实现
 */
public class GenerateMaterialAndBizInfoApiService implements IBillWebApiPlugin {

    private static final Log LOGGER = LogFactory.getLog(GenerateMaterialAndBizInfoApiService.class);

    /**
     * Performs the create, update, status-forcing and business-information calls for every request
     * handled by this plugin instance.
     */
    private MaterialWebpiService apiService = new MaterialWebpiService();

    @Override
    @SuppressWarnings("unchecked")
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        boolean resultSuccess = true;
        try {
            Object dataParam = params.get("data");
            // A missing data parameter fails early; an array with no items fails at the next
            // check.
            if (dataParam == null) {
                return ApiResult.fail("The 'data' parameter is empty.");
            }
            String dataStr = JSON.toJSONString(dataParam);
            JSONArray materials = JSON.parseArray(dataStr);
            if (materials == null || materials.isEmpty()) {
                return ApiResult.fail("The incoming JSON data is empty.");
            }
            LOGGER.info("materials record size:" + materials.size());

            // 生成物料档案
            OpResultVo materialResult = generateMaterial(materials);

            // Keys are material ids, which the loop below reuses to build the per-entity keys for
            // the business-information map.
            Map<String, OperationApiVo> materialResultMap = materialResult.getMap();

            // 生成物料业务信息档案
            OpResultVo bizInfoResult = generateMaterialBizInfo(materialResultMap);
            Map<String, OperationApiVo> bizInfoResultMap = bizInfoResult.getMap();

            List<Map<String, Object>> apiResult = new LinkedList<>();

            Map<String, Object> apiDataMap = null;
            for (Map.Entry<String, OperationApiVo> mapEntry : materialResultMap.entrySet()) {
                apiDataMap = new HashMap<>(16);

                String materialId = mapEntry.getKey();
                OperationApiVo materialApiVo = mapEntry.getValue();
                String materialNumber = materialApiVo.getNumber();

                String invKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialinventoryinfo");
                // When no record of this kind exists for the material, for example because its
                // enable flag is off, OperationApiVo.successEmpty supplies a value so the getters
                // below have something to read.
                OperationApiVo invInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(invKey)).orElseGet(OperationApiVo::successEmpty);

                String purKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialpurchaseinfo");
                OperationApiVo purInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(purKey)).orElseGet(OperationApiVo::successEmpty);

                String saleKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialsalinfo");
                OperationApiVo saleInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(saleKey)).orElseGet(OperationApiVo::successEmpty);

                String mftKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_materialmftinfo");
                OperationApiVo mftInfoApiVo = Optional.ofNullable(bizInfoResultMap.get(mftKey)).orElseGet(OperationApiVo::successEmpty);

                String inspectCfgKey = ErrorInfoConverUtil.getMtBizInfoErrMapKey(materialId, "bd_inspect_cfg");
                OperationApiVo inspectCfgApiVo = Optional.ofNullable(bizInfoResultMap.get(inspectCfgKey)).orElseGet(OperationApiVo::successEmpty);

                // Boolean.parseBoolean is true only for the text "true" in any letter case, so a
                // null or other flag on any of the six results marks the material as failed.
                boolean isSuccess =
                        Boolean.parseBoolean(materialApiVo.getIsSuccesss())
                                && Boolean.parseBoolean(invInfoApiVo.getIsSuccesss())
                                && Boolean.parseBoolean(purInfoApiVo.getIsSuccesss())
                                && Boolean.parseBoolean(saleInfoApiVo.getIsSuccesss())
                                && Boolean.parseBoolean(mftInfoApiVo.getIsSuccesss())
                                && Boolean.parseBoolean(inspectCfgApiVo.getIsSuccesss());

                // Empty messages still add separators, and the trim below removes them at the
                // ends. Example: messages "", "x", "", "", "", "" join to " x    " and trim to
                // "x".
                StringJoiner msgJoiner = new StringJoiner(" ");
                msgJoiner.add(mapEntry.getValue().getMessage())
                        .add(invInfoApiVo.getMessage())
                        .add(purInfoApiVo.getMessage())
                        .add(saleInfoApiVo.getMessage())
                        .add(mftInfoApiVo.getMessage())
                        .add(inspectCfgApiVo.getMessage());

                // Each row carries the material id and number plus the id of each
                // business-information record, taken from the fallback value where none was made.
                apiDataMap.put("materialid", materialId);
                apiDataMap.put("materialnumber", materialNumber);

                apiDataMap.put("materialinventoryinfoid", invInfoApiVo.getId());
                apiDataMap.put("materialpurchaseinfoid", purInfoApiVo.getId());
                apiDataMap.put("materialsaleinfoid", saleInfoApiVo.getId());
                apiDataMap.put("materialmftinfoid", mftInfoApiVo.getId());
                apiDataMap.put("materialinspectcfgid", inspectCfgApiVo.getId());

                apiDataMap.put("success", isSuccess);
                apiDataMap.put("message", msgJoiner.toString().trim());

                apiResult.add(apiDataMap);

                if (!isSuccess) {
                    resultSuccess = false;
                }
            }

            // One failed material fails the whole call, but the rows for every material are still
            // attached as data.
            if (resultSuccess) {
                result = ApiResult.success(apiResult);
            } else {
                result = ApiResult.fail("operate fail.");
                result.setData(apiResult);
            }
        } catch (Throwable e) {
            // Any Throwable from the steps above, including errors, becomes the result here and is
            // logged with its stack trace.
            result = ApiResult.ex(e, true);
            LOGGER.error("MaterialAndBizInfoGenerateApiService exception", e);
        }
        return result;
    }

    /**
     * 生成物料base数据包
     *
     * @param materials 物料JSON集合
     * @return 物料公共base数据包操作结果集合
     * @throws Throwable 往上抛
     */
    private OpResultVo generateMaterial(JSONArray materials) throws Throwable {
        Map<Long, JSONObject> needUpdateDatas = new HashMap<>(materials.size());// 需要更新的数据。
        List<Long> needUpdateDataIds = new ArrayList<>(materials.size());// 需要更新的所有record主键。
        List<JSONObject> newDatas = new ArrayList<>(materials.size());// 存放不同于需要更新的新的基础资料JSON数据。
        Long id;
        JSONObject mst;
        // Every item has its status and enable state forced before being split by id. Items with a
        // non-zero id become updates and the rest become creations. A repeated id lands twice in
        // needUpdateDataIds, while needUpdateDatas keeps the last item.
        for (Object material : materials) {
            mst = JSON.parseObject(material.toString());
            id = mst.getLong("id");
            //如果记录有ID，则执行更新操作
            if (id != null && id != 0L) {
                apiService.forceSetStatusAndEnable(mst);// 设置状态和禁用状态为可用
                needUpdateDataIds.add(id);
                needUpdateDatas.put(id, mst);
            } else {
                apiService.forceSetStatusAndEnable(mst);//设置状态和禁用状态为可用
                newDatas.add(mst);
            }
        }

        OpResultVo opResultVo = new OpResultVo();
        OpResultVo createOpResultVo = new OpResultVo();
        OpResultVo updateOpResultVo = new OpResultVo();
        LOGGER.info("before save material, newDatas size:" + newDatas.size()
                + ",needUpdateDatas size:" + needUpdateDatas.size());
        // With both kinds present, the two results are merged. The call counts as successful only
        // if both did, and an update entry replaces a create entry with the same key. With neither
        // kind, the empty OpResultVo built above is returned.
        if (!newDatas.isEmpty() && !needUpdateDataIds.isEmpty()) {
            createOpResultVo = apiService.createMasterData(newDatas, "bd_material");
            updateOpResultVo = apiService.updateMasterData(needUpdateDataIds, needUpdateDatas, "bd_material");
            opResultVo.setResult(createOpResultVo.isResult() && updateOpResultVo.isResult());
            opResultVo.getMap().putAll(createOpResultVo.getMap());
            opResultVo.getMap().putAll(updateOpResultVo.getMap());
        } else if (!newDatas.isEmpty()) {
            createOpResultVo = apiService.createMasterData(newDatas, "bd_material");
            opResultVo = createOpResultVo;
        } else if (!needUpdateDataIds.isEmpty()) {
            updateOpResultVo = apiService.updateMasterData(needUpdateDataIds, needUpdateDatas, "bd_material");
            opResultVo = updateOpResultVo;
        }
        Map<String, OperationApiVo> resultMap = opResultVo.getMap();

        //保存成功的物料
        List<Long> saveSuccessPkIds = resultMap.values().stream()
                .filter(m -> "true".equals(m.getIsSuccesss()))
                .map(m -> Long.valueOf(m.getId()))
                .collect(Collectors.toList());
        LOGGER.info("before submit material, size:" + saveSuccessPkIds.size());
        if (saveSuccessPkIds.isEmpty()) {
            return opResultVo;
        }

        // Submit runs once for all saved materials. When it is not fully successful,
        // billPKErrorMapping is given resultMap and the submit result.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "bd_material", saveSuccessPkIds.toArray(), OperateOption.create());
        if (!submitResult.isSuccess()) {
            ErrorInfoConverUtil.billPKErrorMapping(resultMap, submitResult);
        }
        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
        LOGGER.info("before audit material, size:" + submitSuccessPkIds.size());
        if (submitSuccessPkIds.isEmpty()) {
            return opResultVo;
        }
        // 审核物料
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "bd_material", submitSuccessPkIds.toArray(), OperateOption.create());
        if (!auditResult.isSuccess()) {
            ErrorInfoConverUtil.billPKErrorMapping(resultMap, auditResult);
        }
        return opResultVo;
    }

    /**
     * Description: 生成物料业务信息
     *
     * @param materialInfoMap 物料操作结果集合
     * @return 物料业务信息操作结果集合
     */
    private OpResultVo generateMaterialBizInfo(Map<String, OperationApiVo> materialInfoMap) {
        // Starts as a success with an empty map, which is what the caller receives when no
        // material qualifies; its lookups then use the fallback values.
        OpResultVo result = new OpResultVo(true, new HashMap<>(1));

        // Every entry with an id is collected here, including failed ones; the status filter below
        // removes materials that did not reach audit.
        List<Long> allMaterialIds = materialInfoMap.values().stream()
                .filter(m -> StringUtils.isNotEmpty(m.getId()))
                .map(m -> Long.valueOf(m.getId()))
                .collect(Collectors.toList());

        LOGGER.info("generateMaterialBizInfo, allMaterialIds size:" + allMaterialIds.size());
        if (allMaterialIds.isEmpty()) {
            return result;
        }

        QFilter condition1 = new QFilter("id", "in", allMaterialIds);
        // Only audited materials get business information, which is why generateMaterial must run
        // first and carry materials through audit.
        QFilter condition2 = new QFilter("status", "=", StatusEnum.AUDIT.getCode());

        QFilter[] conditions = {condition1, condition2};

        DynamicObject[] materialArr = BusinessDataServiceHelper.load("bd_material",
                "id,number,createorg,baseunit,enablepur,enablesale,enableinv,enableproduct,enableinspect,configproperties", conditions);

        LOGGER.info("generateMaterialBizInfo query material, result size:" + materialArr.length);
        if (materialArr.length == 0) {
            return result;
        }

        List<DynamicObject> enablePurMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableSaleMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableInvMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableProductMaterialList = new ArrayList<>(materialArr.length);
        List<DynamicObject> enableInspectMaterialList = new ArrayList<>(materialArr.length);

        // A material joins every list whose enable flag is set, so one material can lead to up to
        // five business-information records.
        for (DynamicObject material : materialArr) {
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

        // A kind with no materials keeps a success result with an empty map, so it neither fails
        // the conjunction below nor adds entries.
        OpResultVo materialInvInfoResult = new OpResultVo(true, new HashMap<>(1));
        if (!enableInvMaterialList.isEmpty()) {
            materialInvInfoResult = apiService.initMaterialBizInfoByMaterial(enableInvMaterialList, "bd_materialinventoryinfo");
        }
        OpResultVo materialPurInfoResult = new OpResultVo(true, new HashMap<>(1));
        if (!enablePurMaterialList.isEmpty()) {
            materialPurInfoResult = apiService.initMaterialBizInfoByMaterial(enablePurMaterialList, "bd_materialpurchaseinfo");
        }
        OpResultVo materialSaleInfoResult = new OpResultVo(true, new HashMap<>(1));
        if (!enableSaleMaterialList.isEmpty()) {
            materialSaleInfoResult = apiService.initMaterialBizInfoByMaterial(enableSaleMaterialList, "bd_materialsalinfo");
        }
        OpResultVo materialProductInfoResult = new OpResultVo(true, new HashMap<>(1));
        if (!enableProductMaterialList.isEmpty()) {
            materialProductInfoResult = apiService.initMaterialBizInfoByMaterial(enableProductMaterialList, "bd_materialmftinfo");
        }
        OpResultVo materialInspectResult = new OpResultVo(true, new HashMap<>(1));
        if (!enableInspectMaterialList.isEmpty()) {
            materialInspectResult = apiService.initMaterialBizInfoByMaterial(enableInspectMaterialList, "bd_inspect_cfg");
        }

        // All five kinds must succeed for the combined flag to be true.
        boolean isSuccess = materialInvInfoResult.isResult()
                && materialPurInfoResult.isResult()
                && materialSaleInfoResult.isResult()
                && materialProductInfoResult.isResult()
                && materialInspectResult.isResult();

        // The entries of the five kinds are merged into one map. doCustomService reads this map
        // with keys built by getMtBizInfoErrMapKey from the material id and the entity name.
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
