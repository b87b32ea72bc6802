/*
 * Maps the saved and audited data states to stored codes "A" and "C".
 */
package kd.bd.master.enums;

/**
 * 数据状态：A 暂存/保存，C 已审核。
 */
public enum StatusEnum {

	SAVE("A"),

	AUDIT("C");

	private final String code;

	StatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
