/*
 * Around advice for four method annotations backed by a single Redis server through JedisTemplate:
 * read-through caching, forced overwrite, eviction, and a Redis marker that blocks repeated or
 * too-frequent calls. Each advice looks up the annotation on the target's method and optionally
 * evaluates a SpEL condition with the method's arguments bound as variables. It then builds the
 * Redis key by replacing each "#{expr}" with the value of that expression, and only then touches
 * Redis and runs the method. parseKey evaluates the placeholder expressions, while valiCondition
 * evaluates the whole condition in a restricted context. Cached values are stored as byte arrays
 * produced by SerializingUtil.
 */
package com.cloud.boot.redis.single.aspect;

import com.cloud.boot.exception.ExceptionRediscacheInvalid;
import com.cloud.boot.exception.ExceptionRediscacheKeyInvalid;
import com.cloud.boot.exception.ExceptionRedissynchroizedInvalid;
import com.cloud.boot.redis.single.cache.RedisCache;
import com.cloud.boot.redis.single.cache.RedisCacheEvict;
import com.cloud.boot.redis.single.cache.RedisCachePut;
import com.cloud.boot.redis.single.lock.RedisSynchroized;
import com.cloud.boot.redis.single.service.JedisTemplate;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.encryption.SerializingUtil;
import com.cloud.boot.util.logs.LogUtil;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 
* @ClassName: RedisCacheAspect 
* @Description: 面向切片注解式方法缓存配置
 */
@Aspect
@Component
public class RedisCacheAspect {
	
	/**
	 * Single client used by every advice for get, set, setex, setnx, exists and del.
	 */
	@Autowired
	private JedisTemplate jedisTemplate;

	/** 
	 * 配置拦截方式    
     * 切点:@RedisCache注解的方法     
	 * @Title: cacheAspect 
	 * @return: void
	 */
	@Pointcut("@annotation(com.cloud.boot.redis.single.cache.RedisCache)")
	public void cacheAspect() {}    

