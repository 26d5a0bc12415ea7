/*
 * Wraps methods carrying one of four annotations with Redis cluster operations: read-through
 * caching, always writing the result, deleting a key before the call, and a key-based guard that
 * rejects repeated calls. Each around-advice finds the invoked method on the target's runtime
 * class, reads key, expire and condition from its annotation, and evaluates the optional condition
 * with SpEL against the call's arguments. Only when that yields "true" does it build the Redis key
 * by replacing each "#{expr}" placeholder with the argument value from parseKey; otherwise the
 * method just proceeds. The JedisClusterTemplate field is the only shared state, and stored values
 * are bytes produced by SerializingUtil.
 */
package com.cloud.boot.redis.cluster.aspect;

import com.cloud.boot.exception.ExceptionRediscacheInvalid;
import com.cloud.boot.exception.ExceptionRediscacheKeyInvalid;
import com.cloud.boot.exception.ExceptionRedissynchroizedInvalid;
import com.cloud.boot.redis.cluster.cache.RedisClusterCache;
import com.cloud.boot.redis.cluster.cache.RedisClusterCacheEvict;
import com.cloud.boot.redis.cluster.cache.RedisClusterCachePut;
import com.cloud.boot.redis.cluster.lock.RedisClusterSynchroized;
import com.cloud.boot.redis.cluster.service.JedisClusterTemplate;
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

@Aspect
@Component
public class RedisClusterCacheAspect {

	/**
	 * Cluster client used by all four advices; keys are passed as the built key string encoded
	 * with the platform default charset through getBytes().
	 */
	@Autowired
	private JedisClusterTemplate jedisClusterTemplate;
	
	@Pointcut(value="@annotation(com.cloud.boot.redis.cluster.cache.RedisClusterCache)")
    public void clusterCacheAspect() {}
	
