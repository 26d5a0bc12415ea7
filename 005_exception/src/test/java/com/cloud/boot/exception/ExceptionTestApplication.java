/*
 * Test application for the exception module. One interceptor sets an Ask-Type header on each
 * controller-method response and reads the whole request body before the controller runs. Two
 * controllers expose one endpoint for each exception, return style and way of reading the request
 * that ExceptionTest checks. Because the interceptor drains the body first, /body and /reader work
 * only while the body-caching filter wraps the request.
 */
package com.cloud.boot.exception;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 测试应用: 控制器, 以及代替 001_boot ValiInterceptor 的拦截器(设置 Ask-Type 并先读取请求体)
 */
@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class ExceptionTestApplication implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                // Only controller methods are inspected; static resources and other handlers go
                // through untouched.
                if (handler instanceof HandlerMethod) {
                    // Looks at the method's own annotation, not the class's, so a @RestController
                    // method without @ResponseBody reports false.
                    boolean json = ((HandlerMethod) handler).hasMethodAnnotation(ResponseBody.class);
                    response.setHeader("Ask-Type", String.valueOf(json));
                    // Reads the body to its end with the platform charset; the controller can
                    // still read it only because the filter's wrapper hands out a fresh stream
                    // each time.
                    response.setHeader("Body-Read", new String(StreamUtils.copyToByteArray(request.getInputStream())));
                }
                // The interceptor never stops a request.
                return true;
            }
        });
    }

    @Controller
    public static class TestController {

        @RequestMapping("/token")
        @ResponseBody
        public Object token() throws ExceptionTokenInvalid {
            // The message "token bad" comes back as resultMsg.
            throw new ExceptionTokenInvalid("token bad");
        }

        @RequestMapping("/group")
        @ResponseBody
        public Object group() throws ExceptionTokenGroupInvalid {
            throw new ExceptionTokenGroupInvalid("x");
        }

        @RequestMapping("/param")
        @ResponseBody
        public Object param(@RequestParam String id) {
            return id;
        }

        @RequestMapping("/sync")
        @ResponseBody
        public Object sync() throws ExceptionRedissynchroizedInvalid {
            throw new ExceptionRedissynchroizedInvalid("busy");
        }

        @RequestMapping("/ip")
        @ResponseBody
        public Object ip() throws ExceptionNotIpVisitInvalid {
            throw new ExceptionNotIpVisitInvalid();
        }

        @RequestMapping("/jwt")
        @ResponseBody
        public Object jwt() throws ExceptionJWTInvalid {
            throw new ExceptionJWTInvalid();
        }

        @RequestMapping("/other")
        @ResponseBody
        public Object other() {
            // A JDK exception outside this module, used for the fallback code 500.
            throw new IllegalStateException("x");
        }

        @RequestMapping("/value")
        @ResponseBody
        public JSONObject value() {
            // Serialized as {"a":1}, the exact string the test expects.
            return new JSONObject().fluentPut("a", 1);
        }

        @RequestMapping("/body")
        @ResponseBody
        public Map<String, Object> body(@RequestBody Map<String, Object> body) {
            return body;
        }

        @RequestMapping("/reader")
        @ResponseBody
        public String reader(HttpServletRequest request) throws IOException {
            // Goes through the wrapper's getReader, so the request's charset decides how the
            // non-ASCII body is decoded.
            return request.getReader().readLine();
        }

        @RequestMapping("/void")
        @ResponseBody
        public void none() {
        }

        @RequestMapping("/page")
        public String page() throws ExceptionTokenInvalid {
            throw new ExceptionTokenInvalid();
        }

        @RequestMapping("/redirect")
        public String redirect() throws ExceptionTokenRedirectInvalid {
            throw new ExceptionTokenRedirectInvalid();
        }

        @RequestMapping("/upload")
        public String upload() throws ExceptionFileInvalid {
            // This exception sets a page code but no HTTP status, so the response status falls
            // back to 500.
            throw new ExceptionFileInvalid();
        }
    }

    @RestController
    public static class TestRestController {

        @RequestMapping("/rest")
        public JSONObject rest() {
            return new JSONObject().fluentPut("a", 1);
        }
    }
}
