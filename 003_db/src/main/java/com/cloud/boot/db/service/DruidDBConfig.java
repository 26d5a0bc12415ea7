/*
 * Collects Druid connection-pool settings bound from Spring properties into one bean; each field's
 * initializer is the value kept when no property is given.
 */
package com.cloud.boot.db.service;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * druid 连接池配置 spring.datasource.*
 */
@ConfigurationProperties(prefix = "spring.datasource")
@Configuration @Data
public class DruidDBConfig {

    // 为空时 druid 按 url 识别
    private String driverClassName;

    private int initialSize = 1;

    private int minIdle = 1;

    private int maxActive = 20;

    /**
     * Milliseconds a borrow may wait for a free connection; 60000 is one minute.
     */
    private long maxWait = 60000;

    private long timeBetweenEvictionRunsMillis = 60000;

    /**
     * 300000 ms, so a connection idle for five minutes becomes eligible for eviction.
     */
    private long minEvictableIdleTimeMillis = 300000;

    /**
     * Run against idle connections because testWhileIdle is on, while testOnBorrow and
     * testOnReturn skip the check.
     */
    private String validationQuery = "SELECT 1";

    private boolean testWhileIdle = true;

    private boolean testOnBorrow = false;

    private boolean testOnReturn = false;

    private boolean poolPreparedStatements = true;

    private int maxPoolPreparedStatementPerConnectionSize = 20;

    /**
     * Druid filter aliases; stat gathers the statistics shown by the monitor servlet.
     */
    private String filters = "stat";

    private String connectionProperties;
}
