/*
 * Checked exception; the global handler wraps its message as "获取属性:{message} 值失败" under code
 * c_100.
 */
package com.cloud.boot.exception;

/**
 * @Description 自定义数据查询异常类
 * 
 */
public class ExceptionCustomFieldValueInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionCustomFieldValueInvalid(Object message) {
		super(message.toString());
	}
	
}
