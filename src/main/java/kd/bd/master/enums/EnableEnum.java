/*
 * Maps the single usable state to its stored code, "1".
 */
package kd.bd.master.enums;

/**
 * 使用状态：1 可用。
 */
public enum EnableEnum {

	ENABLE("1");

	private final String code;

	EnableEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
