/*
 * Checked exception; the global handler returns its message under code c_404, which it does not
 * log.
 */
package com.cloud.boot.exception;

/**
 * @Description 自定义数据访问没找到异常类
 * 
 */
public class ExceptionCustomNotFoundPage  extends Exception {
	
	private static final long serialVersionUID = -8116480852982913511L;

	public ExceptionCustomNotFoundPage(Object message) {
		super(message.toString());
	}
	
}
