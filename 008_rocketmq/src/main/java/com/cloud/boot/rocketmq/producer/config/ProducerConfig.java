/*
 * Binds rocketmq.producer.* properties for the producer beans; two of them also decide which beans
 * exist.
 */
package com.cloud.boot.rocketmq.producer.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/***
 * RocketMQ producer配置
 */
@ConfigurationProperties(prefix = "rocketmq.producer")
@Configuration @Data
public class ProducerConfig {


    private String isOnOff;

    /**
     * Its presence enables the DefaultMQProducer bean, and it names that producer instance.
     */
    private String instanceName;

    /**
     * Same role for the transactional producer.
     */
    private String tranInstanceName;

    private String groupName;

    private String namesrvAddr;

    /**
     * 消息最大大小
     */
    private int maxMessageSize = 1024;

    /**
     * 发送消息超时时间，默认3000
     */
    private int sendMsgTimeout = 3000;

    /**
     * 发送消息失败重试次数，默认3
     */
    private int retryTimesWhenSendFailed = 3;

}
