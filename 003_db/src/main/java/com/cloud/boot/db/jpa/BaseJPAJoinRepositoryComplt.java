/*
 * Builds join conditions into the thread's SQL buffer held in join_ on BaseJPARepositoryComplt.
 * The on variants write the first condition, the and variants add more, and each returns the
 * where-on stage bean. Columns come either from explicit names or from the field each entity class
 * marks with @Join, and table names come from EntityUtil.getTable. Each fragment written with
 * explicit columns ends in a space, so the next one can be appended directly.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.db.EntityUtil;
import com.cloud.boot.db.target.Fields;
import com.cloud.boot.db.target.Join;
import com.cloud.boot.util.TypeConvert;

import java.lang.reflect.Field;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * base sql 接口路由
 * 
 *
 */
@Service("baseJPAJoinRepositoryComplt")
public class BaseJPAJoinRepositoryComplt extends BaseJPARepositoryComplt implements BaseJPAJoinRepository {
	
	/**
	 * Holds join_ and on_, which these methods read and write.
	 */
	@Resource(name = "baseJPARepositoryComplt")
	private BaseJPARepositoryComplt baseJPARepositoryComplt;
	
	@Resource(name = "baseJPAJoinWhereOnRepositoryComplt")
	private BaseJPAJoinWhereOnRepositoryComplt baseJPAJoinWhereOnRepositoryComplt;

	@Override
	public BaseJPAJoinWhereOnRepository on(Class<?> classz1, Class<?> classz2, String where) {
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		String filed1 = "",filed2 = "";
		// Takes the first @Join field that getDeclaredFields yields; its @Fields name wins over
		// the Java field name. With no @Join field, the column stays empty. For example, a field
		// deptId marked @Join and @Fields(name = "dept_id") gives dept_id.
		for (Field field : classz1.getDeclaredFields()) {
			if (!field.isAnnotationPresent(Join.class)) {
				continue;
			}
			if (field.isAnnotationPresent(Fields.class)) {
				filed1 = field.getAnnotation(Fields.class).name();
			} else {
				filed1 = field.getName();
			}
			break;
		}
		for (Field field : classz2.getDeclaredFields()) {
			if (!field.isAnnotationPresent(Join.class)) {
				continue;
			}
			if (field.isAnnotationPresent(Fields.class)) {
				filed2 = field.getAnnotation(Fields.class).name();
			} else {
				filed2 = field.getName();
			}
			break;
		}
		// An empty operator defaults to "=", giving "on <table1>.dept_id = <table2>.id " for the
		// fields above.
		if (TypeConvert.isNull(where)) {
			where = "=";
		}
		stringBuffer.append("on ").append(EntityUtil.getTable(classz1)).append(".").append(filed1).append(" ").append(where).append(" ").append(EntityUtil.getTable(classz2)).append(".").append(filed2).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAJoinWhereOnRepositoryComplt;
	}
	
	@Override
	public BaseJPAJoinWhereOnRepository on(Class<?> classz1, String filed1, String where, Class<?> classz2, String filed2) {
		// The column names and operator are used exactly as passed, with no default operator.
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append("on ").append(EntityUtil.getTable(classz1)).append(".").append(filed1).append(" ").append(where).append(" ").append(EntityUtil.getTable(classz2)).append(".").append(filed2).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAJoinWhereOnRepositoryComplt;
	}

	@Override
	public BaseJPAJoinWhereOnRepository on() {
		// Appends the prepared on_ text straight to the stored buffer, so join_ must already hold
		// a buffer on this thread and on_ must hold a value. Nothing is appended after the on_
		// text.
		baseJPARepositoryComplt.join_.get().append("on").append(" ").append(baseJPARepositoryComplt.on_.get());
		return baseJPAJoinWhereOnRepositoryComplt;
	}

	public BaseJPAJoinWhereOnRepository and(Class<?> classz1, Class<?> classz2, String where) {
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		String filed1 = "",filed2 = "";
		for (Field field : classz1.getDeclaredFields()) {
			if (!field.isAnnotationPresent(Join.class)) {
				continue;
			}
			if (field.isAnnotationPresent(Fields.class)) {
				filed1 = field.getAnnotation(Fields.class).name();
			} else {
				filed1 = field.getName();
			}
			break;
		}
		for (Field field : classz2.getDeclaredFields()) {
			if (!field.isAnnotationPresent(Join.class)) {
				continue;
			}
			if (field.isAnnotationPresent(Fields.class)) {
				filed2 = field.getAnnotation(Fields.class).name();
			} else {
				filed2 = field.getName();
			}
			break;
		}
		if (TypeConvert.isNull(where)) {
			where = "=";
		}
		stringBuffer.append("and ").append(EntityUtil.getTable(classz1)).append(".").append(filed1).append(" ").append(where).append(" ").append(EntityUtil.getTable(classz2)).append(".").append(filed2).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAJoinWhereOnRepositoryComplt;
	}
	
	/**
	 * Explicit-column form of the extra condition, mirroring the second on.
	 */
	public BaseJPAJoinWhereOnRepository and(Class<?> classz1, String filed1, String where, Class<?> classz2, String filed2) {
		StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
		// ****** 条件 ******//
		stringBuffer.append("and ").append(EntityUtil.getTable(classz1)).append(".").append(filed1).append(" ").append(where).append(" ").append(EntityUtil.getTable(classz2)).append(".").append(filed2).append(" ");
		// 本地变量替换 主变量
		baseJPARepositoryComplt.join_.set(stringBuffer);
		return baseJPAJoinWhereOnRepositoryComplt;
	}

}
