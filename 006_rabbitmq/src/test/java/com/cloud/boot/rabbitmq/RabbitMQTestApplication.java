/*
 * Boot entry point for the RabbitMQ tests; it scans every com.cloud.boot package for beans.
 */
package com.cloud.boot.rabbitmq;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class RabbitMQTestApplication {
}
