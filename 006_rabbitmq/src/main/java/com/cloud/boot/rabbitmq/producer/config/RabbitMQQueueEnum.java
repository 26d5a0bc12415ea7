/*
 * Static, process-wide registry of queues keyed by name. RabbitMQConfiguration.init() fills it,
 * and it is read when the listener container is built. A repeated key replaces the earlier queue,
 * and get returns null for an unknown key.
 */
package com.cloud.boot.rabbitmq.producer.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 消息队列定义
 *
 */
public class RabbitMQQueueEnum {

	private static Map<String, org.springframework.amqp.core.Queue> queueMap = new HashMap<>();

	public static void put(String key, org.springframework.amqp.core.Queue queue) {
		queueMap.put(key, queue);
	}

	public static org.springframework.amqp.core.Queue get(String key) {
		return queueMap.get(key);
	}

	public static Set<String> keySet() {
		return queueMap.keySet();
	}

	public static int size() {
		return queueMap.size();
	}

	public static org.springframework.amqp.core.Queue[] getQueues() {
		// Copies the values in HashMap iteration order, so the queue order is unspecified. An
		// empty registry yields an empty array.
		org.springframework.amqp.core.Queue[] queues = new org.springframework.amqp.core.Queue[queueMap.size()];
		
		int i = 0;
		for (String key : queueMap.keySet()) {
			queues[i] = queueMap.get(key);
			i++;
		}
		
		return queues;
	}

}
