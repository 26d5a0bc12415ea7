/*
 * Checked exception with no message; the global handler answers c_103 with a fixed text.
 */
package com.cloud.boot.exception;

/**
 * @Description 没有资源异常
 * 
 */
public class ExceptionFileNotInvalid extends Exception {

	private static final long serialVersionUID = -8116480852982913511L;
	
}
