/*
 * Chain stage after group by: raw fragments can follow in the same stage, then order by, limit, or
 * select, which returns a Page.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.datawrap.Page;

/**
 * base sql 接口路由
 * 
 *
 */
public interface BaseJPAGroupToRepository {
	
	BaseJPAGroupToRepository add(String where);
	
	BaseJPALimitRepository orderBy(String filed, boolean asc);
	
	BaseJPALimitRepository orderBy(Class<?> classz, String filed, boolean asc);
	
	BaseJPASelectRepository limit(int start, int end);

	<T> Page<T> select() throws ExceptionSQLInvalid;

}
