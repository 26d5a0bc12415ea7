/*
 * Test application for the Redis module. Two beans implement the same Cached interface, one with
 * the single-node annotations and one with the cluster ones, so RedisTest runs one scenario
 * against both. A third bean uses Spring's @Cacheable. Each bean counts its real executions in
 * runs, and results embed that count, so a cached value can be told apart from a fresh run.
 */
package com.cloud.boot.redis;

import com.cloud.boot.redis.cluster.cache.RedisClusterCache;
import com.cloud.boot.redis.cluster.cache.RedisClusterCacheEvict;
import com.cloud.boot.redis.cluster.cache.RedisClusterCachePut;
import com.cloud.boot.redis.cluster.lock.RedisClusterSynchroized;
import com.cloud.boot.redis.single.cache.RedisCache;
import com.cloud.boot.redis.single.cache.RedisCacheEvict;
import com.cloud.boot.redis.single.cache.RedisCachePut;
import com.cloud.boot.redis.single.lock.RedisSynchroized;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class RedisTestApplication {

	/** 单机与集群切面共用的测试方法 */
	public interface Cached {
		String cache(Integer id) throws Exception;
		String put(Integer id) throws Exception;
		void evict(Integer id) throws Exception;
		int lock() throws Exception;
		/**
		 * Takes the caller's own proxy so that the inner call goes through the aspect again.
		 */
		int hold(Cached self) throws Exception;
		int again() throws Exception;
		String name(String name) throws Exception;
		String noKey() throws Exception;
		/**
		 * Number of times an annotated method has actually executed.
		 */
		int runs();
	}

	/** id为0时方法抛出异常 */
	static void fail(Integer id) {
		// The comparison unboxes id, so a null id throws NullPointerException here.
		if (id == 0) {
			throw new IllegalStateException();
		}
	}

	@Component("singleCached")
	public static class SingleCached implements Cached {
		/**
		 * Incremented on each real execution, never on a cache hit.
		 */
		int runs;
		public int runs() { return runs; }
		/**
		 * The argument fills #{id}, so cache(1) uses key t:s:1 with condition 1 > 0, while
		 * cache(-1) fails the condition and is not cached.
		 */
		@RedisCache(key = "t:s:#{id}", condition = "#{id} > 0")
		public String cache(Integer id) { fail(id); return "cache" + id + "-" + (++runs); }
		@RedisCachePut(key = "t:s:#{id}", condition = "#{id} > 0")
		public String put(Integer id) { fail(id); return "put" + id + "-" + (++runs); }
		@RedisCacheEvict(key = "t:s:#{id}", condition = "#{id} > 0")
		public void evict(Integer id) { fail(id); runs++; }
		/**
		 * With time=1 the key outlives the method, so RedisTest sees a second call fail at once
		 * and succeed after 2.1 seconds.
		 */
		@RedisSynchroized(key = "t:s:lock", time = 1)
		public int lock() throws Exception { return ++runs; }
		/**
		 * Same key as again, so again called from inside hold finds the lock already taken.
		 */
		@RedisSynchroized(key = "t:s:hold")
		public int hold(Cached self) throws Exception { return self.again(); }
		@RedisSynchroized(key = "t:s:hold")
		public int again() throws Exception { return ++runs; }
		/**
		 * The condition holds only for names starting with O; RedisTest checks that O'Brien, whose
		 * quote sits inside the template's quotes, is still cached.
		 */
		@RedisCache(key = "t:s:n:#{name}", condition = "'#{name}'.startsWith('O')")
		public String name(String name) { return name + (++runs); }
		/**
		 * No key is given, so RedisTest expects the missing-key exception.
		 */
		@RedisCache
		public String noKey() throws Exception { return "x"; }
	}

	@Component("clusterCached")
	public static class ClusterCached implements Cached {
		int runs;
		public int runs() { return runs; }
		/**
		 * Mirrors SingleCached with t:c: keys and the cluster annotations.
		 */
		@RedisClusterCache(key = "t:c:#{id}", condition = "#{id} > 0")
		public String cache(Integer id) { fail(id); return "cache" + id + "-" + (++runs); }
		@RedisClusterCachePut(key = "t:c:#{id}", condition = "#{id} > 0")
		public String put(Integer id) { fail(id); return "put" + id + "-" + (++runs); }
		@RedisClusterCacheEvict(key = "t:c:#{id}", condition = "#{id} > 0")
		public void evict(Integer id) { fail(id); runs++; }
		@RedisClusterSynchroized(key = "t:c:lock", time = 1)
		public int lock() throws Exception { return ++runs; }
		@RedisClusterSynchroized(key = "t:c:hold")
		public int hold(Cached self) throws Exception { return self.again(); }
		@RedisClusterSynchroized(key = "t:c:hold")
		public int again() throws Exception { return ++runs; }
		@RedisClusterCache(key = "t:c:n:#{name}", condition = "'#{name}'.startsWith('O')")
		public String name(String name) { return name + (++runs); }
		@RedisClusterCache
		public String noKey() throws Exception { return "x"; }
	}

	@Component
	public static class SpringCached {
		int runs;
		/**
		 * Spring's own cache abstraction; RedisTest finds the entry as t-cm::a.
		 */
		@Cacheable("t-cm")
		public String get(String id) { return id + (++runs); }
	}
}
