/*
 * Binds the rabbitmq.producer host, port, username and password into one bean named
 * rabbitMQProducerConfig; Lombok generates the accessors.
 */
package com.cloud.boot.rabbitmq.producer.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/***
 * RabbitMQ producer配置
 */
@ConfigurationProperties(prefix = "rabbitmq.producer")
@Configuration("rabbitMQProducerConfig") @Data
public class ProducerConfig {

	private String host;

	private int port;

	private String username;

	private String password;

}
