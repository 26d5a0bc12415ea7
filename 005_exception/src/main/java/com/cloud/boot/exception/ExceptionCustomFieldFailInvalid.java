package com.cloud.boot.exception;

/**
 * @Description 自定义数据查询异常类
 * 
 */
public class ExceptionCustomFieldFailInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	/**
	 * The message must not be null. The handler appends " 字段格式错误" to this message or the
	 * cause's message.
	 */
	public ExceptionCustomFieldFailInvalid(Object message) {
		super(message.toString());
	}
	
}
