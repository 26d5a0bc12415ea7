/*
 * Publishes objects through the shared officialRabbitTemplate and logs the broker's feedback. Each
 * send attaches a fresh CorrelationData and converts the payload to JSON with the template's
 * converter. The broker later reports through confirm whether it accepted the message, and through
 * returnedMessage when it cannot route a mandatory message. Both callbacks are attached in init(),
 * which @PostConstruct runs before the bean is handed out.
 */
package com.cloud.boot.rabbitmq.producer.service;

import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.util.uuid.JUUID;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.Transactional;

/**
 * 消息生产者
 *
 */
@Configuration
public class RabbitTemplate implements 
	org.springframework.amqp.rabbit.core.RabbitTemplate.ConfirmCallback, 
	org.springframework.amqp.rabbit.core.RabbitTemplate.ReturnCallback {

	//自定义的rabbitTemplate
	@Resource(name = "officialRabbitTemplate")
	private org.springframework.amqp.rabbit.core.RabbitTemplate rabbitTemplate;
	
	/**
	 * 发送消息
	 * @param queue 队列信息
	 * @param message 消息数据
	 */
	@Transactional
	public void send(Queue queue, Object message) {
		// With no exchange given, the template publishes to its default exchange. That exchange
		// uses the queue name as routing key and delivers straight to that queue.
		this.rabbitTemplate.convertAndSend(queue.getName(), message, new CorrelationData(JUUID.getUUID()));
	}
	
	/**
	 * 发送消息
	 * @param exchange 路由信息
	 * @param queue 队列信息
	 * @param message 消息数据
	 */
	@Transactional
	public void send(Exchange exchange, Queue queue, Object message) {
		// Here the queue name is only the routing key, so delivery depends on the exchange's
		// bindings. If no binding matches, the message comes back through returnedMessage, for
		// example with replyCode 312 NO_ROUTE.
		this.rabbitTemplate.convertAndSend(exchange.getName(), queue.getName(), message, new CorrelationData(JUUID.getUUID()));
	}
	
	
	@PostConstruct
	public void init(){
		//消息生产结束进行回调
		this.rabbitTemplate.setConfirmCallback(this::confirm);
		//消息非正常进入队列进行回调
		this.rabbitTemplate.setReturnCallback(this::returnedMessage);
	}

	@Override
	public void confirm(CorrelationData correlationData, boolean ack, String cause) {
		// ack is true once the broker has taken responsibility for the message. cause is normally
		// null then and carries the reason on a nack.
		if (ack) {
			LogUtil.info("message send success====" + cause + "------" + correlationData);
		} else {
			LogUtil.info("message send fail====" + cause + "------" + correlationData);
		}
	}


	@Override
	public void returnedMessage(Message message, int replyCode, String replyText, String exchange, String routingKey) {
		LogUtil.info("message out===" + replyCode + "----" + replyText + "====" + exchange + "----" + routingKey);
	}

}
