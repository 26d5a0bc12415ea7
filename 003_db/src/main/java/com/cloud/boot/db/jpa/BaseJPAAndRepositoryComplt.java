/*
 * Appends AND conditions to the per-thread SQL buffer held in join_ on the BaseJPARepositoryComplt
 * bean, creating a buffer when none is stored. Each method returns the injected bean of this class
 * for further chaining; group and order steps are inherited.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.db.EntityUtil;
import com.cloud.boot.util.TypeConvert;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * base sql 接口路由
 * 
 *
 */
@Service("baseJPAAndRepositoryComplt")
public class BaseJPAAndRepositoryComplt extends BaseJPAGroupRepositoryComplt implements BaseJPAAndRepository {
	
	@Resource(name = "baseJPARepositoryComplt")
	private BaseJPARepositoryComplt baseJPARepositoryComplt;
	
	/**
	 * Injected by its own bean name, so chain methods hand back the container's bean rather than
	 * this.
	 */
	@Resource(name = "baseJPAAndRepositoryComplt")
	private BaseJPAAndRepositoryComplt baseJPAAndRepositoryComplt;
	
	@Override
	public BaseJPAAndRepository and(Class<?> classz, String filed, String where) {
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append(" ").append("and").append(" ").append(EntityUtil.getTable(classz)).append(".").append(filed).append(" ").append(where).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAAndRepositoryComplt;
	}

	@Override
	public BaseJPAAndRepository and(String where) {
		// No leading space is added, so this relies on the previous fragment ending with a space,
		// as every fragment in these builders does. For example, and("x > 1") appends "and x > 1
		// ".
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append("and").append(" ").append(where).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAAndRepositoryComplt;
	}

}
