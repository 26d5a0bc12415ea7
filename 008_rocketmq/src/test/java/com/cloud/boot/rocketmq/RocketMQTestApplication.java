package com.cloud.boot.rocketmq;

import java.util.Properties;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.support.PropertiesLoaderUtils;

@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class RocketMQTestApplication {

	/**
	 * Creates the topic before the context starts its consumer: a consumer started on a missing topic only
	 * learns its route on the client's 30 s poll.
	 */
	static void createTopic(String topic) throws Exception {
		Properties properties = PropertiesLoaderUtils.loadAllProperties("application.properties");
		DefaultMQProducer admin = new DefaultMQProducer("test_topic_admin");
		admin.setNamesrvAddr(properties.getProperty("rocketmq.consumer.namesrvAddr"));
		admin.setInstanceName("test_topic_admin");
		admin.start();
		try {
			admin.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, topic, 4);
		} finally {
			admin.shutdown();
		}
	}
}
