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
		String noKey() throws Exception;
		int runs();
	}

	@Component("singleCached")
	public static class SingleCached implements Cached {
		int runs;
		public int runs() { return runs; }
		@RedisCache(key = "t:s:#{id}", condition = "#{id} > 0")
		public String cache(Integer id) { return "cache" + id + "-" + (++runs); }
		@RedisCachePut(key = "t:s:#{id}")
		public String put(Integer id) { return "put" + id + "-" + (++runs); }
		@RedisCacheEvict(key = "t:s:#{id}")
		public void evict(Integer id) { runs++; }
		@RedisSynchroized(key = "t:s:lock", time = 1)
		public int lock() throws Exception { return ++runs; }
		@RedisCache
		public String noKey() throws Exception { return "x"; }
	}

	@Component("clusterCached")
	public static class ClusterCached implements Cached {
		int runs;
		public int runs() { return runs; }
		@RedisClusterCache(key = "t:c:#{id}", condition = "#{id} > 0")
		public String cache(Integer id) { return "cache" + id + "-" + (++runs); }
		@RedisClusterCachePut(key = "t:c:#{id}")
		public String put(Integer id) { return "put" + id + "-" + (++runs); }
		@RedisClusterCacheEvict(key = "t:c:#{id}")
		public void evict(Integer id) { runs++; }
		@RedisClusterSynchroized(key = "t:c:lock", time = 1)
		public int lock() throws Exception { return ++runs; }
		@RedisClusterCache
		public String noKey() throws Exception { return "x"; }
	}

	@Component
	public static class SpringCached {
		int runs;
		@Cacheable("t-cm")
		public String get(String id) { return id + (++runs); }
	}
}
