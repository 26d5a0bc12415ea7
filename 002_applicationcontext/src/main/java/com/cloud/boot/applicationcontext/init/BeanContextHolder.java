/*
 * Keeps the Spring ApplicationContext in a static field, set once Spring creates this component,
 * and exposes the current thread's servlet request and response from RequestContextHolder.
 */
package com.cloud.boot.applicationcontext.init;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 持有ApplicationContext,以及当前线程的request和response(请求之外为null)
 */
@Component
public class BeanContextHolder implements ApplicationContextAware {

    /**
     * Static so that code which is not a bean can reach the context; it stays null until Spring
     * has called setApplicationContext.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        BeanContextHolder.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    private static ServletRequestAttributes getAttributes() {
        return (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    }

    public static HttpServletRequest getRequest() {
        // Looks the attributes up twice; both getters return null on any thread that has no bound
        // request.
        return null == getAttributes() ? null : getAttributes().getRequest();
    }

    public static HttpServletResponse getResponse() {
        return null == getAttributes() ? null : getAttributes().getResponse();
    }
}
