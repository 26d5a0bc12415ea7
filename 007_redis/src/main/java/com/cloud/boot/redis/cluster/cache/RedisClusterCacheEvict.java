package com.cloud.boot.redis.cluster.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ClassName: RedisClusterCacheEvict 
 * @Description: 缓存注解（删除）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface RedisClusterCacheEvict {
	
	/**缓存KEY*/
	public String key() default "";
	
	/**是否清空*/
	public String condition() default "";
	
}
