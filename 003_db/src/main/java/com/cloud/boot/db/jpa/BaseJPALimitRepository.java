/*
 * Step after ordering: append raw text, set the page, or run the query.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.datawrap.Page;

public interface BaseJPALimitRepository{
    BaseJPALimitRepository append(String where);
    BaseJPASelectRepository limit(int curr , int pageSize);
    <T> Page<T> select() throws ExceptionSQLInvalid;
}
