/*
 * Implements the stage after group by. It inherits the order and group steps and adds add, which
 * appends a raw fragment to the thread's SQL buffer in join_.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.util.TypeConvert;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * base sql 接口路由
 * 
 *
 */
@Service("baseJPAGroupToRepositoryComplt")
public class BaseJPAGroupToRepositoryComplt extends BaseJPAByRepositoryComplt implements BaseJPAGroupToRepository {
	
	@Resource(name = "baseJPARepositoryComplt")
	private BaseJPARepositoryComplt baseJPARepositoryComplt;
	
	@Resource(name = "baseJPAGroupToRepositoryComplt")
	private BaseJPAGroupToRepositoryComplt baseJPAGroupToRepositoryComplt;

	@Override
	public BaseJPAGroupToRepository add(String where) {
		// The text is wrapped in spaces and appended unchecked. For example, add("x") appends " x
		// " and returns this bean, so add can be repeated.
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append(" ").append(where).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAGroupToRepositoryComplt;
	}

}