	@SuppressWarnings("deprecation")
	@Around("clusterCacheAspect()")
	public Object clusterCacheAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		//获取执行切面的方法
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature()).getParameterTypes();
		// The method is looked up on the runtime class, so the annotation is read from the
		// target's own public method; Class.getMethod finds only public methods and throws
		// NoSuchMethodException otherwise.
		Method objMethod=classTarget.getMethod(joinPoint.getSignature().getName(), par);
		//获取方法注解
		RedisClusterCache rediscache=objMethod.getAnnotation(RedisClusterCache.class);
		String key=null;
		Integer expire=null;
		String condition=null;
		// With no annotation found, key stays null and the check below throws before Redis or the
		// method is touched.
		if(rediscache!=null){
			key=rediscache.key();
			expire=rediscache.expire();
			condition=rediscache.condition();
		}
		//key非null校验
		if(TypeConvert.isNull(key)){
			throw new ExceptionRediscacheKeyInvalid("@RedisClusterCache key() is not null!");
		}
		//配置存活时间非null
		if(TypeConvert.isNull(expire)){
			// A negative expire is the "no expiry" marker: the store step below then uses set
			// instead of setex.
			expire=-1;
		}
		//获取方法执行参数
		Object[] objects=joinPoint.getArgs();
		//默认执行注解
		String condition_="true";
		// Without a condition, condition_ stays "true" and the annotation always applies.
		if(!TypeConvert.isNull(condition)){
			condition_="";
			if(condition.contains("#{")){
				// Each "#{expr}" becomes the variable reference "#expr" over the method arguments;
				// inside a quoted literal it is replaced by the SpEL value of "#expr" with its
				// quotes doubled. For example, "#{id}>0" becomes "#id>0", and "'#{name}'=='bob'"
				// with name=O'Brien becomes "'O''Brien'=='bob'". Only the text up to the next "}"
				// after each placeholder is kept.
				String[] paras=condition.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						// condition_.split("'",-1).length is the count of quotes so far plus one,
						// so an even length means an open literal; after "'" alone the split gives
						// 2 parts and the value is substituted.
						condition_+=(condition_.split("'",-1).length%2==0?parseKey("#"+expr, objMethod, objects,"@RedisClusterCache").replace("'","''"):"#"+expr)+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						condition_+=s;
					}
				}
			}else{
				condition_=condition;
			}
			// The SpEL result's toString is compared, so anything other than "true", such as
			// "false" or a number, switches the advice off for this call.
			if(valiCondition(condition_,objMethod,objects,"@RedisClusterCache").equals("true")){
				condition_="true";
			}else{
				condition_="false";
			}
		}
		//判断执行注解还是执行方法
		if(condition_.equals("true")){
			//解析KEY是否基于参数动态生成
			String key_="";
			if(key.contains("#{")){
				String[] paras=key.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						// For example, key "user:#{id}" with id=7 splits into "user:" and "id}",
						// giving "user:" plus "7", so "user:7"; s.split("}")[1] keeps only the
						// text between the first and second "}".
						key_+=parseKey("#"+expr, objMethod, objects,"@RedisClusterCache")+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						key_+=s;
					}
				}
			}else{
				key_=key;
			}
			//执行执行注解逻辑
			byte[] data=jedisClusterTemplate.get(key_.getBytes());
			// A hit returns the deserialized value without running the method at all.
			if(data!=null){
				LogUtil.debug("\n{\n　　　　　This method gets the value from the redis cache\n}");
				return SerializingUtil.deserialize(data);
			}
			// On a miss the method runs first; if it throws, nothing is stored and the exception
			// propagates.
			Object object=joinPoint.proceed();
			// Zero or more seconds stores with setex; the -1 default stores with set and no
			// expiry.
			if(expire>=0){
				jedisClusterTemplate.setex(key_.getBytes(), expire, SerializingUtil.serialize(object));
			}else{
				jedisClusterTemplate.set(key_.getBytes(), SerializingUtil.serialize(object));
			}
			LogUtil.debug("\n{\n{　　　　　The return data of this method has been stored in the redis cache}\n}");
			return object;
		}else{
			// Condition false: the method runs without any Redis call, and the catch rethrows the
			// same throwable unchanged.
			try{
				return joinPoint.proceed();
			}catch(Throwable e) {
				throw e;
			}
		}
	}
	
	
	@Pointcut(value="@annotation(com.cloud.boot.redis.cluster.cache.RedisClusterCachePut)")
    public void clusterCachePutAspect() {}
	
	@SuppressWarnings("deprecation")
	@Around("clusterCachePutAspect()")
	public Object clusterCachePutAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		//获取执行切面的方法
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature()).getParameterTypes();
		Method objMethod=classTarget.getMethod(joinPoint.getSignature().getName(), par);
		//获取方法注解
		RedisClusterCachePut rediscachePut=objMethod.getAnnotation(RedisClusterCachePut.class);
		String key=null;
		Integer expire=null;
		String condition=null;
		if(rediscachePut!=null){
			key=rediscachePut.key();
			expire=rediscachePut.expire();
			condition=rediscachePut.condition();
		}
		//key非null校验
		if(TypeConvert.isNull(key)){
			throw new ExceptionRediscacheKeyInvalid("@RedisClusterCachePut key() is not null!");
		}
		//配置存活时间非null
		if(TypeConvert.isNull(expire)){
			expire=-1;
		}
		//获取方法执行参数
		Object[] objects=joinPoint.getArgs();
		//默认执行注解
		String condition_="true";
		if(!TypeConvert.isNull(condition)){
			condition_="";
			if(condition.contains("#{")){
				String[] paras=condition.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						// Same quote counting as in the read-through advice: a placeholder inside
						// an open literal is replaced by its quoted-doubled value.
						condition_+=(condition_.split("'",-1).length%2==0?parseKey("#"+expr, objMethod, objects,"@RedisClusterCachePut").replace("'","''"):"#"+expr)+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						condition_+=s;
					}
				}
			}else{
				condition_=condition;
			}
			if(valiCondition(condition_,objMethod,objects,"@RedisClusterCachePut").equals("true")){
				condition_="true";
			}else{
				condition_="false";
			}
		}
		//判断执行注解还是执行方法
		if(condition_.equals("true")){
			//解析KEY是否基于参数动态生成
			String key_="";
			if(key.contains("#{")){
				String[] paras=key.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						key_+=parseKey("#"+expr, objMethod, objects,"@RedisClusterCachePut")+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						key_+=s;
					}
				}
			}else{
				key_=key;
			}
			//执行执行注解逻辑
			Object object=joinPoint.proceed();
			if(expire>=0){
				jedisClusterTemplate.setex(key_.getBytes(), expire, SerializingUtil.serialize(object));
			}else{
				jedisClusterTemplate.set(key_.getBytes(), SerializingUtil.serialize(object));
			}
			LogUtil.debug("\n{\n{　　　　　The return data of this method has been updated by redis}\n}");
			return object;
		}else{
			try{
				return joinPoint.proceed();
			}catch(Throwable e) {
				throw e;
			}
		}
	}
	
	
	@Pointcut(value="@annotation(com.cloud.boot.redis.cluster.cache.RedisClusterCacheEvict)")
    public void clusterCacheEvictAspect() {}
	
	@SuppressWarnings("deprecation")
	@Around("clusterCacheEvictAspect()")
	public Object clusterCacheEvictAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		//获取执行切面的方法
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature()).getParameterTypes();
		Method objMethod=classTarget.getMethod(joinPoint.getSignature().getName(), par);
		//获取方法注解
		RedisClusterCacheEvict rediscacheEvict=objMethod.getAnnotation(RedisClusterCacheEvict.class);
		String key=null;
		String condition=null;
		if(rediscacheEvict!=null){
			key=rediscacheEvict.key();
			condition=rediscacheEvict.condition();
		}
		//key非null校验
		if(TypeConvert.isNull(key)){
			throw new ExceptionRediscacheKeyInvalid("@RedisClusterCacheEvict key() is not null!");
		}
		//获取方法执行参数
		Object[] objects=joinPoint.getArgs();
		//默认执行注解
		String condition_="true";
		if(!TypeConvert.isNull(condition)){
			condition_="";
			if(condition.contains("#{")){
				String[] paras=condition.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						condition_+=(condition_.split("'",-1).length%2==0?parseKey("#"+expr, objMethod, objects,"@RedisClusterCacheEvict").replace("'","''"):"#"+expr)+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						condition_+=s;
					}
				}
			}else{
				condition_=condition;
			}
			if(valiCondition(condition_,objMethod,objects,"@RedisClusterCacheEvict").equals("true")){
				condition_="true";
			}else{
				condition_="false";
			}
		}
		//判断执行注解还是执行方法
		if(condition_.equals("true")){
			//解析KEY是否基于参数动态生成
			String key_="";
			if(key.contains("#{")){
				String[] paras=key.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						key_+=parseKey("#"+expr, objMethod, objects,"@RedisClusterCacheEvict")+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						key_+=s;
					}
				}
			}else{
				key_=key;
			}
			//执行执行注解逻辑
			if(jedisClusterTemplate.exists(key_.getBytes())){
				jedisClusterTemplate.del(key_.getBytes());
			}
			Object object=joinPoint.proceed();
			LogUtil.debug("\n{\n{　　　　　The redis data cached by this method has been emptied}\n}");
			return object;
		}else{
			try{
				return joinPoint.proceed();
			}catch(Throwable e) {
				throw e;
			}
		}
	}

	
	@Pointcut(value="@annotation(com.cloud.boot.redis.cluster.lock.RedisClusterSynchroized)")
    public void clusterSynchroizedAspect() {}
	
	@SuppressWarnings("deprecation")
	@Around("clusterSynchroizedAspect()")
	public Object clusterSynchroizedAspect(ProceedingJoinPoint joinPoint) throws Throwable {
		//获取执行切面的方法
		Class<?> classTarget = joinPoint.getTarget().getClass();
		Class<?>[] par = ((MethodSignature) joinPoint.getSignature()).getParameterTypes();
		Method objMethod=classTarget.getMethod(joinPoint.getSignature().getName(), par);
		//获取方法注解
		RedisClusterSynchroized redissynchroized=objMethod.getAnnotation(RedisClusterSynchroized.class);
		String key=null;
		Integer expire=null;
		String condition=null;
		Integer time=null;
		if(redissynchroized!=null){
			key=redissynchroized.key();
			expire=redissynchroized.expire();
			condition=redissynchroized.condition();
			// time is a window in seconds; zero or less means the guard only covers the running
			// call.
			time=redissynchroized.time();
		}
		//key非null校验
		if(TypeConvert.isNull(key)){
			throw new ExceptionRediscacheKeyInvalid("@RedisClusterSynchroized key() is not null!");
		}
		//配置存活时间非null
		if(TypeConvert.isNull(expire)){
			expire=-1;
		}
		//获取方法执行参数
		Object[] objects=joinPoint.getArgs();
		//默认执行注解
		String condition_="true";
		if(!TypeConvert.isNull(condition)){
			condition_="";
			if(condition.contains("#{")){
				String[] paras=condition.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						condition_+=(condition_.split("'",-1).length%2==0?parseKey("#"+expr, objMethod, objects,"@RedisClusterSynchroized").replace("'","''"):"#"+expr)+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						condition_+=s;
					}
				}
			}else{
				condition_=condition;
			}
			if(valiCondition(condition_,objMethod,objects,"@RedisClusterSynchroized").equals("true")){
				condition_="true";
			}else{
				condition_="false";
			}
		}
		//判断执行注解还是执行方法
		if(condition_.equals("true")){
			//解析KEY是否基于参数动态生成
			String key_="";
			if(key.contains("#{")){
				String[] paras=key.split("#\\{");
				for(String s:paras){
					if(s.contains("}")){
						String expr=s.split("}")[0];
						key_+=parseKey("#"+expr, objMethod, objects,"@RedisClusterSynchroized")+(s.split("}").length>1?s.split("}")[1]:"");
					}else{
						key_+=s;
					}
				}
			}else{
				key_=key;
			}
			//执行执行注解逻辑
			synchronized (key_.intern()) {
				// The value at this key is the lock marker. It is written only when the key is missing,
				// with its expiry, in one command: with a time window the marker is the current time
				// in milliseconds and lives time seconds, so later calls can measure how long ago
				// this one started; without one it is the fixed text "SUCCESS", which lives until the
				// method ends (at most expire seconds) and rejects concurrent callers as repeated
				// requests. If the key is there, its marker is read.
				byte[] data=jedisClusterTemplate.setnx(key_.getBytes(), time>0?time:expire, (time>0?String.valueOf(System.currentTimeMillis()):"SUCCESS").getBytes())?null:jedisClusterTemplate.get(key_.getBytes());
				// A null marker means this call's own setnx wrote the key, so the method may run.
				if(!TypeConvert.isNull(data)){
					// "SUCCESS" is the marker of a call without a time window that is still
					// running.
					if(new String(data,"utf-8").equals("SUCCESS")){
						throw new ExceptionRedissynchroizedInvalid("频繁请求!");
					}
					// Elapsed whole seconds since the stored start: marker 10000 ms and now 14500
					// ms gives 4, which with time=5 fails the check below and rejects the call.
					Long time_=(System.currentTimeMillis()-Long.valueOf(new String(data,"utf-8")))/1000;
					// Only when more than time seconds have passed does the call fall through to
					// run, and the old marker is not rewritten.
					if(time_>time){
						
					}else{
						throw new ExceptionRedissynchroizedInvalid(time+"s内请勿重复请求!");
					}
	        	}
				// finally also runs when the method throws, so a marker without a time window is
				// removed either way.
				try{
					return joinPoint.proceed();
				}finally{
					//不限制执行时间的，执行完立即删除
					if(time<=0){
						jedisClusterTemplate.del(key_.getBytes());
					}
				}
			}
		}else{
			// Condition false: no marker is written and no local lock is taken.
			return joinPoint.proceed();
		}
	}
	
	/**
	 * 解析KEY是否基于参数动态生成
	 */
	private String parseKey(String key,Method objMethod,Object[] objects,String annotation)throws ExceptionRediscacheKeyInvalid{
		LocalVariableTableParameterNameDiscoverer nameDiscoverer=new LocalVariableTableParameterNameDiscoverer();
		// Names come from the compiled class's local variable table; name i is bound to argument
		// objects[i].
		String[] paraNameArr=nameDiscoverer.getParameterNames(objMethod);
		ExpressionParser parser=new SpelExpressionParser();
		// A StandardEvaluationContext lets key expressions navigate properties and call methods on
		// arguments, such as "#user.id".
		StandardEvaluationContext context=new StandardEvaluationContext();
		for(int i=0;i<paraNameArr.length;i++){
			context.setVariable(paraNameArr[i], objects[i]);
		}
		Object value=parser.parseExpression(key).getValue(context,Object.class);
		// A null result is rejected so a key never gets the text "null"; key.split("#")[1] is the
		// expression without the added "#".
		if(null==value){
			throw new ExceptionRediscacheKeyInvalid(annotation+" key() #{"+key.split("#")[1]+"} not is null!");
		}
		// The value's toString text is what goes into the Redis key or condition.
		return value.toString();
	}
	
	/**
	 * 验证条件是否为真
	 * @throws ExceptionRediscacheInvalid
	 */
	private String valiCondition(String condition,Method objMethod,Object[] objects,String annotation)throws ExceptionRediscacheInvalid{
		ExpressionParser parser=new SpelExpressionParser();
		// Parsing is outside the try below, so a malformed condition surfaces as SpEL's own parse
		// exception.
		Expression expression=parser.parseExpression(condition);
		//方法参数作为变量放入受限上下文，参数值不拼接进表达式
		SimpleEvaluationContext context=SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
		String[] paraNameArr=new LocalVariableTableParameterNameDiscoverer().getParameterNames(objMethod);
		// A null name array skips binding, so any "#name" reference then evaluates to null.
		for(int i=0;paraNameArr!=null&&i<paraNameArr.length;i++){
			context.setVariable(paraNameArr[i], objects[i]);
		}
		try{
			Object value=expression.getValue(context);
			if(null==value){
        		throw new ExceptionRediscacheKeyInvalid(annotation+" condition() #{"+(condition.split("#")[1])+"} error!");
        	}
        	return value.toString();
		}catch (Exception e) {
			throw new ExceptionRediscacheInvalid(annotation+" condition() '"+condition+"' is error!");
		}
	}
}
