/*
 * Checked exception; the global handler returns its message, or its cause's, under c_500 and logs
 * it too.
 */
package com.cloud.boot.exception;

/**
 * @Description redis缓存key异常类
 * 
 */
public class ExceptionRediscacheKeyInvalid  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionRediscacheKeyInvalid(Object message) {
		super(message.toString());
	}
	
}
