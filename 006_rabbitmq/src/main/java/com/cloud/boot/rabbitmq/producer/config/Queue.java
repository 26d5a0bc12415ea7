/*
 * Holds shared static AMQP declarations: one queue and one exchange of each type.
 * RabbitMQConfiguration refers to them by name when it registers the queue and builds the exchange
 * beans.
 */
package com.cloud.boot.rabbitmq.producer.config;

import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.HeadersExchange;
import org.springframework.amqp.core.TopicExchange;

/**
 * 队列名称
 */
public class Queue {
	/**
	 * Built with only a name, so the library defaults apply: durable, non-exclusive and not
	 * auto-deleted.
	 */
	public static org.springframework.amqp.core.Queue queue = new org.springframework.amqp.core.Queue("rabbitmq_cus_queue");
	
	public static DirectExchange DIRECT_EXCHANGE = new DirectExchange("rabbitmq_cus_directExchange");
	public static TopicExchange TOPIC_EXCHANGE = new TopicExchange("rabbitmq_cus_topicExchange");
	public static HeadersExchange HEADERS_EXCHANGE = new HeadersExchange("rabbitmq_cus_headersExchange");
	public static FanoutExchange FANOUT_EXCHANGE = new FanoutExchange("rabbitmq_cus_fanoutExchange");
}
