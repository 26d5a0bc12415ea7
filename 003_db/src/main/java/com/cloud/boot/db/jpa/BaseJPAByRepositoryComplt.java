/*
 * Supplies the group by and order by steps shared by the builder beans that extend it. Each method
 * reads the thread's SQL buffer from join_ on BaseJPARepositoryComplt, or starts a new one. It
 * appends a fragment ending in a space, stores the buffer back and returns the bean for the next
 * allowed stage.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.db.EntityUtil;
import com.cloud.boot.util.TypeConvert;

import javax.annotation.Resource;

/**
 * base sql 接口路由
 * 
 *
 */
public class BaseJPAByRepositoryComplt extends BaseJPALimitRepositoryComplt {
	
	@Resource(name = "baseJPARepositoryComplt")
	private BaseJPARepositoryComplt baseJPARepositoryComplt;
	
	@Resource(name = "baseJPAGroupToRepositoryComplt")
	private BaseJPAGroupToRepositoryComplt baseJPAGroupToRepositoryComplt;
	
	@Resource(name = "baseJPALimitRepositoryComplt")
	private BaseJPALimitRepositoryComplt baseJPALimitRepositoryComplt;


	public BaseJPAGroupToRepositoryComplt groupBy(Class<?> classz, String filed) {
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append("group by").append(" ").append(EntityUtil.getTable(classz)).append(".").append(filed).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAGroupToRepositoryComplt;
	}

	/**
	 * Uses the entity class stored in classz_ on BaseJPARepositoryComplt, so that class must be
	 * set earlier in the chain; the classless orderBy needs it too.
	 */
	public BaseJPAGroupToRepositoryComplt groupBy(String filed) {
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append("group by").append(" ").append(EntityUtil.getTable(baseJPARepositoryComplt.classz_.get())).append(".").append(filed).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAGroupToRepositoryComplt;
	}
	
	public BaseJPALimitRepository orderBy(Class<?> classz, String filed, boolean asc) {
		// With asc true, nothing is appended for direction. For example, orderBy(User.class, "id",
		// false) appends "order by " plus the EntityUtil.getTable name of User, then ".id desc ".
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append("order by").append(" ").append(EntityUtil.getTable(classz)).append(".").append(filed).append(" ").append(asc ? "" : "desc").append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPALimitRepositoryComplt;
	}

	public BaseJPALimitRepository orderBy(String filed, boolean asc) {
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append("order by").append(" ").append(EntityUtil.getTable(baseJPARepositoryComplt.classz_.get())).append(".").append(filed).append(" ").append(asc ? "" : "desc").append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPALimitRepositoryComplt;
	}

	

}
