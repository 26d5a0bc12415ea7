/*
 * Checked exception with no message; the global handler answers it with c_311 "上传错误".
 */
package com.cloud.boot.exception;

/**
 * @Description 上传文件相关异常类
 * 
 */
public class ExceptionFileInvalid extends Exception {

	private static final long serialVersionUID = -8116480852982913511L;
	
}
