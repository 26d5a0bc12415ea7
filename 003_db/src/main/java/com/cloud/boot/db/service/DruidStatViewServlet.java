/*
 * Druid's monitoring view servlet, subclassed without changes.
 */
package com.cloud.boot.db.service;

import com.alibaba.druid.support.http.StatViewServlet;

/**
 * druid 监控页面
 */
public class DruidStatViewServlet extends StatViewServlet {
    private static final long serialVersionUID = 1L;
}
