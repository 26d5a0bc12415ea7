package com.cloud.boot.rabbitmq.consumer.config;

/**
 * 如果在使用过程中，com.**.**.rabbitmq下面的两个配置文件
 * 不是你期待的自动配置
 * 
 * 	你可以直接继承它，然后定义你的自己的业务去调用listenner（）方法
 * 
 */
class Custom extends RabbitMQConsumerConfiguration{
	
	
}
