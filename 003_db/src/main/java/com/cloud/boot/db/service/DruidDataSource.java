/*
 * Extends Druid's pool with a weight and two static lists shared by all instances. read and write
 * add this source to a list once per unit of weight, so a weight-3 source fills three slots and a
 * weight-1 source one, giving it three of four entries.
 */
package com.cloud.boot.db.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * druid 数据源 + 权重, 读写服务列表(按权重出现次数)
 */
public class DruidDataSource extends com.alibaba.druid.pool.DruidDataSource {
    /**
     * Copy-on-write lists let reads proceed without locking while sources are added.
     */
    private static final List<DruidDataSource> readServers = new CopyOnWriteArrayList<>();
    private static final List<DruidDataSource> writServers = new CopyOnWriteArrayList<>();

    /**
     * Must be set before read or write; a later change leaves slots already added as they are.
     */
    private int weight = 1;

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public static List<DruidDataSource> getReadServers() {
        return readServers;
    }

    public static List<DruidDataSource> getWritServers() {
        return writServers;
    }

    // 加入读库
    public DruidDataSource read() {
        // A weight of zero or less adds no slot at all.
        for (int i = 0; i < weight; i++) {
            readServers.add(this);
        }
        return this;
    }

    // 加入写库
    public DruidDataSource write() {
        for (int i = 0; i < weight; i++) {
            writServers.add(this);
        }
        return this;
    }
}
