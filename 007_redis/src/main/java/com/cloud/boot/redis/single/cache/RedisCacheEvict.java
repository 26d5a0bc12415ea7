package com.cloud.boot.redis.single.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Describe cache
 * 在方法上添加注解, 之后会与redis进行关联
 * 每次方法调用后都会经过redis
 * 如果此时操作的数据, 本地已经存在, 则删除本地缓存
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface RedisCacheEvict {
    /** redis key */
    String key() default "";
    /** 条件 */
    String condition() default "";
}
