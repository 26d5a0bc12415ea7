package com.cloud.boot.db.jpa;

import org.springframework.stereotype.Service;

/**
 * base sql 接口路由
 * 
 *
 */
@Service("baseJPAGroupRepositoryComplt")
public class BaseJPAGroupRepositoryComplt extends BaseJPAByRepositoryComplt implements BaseJPAGroupRepository {

}
