package com.cloud.boot.exception;

/**
 * @Description 自定义数据查询异常类
 * 
 */
public class ExceptionCustomFieldNotNullInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	/**
	 * The message must not be null. The handler appends " 字段不能为空" to this message or the
	 * cause's message.
	 */
	public ExceptionCustomFieldNotNullInvalid(Object message) {
		super(message.toString());
	}
	
}
