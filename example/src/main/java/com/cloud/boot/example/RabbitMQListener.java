/*
 * Listener that logs each delivery's body decoded as UTF-8, then acknowledges that one delivery
 * itself.
 */
package com.cloud.boot.example;

import com.cloud.boot.rabbitmq.consumer.interfaces.RabbitMQDefaultListener;
import com.cloud.boot.util.logs.LogUtil;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.amqp.core.Message;
import org.springframework.stereotype.Component;

/**
 * rabbitmq 消费者: 打印消息后手动确认
 */
@Component
public class RabbitMQListener extends RabbitMQDefaultListener {

    @Override
    public void dealBody(Message message, Channel channel) {
        LogUtil.info("rabbitmq message: " + new String(message.getBody(), StandardCharsets.UTF_8));
        try {
            // multiple=false acknowledges only this delivery tag. If acking throws, the error is
            // only logged and the method returns normally.
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
        } catch (IOException e) {
            LogUtil.error(e.getMessage());
        }
    }
}
