/*
 * Checked exception with no message; the global handler answers it with c_301 "参数缺失".
 */
package com.cloud.boot.exception;

/**
 * @Description 参数缺失异常类
 * 
 *
 */
public class ExceptionParamsInvalid extends Exception {

	private static final long serialVersionUID = 6325636861595986866L;
	
}
