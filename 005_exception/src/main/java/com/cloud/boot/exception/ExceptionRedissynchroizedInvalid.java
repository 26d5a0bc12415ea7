/*
 * Checked exception; the global handler returns its message, or its cause's, under code c_403 and
 * logs the deepest cause.
 */
package com.cloud.boot.exception;

/**
 * @Description 基于redis同步异常类
 *              
 */
public class ExceptionRedissynchroizedInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionRedissynchroizedInvalid(Object message) {
		super(message.toString());
	}
	
}
