/*
 * Checked exception; the global handler returns its message, or its cause's, under code c_403.
 */
package com.cloud.boot.exception;

/**
 * @Description JWT
 * 
 */
public class ExceptionJWTInvalid extends Exception {

	public ExceptionJWTInvalid() {
	}

	public ExceptionJWTInvalid(Object message) {
		super(message.toString());
	}

}
