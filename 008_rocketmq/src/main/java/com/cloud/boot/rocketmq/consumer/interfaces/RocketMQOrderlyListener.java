/*
 * Adapter for orderly consumption: consumeMessage forwards each batch to the subclass's dealBody
 * and returns its ConsumeOrderlyStatus unchanged, so the subclass alone decides between success
 * and suspending the queue for a retry.
 */
package com.cloud.boot.rocketmq.consumer.interfaces;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;

/***
 * 顺序消息监听器
 */
 public abstract class RocketMQOrderlyListener implements MessageListenerOrderly {

    @Override
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> messageExts, ConsumeOrderlyContext consumeOrderlyContext) {
        return dealBody(messageExts,consumeOrderlyContext);
    }


    /**
     * 自定义消息基础处理业务
     */
    public abstract ConsumeOrderlyStatus dealBody(List<MessageExt> messageExts, ConsumeOrderlyContext consumeOrderlyContext);
}
