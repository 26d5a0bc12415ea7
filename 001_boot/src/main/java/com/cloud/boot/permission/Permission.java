package com.cloud.boot.permission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限验证注解,可用于类或方法(方法上的优先),由ValiInterceptor验证
 * 只写@Permission时只要求用户已登录
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Permission {

    /**
     * 需要登录
     */
    boolean login() default true;

    /**
     * 登录与否都可访问
     */
    boolean orLogin() default false;

    /**
     * 只允许系统内部用户
     */
    boolean system() default false;

    /**
     * 需要的角色(全部具备)
     */
    String[] roles() default {};

    /**
     * 需要的权限(全部具备)
     */
    String[] permissions() default {};

    /**
     * 自定义权限
     */
    String[] custom() default {};

    /**
     * 验证未通过时转发(forward)到的地址
     */
    String redirect() default "";

    /**
     * 验证未通过时重定向(sendRedirect)到的地址
     */
    String forward() default "";
}
