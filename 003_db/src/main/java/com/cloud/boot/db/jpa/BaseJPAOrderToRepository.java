/*
 * Chain step that offers only paging, leading to select.
 */
package com.cloud.boot.db.jpa;

public interface BaseJPAOrderToRepository{
    BaseJPASelectRepository limit(int curr , int pageSize);
}
