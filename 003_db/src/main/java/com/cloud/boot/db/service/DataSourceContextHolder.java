/*
 * Keeps the data source chosen for the current thread: read and write take the next server from
 * AbstractRoutingDataSource, and primary clears the choice so getDataSource returns null.
 */
package com.cloud.boot.db.service;

import javax.sql.DataSource;

/**
 * 当前线程的数据源 读/写/主库
 */
public class DataSourceContextHolder {
    /**
     * A ThreadLocal value stays on its thread until primary removes it.
     */
    private static final ThreadLocal<DataSource> local = new ThreadLocal<>();

    public static DataSource getDataSource() {
        return local.get();
    }

    // 读库 轮询
    public static void read() {
        local.set(AbstractRoutingDataSource.determineReadCurrentLookupKey());
    }

    // 写库 轮询
    public static void write() {
        local.set(AbstractRoutingDataSource.determineWriteCurrentLookupKey());
    }

    // 默认主库
    public static void primary() {
        local.remove();
    }
}
