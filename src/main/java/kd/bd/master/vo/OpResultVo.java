/*
 * Carries a batch outcome: an overall flag and a map of per-record OperationApiVo entries keyed by
 * record id.
 */
package kd.bd.master.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 一批记录的操作结果：总体结果，以及按记录 id 存放的单条结果。
 */
public class OpResultVo {

	private boolean result;

	private Map<String, OperationApiVo> map;

	public OpResultVo() {
		// A new batch starts as failed, with an empty map that callers can fill before setting the
		// flag.
		this(false, new HashMap<>());
	}

	public OpResultVo(boolean result, Map<String, OperationApiVo> map) {
		this.result = result;
		this.map = map;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public Map<String, OperationApiVo> getMap() {
		return map;
	}

	public void setMap(Map<String, OperationApiVo> map) {
		this.map = map;
	}
}
