/*
 * At startup, installs the configured message listener on the shared listener container by calling
 * listenner() once through @PostConstruct.
 */
package com.cloud.boot.rabbitmq.consumer.config;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AutoInitListerner extends Custom {
	
	@PostConstruct
	public void init(){
		super.listenner();
	}
	
}
