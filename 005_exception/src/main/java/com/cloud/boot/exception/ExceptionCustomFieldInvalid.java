/*
 * Checked exception; the global handler answers it with code c_100 and a fixed message, ignoring
 * this one.
 */
package com.cloud.boot.exception;

/**
 * @Description 自定义数据查询异常类
 * 
 */
public class ExceptionCustomFieldInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionCustomFieldInvalid(Object message) {
		super(message.toString());
	}
	
}
