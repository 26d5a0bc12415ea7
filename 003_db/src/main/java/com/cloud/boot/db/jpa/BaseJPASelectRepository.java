/*
 * Last chain step: runs the built query and returns one page.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.datawrap.Page;

public interface BaseJPASelectRepository {
    <T> Page<T> select() throws ExceptionSQLInvalid;
}
