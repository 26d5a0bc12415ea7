/*
 * Defines up to two started RocketMQ producers from ProducerConfig: a plain one when
 * rocketmq.producer.instanceName is set, and a transactional one when tranInstanceName is set.
 * Both share the group name, name server, send timeout and sync retry count. Each bean is started
 * before it is returned, so injection points receive a ready producer.
 */
package com.cloud.boot.rocketmq.producer.config;

import com.cloud.boot.util.logs.LogUtil;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RocketMQProducerConfiguration {

    @Autowired
    private ProducerConfig producerConfig;

    /**
     * ConditionalOnProperty matches when the property exists and is not "false"; a start() failure
     * propagates and fails context startup.
     */
    @Bean
    @ConditionalOnProperty(prefix = "rocketmq.producer",value = "instanceName")
    public DefaultMQProducer defaultMQProducer() throws MQClientException {
        LogUtil.info("defaultProducer \u59dd\uff45\u6e6a\u9352\u6d98\u7f13" +
            "---------------------------------------");
        DefaultMQProducer producer = new DefaultMQProducer(producerConfig.getGroupName());
        producer.setNamesrvAddr(producerConfig.getNamesrvAddr());
        producer.setInstanceName(producerConfig.getInstanceName());
        producer.setSendMsgTimeout(producerConfig.getSendMsgTimeout());
        producer.setRetryTimesWhenSendFailed(producerConfig.getRetryTimesWhenSendFailed());
        // Keeps traffic on the broker's regular listening port instead of the separate VIP
        // channel.
        producer.setVipChannelEnabled(false);
        // Asynchronous sends retry up to 10 times regardless of retryTimesWhenSendFailed, which
        // covers synchronous sends only.
        producer.setRetryTimesWhenSendAsyncFailed(10);
        producer.start();
        LogUtil.info("rocketmq producer server\u5bee\ufffd\u935a\ue21b\u579a\u9354\ufffd---------------------------------.");
        // Spring infers the public shutdown() as the destroy method for @Bean instances, so this
        // producer stops with the context.
        return producer;
    }



    @Bean
    @ConditionalOnProperty(prefix = "rocketmq.producer",value = "tranInstanceName")
    public TransactionMQProducer transactionMQProducer() throws MQClientException{
        LogUtil.info("TransactionMQProducer \u59dd\uff45\u6e6a\u9352\u6d98\u7f13" +
            "---------------------------------------");
        // Unlike the plain producer, the VIP channel setting is left at the client default here.
        TransactionMQProducer transactionMQProducer = new TransactionMQProducer(producerConfig.getGroupName());
        transactionMQProducer.setNamesrvAddr(producerConfig.getNamesrvAddr());
        transactionMQProducer.setInstanceName(producerConfig.getTranInstanceName());
        transactionMQProducer.setSendMsgTimeout(producerConfig.getSendMsgTimeout());
        transactionMQProducer.setRetryTimesWhenSendFailed(producerConfig.getRetryTimesWhenSendFailed());
        transactionMQProducer.setRetryTimesWhenSendAsyncFailed(10);
        transactionMQProducer.start();
        LogUtil.info("transactionMQProducer server\u5bee\ufffd\u935a\ue21b\u579a\u9354\ufffd---------------------------------.");
        return transactionMQProducer;
    }
}
