/*
 * Checked exception with a toString() message; the global handler has no branch for it, so it gets
 * the generic 500 reply.
 */
package com.cloud.boot.exception;

/**
 * @Description 自定义返回异常类
 * 
 */
public class ExceptionCustomSuccess  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionCustomSuccess(Object message) {
		super(message.toString());
	}
	
}
