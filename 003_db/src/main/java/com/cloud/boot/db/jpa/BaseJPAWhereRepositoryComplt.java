/*
 * Spring bean for the where step, reusing where from BaseJPAJoinWhereRepositoryComplt.
 */
package com.cloud.boot.db.jpa;

import org.springframework.stereotype.Service;

@Service("baseJPAWhereRepositoryComplt")
public class BaseJPAWhereRepositoryComplt extends BaseJPAJoinWhereRepositoryComplt implements BaseJPAWhereRepository {
}
