package com.cloud.boot.redis.single.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Describe 分布式锁实现方式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface RedisSynchroized {
    /** redis key */
    String key() default "";
    /** 过期时间, 默认一小时 */
    int expire() default 60 * 60;
    /** 加锁的时秒 */
    int time() default 0;
    /** 条件 */
    String condition() default "";
}
