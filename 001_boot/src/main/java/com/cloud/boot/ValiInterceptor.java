/*
 * Spring MVC interceptor that checks a Permission annotation, taken from the handler method or
 * else its class, against a verified JWT. preHandle sets the Ask-Type header, reads the whole
 * request body and runs direct with the annotation's requirements. If direct allows the request
 * and the body is a JSON object, board then runs with requirements parsed from the body. Both
 * paths call verifyJWT and share valiRole, which throws when the token lacks the required system
 * flag, roles or permissions. parseKey and valiCondition evaluate SpEL expressions.
 */
package com.cloud.boot;

import com.alibaba.fastjson.JSON;
import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.exception.ExceptionJWTInvalid;
import com.cloud.boot.exception.ExceptionRedisInvalid;
import com.cloud.boot.exception.ExceptionRediscacheInvalid;
import com.cloud.boot.exception.ExceptionRediscacheKeyInvalid;
import com.cloud.boot.exception.ExceptionTokenGroupInvalid;
import com.cloud.boot.exception.ExceptionTokenInvalid;
import com.cloud.boot.jwt.AuthorizationInfo;
import com.cloud.boot.jwt.JwtTemplate;
import com.cloud.boot.permission.Permission;
import com.cloud.boot.util.TypeConvert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * JWT验证拦截器。
 */
public class ValiInterceptor extends HandlerInterceptorAdapter {

    @Override
    public void afterCompletion(HttpServletRequest req, HttpServletResponse res, Object obj, Exception e) throws Exception {

    }

