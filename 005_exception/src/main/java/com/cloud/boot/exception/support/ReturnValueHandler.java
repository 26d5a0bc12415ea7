/*
 * Wraps another return value handler for @ResponseBody methods and decides, per request, whether
 * to pass the method's value through unchanged or to replace it with an HTML page. That page is
 * the returnJson.html template plus a script that loads the value into the json-src element.
 * Callers stamped by ActionTrackInterceptor are recognized through the cus_referer header, and
 * other callers are told apart by their Referer and User-Agent headers.
 */
package com.cloud.boot.exception.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.exception.GlobalExceptionHandler;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.encryption.AESUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 自定义方法返回值处理器
 */
public class ReturnValueHandler implements HandlerMethodReturnValueHandler {

    private final HandlerMethodReturnValueHandler delegate;
    /**
     * Holds the template text, shared by all instances; it stays null until the first getReturn
     * call, which is synchronized so the text is loaded only once.
     */
    private static StringBuffer lines = null;

    public static synchronized StringBuffer getReturn(Object content) {
        // Once lines is non-null the template is not read again, even if an IOException stopped
        // reading partway.
        if (null == lines) {
            lines = new StringBuffer();
            // 使用InputStreamReader打开模板文件
            try (InputStreamReader reader = new InputStreamReader(GlobalExceptionHandler.class.getResource("/returnJson.html").openStream())) {
                String line;
                BufferedReader br = new BufferedReader(reader);
                // readLine drops line terminators, so the template lines are joined with no
                // separators.
                while ((line = br.readLine()) != null) {
                    //使用readLine方法，一次读一行
                    lines.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 转义后再放入JS字符串，避免破坏脚本
        String escaped = String.valueOf(content).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\u003c");
        // The escaped text sits inside single quotes, for example content it's becomes 'it\'s',
        // and a null content becomes the text null.
        String script = "<script>$(function(){$('#json-src').val('" + escaped + "');$('#json-src').trigger('keyup', '')})</script>";
        return new StringBuffer(lines + script);
    }

    public ReturnValueHandler(HandlerMethodReturnValueHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean supportsReturnType(MethodParameter methodParameter) {
        // Applies when the method or its class carries @ResponseBody (also through @RestController).
        return methodParameter.getMethodAnnotation(ResponseBody.class) != null
                || AnnotatedElementUtils.hasAnnotation(methodParameter.getContainingClass(), ResponseBody.class);
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType,
                                  ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
        Class<?> returnParaType = returnType.getParameterType();
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        String value = request.getHeader("cus_referer");
        if (!TypeConvert.isNull(value)) {
            // The header is expected as JSON with key and value fields; value is reassigned from
            // the raw header to the plain timestamp string.
            JSONObject jsonObject = JSON.parseObject(value);
            String key = jsonObject.getString("key");
            value = jsonObject.getString("value");
            //若存在时间戳指纹，验证时间戳的一致性
            if (AESUtil.decrypt(key, null).equals(value)) {
                delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
            } else {
                delegate.handleReturnValue(getReturn(returnValue), returnType, mavContainer, webRequest);
            }
        } else {
            //非void返回值：无Referer且非HttpClient的请求返回HTML页面，否则直接返回原值
            if (!void.class.isAssignableFrom(returnParaType)) {
                String userAgent = request.getHeader("User-Agent");
                // Example: a browser opening the URL directly sends no Referer and a browser
                // User-Agent, so it gets the HTML page; an Apache HttpClient call, or any request
                // with a Referer, gets the raw value.
                if (TypeConvert.isNull(request.getHeader("Referer"))
                        && (userAgent == null || !userAgent.startsWith("Apache-HttpClient"))) {
                    delegate.handleReturnValue(getReturn(returnValue), returnType, mavContainer, webRequest);
                } else {
                    delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
                }
            } else {
                // Void methods have no value to show, so they are delegated unchanged.
                delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
            }
        }
    }
}
