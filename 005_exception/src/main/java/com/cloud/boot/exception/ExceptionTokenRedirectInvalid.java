/*
 * Checked exception; the handler answers c_400 with its message, and for page requests a message
 * containing "/" becomes the view name.
 */
package com.cloud.boot.exception;

/**
 * @Description 验证用户登录登录/请求权限异常类跳转到登录页面
 * 
 */
public class ExceptionTokenRedirectInvalid extends Exception {

	private static final long serialVersionUID = 1973766331408442955L;

	public ExceptionTokenRedirectInvalid() {
	}

	public ExceptionTokenRedirectInvalid(String message) {
		super(message);
	}
}
