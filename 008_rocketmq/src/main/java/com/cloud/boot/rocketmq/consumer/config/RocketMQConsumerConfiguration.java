/*
 * Builds a DefaultMQPushConsumer from ConsumerConfig, subscribes it, attaches whichever listener
 * beans exist and starts it, and the @PreDestroy hook stops it. Subclasses decide when listener()
 * runs. The listener beans are optional, so an application can define a concurrent one, an orderly
 * one, or neither.
 */
package com.cloud.boot.rocketmq.consumer.config;

import com.cloud.boot.rocketmq.consumer.interfaces.RocketMQDefaultListener;
import com.cloud.boot.rocketmq.consumer.interfaces.RocketMQOrderlyListener;
import com.cloud.boot.util.logs.LogUtil;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.springframework.beans.factory.annotation.Autowired;

/***
 * 消费者监听配置
 */
public abstract class RocketMQConsumerConfiguration {


    @Autowired
    private ConsumerConfig consumerConfig;

    @Autowired(required = false)
    private RocketMQDefaultListener rocketMQDefaultListener;

    @Autowired(required = false)
    private RocketMQOrderlyListener rocketMQOrderlyListener;

    /**
     * Holds the last consumer built; it stays null until listener() runs, which is why shutdown
     * checks it.
     */
    private DefaultMQPushConsumer consumer;


    /**
     * 启动监听
     */
    public void listener() {
        LogUtil.info("\u5bee\ufffd\u935a\ufffd" + consumerConfig.getTopics() + ":" + consumerConfig.getTags()  + "\u5a11\u5823\u5782\u9470\ufffd-------------------");
        // A new consumer is built on every call; the last one started is shut down with the context.
        consumer = new DefaultMQPushConsumer(consumerConfig.getGroupName());
        consumer.setNamesrvAddr(consumerConfig.getNamesrvAddr());
        consumer.setConsumeThreadMin(consumerConfig.getConsumeThreadMin());
        consumer.setConsumeThreadMax(consumerConfig.getConsumeThreadMax());
        consumer.setConsumeMessageBatchMaxSize(consumerConfig.getConsumeMessageBatchMaxSize());
        try {
            consumer.subscribe(consumerConfig.getTopics(), consumerConfig.getTags());

            // Each registration replaces the consumer's single listener, so if both beans exist
            // the orderly one, registered last, is the one used.
            if (null != rocketMQDefaultListener) {
                consumer.registerMessageListener(rocketMQDefaultListener);
            }
            if (null != rocketMQOrderlyListener) {
                consumer.registerMessageListener(rocketMQOrderlyListener);
            }
            // A failure here or in subscribe is only logged, so context startup goes on without a
            // running consumer.
            consumer.start();
            LogUtil.info("rocketmq\u935a\ue21a\u59e9\u93b4\u612c\u59db---------------------------------------");
        } catch (MQClientException e) {
            LogUtil.error(e.getMessage());
        }
    }

    /**
     * 容器关闭时停止消费者
     */
    @PreDestroy
    public void shutdown() {
        if (null != consumer) {
            consumer.shutdown();
        }
    }
}
