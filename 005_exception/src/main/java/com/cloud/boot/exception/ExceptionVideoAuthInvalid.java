/*
 * Checked exception; the global handler ignores its message and answers c_401 with a fixed text,
 * which is not logged.
 */
package com.cloud.boot.exception;

/**
 * @Description 视频没权限异常类
 * 
 */
public class ExceptionVideoAuthInvalid extends Exception {

	private static final long serialVersionUID = 1973766331408442955L;

	public ExceptionVideoAuthInvalid() {
	}

	public ExceptionVideoAuthInvalid(String message) {
		super(message);
	}
}
