/*
 * Spring AOP around-advice for annotated methods in the db service package. It picks the read or
 * write data source from the annotation's statement type, runs the method, and resets the source
 * to primary in a finally block after each proceed that follows the switch. When logging is on and
 * the call has arguments, it finds the calling frame on the stack and flattens the arguments. It
 * then substitutes them into the SQL text's '?' placeholders and builds a boxed log block with
 * marker tokens for elapsed time and a result summary, filled in after the call. A thread-local
 * passes a caller location from an outer untyped call to nested typed ones.
 */
package com.cloud.boot.db.aop;

import com.cloud.boot.db.service.DataSourceContextHolder;
import com.cloud.boot.db.target.SqlAnnotation;
import com.cloud.boot.db.target.SqlStatementType;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.logs.LogUtil;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * sql 多数据源 日志
 * 
 *
 */
@Aspect
@Component
public class SqlLogs {
	
	/**
	 * When TypeConvert.isNull judges this empty, calls pass straight through with no data source
	 * switch and no logging. Otherwise its value is matched as a substring of stack-frame class
	 * names to locate the caller.
	 */
	@Value("${project.package:null}")
	private String projectPackage;
	
	/**
	 * When false, the data source is still switched and reset, but nothing is logged.
	 */
	@Value("${sql.log:true}")
	private boolean sqlLog;
	
	/**
	 * Holds "class,method,file,line" of the caller, recorded by an untyped intercepted call and
	 * removed in that call's finally. It is readable through getLocal, and by intercepted calls
	 * nested inside that call on the same thread.
	 */
	private static final ThreadLocal<String> local = new ThreadLocal<>();
	public static String getLocal() {
		return local.get();
	}
	
	@Pointcut("execution(* com.cloud.boot.db.service.*.*(..)) && @annotation(com.cloud.boot.db.target.SqlAnnotation)")
	public void logsAspect() {
	}

