/*
 * Holds one record's outcome as four strings. Success is the text "true" or "false", which
 * ErrorInfoConverUtil writes and the tests compare as text.
 */
package kd.bd.master.vo;

/**
 * 单条记录的操作结果：id、编码、消息，以及文本形式的是否成功（"true"/"false"）。
 */
public class OperationApiVo {

	private String id;

	private String number;

	private String message;

	/**
	 * Compare this with "true" as text, not as a boolean; null or any other value counts as not
	 * equal.
	 */
	private String isSuccesss;

	public OperationApiVo(String id, String number, String message, String isSuccesss) {
		this.id = id;
		this.number = number;
		this.message = message;
		this.isSuccesss = isSuccesss;
	}

	/**
	 * 成功且 id、编码、消息均为空，用于没有生成记录的业务信息类型。
	 */
	public static OperationApiVo successEmpty() {
		return new OperationApiVo("", "", "", "true");
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getMessage() {
		return message;
	}

	public String getIsSuccesss() {
		return isSuccesss;
	}
}
