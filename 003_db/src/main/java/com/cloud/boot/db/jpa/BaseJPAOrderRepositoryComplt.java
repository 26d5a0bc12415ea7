/*
 * Spring bean whose order step comes entirely from inherited methods.
 */
package com.cloud.boot.db.jpa;

import org.springframework.stereotype.Service;

@Service("baseJPAOrderRepositoryComplt")
public class BaseJPAOrderRepositoryComplt extends BaseJPAByRepositoryComplt implements BaseJPAOrderRepository{
}
