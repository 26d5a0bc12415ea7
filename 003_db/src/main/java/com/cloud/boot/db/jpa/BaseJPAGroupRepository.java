/*
 * Chain stage offering only a group by step, either by field alone or by entity class and field.
 */
package com.cloud.boot.db.jpa;

/**
 * base sql 接口路由
 * 
 *
 */
public interface BaseJPAGroupRepository {
	
	BaseJPAGroupToRepository groupBy(String filed);
	
	BaseJPAGroupToRepository groupBy(Class<?> classz, String filed);

}
