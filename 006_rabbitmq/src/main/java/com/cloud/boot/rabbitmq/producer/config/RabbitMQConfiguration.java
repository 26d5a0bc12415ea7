/*
 * Builds the RabbitMQ infrastructure shared by producer and consumer: a caching connection factory
 * configured from ProducerConfig, a JSON-converting template with returns and confirms, a
 * transaction manager, an admin, a single-consumer listener container and exchange beans. Because
 * this is a @Configuration class, the repeated connectionFactory() calls return the same singleton
 * bean rather than new factories. init() registers the queue in RabbitMQQueueEnum, which the
 * listener container reads for its queue list.
 */
package com.cloud.boot.rabbitmq.producer.config;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.HeadersExchange;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.transaction.RabbitTransactionManager;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 消息队列初始化配置
 *
 */
@Configuration
public class RabbitMQConfiguration {
	
	@Autowired
	private ProducerConfig producerConfig;
	
	/**
	 * 自定义一个rabbitTemplate，以officialRabbitTemplate为名称注册到spring容器中
	 */
	@Bean(value = "officialRabbitTemplate")
	public RabbitTemplate rabbitTemplate(){
		RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory());
		rabbitTemplate.setMessageConverter(jsonMessageConverter());
	    // Mandatory publishing makes the broker hand back messages that no queue accepts. They
	    // reach the ReturnCallback registered in the producer service instead of being dropped.
	    rabbitTemplate.setMandatory(true);
	    // 在开启了确认与退回的发送连接上发送
	    rabbitTemplate.setUsePublisherConnection(true);
	    
	    return rabbitTemplate;
	}
	
	@PostConstruct
	public void init(){
		// Registers the queue under its own name. simpleMessageListenerContainer() copies the
		// registry when it is built, so a queue added later is not consumed.
		RabbitMQQueueEnum.put(Queue.queue.getName(), Queue.queue);
	}

	/**
	 * 建立连接工厂,并且设置连接的属性，
	 * 不论是生产消息还是消费消息，都需要先建立连接
	 */
	@Bean
	@Qualifier(value = "rabbitmqconnectionFactory")
	public ConnectionFactory connectionFactory(){
		// Host, port and credentials come from ProducerConfig; every other connection setting
		// keeps the library default.
		CachingConnectionFactory connectionFactory = new CachingConnectionFactory();

		connectionFactory.setHost(this.producerConfig.getHost());
		connectionFactory.setPort(this.producerConfig.getPort());
		connectionFactory.setUsername(this.producerConfig.getUsername());
		connectionFactory.setPassword(this.producerConfig.getPassword());
		// 开启消息退回；发送确认只开在发送用的连接上，事务通道不能切换到确认模式
		connectionFactory.setPublisherReturns(true);
		((CachingConnectionFactory) connectionFactory.getPublisherConnectionFactory())
				.setPublisherConfirmType(CachingConnectionFactory.ConfirmType.CORRELATED);

		return connectionFactory;
	}

	/**
	 * 基于连接工厂的事务管理器
	 */
	@Bean
	public RabbitTransactionManager rabbitTransactionManager() {
		return new RabbitTransactionManager(connectionFactory());
	}

	/**
	 * 需要使用到RabbitAdmin，它才能帮我们自动定义队列
	 */
	@Bean
	public RabbitAdmin rabbitAdmin() {
		return new RabbitAdmin(connectionFactory());
	}

	/**
	 * 消息监听容器，监听已登记的队列，
	 * 使用手动确认，并发消费者数与最大并发消费者数均为1
	 */
	@Bean
	public SimpleMessageListenerContainer simpleMessageListenerContainer() {
		SimpleMessageListenerContainer simpleMessageListenerContainer = new SimpleMessageListenerContainer();
		simpleMessageListenerContainer.setConnectionFactory(connectionFactory());
		// Exposing the listener channel gives dealBody the same channel the delivery arrived on.
		// Under MANUAL acknowledgement it needs that channel to ack or reject the message.
		simpleMessageListenerContainer.setExposeListenerChannel(true);
		simpleMessageListenerContainer.setQueues(RabbitMQQueueEnum.getQueues());
		simpleMessageListenerContainer.setAmqpAdmin(rabbitAdmin());
		simpleMessageListenerContainer.setAcknowledgeMode(AcknowledgeMode.MANUAL);
		// One fixed consumer, so messages from all registered queues are handled one at a time on
		// a single thread.
		simpleMessageListenerContainer.setConcurrentConsumers(1);
		simpleMessageListenerContainer.setMaxConcurrentConsumers(1);
		return simpleMessageListenerContainer;
	}
	
	
	/**
	 * 创建队列
	 */
	@Bean
	public List<org.springframework.amqp.core.Queue> rabbitMQQueues() throws IOException, TimeoutException {

		// Opens a non-transactional channel only to declare the queue when this bean is created;
		// the channel is closed right after.
		Channel channel = connectionFactory().createConnection().createChannel(false);
		List<org.springframework.amqp.core.Queue> rabbitmqQueues = new ArrayList<>();

		rabbitmqQueues.add(Queue.queue);
		
		// Repeating the declaration is harmless while the flags match an existing queue. If they
		// differ, the broker refuses the declaration and the call throws IOException.
		channel.queueDeclare(Queue.queue.getName(), /*durable*/ true, /*exclusive*/ false, /*autoDelete*/ false, /*arguments*/ null);
		channel.close();

		return rabbitmqQueues;
	}

	/**
	 * 将消息转为json
	 */
	@Bean
	public MessageConverter jsonMessageConverter() {
		return new Jackson2JsonMessageConverter();
	}
	

	/**
	 * 声明直连路由
	 */
	@Bean
	public DirectExchange directExchange() {
		// Each exchange bean copies only the name from Queue, so it gets the type's defaults
		// (durable, not auto-deleted). RabbitAdmin declares Exchange beans on the broker when it
		// connects.
		return new DirectExchange(Queue.DIRECT_EXCHANGE.getName());
	}

	/**
	 * 声明主题路由
	 */
	@Bean
	public TopicExchange topicExchange() {
		return new TopicExchange(Queue.TOPIC_EXCHANGE.getName());
	}

	/**
	 * 声明首部路由
	 */
	@Bean
	public HeadersExchange headersExchange() {
		return new HeadersExchange(Queue.HEADERS_EXCHANGE.getName());
	}

	/**
	 * 声明扇出路由
	 */
	@Bean
	public FanoutExchange fanoutExchange() {
		return new FanoutExchange(Queue.FANOUT_EXCHANGE.getName());
	}
	
}
