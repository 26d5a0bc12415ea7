package com.cloud.boot.redis.single.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Describe cache
 * 在方法上添加注解, 之后会与redis进行关联
 * 每次方法调用前都会经过redis
 * 如果此时查询的数据, 本地已经存在, 则直接返回, 不在操作数据库
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface RedisCache {
    /** redis key */
    String key() default "";
    /** 过期时间, 默认一小时 */
    int expire() default 60 * 60;
    /** 条件 */
    String condition() default "";

}
