/*
 * Checked exception whose message must be a JSON object with a "msg" field, which the handler
 * extracts under c_100.
 */
package com.cloud.boot.exception;

/**
 * @Description ip地址非法访问异常类
 * 
 *
 */
public class ExceptionNotIpVisitInvalid extends Exception {

	public ExceptionNotIpVisitInvalid(Object message) {
		super(message.toString());
	}
	
	public ExceptionNotIpVisitInvalid() {
		super("{\"msg\":\"ip地址非法访问\"}");
	}
}
