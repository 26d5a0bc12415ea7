/*
 * Checked exception; the global handler wraps its message as "SQL:{message} 异常" under code c_100.
 */
package com.cloud.boot.exception;

/**
 * @Description sql异常类
 * 
 */
public class ExceptionSQLInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionSQLInvalid(Object message) {
		super(message.toString());
	}
	
}
