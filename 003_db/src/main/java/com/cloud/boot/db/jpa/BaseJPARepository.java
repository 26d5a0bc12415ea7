/*
 * Starting step: choose the join kind for the next entity table.
 */
package com.cloud.boot.db.jpa;

public interface BaseJPARepository{
    BaseJPAJoinRepository left(Class<?> classz);
    BaseJPAJoinRepository right(Class<?> classz);
    BaseJPAJoinRepository inner(Class<?> classz);
}
