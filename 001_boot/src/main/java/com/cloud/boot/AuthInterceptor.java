/*
 * Spring MVC interceptor that, before a controller method runs, sets an Ask-Type response header
 * and then enforces any Permission annotation on the method or its class. preHandle picks the
 * annotation, preferring the method's, and hands it to roleVali. roleVali gathers the requirements
 * with the current JWT token and checks a ResultDataWrap. On failure, redirect forwards the
 * request, sends an HTTP redirect or throws, and preHandle returns false so Spring stops the
 * chain.
 */
package com.cloud.boot;

import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.exception.ExceptionTokenInvalid;
import com.cloud.boot.jwt.JwtTemplate;
import com.cloud.boot.permission.Permission;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.datawrap.ResultCode;
import com.cloud.boot.util.datawrap.ResultDataWrap;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuthInterceptor extends HandlerInterceptorAdapter {

    @Override
    public void afterCompletion(HttpServletRequest req, HttpServletResponse res, Object obj, Exception e) throws Exception {

    }

    @Override
    public void postHandle(HttpServletRequest req, HttpServletResponse res, Object obj, ModelAndView mv) throws Exception {

    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Any handler that is not a controller method skips every check and is allowed.
        if (handler instanceof HandlerMethod) {
            HandlerMethod hm = (HandlerMethod) handler;

            Class<?> clazz = hm.getBeanType();
            Method m = hm.getMethod();

            if (null == clazz || null == m) {
                return true;
            }

            boolean isClzController = clazz.isAnnotationPresent(Controller.class);
            boolean isClaRestController = clazz.isAnnotationPresent(RestController.class);
            boolean isMethodResponseBody = m.isAnnotationPresent(ResponseBody.class);
            // The value is "true" when the method has @ResponseBody or, failing that, the class
            // has @RestController; every other case, a plain @Controller included, gives "false".
            response.setHeader("Ask-Type", isMethodResponseBody ? "true" : isMethodResponseBody ? "false" : isClaRestController ? "true" : isClzController ? "false" : "false");

            boolean isClzAnnotation = clazz.isAnnotationPresent(Permission.class);
            boolean isMethondAnnotation = m.isAnnotationPresent(Permission.class);
            Permission permission = null;

            if (isMethondAnnotation) {
                permission = m.getAnnotation(Permission.class);
            } else if (isClzAnnotation) {
                permission = clazz.getAnnotation(Permission.class);
            }

            // Without a Permission annotation on either the method or the class, the request is
            // allowed.
            if (null != permission) {
                return roleVali(permission, request, response);
            }
        }
        return true;
    }

    /**
     * Returns true to let the controller run. Returns false after redirect has forwarded or
     * redirected the request, or after a silent stop that writes nothing.
     */
    public boolean roleVali(com.cloud.boot.permission.Permission permission, HttpServletRequest request, HttpServletResponse response) throws ExceptionTokenInvalid, IOException, ServletException {

        // Looked up from the application context on every call, since the interceptor keeps no
        // field for it.
        JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);

        boolean login = permission.login();
        boolean orLogin = permission.orLogin();
        boolean system = permission.system();
        String[] roles = permission.roles();
        String[] permissions = permission.permissions();

        Authorization authorization = new Authorization();
        authorization.setLogin(login);
        authorization.setSystem(system);
        authorization.setOrLogin(orLogin);
        authorization.setRoles(roles);
        authorization.setPermissions(permissions);
        authorization.setToken(jwtTemplate.getToken());

        ResultDataWrap resultDataWrap = new ResultDataWrap();

        // A non-200 code calls redirect non-silently, so it throws ExceptionTokenInvalid when
        // neither target is set.
        if (resultDataWrap.getResultCode() != ResultCode.c_200) {
            this.redirect(permission, request, response, false);
            return false;
        }

        JSONObject jsonObject = resultDataWrap.getJSONObject("userInfo");
        // A 200 result without a userInfo object is handled silently: with no target set, false is
        // returned and no response is written.
        if (TypeConvert.isNull(jsonObject)) {
            this.redirect(permission, request, response, true);
            return false;
        }

        return true;
    }

    /**
     * Targets are tried in a fixed order, and the first one set wins: the redirect() value is used
     * for a server-side forward, then the forward() value for an HTTP redirect to the client.
     */
    private void redirect(com.cloud.boot.permission.Permission permission, HttpServletRequest request, HttpServletResponse response, boolean silent) throws ExceptionTokenInvalid, IOException, ServletException {
        if (!TypeConvert.isNull(permission.redirect())) {
            request.getRequestDispatcher(permission.redirect()).forward(request, response);
            return;
        }

        if (!TypeConvert.isNull(permission.forward())) {
            response.sendRedirect(permission.forward());
            return;
        }

        if(!silent) {
            throw new ExceptionTokenInvalid("\u9427\u8bf2\u7d8d\u74d2\u546e\u6902\u93b4\u6828\u75c5\u93c8\u590c\u6ae5\u8930\ufffd");
        }
    }
}
