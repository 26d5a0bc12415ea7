/*
 * Hands out pooled data sources in round-robin order. Reads and writes each keep their own static
 * counter, so successive calls from any thread cycle through DruidDataSource's read list or write
 * list.
 */
package com.cloud.boot.db.service;

import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

public class AbstractRoutingDataSource extends BaseDao<AbstractRoutingDataSource> {
    private static AtomicInteger readCount = new AtomicInteger(0);
    private static AtomicInteger writeCount = new AtomicInteger(0);
    
    public static DataSource determineReadCurrentLookupKey() {
        int number = readCount.getAndAdd(1);
        // floorMod keeps the index in 0..size-1 even after the counter overflows: number
        // -2147483648 with three servers gives 1. An empty list makes it throw
        // ArithmeticException.
        int lookupKey = Math.floorMod(number, DruidDataSource.getReadServers().size());
        return DruidDataSource.getReadServers().get(lookupKey);
    }
    
    public static DataSource determineWriteCurrentLookupKey() {
        int number = writeCount.getAndAdd(1);
        int lookupKey = Math.floorMod(number, DruidDataSource.getWritServers().size());
        return DruidDataSource.getWritServers().get(lookupKey);
    }
}
