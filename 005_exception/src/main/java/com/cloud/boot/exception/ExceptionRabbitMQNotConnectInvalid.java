/*
 * Checked exception whose message is the argument's toString(); the global handler has no branch
 * for it, so it gets the generic 500.
 */
package com.cloud.boot.exception;

/**
 * @Description RabbitMQ没有连接异常
 * 
 */
public class ExceptionRabbitMQNotConnectInvalid extends Exception {

	public ExceptionRabbitMQNotConnectInvalid() {
	}

	public ExceptionRabbitMQNotConnectInvalid(Object message) {
		super(message.toString());
	}

}