	/** 
	 * 切点环绕Advice
     * 命中缓存直接返回，否则执行方法并写入缓存
	 * @Title: cacheAspect 
	 * @param joinPoint
	 * @return: Object
	 * @throws Throwable 
	 */
	@Around("cacheAspect()")
	public Object cacheAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		// 获取方法注解属性：
		Class<?> classTarget = joinPoint.getTarget().getClass();
		// Parameter types from the signature let getMethod find the exact overload on the target's
		// runtime class.
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature())
				.getParameterTypes();
		// getMethod finds only public methods, so the annotation is read from the public method on
		// the implementation class, and a non-public target method fails with
		// NoSuchMethodException.
		Method objMethod = classTarget.getMethod(joinPoint.getSignature()
				.getName(), par);
		RedisCache rediscache = objMethod.getAnnotation(RedisCache.class);
		String key = null;
		Integer expire = null;
		String condition = null;
		if (rediscache != null) {
			key = rediscache.key();
			expire = rediscache.expire();
			condition = rediscache.condition();
		}
		// A key that TypeConvert.isNull treats as empty is rejected before any Redis access or
		// method call.
		if (TypeConvert.isNull(key)) {
			throw new ExceptionRediscacheKeyInvalid("@RedisCache key() is not null!");
		}
		if (TypeConvert.isNull(expire)) {
			expire = -1;
		}
		Object[] objects = joinPoint.getArgs();
		// With no condition given, the advice always applies.
		String condition_ = "true";
		if (!TypeConvert.isNull(condition)) {
			condition_ = "";
			if (condition.contains("#{")) {
				// Each "#{expr}" becomes the variable reference "#expr", read from the method
				// arguments when the condition is evaluated; inside a quoted literal it is replaced
				// by the string value with its quotes doubled. For example, "#{age} > 18" becomes
				// "#age > 18", and "'#{name}' == 'bob'" with name=O'Brien becomes
				// "'O''Brien' == 'bob'". An expression may not itself contain "}".
				String[] paras = condition.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						condition_ = condition_
								+ (condition_.split("'", -1).length % 2 == 0
										? parseKey("#" + expr, objMethod, objects, "@RedisCache").replace("'", "''") : "#" + expr)
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						condition_ = condition_ + s;
					}
				}
			} else {
				condition_ = condition;
			}
			// Only a result whose text is exactly "true" enables caching; any other value, such as
			// false or the number 1, runs the method without caching.
			if (valiCondition(condition_, objMethod, objects, "@RedisCache").equals("true")) {
				condition_ = "true";
			} else {
				condition_ = "false";
			}
		}
		if (condition_.equals("true")) {
			String key_ = "";
			// Key template example: "user:#{id}" with id=42 splits into "user:" and "id}"; the
			// second part yields expression "#id", evaluated to "42", with nothing after the
			// brace, so the key becomes "user:42". Text after a second "}" in the same piece is
			// dropped.
			if (key.contains("#{")) {
				String[] paras = key.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						key_ = key_
								+ parseKey("#" + expr, objMethod, objects, "@RedisCache")
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						key_ = key_ + s;
					}
				}
			} else {
				key_ = key;
			}
			// Any non-null byte array counts as a hit and is deserialised without running the
			// method.
			byte[] data = jedisTemplate.get(key_.getBytes());
			if (data != null) {
				LogUtil.debug(""
						+ "\n{\n"
						+ "　　　　　This method gets the value from the redis cache\n"
						+ "}");
				return SerializingUtil.deserialize(data);
			} else {
				// On a miss the method runs first; if it throws, nothing is written and the
				// exception propagates.
				Object object = joinPoint.proceed();
				// A negative expire stores the value with no expiry; otherwise expire is the
				// lifetime in seconds.
				if (expire >= 0) {
					jedisTemplate.setex(key_.getBytes(),
							expire, SerializingUtil.serialize(object));
				} else {
					jedisTemplate.set(key_.getBytes(), SerializingUtil.serialize(object));
				}
				LogUtil.debug(""
						+ "\n{\n"
						+ "{　　　　　The return data of this method has been stored in the redis cache}\n"
						+ "}");
				return object;
			}
		} else {
			try {
				return joinPoint.proceed();
			} catch (Throwable throwable) {
				throw throwable;
			}
		}
	}
	
	/** 
	 * 配置拦截方式    
     * 切点:@RedisCachePut注解的方法     
	 * @Title: cachePutAspect 
	 * @return: void
	 */
	@Pointcut("@annotation(com.cloud.boot.redis.single.cache.RedisCachePut)")
	public void cachePutAspect() {}   
	
	/**
	 * 切点环绕Advice
     * 通过方法执行，覆盖指定键值缓存
	 * @Title: cachePutAspect 
	 * @param joinPoint
	 * @return: Object
	 * @throws Throwable 
	 */
	@Around("cachePutAspect()")
	public Object cachePutAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		// 获取方法注解属性：
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature())
				.getParameterTypes();
		Method objMethod = classTarget.getMethod(joinPoint.getSignature()
				.getName(), par);
		RedisCachePut rediscachePut = objMethod.getAnnotation(RedisCachePut.class);
		String key = null;
		Integer expire = null;
		String condition = null;
		if (rediscachePut != null) {
			key = rediscachePut.key();
			expire = rediscachePut.expire();
			condition = rediscachePut.condition();
		}
		if (TypeConvert.isNull(key)) {
			throw new ExceptionRediscacheKeyInvalid("@RedisCachePut key() is not null!");
		}
		if (TypeConvert.isNull(expire)) {
			expire = -1;
		}
		Object[] objects = joinPoint.getArgs();
		String condition_ = "true";
		if (!TypeConvert.isNull(condition)) {
			condition_ = "";
			if (condition.contains("#{")) {
				String[] paras = condition.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						condition_ = condition_
								+ (condition_.split("'", -1).length % 2 == 0
										? parseKey("#" + expr, objMethod, objects, "@RedisCachePut").replace("'", "''") : "#" + expr)
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						condition_ = condition_ + s;
					}
				}
			} else {
				condition_ = condition;
			}
			if (valiCondition(condition_, objMethod, objects, "@RedisCachePut").equals("true")) {
				condition_ = "true";
			} else {
				condition_ = "false";
			}
		}
		if (condition_.equals("true")) {
			String key_ = "";
			if (key.contains("#{")) {
				String[] paras = key.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						key_ = key_
								+ parseKey("#" + expr, objMethod, objects, "@RedisCachePut")
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						key_ = key_ + s;
					}
				}
			} else {
				key_ = key;
			}
			// Unlike the read-through advice, no read happens: the method always runs and its
			// result replaces whatever is stored under the key.
			Object object = joinPoint.proceed();
			if (expire >= 0) {
				jedisTemplate.setex(key_.getBytes(),
						expire, SerializingUtil.serialize(object));
			} else {
				jedisTemplate.set(key_.getBytes(), SerializingUtil.serialize(object));
			}
			LogUtil.debug(""
					+ "\n{\n"
					+ "{　　　　　The return data of this method has been updated by redis}\n"
					+ "}");
			return object;
		} else {
			try {
				return joinPoint.proceed();
			} catch (Throwable throwable) {
				throw throwable;
			}
		}
	}
	
	/** 
	 * 配置拦截方式    
     * 切点:@RedisCacheEvict注解的方法     
	 * @Title: cacheEvictAspect 
	 * @return: void
	 */
	@Pointcut("@annotation(com.cloud.boot.redis.single.cache.RedisCacheEvict)")
	public void cacheEvictAspect() {}   
	
	/**
	 * 切点环绕Advice
     * 通过方法执行，清除指定键值缓存
	 * @Title: cacheEvictAspect 
	 * @param joinPoint
	 * @return: Object
	 * @throws Throwable 
	 */
	@Around("cacheEvictAspect()")
	public Object cacheEvictAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		// 获取方法注解属性：
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature())
				.getParameterTypes();
		Method objMethod = classTarget.getMethod(joinPoint.getSignature()
				.getName(), par);
		RedisCacheEvict rediscacheEvict = objMethod.getAnnotation(RedisCacheEvict.class);
		String key = null;
		String condition = null;
		if (rediscacheEvict != null) {
			key = rediscacheEvict.key();
			condition = rediscacheEvict.condition();
		}
		if (TypeConvert.isNull(key)) {
			throw new ExceptionRediscacheKeyInvalid("@RedisCacheEvict key() is not null!");
		}
		Object[] objects = joinPoint.getArgs();
		String condition_ = "true";
		if (!TypeConvert.isNull(condition)) {
			condition_ = "";
			if (condition.contains("#{")) {
				String[] paras = condition.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						condition_ = condition_
								+ (condition_.split("'", -1).length % 2 == 0
										? parseKey("#" + expr, objMethod, objects, "@RedisCacheEvict").replace("'", "''") : "#" + expr)
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						condition_ = condition_ + s;
					}
				}
			} else {
				condition_ = condition;
			}
			if (valiCondition(condition_, objMethod, objects, "@RedisCacheEvict").equals("true")) {
				condition_ = "true";
			} else {
				condition_ = "false";
			}
		}
		if (condition_.equals("true")) {
			String key_ = "";
			if (key.contains("#{")) {
				String[] paras = key.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						key_ = key_
								+ parseKey("#" + expr, objMethod, objects, "@RedisCacheEvict")
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						key_ = key_ + s;
					}
				}
			} else {
				key_ = key;
			}
			// The entry is removed before the method runs, so it is gone even if the method then
			// throws.
			if (jedisTemplate.exists(key_.getBytes())) {
				jedisTemplate.del(key_.getBytes());
			}
			Object object = joinPoint.proceed();
			LogUtil.debug(""
					+ "\n{\n"
					+ "{　　　　　The redis data cached by this method has been emptied}\n"
					+ "}");
			return object;
		} else {
			try {
				return joinPoint.proceed();
			} catch (Throwable throwable) {
				throw throwable;
			}
		}
	}
	
	/** 
	 * 配置拦截方式    
     * 切点:@RedisSynchroized注解的方法     
	 * @Title: synchroizedAspect 
	 * @return: void
	 */
	@Pointcut("@annotation(com.cloud.boot.redis.single.lock.RedisSynchroized)")
	public void synchroizedAspect() {}   
	
	/**
	 * 切点环绕Advice
     * 通过缓存锁控制方法的重复执行和频率
	 * @Title: synchroizedAspect 
	 * @param joinPoint
	 * @return: Object
	 * @throws Throwable 
	 */
	@Around("synchroizedAspect()")
	public Object synchroizedAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		// 获取方法注解属性：
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature())
				.getParameterTypes();
		Method objMethod = classTarget.getMethod(joinPoint.getSignature()
				.getName(), par);
		RedisSynchroized redissynchroized = objMethod.getAnnotation(RedisSynchroized.class);
		String key = null;
		Integer expire = null;
		String condition = null;
		Integer time = null;
		if (redissynchroized != null) {
			key = redissynchroized.key();
			expire = redissynchroized.expire();
			condition = redissynchroized.condition();
			// time is the minimum interval in seconds between calls with the same key; time ≤ 0
			// means only overlapping calls are refused.
			time = redissynchroized.time();
		}
		if (TypeConvert.isNull(key)) {
			throw new ExceptionRediscacheKeyInvalid("@RedisSynchroized key() is not null!");
		}
		if (TypeConvert.isNull(expire)) {
			expire = -1;
		}
		Object[] objects = joinPoint.getArgs();
		String condition_ = "true";
		if (!TypeConvert.isNull(condition)) {
			condition_ = "";
			if (condition.contains("#{")) {
				String[] paras = condition.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						condition_ = condition_
								+ (condition_.split("'", -1).length % 2 == 0
										? parseKey("#" + expr, objMethod, objects, "@RedisSynchroized").replace("'", "''") : "#" + expr)
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						condition_ = condition_ + s;
					}
				}
			} else {
				condition_ = condition;
			}
			if (valiCondition(condition_, objMethod, objects, "@RedisSynchroized").equals("true")) {
				condition_ = "true";
			} else {
				condition_ = "false";
			}
		}
		if (condition_.equals("true")) {
			String key_ = "";
			if (key.contains("#{")) {
				String[] paras = key.split("#\\{");
				for (String s : paras) {
					if (s.contains("}")) {
						String expr = s.split("}")[0];
						key_ = key_
								+ parseKey("#" + expr, objMethod, objects, "@RedisSynchroized")
								+ (s.split("}").length > 1 ? s.split("}")[1] : "");
					} else {
						key_ = key_ + s;
					}
				}
			} else {
				key_ = key;
			}
			// The interned string serializes calls with the same resolved key within this JVM
			// only. Other processes are held off only by the Redis marker below.
			synchronized (key_.intern()) {
				// The marker is a millisecond timestamp living time seconds for a positive time, else
				// "SUCCESS" living until the method ends (at most expire seconds). It is written only
				// when the key is missing, with its expiry, in one command; otherwise the marker
				// already there is read.
				byte[] data = jedisTemplate.setnx(key_.getBytes(), time > 0 ? time : expire,
						(time > 0 ? String.valueOf(System.currentTimeMillis()) : "SUCCESS").getBytes())
						? null : jedisTemplate.get(key_.getBytes());
				// A null here means this call wrote the marker itself and may proceed.
				if(!TypeConvert.isNull(data)) {
					// "SUCCESS" is written only when time ≤ 0, so finding it means a call with the
					// same key is still running.
					if(new String(data, "utf-8").equals("SUCCESS")) {
						throw new ExceptionRedissynchroizedInvalid("频繁请求!");
					}
					// 距上次请求的间隔（秒）
					Long time_ = (System.currentTimeMillis() - Long.valueOf(new String(data, "utf-8"))) / 1000;
					// Example: time=5 and a marker written 3,400 ms ago gives time_ = 3 (integer
					// division), so the call is refused; 5,999 ms also truncates to 5 and is
					// refused.
					if(time_ <= time) {
						throw new ExceptionRedissynchroizedInvalid(time+"s内请勿重复请求!");
					}
				}
				try {
					// With a positive time the marker is left for Redis to expire, so the interval
					// holds even after the method ends; with time ≤ 0 it is deleted whether the
					// method returns or throws.
					return joinPoint.proceed();
				} finally {
					// 时间间隔不大于0时执行完立即移除标记
					if(time <= 0) {
						jedisTemplate.del(key_.getBytes());
					}
				}
			}
		} else {
			// When the condition is false, no marker is read or written and calls run
			// unrestricted.
			return joinPoint.proceed();
		}
	}
	
	/** 
	 * 传入参数的解析
	 * @Title: parseKey 
	 * @param key
	 * @param method
	 * @param args
	 * @param an
	 * @throws ExceptionRediscacheKeyInvalid
	 * @return: String
	 */
	private String parseKey(String key, Method method, Object[] args, String an)
			throws ExceptionRediscacheKeyInvalid {
		// Parameter names come from the class file's local variable table, so "#name" matches the
		// source parameter name only when that debug information is compiled in.
		LocalVariableTableParameterNameDiscoverer nameDiscoverer = new LocalVariableTableParameterNameDiscoverer();
		String[] paraNameArr = nameDiscoverer.getParameterNames(method);

		// 使用spel进行key的解析
		ExpressionParser parser = new SpelExpressionParser();
		// spel上下文
		StandardEvaluationContext context = new StandardEvaluationContext();
		// 把方法参数放入spel上下文中
		for (int i = 0; i < paraNameArr.length; i++) {
			context.setVariable(paraNameArr[i], args[i]);
		}
		// The expression is "#" plus the placeholder text, such as "#id" or "#user.name", resolved
		// against the bound arguments; the result is turned into text with toString.
		Object value = parser.parseExpression(key).getValue(context,
				Object.class);
		// A null value stops the whole advice; the message shows the text after the first "#", so
		// "#user.id" is reported as "#{user.id}".
		if (null == value) {
			throw new ExceptionRediscacheKeyInvalid(an + " key() #{" + key.split("#")[1]
					+ "} not is null!");
		}
		return value.toString();
	}
	
	/**
	 * 验证表达式正确性
	 * @Title: valiCondition 
	 * @param condition
	 * @param an
	 * @return: String
	 * @throws ExceptionRediscacheInvalid 
	 */
	private String valiCondition(String condition, Method method, Object[] args, String an) throws ExceptionRediscacheInvalid {
		ExpressionParser parser = new SpelExpressionParser();
		// Parsing happens outside the try, so a syntax error surfaces as SpEL's own parse
		// exception rather than ExceptionRediscacheInvalid.
		Expression expression = parser.parseExpression(condition);
		// 方法参数作为变量放入受限上下文，参数值不拼接进表达式
		SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
		String[] paraNameArr = new LocalVariableTableParameterNameDiscoverer().getParameterNames(method);
		// If the parameter names cannot be found, no variables are bound and any "#name" in the
		// condition evaluates to null.
		for (int i = 0; paraNameArr != null && i < paraNameArr.length; i++) {
			context.setVariable(paraNameArr[i], args[i]);
		}
		try {
			Object value = expression.getValue(context);
			if (null == value) {
				throw new ExceptionRediscacheKeyInvalid(an+" condition() #{"
						+ condition.split("#")[1] + "} error!");
			}
			return value.toString();
		} catch (Exception e) {
			// Evaluation failures are rethrown as ExceptionRediscacheInvalid carrying the full
			// condition text instead of the original cause.
			throw new ExceptionRediscacheInvalid(an+" condition() '" + condition
					+ "' is error!");
		}
	}

}
