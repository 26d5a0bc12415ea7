/*
 * Chain stage right after a join: one of the on variants must follow to give the join condition.
 */
package com.cloud.boot.db.jpa;

/**
 * base sql 接口路由
 * 
 *
 */
public interface BaseJPAJoinRepository {
	
	BaseJPAJoinWhereOnRepository on(Class<?> classz1, Class<?> classz2, String where);
	
	BaseJPAJoinWhereOnRepository on(Class<?> classz1, String filed1, String where, Class<?> classz2, String filed2);
	
	BaseJPAJoinWhereOnRepository on();

}
