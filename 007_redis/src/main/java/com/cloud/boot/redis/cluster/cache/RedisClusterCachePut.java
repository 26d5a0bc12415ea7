package com.cloud.boot.redis.cluster.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ClassName: RedisClusterCachePut 
 * @Description: 缓存注解（更新）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface RedisClusterCachePut {
	
	/**缓存KEY*/
	public String key() default "";
	
	/**有效期（秒）*/
	public int expire() default 3600;
	
	/**是否缓存*/
	public String condition() default "";
	
}
