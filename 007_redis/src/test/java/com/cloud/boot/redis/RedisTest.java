/*
 * Exercises the Redis module against live single-node and cluster servers. It covers direct
 * JedisTemplate commands, one shared scenario for the single and cluster annotation aspects, KEYS
 * across every cluster master, the cluster beans' dependence on redis.cluster.nodes, and Spring's
 * cache manager. Most tests first clear their own key prefix, so a rerun starts empty.
 */
package com.cloud.boot.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.cloud.boot.exception.ExceptionRediscacheKeyInvalid;
import com.cloud.boot.exception.ExceptionRedissynchroizedInvalid;
import com.cloud.boot.redis.RedisTestApplication.Cached;
import com.cloud.boot.redis.RedisTestApplication.SpringCached;
import com.cloud.boot.redis.cluster.config.RedisClusterConfig;
import com.cloud.boot.redis.cluster.service.JedisClusterTemplate;
import com.cloud.boot.redis.single.service.JedisTemplate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

@SpringBootTest
class RedisTest {

	@Autowired
	JedisTemplate jedisTemplate;
	@Autowired
	JedisClusterTemplate jedisClusterTemplate;
	@Autowired
	@Qualifier("singleCached")
	Cached single;
	@Autowired
	@Qualifier("clusterCached")
	Cached cluster;
	@Autowired
	SpringCached springCached;

	@Test
	void jedisTemplateCommands() {
		jedisTemplate.delKeys("t:j:*");
		jedisTemplate.set("t:j:s", "a");
		jedisTemplate.setex("t:j:e", 100, "b");
		// This template returns -1 for a key that is not there.
		assertEquals(-1L, jedisTemplate.del("t:j:none"));
		assertEquals(new HashSet<>(Arrays.asList("t:j:s", "t:j:e")), jedisTemplate.keys("t:j:*"));
		// 多线程同时查询
		assertTrue(IntStream.range(0, 400).parallel().allMatch(i -> jedisTemplate.keys("t:j:*").size() == 2));
		jedisTemplate.delKeys("t:j:*");
		assertTrue(jedisTemplate.keys("t:j:*").isEmpty());
	}

	@Test
	void singleAspect() throws Exception {
		jedisTemplate.delKeys("t:s:*");
		aspect(single);
		// Neither call to cache(-1) wrote a key, because the condition rejected them.
		assertFalse(jedisTemplate.exists("t:s:-1"));
	}

	@Test
	void clusterAspect() throws Exception {
		// Cluster keys may sit in different slots, so they are deleted one at a time.
		for (String key : jedisClusterTemplate.keys("t:c:*")) {
			jedisClusterTemplate.del(key);
		}
		aspect(cluster);
		assertFalse(jedisClusterTemplate.exists("t:c:-1"));
	}

	/** 缓存、更新、清除、条件、锁与缺少key; 条件不成立时方法的异常抛给调用方 */
	private void aspect(Cached bean) throws Exception {
		String first = bean.cache(1);
		// The second call with the same id is served from the cache, so even the run count in the
		// value matches.
		assertEquals(first, bean.cache(1));
		assertNotEquals(bean.cache(2), first);
		// The condition id > 0 fails for -1, so the method runs each time and the counter makes
		// the two results differ.
		assertNotEquals(bean.cache(-1), bean.cache(-1));
		// For id 0 the condition fails, the method runs, and its exception reaches the caller
		// unchanged.
		assertThrows(IllegalStateException.class, () -> bean.cache(0));
		assertThrows(IllegalStateException.class, () -> bean.put(0));
		assertThrows(IllegalStateException.class, () -> bean.evict(0));
		// 引号内的参数值仍是字符串
		assertEquals(bean.name("O'Brien"), bean.name("O'Brien"));
		String put = bean.put(1);
		// put always runs and stores its result, so the next cache(1) returns it.
		assertEquals(put, bean.cache(1));
		bean.evict(1);
		int runs = bean.runs();
		assertNotEquals(put, bean.cache(1));
		// runs was read after evict, which also counts, so exactly one more run means cache(1)
		// really executed.
		assertEquals(runs + 1, bean.runs());
		bean.lock();
		// With time=1 the lock outlives the call, so an immediate second call fails; after 2.1
		// seconds it has lapsed.
		assertThrows(ExceptionRedissynchroizedInvalid.class, bean::lock);
		Thread.sleep(2100);
		bean.lock();
		assertThrows(ExceptionRedissynchroizedInvalid.class, bean::lock);
		// 方法执行期间锁一直存在，结束后释放
		assertThrows(ExceptionRedissynchroizedInvalid.class, () -> bean.hold(bean));
		// hold has returned and released its key, so again now runs on its own.
		bean.again();
		// An annotation with no key ends in the missing-key exception.
		assertThrows(ExceptionRediscacheKeyInvalid.class, bean::noKey);
	}

	@Test
	void clusterKeysFromEveryMaster() {
		// 不同槽位的key分布在各个主节点上
		for (int i = 0; i < 20; i++) {
			jedisClusterTemplate.setex("t:k:" + i, 100, "v");
		}
		// All 20 come back only if every master is searched.
		assertEquals(20, jedisClusterTemplate.keys("t:k:*").size());
	}

	@Test
	void clusterOnlyWithNodesSetting() {
		ApplicationContextRunner runner = new ApplicationContextRunner()
				.withUserConfiguration(RedisClusterConfig.class, JedisClusterTemplate.class);
		// Without the property the cluster config does not apply, so the optional field stays
		// null.
		runner.run(c -> assertNull(c.getBean(JedisClusterTemplate.class).getJedisCluster()));
		// Spaces after the comma are trimmed by the config, and the cluster field is filled.
		runner.withPropertyValues("redis.cluster.nodes=127.0.0.1:7001, 127.0.0.1:7002")
				.run(c -> assertNotNull(c.getBean(JedisClusterTemplate.class).getJedisCluster()));
	}

	@Test
	void cacheManagerStoresCacheable() {
		jedisTemplate.del("t-cm::a");
		String value = springCached.get("a");
		assertEquals(value, springCached.get("a"));
		// The @Cacheable entry is stored under the name t-cm::a.
		assertTrue(jedisTemplate.exists("t-cm::a"));
	}
}
