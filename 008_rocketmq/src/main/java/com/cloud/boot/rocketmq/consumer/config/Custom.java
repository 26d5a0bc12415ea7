package com.cloud.boot.rocketmq.consumer.config;

/**
 * 继承消费者配置，供初始化时启动消费者监听
 */
class Custom extends RocketMQConsumerConfiguration {

}
