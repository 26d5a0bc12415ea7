/*
 * Checked exception; the global handler returns its message as is under c_500, which is null for
 * the no-arg form.
 */
package com.cloud.boot.exception;

/**
 * @Description 数据源异常
 * 
 */
public class ExceptionDataSourceIsNullInvalid extends Exception {

	public ExceptionDataSourceIsNullInvalid() {
	}

	public ExceptionDataSourceIsNullInvalid(Object message) {
		super(message.toString());
	}

}
