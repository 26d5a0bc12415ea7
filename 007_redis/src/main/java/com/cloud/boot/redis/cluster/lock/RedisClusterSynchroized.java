package com.cloud.boot.redis.cluster.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ClassName: RedisClusterSynchroized 
 * @Description: 分布式锁注解（集群）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface RedisClusterSynchroized {
	
	/**缓存KEY*/
	public String key() default "";
	
	/**过期时间, 默认一小时*/
	public int expire() default 60 * 60;
	
	/**加锁的时秒*/
	public int time() default 0;
	
	/**条件*/
	public String condition() default "";
	
}
