/*
 * Starts the RocketMQ consumer once Spring has built this bean; @PostConstruct runs after the
 * inherited autowired fields are injected.
 */
package com.cloud.boot.rocketmq.consumer.config;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

/**
 * 消费者初始化 启动消费者
 */
@Configuration
public class AutoInitListenner extends Custom {

    @PostConstruct
    public void init() {
        super.listener();
    }
}
