/*
 * Spring bean for the last step, using select() from BaseJPARepositoryComplt.
 */
package com.cloud.boot.db.jpa;

import org.springframework.stereotype.Service;

@Service("baseJPASelectRepositoryComplt")
public class BaseJPASelectRepositoryComplt extends BaseJPARepositoryComplt implements BaseJPASelectRepository {
}
