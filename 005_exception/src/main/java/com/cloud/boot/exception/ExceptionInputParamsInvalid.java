/*
 * Checked exception with no message; the global handler answers it with c_301 "参数缺失".
 */
package com.cloud.boot.exception;

/**
 * @Description 输入参数有误异常类
 * 
 *
 */
public class ExceptionInputParamsInvalid extends Exception {

	private static final long serialVersionUID = 6325636861595986866L;
}
