/*
 * Concurrent RocketMQ consumer that logs the topic, tags and UTF-8 body of each message in the
 * batch it is handed.
 */
package com.cloud.boot.example;

import com.cloud.boot.rocketmq.consumer.interfaces.RocketMQDefaultListener;
import com.cloud.boot.util.logs.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.stereotype.Component;

/**
 * rocketmq 消费者: 打印消息, 返回消费成功
 */
@Component
public class RocketMQListener extends RocketMQDefaultListener {

    @Override
    public ConsumeConcurrentlyStatus dealBody(List<MessageExt> messageExts, ConsumeConcurrentlyContext consumeConcurrentlyContext) {
        for (MessageExt messageExt : messageExts) {
            LogUtil.info("rocketmq message: " + messageExt.getTopic() + ":" + messageExt.getTags() + " "
                + new String(messageExt.getBody(), StandardCharsets.UTF_8));
        }
        // Returned for the whole batch regardless of content, so none of these messages is
        // redelivered. RECONSUME_LATER would ask for redelivery.
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }
}
