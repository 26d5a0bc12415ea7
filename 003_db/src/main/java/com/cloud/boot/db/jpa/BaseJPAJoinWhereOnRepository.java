/*
 * Chain stage after a join condition. Callers may add where conditions, which move to the AND
 * stage, start another left, right or inner join, or add more join conditions with and. They can
 * also go on to group by, order by, limit, or select, which returns a Page.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.datawrap.Page;

/**
 * base sql 接口路由
 * 
 *
 */
public interface BaseJPAJoinWhereOnRepository {
	
	BaseJPAAndRepository where(Class<?> classz, String filed, String where);
	
	BaseJPAAndRepository where(String where);
	
	BaseJPAJoinRepository left(Class<?> classz);
	
	BaseJPAJoinRepository right(Class<?> classz);
	
	BaseJPAJoinRepository inner(Class<?> classz);

	BaseJPAGroupToRepository groupBy(String filed);
	
	BaseJPAGroupToRepository groupBy(Class<?> classz, String filed);
	
	BaseJPALimitRepository orderBy(String filed, boolean asc);
	
	BaseJPALimitRepository orderBy(Class<?> classz, String filed, boolean asc);
	
	BaseJPAJoinWhereOnRepository and(Class<?> classz1, Class<?> classz2, String where);
	
	BaseJPAJoinWhereOnRepository and(Class<?> classz1, String filed1, String where, Class<?> classz2, String filed2);

	BaseJPASelectRepository limit(int start, int end);

	<T> Page<T> select() throws ExceptionSQLInvalid;

}
