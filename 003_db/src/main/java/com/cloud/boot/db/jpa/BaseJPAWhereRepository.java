/*
 * Chain step offering only a one-column condition, leading to and.
 */
package com.cloud.boot.db.jpa;

public interface BaseJPAWhereRepository {
    BaseJPAAndRepository where(Class<?> classz , String filed , String where);
}
