/*
 * Checked exception with a default not-logged-in message; the global handler answers c_400, and
 * page requests get the login view.
 */
package com.cloud.boot.exception;

/**
 * @Description 验证用户登录登录/请求权限异常类
 * 
 */
public class ExceptionTokenInvalid extends Exception {

	private static final long serialVersionUID = 1973766331408442955L;

	public ExceptionTokenInvalid() {
		super("登录超时或没有登录");
	}

	public ExceptionTokenInvalid(String message) {
		super(message);
	}
}
