/*
 * Registers a ValiInterceptor with Spring MVC so it runs ahead of handlers for every request path.
 */
package com.cloud.boot;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册JWT验证拦截器(所有路径)
 */
@Configuration
public class InterceptorConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new ValiInterceptor()).addPathPatterns("/**");
    }
}
