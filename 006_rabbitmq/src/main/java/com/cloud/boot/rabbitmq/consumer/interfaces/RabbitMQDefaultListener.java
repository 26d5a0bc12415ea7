/*
 * Adapts the container's channel-aware callback to a single abstract hook. onMessage forwards each
 * delivery and its channel to dealBody, where subclasses also acknowledge, because the container
 * runs in MANUAL acknowledgement mode.
 */
package com.cloud.boot.rabbitmq.consumer.interfaces;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.stereotype.Component;

@Component
public abstract class RabbitMQDefaultListener implements ChannelAwareMessageListener {

	@Override
	public void onMessage(Message message, Channel channel){
		this.dealBody(message, channel);
	}
	
	
	/**
	 * 子类需要实现此方法配置自己的 业务
	 * @param message 消息体
	 * @param channel 通道
	 */
	public abstract void dealBody(Message message, Channel channel);
}
