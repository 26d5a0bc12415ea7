/*
 * Binds the optional RabbitMQDefaultListener bean to the SimpleMessageListenerContainer built in
 * RabbitMQConfiguration. Subclasses decide when to call listenner(), as AutoInitListerner does in
 * its @PostConstruct.
 */
package com.cloud.boot.rabbitmq.consumer.config;

import com.cloud.boot.rabbitmq.consumer.interfaces.RabbitMQDefaultListener;
import com.cloud.boot.util.logs.LogUtil;

import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * 开启消息消费者，请继承该类，并且重写listenner（）方法，配置自己的监听器
 */
@Configuration
public abstract class RabbitMQConsumerConfiguration {

	/**
	 * required=false lets the context start with no concrete listener bean. The field then stays
	 * null, and listenner() passes that null to the container.
	 */
	@Autowired(required=false)
	private RabbitMQDefaultListener rabbitMQDefaultListener;
	
	@Autowired
	private SimpleMessageListenerContainer simpleMessageListenerContainer;
	
	
	/**
	 * 开启监听器
	 */
	public void listenner(){
		LogUtil.info("\n{\n\u3000\u3000\u3000\u3000\u3000rabbitmq\u5f00\u542f\u6d88\u8d39\u8005\u76d1\u542csuccess \n}");
		this.simpleMessageListenerContainer.setMessageListener(this.rabbitMQDefaultListener);
	}

}
