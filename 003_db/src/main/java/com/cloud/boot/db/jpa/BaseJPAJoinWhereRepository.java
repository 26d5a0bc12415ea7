/*
 * Steps that may follow a join's on clause: a where condition, another join, grouping, ordering,
 * paging, or running the query. Each method returns the interface of the next allowed step, so the
 * chain's type limits what can follow.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.datawrap.Page;

public interface BaseJPAJoinWhereRepository{
    BaseJPAAndRepository where(Class<?> classz , String filed , String where);
    BaseJPAAndRepository where(String where);
    BaseJPAJoinRepository left(Class<?> classz);
    BaseJPAJoinRepository right(Class<?> classz);
    BaseJPAJoinRepository inner(Class<?> classz);
    BaseJPAGroupToRepository groupBy(String filed);
    BaseJPAGroupToRepository groupBy(Class<?> classz , String filed);
    BaseJPALimitRepository orderBy(String filed , boolean asc);
    BaseJPALimitRepository orderBy(Class<?> classz , String filed , boolean asc);
    BaseJPASelectRepository limit(int curr , int pageSize);
    <T> Page<T> select() throws ExceptionSQLInvalid;
}
