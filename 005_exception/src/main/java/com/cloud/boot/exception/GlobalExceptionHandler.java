/*
 * Turns any exception escaping a Spring MVC controller into either a ResultDataWrap reply or a
 * rendered page. resolveException walks a fixed chain that compares the exception's exact class,
 * or its direct cause's class, against known types; the first match fixes a result code and
 * message, and unmatched types get a generic 500. Codes other than 400, 401 and 404 are logged
 * with the deepest cause. The Ask-Type header on the response decides JSON versus page output:
 * JSON always goes out with status 200, while pages render a login or error view or return the
 * wrapper with an HTTP error status, depending on the local flag.
 */
package com.cloud.boot.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.cloud.boot.exception.support.ReturnValueHandler;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.datawrap.ResultCode;
import com.cloud.boot.util.datawrap.ResultDataWrap;
import com.cloud.boot.util.logs.LogUtil;

import java.sql.SQLDataException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description 全局异常捕获
 * 
 *
 */

@ControllerAdvice
public class GlobalExceptionHandler {

	/**
	 * Bound from exception.log, false when unset; when true every handled exception's stack trace
	 * goes to stderr before any mapping.
	 */
	@Value(value="${exception.log:false}")
	private boolean exceptionLog;
	
	/**
	 * Computed once per instance. It is true when there is no templates resource, when templates
	 * sit inside a jar under /BOOT-INF/lib, or when error.ftl resolves under the classpath root or
	 * the templates folder. When true, non-JSON errors render the error view; otherwise they
	 * return the wrapper with the result code as HTTP status (500 when it is no HTTP error status).
	 */
	private boolean local = null == this.getClass().getClassLoader().getResource("templates") || 
			this.getClass().getClassLoader().getResource("templates").toString().contains("/BOOT-INF/lib") ||
			(null != this.getClass().getClassLoader().getResource("templates/error/error.ftl") && this.getClass().getClassLoader().getResource("templates/error/error.ftl").toString()
					.contains(this.getClass().getClassLoader().getResource("").toString())) || (null != this.getClass().getClassLoader().getResource("templates/error/error.ftl") && this.getClass().getClassLoader().getResource("templates/error/error.ftl").toString().contains(this.getClass().getClassLoader().getResource("templates").toString()));
	
