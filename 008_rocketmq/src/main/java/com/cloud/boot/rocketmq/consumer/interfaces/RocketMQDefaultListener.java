/*
 * Adapter for concurrent consumption: consumeMessage receives a batch of at most
 * consumeMessageBatchMaxSize messages, hands it straight to the subclass's dealBody, and returns
 * that status to RocketMQ unchanged, so the subclass alone decides success or a later retry.
 */
package com.cloud.boot.rocketmq.consumer.interfaces;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

/***
 * 默认（并发）消息监听器
 */
public abstract class RocketMQDefaultListener implements MessageListenerConcurrently {


    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> messageExts, ConsumeConcurrentlyContext consumeConcurrentlyContext) {

        return dealBody(messageExts,consumeConcurrentlyContext);
    }

    /**
     * 自定义消息基础处理业务
     */
    public abstract ConsumeConcurrentlyStatus dealBody(List<MessageExt> messageExts, ConsumeConcurrentlyContext consumeConcurrentlyContext);
}
