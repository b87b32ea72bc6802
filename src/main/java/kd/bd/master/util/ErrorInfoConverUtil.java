/*
 * Turns a platform OperationResult into per-record OperationApiVo entries. errorMessages first
 * gathers operation and validation errors into one text per primary key, and both public mappers
 * read that map. billPKErrorMapping fills a map the caller owns, keyed by primary key.
 * buildMaterialBizInfoErrorMapping builds a new map keyed by getMtBizInfoErrMapKey, so one
 * material can carry one entry per business-info form.
 */
package kd.bd.master.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.vo.OperationApiVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

/**
 * 把操作结果（OperationResult）转换为按记录存放的 OperationApiVo。
 */
public class ErrorInfoConverUtil {

	/**
	 * 物料业务信息在结果集合中的键：物料 id 与业务信息表单标识。
	 */
	public static String getMtBizInfoErrMapKey(String materialId, String bizInfoFormId) {
		// For material 3001 and form bd_materialpurchaseinfo the key is
		// "3001_bd_materialpurchaseinfo".
		return materialId + "_" + bizInfoFormId;
	}

	/**
	 * 把操作结果按主键写入 map：有错误的记录为 "false" 并带上错误信息（保留 map 中已有的编码），
	 * 成功且 map 中还没有的记录为 "true" 并带上其编码。
	 */
	public static void billPKErrorMapping(Map<String, OperationApiVo> map, OperationResult result) {
		// Errors are written first, so a failed record replaces any earlier entry, and the success
		// loop below then skips it because its key is already present.
		for (Map.Entry<String, String> error : errorMessages(result).entrySet()) {
			OperationApiVo old = map.get(error.getKey());
			// Errors carry no bill number, so the number comes from an entry the caller put
			// earlier, or is empty if there is none.
			String number = old == null ? "" : old.getNumber();
			map.put(error.getKey(), new OperationApiVo(error.getKey(), number, error.getValue(), "false"));
		}
		for (Object pk : result.getSuccessPkIds()) {
			String key = String.valueOf(pk);
			// A key already in the map is left as it is, whether it holds an error just written or
			// an entry the caller put before the call.
			if (!map.containsKey(key)) {
				map.put(key, new OperationApiVo(key, result.getBillNos().get(pk), "", "true"));
			}
		}
	}

	/**
	 * 每条物料业务信息一个结果，键为 getMtBizInfoErrMapKey(物料 id, 业务信息表单标识)：
	 * 保存成功的带上其 id，未保存的 id 为空并带上保存的错误信息。
	 */
	public static Map<String, OperationApiVo> buildMaterialBizInfoErrorMapping(DynamicObject[] bizInfos, OperationResult saveResult) {
		Set<String> savedIds = new HashSet<>();
		for (Object pk : saveResult.getSuccessPkIds()) {
			savedIds.add(String.valueOf(pk));
		}
		Map<String, String> messages = errorMessages(saveResult);
		Map<String, OperationApiVo> resultMap = new HashMap<>(bizInfos.length);
		for (DynamicObject bizInfo : bizInfos) {
			DynamicObject material = bizInfo.getDynamicObject("masterid");
			String id = bizInfo.getString("id");
			String key = getMtBizInfoErrMapKey(material.getString("id"), bizInfo.getDataEntityType().getName());
			// Success is judged by the record's own id. Each input record yields one entry, but
			// two records with the same material and form share a key, so the later one replaces
			// the earlier.
			if (savedIds.contains(id)) {
				resultMap.put(key, new OperationApiVo(id, material.getString("number"), "", "true"));
			} else {
				// An unsaved record with no matching error still gets an entry, with an empty id
				// and an empty message.
				String message = messages.containsKey(id) ? messages.get(id) : "";
				resultMap.put(key, new OperationApiVo("", material.getString("number"), message, "false"));
			}
		}
		return resultMap;
	}

	/**
	 * 操作错误与校验错误，按主键文本合并同一记录的信息。
	 */
	private static Map<String, String> errorMessages(OperationResult result) {
		List<OperateErrorInfo> errors = new ArrayList<>(result.getAllErrorInfo());
		// Validation errors are appended after the operation errors, so their text comes later
		// when both exist for the same record.
		for (ValidateResult va : result.getValidateResult().getValidateErrors()) {
			errors.addAll(va.getAllErrorInfo());
		}
		Map<String, String> messages = new HashMap<>();
		for (OperateErrorInfo error : errors) {
			String key = String.valueOf(error.getPkValue());
			// Messages for the same key are joined by one space in list order: two errors on pk 5
			// give "msg1 msg2" under "5". A null pk becomes the key "null".
			messages.put(key, messages.containsKey(key) ? messages.get(key) + " " + error.getMessage() : error.getMessage());
		}
		return messages;
	}
}
