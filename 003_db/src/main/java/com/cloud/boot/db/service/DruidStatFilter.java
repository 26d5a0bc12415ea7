package com.cloud.boot.db.service;

import com.alibaba.druid.support.http.WebStatFilter;

/**
 * druid web 统计
 */
public class DruidStatFilter extends WebStatFilter {
}
