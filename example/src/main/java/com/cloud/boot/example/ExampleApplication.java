/*
 * Starts the example application and passes the command-line arguments to Spring, so options such
 * as --server.port override configuration.
 */
package com.cloud.boot.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用: 扫描 com.cloud.boot, 带上全部模块
 */
@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