    @Override
    public void postHandle(HttpServletRequest req, HttpServletResponse res, Object obj, ModelAndView mv) throws Exception {

    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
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
            // The value is "true" if the method has @ResponseBody or, failing that, the class has
            // @RestController; every other case gives "false".
            response.setHeader("Ask-Type", isMethodResponseBody ? "true" : isMethodResponseBody ? "false" : isClaRestController ? "true" : isClzController ? "false" : "false");

            boolean isClzAnnotation = clazz.isAnnotationPresent(Permission.class);
            boolean isMethondAnnotation = m.isAnnotationPresent(Permission.class);
            Permission permission = null;

            if (isMethondAnnotation) {
                permission = m.getAnnotation(Permission.class);
            } else if (isClzAnnotation) {
                permission = clazz.getAnnotation(Permission.class);
            }

            // Handlers without a Permission annotation skip all token checks, and their body is
            // not read.
            if (null == permission) {
                return true;
            }

            // The body is copied whole through a 1 KB buffer until read returns -1 at end of
            // stream. bytes.toString() then decodes it with the platform default charset.
            ServletInputStream servletInputStream = request.getInputStream();
            StringBuffer content = new StringBuffer();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int lens = -1;
            while ((lens = servletInputStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, lens);
            }
            content.append(bytes.toString());

            boolean allowed = this.direct(permission, request, response);
            // board runs only when direct allowed the request and the body is a non-empty JSON
            // object. A denial, an empty body, a JSON array or plain text returns direct's answer
            // unchanged.
            if (!allowed || TypeConvert.isNull(content) || !JSON.isValidObject(content.toString())) {
                return allowed;
            }

            return this.board(content);
        }
        return true;
    }

    /**
     * Returns false only after a failed check has forwarded or redirected the request; other
     * failures escape as exceptions. verifyJWT is called before any flag is read, so it runs even
     * when orLogin lets everyone through.
     */
    public boolean direct(Permission permission, HttpServletRequest request, HttpServletResponse response) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {

        JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);
        String[] ps = permission.permissions();
        String[] rs = permission.roles();
        boolean system = permission.system();
        permission.custom();

        AuthorizationInfo authorizationInfo = jwtTemplate.verifyJWT();
        boolean orLogin = permission.orLogin();
        boolean login = permission.login();
        // orLogin takes precedence over login: the request passes whatever the token holds.
        if (orLogin) {
            return true;
        }

        if (login) {
            // With a redirect() target, a failed check is answered by a server-side forward to it.
            // Errors from the forward itself are swallowed, and false is still returned.
            if (!TypeConvert.isNull(permission.redirect())) {
                try {
                    this.valiRole(authorizationInfo, rs, ps, system);
                } catch (Exception e) {
                    try {
                        request.getRequestDispatcher(permission.redirect()).forward(request, response);

                    } catch (ServletException e1) {
                    } catch (IOException e1) {
                    }
                    return false;
                }
            }

            // With a forward() target, a failed check sends an HTTP redirect to it instead. When
            // both targets are set, the forward to redirect() is tried first.
            if (!TypeConvert.isNull(permission.forward())) {
                try {
                    this.valiRole(authorizationInfo, rs, ps, system);
                } catch (Exception e) {
                    try {
                        response.sendRedirect(permission.forward());
                    } catch (IOException e1) {
                    }
                    return false;
                }
            }

            // The check runs once more unguarded, so with no target set, failure propagates as an
            // exception.
            this.valiRole(authorizationInfo, rs, ps, system);
        }

        return true;
    }

    /**
     * Makes the same decision as direct, but the requirements come from the request body and every
     * failure throws. Missing role or permission arrays become empty and so require nothing.
     */
    public boolean board(StringBuffer content) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {

        Authorization authorization = JSON.parseObject(content.toString(), Authorization.class);

        if (null == authorization) {
            throw new ExceptionTokenInvalid("\u9427\u8bf2\u7d8d\u74d2\u546e\u6902\u93b4\u6828\u75c5\u93c8\u590c\u6ae5\u8930\ufffd");
        }

        String[] ps = null == authorization.getPermissions() ? new String[0] : authorization.getPermissions();
        String[] rs = null == authorization.getRoles() ? new String[0] : authorization.getRoles();
        boolean system = authorization.isSystem();

        JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);

        AuthorizationInfo authorizationInfo = jwtTemplate.verifyJWT();

        if (authorization.isOrLogin()) {
            return true;
        }

        if (authorization.isLogin()) {
            this.valiRole(authorizationInfo, rs, ps, system);
        }

        return true;
    }

    /**
     * Every required role and permission must appear in the token. required starts at the total
     * count, entries that TypeConvert.isNull treats as empty lower it, and each entry found in the
     * token's list raises matched. Example: roles {admin} and permissions {read, write}, against a
     * token with role admin and permission read, give required 3 and matched 2, so
     * ExceptionTokenGroupInvalid is thrown. Empty arrays give 0 and 0, which passes.
     */
    private void valiRole(AuthorizationInfo authorizationInfo, String[] rs, String[] ps, boolean system) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid {
        if (null == authorizationInfo) {
            throw new ExceptionTokenInvalid("\u9427\u8bf2\u7d8d\u74d2\u546e\u6902\u93b4\u6828\u75c5\u93c8\u590c\u6ae5\u8930\ufffd");
        }
        if (null == authorizationInfo.getUser()) {
            throw new ExceptionTokenInvalid("\u9427\u8bf2\u7d8d\u74d2\u546e\u6902\u93b4\u6828\u75c5\u93c8\u590c\u6ae5\u8930\ufffd");
        }

        // When system is required, the token must also report isSystem; otherwise the token's
        // system flag is not checked.
        if (system) {
            if (!authorizationInfo.isSystem()) {
                throw new ExceptionTokenGroupInvalid("\u93c9\u51ae\u6aba\u6d93\u5d88\u51bb");
            }
        }

        String[] psT = authorizationInfo.getPermissions();
        String[] rsT = authorizationInfo.getRoles();

        int required = ps.length + rs.length, matched = 0;
        for (String role : rs) {
            if (TypeConvert.isNull(role)) {
                --required;
            }
            if (null != rsT) {
                for (String rT : rsT) {
                    if (role.equals(rT)) {
                        ++matched;
                        break;
                    }
                }
            }
        }

        for (String perm : ps) {
            if (TypeConvert.isNull(perm)) {
                --required;
            }
            if (null != psT) {
                for (String pT : psT) {
                    if (perm.equals(pT)) {
                        ++matched;
                        break;
                    }
                }
            }
        }

        if (matched != required) {
            throw new ExceptionTokenGroupInvalid("\u93c9\u51ae\u6aba\u6d93\u5d88\u51bb");
        }
    }

    /**
     * 以方法参数为变量解析key()的SpEL表达式，结果为空时抛出异常
     */
    private String parseKey(String key, Method objMethod, Object[] objects, String an) throws ExceptionRediscacheKeyInvalid {
        // Parameter names are read from the class file's local variable table, which holds them
        // only when the class was compiled with debug information.
        LocalVariableTableParameterNameDiscoverer nameDiscoverer = new LocalVariableTableParameterNameDiscoverer();
        //获取方法形参名数组
        String[] paraNameArr = nameDiscoverer.getParameterNames(objMethod);
        ExpressionParser parser = new SpelExpressionParser();
        StandardEvaluationContext context = new StandardEvaluationContext();
        //把方法参数放入SPEL上下文中
        for (int i = 0; i < paraNameArr.length; i++) {
            // Each argument becomes a SpEL variable under its parameter name. For example, key
            // "#id" with argument id = 5 evaluates to "5".
            context.setVariable(paraNameArr[i], objects[i]);
        }
        Object value = parser.parseExpression(key).getValue(context, Object.class);

        if (null == value) {
            // The message quotes the part of key after its first '#'.
            throw new ExceptionRediscacheKeyInvalid(an + " key() #{" + key.split("#")[1] + "} not is null!");
        }

        return value.toString();
    }

    private String valiCondition(String condition, String an) throws ExceptionRediscacheInvalid {
        ExpressionParser parser = new SpelExpressionParser();
        // The expression is evaluated without any context, so it cannot refer to method arguments.
        Expression expression = parser.parseExpression(condition);

        try {
            Object value = expression.getValue();
            if (null == value) {
                throw new ExceptionRediscacheKeyInvalid(an + " condition() #{" + condition.split("#")[1] + "} error!");
            }
            return value.toString();

        } catch (Exception e) {
            // Evaluation errors and the null result thrown just above both leave as
            // ExceptionRediscacheInvalid.
            throw new ExceptionRediscacheInvalid(an + " condition() '" + condition + "' is error!");
        }
    }
}
