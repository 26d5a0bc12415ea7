/*
 * Binds rocketmq.consumer.* properties into the fields the consumer setup reads; Lombok @Data
 * supplies the getters it calls.
 */
package com.cloud.boot.rocketmq.consumer.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/***
 * RocketMQ消费者配置
 */

@ConfigurationProperties(prefix = "rocketmq.consumer")
@Configuration @Data
public class ConsumerConfig {

    private String isOnOff;

    private String groupName;

    private String namesrvAddr;

    private String topics;

    /**
     * Passed with topics as the subscription expression, e.g. "*" for every tag or "a || b" for
     * two tags.
     */
    private String tags;

    /**
     * 消费线程池数量
     */
    private int consumeThreadMin = 20;

    private int consumeThreadMax = 64;

    /**
     * 设置一次消费消息的条数，默认为1条
     */
    private int consumeMessageBatchMaxSize = 1;

}
