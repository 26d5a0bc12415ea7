/*
 * Checked exception; the global handler ignores its message and answers c_401 "权限不足", which is not
 * logged.
 */
package com.cloud.boot.exception;

/**
 * @Description 权限验证未通过
 * 
 */
public class ExceptionTokenGroupInvalid extends Exception {

	private static final long serialVersionUID = 1973766331408442955L;

	public ExceptionTokenGroupInvalid(String message) {
		super(message);
	}
}
