/*
 * Chain step for ordering by a column, ascending or descending.
 */
package com.cloud.boot.db.jpa;

public interface BaseJPAOrderRepository {
    BaseJPALimitRepository orderBy(String filed , boolean asc);
    BaseJPALimitRepository orderBy(Class<?> classz , String filed , boolean asc);
}
