/*
 * Puts a ReturnValueHandler wrapper just ahead of Spring MVC's RequestResponseBodyMethodProcessor
 * once this bean's properties are injected. It also exposes a RestTemplate bean that sends every
 * outgoing call through the ActionTrackInterceptor bean. exception.properties is loaded into the
 * environment.
 */
package com.cloud.boot.exception.support;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * 注册 ReturnValueHandler(包装@ResponseBody处理器)、带 ActionTrackInterceptor 的 RestTemplate,
 * 以及解析 .ftl 错误页面的 FreeMarker 默认设置(exception.properties)
 */
@Configuration
@PropertySource("classpath:exception.properties")
public class ExceptionConfig implements InitializingBean {

    /**
     * The adapter whose return-value handler list is rebuilt in afterPropertiesSet.
     */
    @Autowired
    private RequestMappingHandlerAdapter requestMappingHandlerAdapter;

    @Override
    public void afterPropertiesSet() {
        // Works on a copy, since the adapter hands back a read-only view; the finished list then
        // replaces the adapter's list as a whole.
        List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>(requestMappingHandlerAdapter.getReturnValueHandlers());
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i) instanceof RequestResponseBodyMethodProcessor) {
                // 放在原处理器之前: 方法或类上带@ResponseBody的由 ReturnValueHandler 处理, 其余仍由原处理器处理
                handlers.add(i, new ReturnValueHandler(handlers.get(i)));
                // Stops at the first match: the insert shifts the original processor to i+1, so
                // continuing would find it again and wrap it again.
                break;
            }
        }
        // If no body processor is found, the same handlers are set back unchanged.
        requestMappingHandlerAdapter.setReturnValueHandlers(handlers);
    }

    @Bean
    public RestTemplate restTemplate(ActionTrackInterceptor actionTrackInterceptor) {
        RestTemplate restTemplate = new RestTemplate();
        // Every request made through this template passes through the tracking interceptor.
        restTemplate.getInterceptors().add(actionTrackInterceptor);
        return restTemplate;
    }
}