	/**
	 * Order matters: the data source is chosen before proceed and reset after it. The log lines
	 * are built before the call, so only the time, result and data tokens remain to fill in
	 * afterwards.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Around("logsAspect()")
	public Object logsAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		// 空代理断言
		if (TypeConvert.isNull(projectPackage)) {
			// 执行空代理
			return joinPoint.proceed();
		}
		
		Object data = null;
		String[] logs = null;
			
		// 获取 出入参【含类】
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature()).getParameterTypes();
		// Looks up the public method on the concrete target class by name and parameter types, so
		// the annotation is read from the implementation. If no public method matches, getMethod
		// throws NoSuchMethodException.
		Method objMethod = classTarget.getMethod(joinPoint.getSignature().getName(), par);

		// 监听 sql 类型
		SqlAnnotation sqlAnnotation = objMethod.getAnnotation(SqlAnnotation.class);
		String type = null;// sql 类型
		if (null != sqlAnnotation) {
			type = sqlAnnotation.type().name();
		}
		// 切换数据源
		if (!TypeConvert.isNull(type)) {
			// 读
			if (type.equals(SqlStatementType.SELECT.name())) {
				// SELECT goes to the read source; every other statement type goes to write.
				DataSourceContextHolder.read();
			} else {
				// 写
				DataSourceContextHolder.write();
			}
		}

		// 日志记录
		if (!sqlLog) {
			try {
				// 执行方法
				return joinPoint.proceed();
			} finally {
				// 数据恢复 -> 默认主库
				DataSourceContextHolder.primary();
			}
		}

		// 获取 方法调用处的信息：项目包下第一个类之后的调用帧
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		boolean flag = false;
		String call_class_name = "";// 类名称
		String call_method = "";// 方法名称
		String call_file_name = "";// 所在文件
		int call_line_number = 0; // 所在行数
		
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			if (!flag) {
				// 断点
				if (stackTraceElement.getClassName().contains(this.projectPackage)) {
					flag = true;
				}
				continue;
			}
			call_class_name = stackTraceElement.getClassName();
			call_method = stackTraceElement.getMethodName();
			call_file_name = stackTraceElement.getFileName();
			call_line_number = stackTraceElement.getLineNumber();
			break;
		}

		// 无 sql 类型时仅记录调用位置
		if (TypeConvert.isNull(type)) {
			// 记录 method 名称
			local.set(call_class_name + "," + call_method + "," + call_file_name + "," + call_line_number);
			// Untyped calls only publish their location for nested calls and are not logged
			// themselves.
			try {
				// 执行方法
				return joinPoint.proceed();
			} finally {
				// 数据恢复 -> 默认主库
				DataSourceContextHolder.primary();
				local.remove();
			}
		}

		Object[] objects = joinPoint.getArgs();

		// Calls with no arguments run without a log block.
		if (TypeConvert.isNull(objects) || objects.length == 0) {
			try {
				// 执行方法
				return joinPoint.proceed();
			} finally {
				// 数据恢复 -> 默认主库
				DataSourceContextHolder.primary();
			}
		}
		String params = "";// 参数列表
		String oldSql = "";// old sql 语句
		String newSql = "";// new sql 语句
		String entity = "";
		String error = "";
		// Flattens the arguments: collection elements, array elements and other values each add
		// "value," to params. A String becomes the SQL text (the last one wins), and a Class gives
		// the entity name. For example, the arguments ("... id=? and age>?", List.of(5, 18)) give
		// params "5,18,".
		for (Object object : objects) {
			if (object instanceof Collection) {
				for (Object co : (Collection<?>) object) {
					// 处理 集合
					params += co + ",";
				}
			} else if (object instanceof String) {
				// 处理 sql 语句
				oldSql = object.toString();
			} else if (object instanceof Class) {
				// 类名称
				entity = ((Class<?>) object).getName();
			} else if (object instanceof Object[]) {
				// 处理 【可变长参、数组】
				for (Object obj : (Object[]) object) {
					params += obj + ",";
				}
			} else if (null == object || object instanceof Object) {
				// 处理 基本参数 像 int long 会以自动装箱 lang 包装类 出现
				params += object + ",";
			} else {
				error = "未知类型";
			}
		}

		if (!TypeConvert.isNull(params) && params.contains(",")) {
			// Drops the trailing comma, turning "5,18," into "5,18".
			params = params.substring(0, params.length() - 1);
		}
		
		// Substitution runs only when both params and the SQL text are present; otherwise the
		// new-SQL line stays empty.
		if (!TypeConvert.isNull(params) && !TypeConvert.isNull(oldSql)) {
			// 逻辑参数全替换为 params 单例参数【解决集合、数组参数问题】
			newSql = oldSql;
			if (params.contains(",")) {
				// Several values are passed one by one, in order, to TypeConvert.replace against
				// "?". A value that itself contains a comma is split into separate pieces here.
				String[] str = params.split(",");
				for (String s : str) {
					newSql = TypeConvert.replace(newSql, "?", s);// 依次替换占位符
				}
			} else {
				// A single value fills every "?": "a=? or b=?" with params "7" gives "a=7 or b=7".
				newSql = newSql.replace("?", params);// 全部替换占位符
			}
		}	

		// Marker token. With suffix 1, 2 or 3 it marks the time, result and data slots in the log
		// lines, which are replaced after the call.
		StringBuffer th = new StringBuffer("w").append("d").append("y").append("D").append("a").append("t").append("a")
				.append("E").append("n").append("d");
		try {
			String string = getLocal();
			// A location stored by an enclosing untyped call replaces the one found on the stack,
			// so nested queries report the outer call site.
			if (!TypeConvert.isNull(string)) {
				call_class_name = string.split(",")[0];
				call_method = string.split(",")[1];
				call_file_name = string.split(",")[2];
				call_line_number = Integer.valueOf(string.split(",")[3]);
			}
			logs = new String[] { 
				"┏━━━━━ INFO [" + call_class_name + "." + call_method + "] ━━━",//
				"┣ 类型  ： [" + type + "] ",// 
				"┣ 旧SQL ： " + (TypeConvert.isNull(oldSql) ? "" : oldSql) + "", //
				"┣ 新SQL ： " + newSql + " ", // 
				"┣ 参数  ： [" + params.toString() + "]", // 
				"┣ 位置  ： " + call_class_name + "." + call_method + "(" + call_file_name + ":" + call_line_number + ")", //
				"┣ 时间  ： [" + th + "1ms]", // 
				"┣ 结果  ： [" + th + "2]", //
				"┣ 数据  ： [" + th + "3]", //
				"┣ 异常  ： [" + (TypeConvert.isNull(error) ? "无" : error) + "]", //
				"┗━━━━━ INFO [" + call_class_name + "." + call_method + "] ━━━" };

		} catch (Exception e) {
			// sql 日志记录反馈
			LogUtil.error("sql日志记录异常，异常信息:{}", e.getMessage());
		}

		// 执行方法
		Long startTime = System.currentTimeMillis();
		// Elapsed time covers only proceed and the reset of the data source.
		try {
			data = joinPoint.proceed();
		} finally {
			// 数据恢复 -> 默认主库
			DataSourceContextHolder.primary();
		}
		Long endTime = System.currentTimeMillis();
		
		// The result summary is built only when info logging is on. A List gives its size, Integer
		// or Long its value, a Class its name, any other non-null result "1", and null "未知".
		if (LogUtil.isInfoEnabled()/* 判断 info  */) {
			String end = "";
			if (data instanceof List) {
				end = String.valueOf(((List<?>) data).size());
			} else if (data instanceof Integer) {
				end = String.valueOf((Integer) data);
			} else if (data instanceof Long) {
				end = String.valueOf((Long) data);
			} else if (data instanceof Class) {
				end = ((Class<?>) data).getName();
			} else if (null != data) {
				end = String.valueOf("1");
			} else {
				end = String.valueOf("未知");
			}

			// 日志记录
			for (String l : logs) {
				// Each check uses the marker plus its digit, so time, result and data each land in
				// their own line; the data slot gets the result's toString.
				if (l.contains(th + "1")) {
					l = l.replace(th + "1", String.valueOf(endTime - startTime));
				}
				if (l.contains(th + "2")) {
					l = l.replace(th + "2", end);
				}
				if (l.contains(th + "3")) {
					l = l.replace(th + "3", TypeConvert.isNull(data) ? "" : data.toString());
				}
				// 日志打印
				LogUtil.info(l);
			}
		}
		
		// 反馈信息
		return data;
	}

}
