/*
 * Checked exception; the global handler returns its message, or its cause's, under c_500 and logs
 * it.
 */
package com.cloud.boot.exception;

/**
 * @Description redis异常类
 * 
 */
public class ExceptionRedisInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionRedisInvalid(Object message) {
		super(message.toString());
	}
	
}
