/*
 * Registers a single WebComponentFilter instance as a servlet filter through Spring Boot's
 * registration bean.
 */
package com.cloud.boot.exception.filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 为所有请求注册 WebComponentFilter
 */
@Configuration
public class WebComponentConfigFilter {
    @Bean
    public FilterRegistrationBean<WebComponentFilter> httpFilter() {
        FilterRegistrationBean<WebComponentFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new WebComponentFilter());
        filterRegistrationBean.addUrlPatterns("/*");
        return filterRegistrationBean;
    }
}
