/*
 * Checked exception whose message is the argument's toString(); the global handler has no branch
 * for it, so it gets the generic 500 reply.
 */
package com.cloud.boot.exception;

/**
 * @Description ActiveMQ没有连接错误
 * 
 */
public class ExceptionActiveMQNotConnectInvalid extends Exception {

	public ExceptionActiveMQNotConnectInvalid() {
	}

	public ExceptionActiveMQNotConnectInvalid(Object message) {
		super(message.toString());
	}

}