	/**
	 * Registered for Exception.class, so Spring sends controller exceptions here; the result is a
	 * ResponseEntity or a ModelAndView depending on the branch taken below.
	 */
	@ExceptionHandler(value = Exception.class)
	public Object resolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception e) {
		
		if(exceptionLog) {
			e.printStackTrace();
		}
		
		// Ask-Type is read from the response, so it must be set earlier in the same request; when
		// TypeConvert.isNull reports it missing the reply is JSON, and only the exact text "true"
		// selects JSON later.
		String isJsonRequest = TypeConvert.isNull(response.getHeader("Ask-Type"))? "true" : response.getHeader("Ask-Type");
		// The value has already been copied above, so overwriting the header here does not change
		// which output form is chosen.
		response.setHeader("Ask-Type", null);
		// Set by the chain below, where the first matching branch wins; e.g. a
		// NullPointerException whose cause is ExceptionTokenInvalid hits the token branch first
		// and gets c_400, not c_301.
		ResultDataWrap resultDataWrap = null;
		// 缺失参数
		if (typeOf(e, MissingServletRequestParameterException.class)) {
			resultDataWrap = new ResultDataWrap(ResultCode.c_301, "参数缺失");
		} else if(typeOf(e, ExceptionNotIpVisitInvalid.class)) {
			// Parses the message, or the cause's when empty, as JSON and returns its "msg" value;
			// the no-arg constructor's message yields "ip地址非法访问", while a message without a "msg"
			// key makes toString() throw here.
			resultDataWrap = new ResultDataWrap(ResultCode.c_100, JSON.parseObject(TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage()).get("msg").toString());
		} else if (typeOf(e, HttpMessageNotReadableException.class)) {
			resultDataWrap = new ResultDataWrap(ResultCode.c_300, "参数格式有误");
		} else if (typeOf(e, JSONException.class)) {
			// 缺失参数
			resultDataWrap = new ResultDataWrap(ResultCode.c_301, "参数缺失");
		} else if (typeOf(e, ExceptionTokenInvalid.class)) {
			// When the message is empty the cause's message is used, so the cause must be
			// non-null; this fallback pattern recurs in the branches below, and only the JWT
			// branch checks for a missing cause.
			resultDataWrap = new ResultDataWrap(ResultCode.c_400,
					TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage());
		} else if (typeOf(e, ExceptionTokenRedirectInvalid.class)) {
			// Used as is; the no-arg constructor leaves it null, and for page requests the view
			// then falls back to /login.html.
			resultDataWrap = new ResultDataWrap(ResultCode.c_400, e.getMessage());
		} else if (typeOf(e, ExceptionTokenGroupInvalid.class)) {
			// Fixed text; whatever message the exception carries is dropped.
			resultDataWrap = new ResultDataWrap(ResultCode.c_401, "权限不足");
		} else if (typeOf(e, ExceptionParamsInvalid.class)) {
			// 缺失参数
			resultDataWrap = new ResultDataWrap(ResultCode.c_301, "参数缺失");
		} else if (typeOf(e, ExceptionInputParamsInvalid.class)) {
			// 缺失参数
			resultDataWrap = new ResultDataWrap(ResultCode.c_301, "参数缺失");
		} else if (typeOf(e, ExceptionFileInvalid.class)) {
			// 上传文件相关异常类
			resultDataWrap = new ResultDataWrap(ResultCode.c_311, "上传错误");
		} else if (typeOf(e, ExceptionFileNotInvalid.class)) {
			// 没有资源异常类
			resultDataWrap = new ResultDataWrap(ResultCode.c_103, "错误,访问的资源不存在");
		} else if (typeOf(e, JSONException.class)) {
			// 缺失参数
			resultDataWrap = new ResultDataWrap(ResultCode.c_301, "参数缺失");
		} else if (typeOf(e, NullPointerException.class)) {
			// 缺失参数
			resultDataWrap = new ResultDataWrap(ResultCode.c_301, "参数缺失");
		} else if (typeOf(e, NumberFormatException.class)) {
			// 数字转换异常
			resultDataWrap = new ResultDataWrap(ResultCode.c_500, "无效的转换");
		} else if (typeOf(e, ExceptionSQLInvalid.class)) {
			// SQL异常
			resultDataWrap = new ResultDataWrap(ResultCode.c_100,
					"SQL:{" + (TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage()) + "} 异常");
		} else if (typeOf(e, ExceptionCustomFieldMethodInvalid.class)) {
			// 自定义字段获取方法
			resultDataWrap = new ResultDataWrap(ResultCode.c_100,
					"获取方法:{" + (TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage()) + "} 失败");
		} else if (typeOf(e, ExceptionCustomFieldNotNullInvalid.class)) {
			// 字段不能为空
			resultDataWrap = new ResultDataWrap(ResultCode.c_100,
					(TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage()) + " 字段不能为空");
		} else if (typeOf(e, ExceptionCustomFieldFailInvalid.class)) {
			// 字段获取失败,可能是格式错误
			resultDataWrap = new ResultDataWrap(ResultCode.c_100,
					(TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage()) + " 字段格式错误");
		} else if (typeOf(e, ExceptionCustomFieldValueInvalid.class)) {
			// 无法获取到属性值
			resultDataWrap = new ResultDataWrap(ResultCode.c_100,
					"获取属性:{" + (TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage()) + "} 值失败");
		} else if (typeOf(e, ExceptionCustomFieldInvalid.class)) {
			// 自定义字段相关异常
			resultDataWrap = new ResultDataWrap(ResultCode.c_100, "自定义数据查询类异常");
		} else if (typeOf(e, SQLException.class)) {
			// 数据库异常
			resultDataWrap = new ResultDataWrap(ResultCode.c_100, "查询异常");
		}else if (typeOf(e, SQLDataException.class)) {
			// 数据库异常
			resultDataWrap = new ResultDataWrap(ResultCode.c_100, "SQL异常");
		} else if (typeOf(e, HttpRequestMethodNotSupportedException.class)) {
			// 请求方式错误
			resultDataWrap = new ResultDataWrap(ResultCode.c_404, "the address does not exist("
					+ (TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage()) + ")");
		} else if (typeOf(e, ExceptionCustomNotFoundPage.class)) {
			// 自定义访问网页没找到
			resultDataWrap = new ResultDataWrap(ResultCode.c_404,
					TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage());
		} else if (typeOf(e, ExceptionRedisInvalid.class)) {
			// The Redis branches here and in the next two pass the exception's own text to the
			// client under c_500.
			resultDataWrap = new ResultDataWrap(ResultCode.c_500,
					TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage());
		} else if (typeOf(e, ExceptionRediscacheKeyInvalid.class)) {
			resultDataWrap = new ResultDataWrap(ResultCode.c_500,
					TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage());
		} else if (typeOf(e, ExceptionRediscacheInvalid.class)) {
			resultDataWrap = new ResultDataWrap(ResultCode.c_500,
					TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage());
		} else if (typeOf(e, ExceptionRedissynchroizedInvalid.class)) {
			// Same message fallback as the Redis branches, but with code c_403.
			resultDataWrap = new ResultDataWrap(ResultCode.c_403,
					TypeConvert.isNull(e.getMessage()) ? e.getCause().getMessage() : e.getMessage());
		} else if (typeOf(e, ExceptionVideoAuthInvalid.class)) {
			//vip
			resultDataWrap = new ResultDataWrap(ResultCode.c_401,
					"vip才能继续看，哈狗");
		} else if (typeOf(e, ExceptionDataSourceIsNullInvalid.class)) {
			// No cause fallback, so the no-arg constructor's null message is passed on.
			resultDataWrap = new ResultDataWrap(ResultCode.c_500, e.getMessage());
		} else if (typeOf(e, ExceptionJWTInvalid.class)) {
			// The only branch that checks for a cause: with an empty message and no cause the null
			// message itself is used.
			resultDataWrap = new ResultDataWrap(ResultCode.c_403,
					TypeConvert.isNull(e.getMessage()) && null != e.getCause() ? e.getCause().getMessage() : e.getMessage());
		} else {
			// Because matching uses exact classes, subclasses of listed types also land here, e.g.
			// SQLSyntaxErrorException is not equal to SQLException or SQLDataException.
			resultDataWrap = new ResultDataWrap(ResultCode.c_500, "服务器错误!");
		}
		// 400、401、404以外的异常才打印
		if(resultDataWrap.getResultCode() != ResultCode.c_400 && resultDataWrap.getResultCode() != ResultCode.c_401 && resultDataWrap.getResultCode()!= ResultCode.c_404) {
			// Logs the innermost cause from deepestException rather than the wrapper, so the root
			// failure is what appears.
			LogUtil.error("\n{\n　　　　　" + deepestException(e) + "\n}");
		}
		
		// JSON replies always carry HTTP 200; the failure is signalled only by the wrapper's
		// result code.
		if(isJsonRequest.equals("true")) {
			ResponseEntity responseEntity = null;
			// Without a Referer header the body is whatever ReturnValueHandler.getReturn makes of
			// the wrapper; with one, the wrapper itself is the body.
			if(TypeConvert.isNull(request.getHeader("Referer"))) {
				responseEntity = new ResponseEntity(ReturnValueHandler.getReturn(
						resultDataWrap),
						HttpStatus.OK);
			} else {
				responseEntity = new ResponseEntity(resultDataWrap,
						HttpStatus.OK);
			}
			return responseEntity;
		} else {
			// For c_400 a message containing "/" is taken as a view name, e.g. "/user/login.html";
			// a null message or one without "/" gives "/login.html".
			if(resultDataWrap.getResultCode() == ResultCode.c_400) {
				ModelAndView modelAndView = new ModelAndView();
				if(null != resultDataWrap.getResultMsg() && resultDataWrap.getResultMsg().contains("/")) {
					modelAndView.setViewName(resultDataWrap.getResultMsg());
				}else {
					modelAndView.setViewName("/login.html");
				}
				return modelAndView;
			}
			// 结果码不是HTTP错误状态(如100、103、301、311)时按500返回
			HttpStatus status = HttpStatus.resolve(resultDataWrap.getResultCode());
			// HttpStatus.resolve returns null for numbers no HttpStatus has, and isError accepts
			// only 4xx and 5xx, so 404 stays NOT_FOUND while 301 resolves to MOVED_PERMANENTLY and
			// is replaced by 500.
			status = null != status && status.isError() ? status : HttpStatus.INTERNAL_SERVER_ERROR;
			// With local set, the error view gets the wrapper as "error" and a home address as
			// "home"; otherwise the wrapper is returned as the body with the status above.
			if(local) {
				ModelAndView modelAndView = new ModelAndView();
				modelAndView.addObject("error", resultDataWrap);
				modelAndView.setStatus(status);
				StringBuffer url = request.getRequestURL();
				// Cuts the URI's length off the end of the full URL, leaving scheme, host and
				// port, then appends the context path and "/"; with URI /app/x/y and context path
				// /app the eight URI characters go and /app/ is appended.
				String tempContextUrl = url.delete(url.length() - request.getRequestURI().length(), url.length()).append(request.getServletContext().getContextPath()).append("/").toString();
				modelAndView.addObject("home", tempContextUrl);
				// Same templates/error/error path that the local flag probes for.
				modelAndView.setViewName("/error/error");
				return modelAndView;
			}else  {
				// Non-local page requests still get the wrapper as the body, but with the resolved
				// error status instead of 200.
				return new ResponseEntity(resultDataWrap,
						status);
			}
		}
	}

	/**
	 * 返回异常栈顶的类、方法和行号信息
	 * 
	 * @param e Exception
	 * @return java.lang.StringBuffer
	 */
	public static StringBuffer getTraceInfo(Exception e) {
		// Describes only the top stack frame and ends with "Exception: " so a caller can append
		// the exception text; an empty stack trace yields an empty buffer.
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] stacks = e.getStackTrace();
		if (0 < stacks.length) {
			sb.append("class: ").append(stacks[0].getClassName()).append("; method: ").append(stacks[0].getMethodName())
					.append("; line: ").append(stacks[0].getLineNumber()).append(";  Exception: ");
		}
		return sb;
	}

	/**
	 * Follows getCause() to the last link, e.g. A caused by B caused by C returns C; an exception
	 * without a cause is returned itself.
	 */
	private Throwable deepestException(Throwable e) {
		Throwable tmp = e;
		int breakPoint = 0;
		while (tmp.getCause() != null) {
			if (tmp.equals(tmp.getCause())) {
				break;
			}
			tmp = tmp.getCause();
			breakPoint++;
			// A chain that loops without reaching a null cause stops after 1001 hops and returns
			// the link reached at that point.
			if (breakPoint > 1000) {
				break;
			}
		}
		return tmp;
	}

	/**
	 * exception类型
	 * 
	 * @param obj   传入的类
	 * @param clazz 类型
	 * @return 是否是异常类型
	 */
	private boolean typeOf(Exception obj, Class<?> clazz) {
		boolean flag = false;
		// Compares exact classes, so subclasses of clazz never match, and only the direct cause is
		// checked: X wrapping Y wrapping NullPointerException does not match NullPointerException.
		if (obj.getClass().equals(clazz)) {
			flag = true;
		} else if (null != obj.getCause() && obj.getCause().getClass().equals(clazz)) {
			flag = true;
		}
		return flag;
	}
	
	public static void main(String[] args) {
		// Prints the file path of /returnJson.html on the classpath; getResource returns null when
		// it is absent, and getPath() then throws NullPointerException.
		System.err.println(GlobalExceptionHandler.class.getResource("/returnJson.html").getPath());
	}
	

}
