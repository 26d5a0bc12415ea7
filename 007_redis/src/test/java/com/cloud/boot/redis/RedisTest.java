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
		assertEquals("a", jedisTemplate.get("t:j:s"));
		assertTrue(jedisTemplate.expire("t:j:s", 100) == 1);
		assertEquals(1L, jedisTemplate.incr("t:j:n"));
		assertEquals(-1L, jedisTemplate.del("t:j:none"));
		assertEquals(1L, jedisTemplate.hset("t:j:h", "f", "v"));
		assertTrue(jedisTemplate.hexists("t:j:h", "f"));
		assertEquals("v", jedisTemplate.hgetAll("t:j:h").get("f"));
		assertEquals(1L, jedisTemplate.hdel("t:j:h", "f"));
		jedisTemplate.rpush("t:j:l", "1", "2");
		jedisTemplate.lpush("t:j:l", "0");
		assertEquals(Arrays.asList("0", "1", "2"), jedisTemplate.lrange("t:j:l"));
		assertEquals("2", jedisTemplate.rpop("t:j:l"));
		assertEquals("0", jedisTemplate.lpop("t:j:l"));
		jedisTemplate.sadd("t:j:set", "a", "b", "a");
		assertEquals(2L, jedisTemplate.scard("t:j:set"));
		assertEquals(1L, jedisTemplate.srem("t:j:set", "a"));
		jedisTemplate.zadd("t:j:z", 1, "low");
		jedisTemplate.zadd("t:j:z", 2, "high");
		assertEquals(Arrays.asList("high", "low"), Arrays.asList(jedisTemplate.zrevrange("t:j:z", 0, -1).toArray()));
		assertEquals(2.0, jedisTemplate.zrevrangeWithScores("t:j:z", 0, 0).iterator().next().getScore());
		assertEquals(new HashSet<>(Arrays.asList("t:j:s", "t:j:e", "t:j:n", "t:j:l", "t:j:set", "t:j:z")), jedisTemplate.keys("t:j:*"));
		jedisTemplate.delKeys("t:j:*");
		assertTrue(jedisTemplate.keys("t:j:*").isEmpty());
	}

	@Test
	void singleAspect() throws Exception {
		jedisTemplate.delKeys("t:s:*");
		aspect(single);
		assertFalse(jedisTemplate.exists("t:s:-1"));
	}

	@Test
	void clusterAspect() throws Exception {
		for (String key : jedisClusterTemplate.keys("t:c:*")) {
			jedisClusterTemplate.del(key);
		}
		aspect(cluster);
		assertFalse(jedisClusterTemplate.exists("t:c:-1"));
	}

	/** 缓存、更新、清除、条件、锁与缺少key */
	private void aspect(Cached bean) throws Exception {
		String first = bean.cache(1);
		assertEquals(first, bean.cache(1));
		assertNotEquals(bean.cache(2), first);
		assertNotEquals(bean.cache(-1), bean.cache(-1));
		String put = bean.put(1);
		assertEquals(put, bean.cache(1));
		bean.evict(1);
		int runs = bean.runs();
		assertNotEquals(put, bean.cache(1));
		assertEquals(runs + 1, bean.runs());
		bean.lock();
		assertThrows(ExceptionRedissynchroizedInvalid.class, bean::lock);
		Thread.sleep(2100);
		bean.lock();
		assertThrows(ExceptionRediscacheKeyInvalid.class, bean::noKey);
	}

	@Test
	void clusterKeysFromEveryMaster() {
		// 不同槽位的key分布在各个主节点上
		for (int i = 0; i < 20; i++) {
			jedisClusterTemplate.setex("t:k:" + i, 100, "v");
		}
		assertEquals(20, jedisClusterTemplate.keys("t:k:*").size());
	}

	@Test
	void clusterOnlyWithNodesSetting() {
		ApplicationContextRunner runner = new ApplicationContextRunner()
				.withUserConfiguration(RedisClusterConfig.class, JedisClusterTemplate.class);
		runner.run(c -> assertNull(c.getBean(JedisClusterTemplate.class).getJedisCluster()));
		runner.withPropertyValues("redis.cluster.nodes=127.0.0.1:7001, 127.0.0.1:7002")
				.run(c -> assertNotNull(c.getBean(JedisClusterTemplate.class).getJedisCluster()));
	}

	@Test
	void cacheManagerStoresCacheable() {
		jedisTemplate.del("t-cm::a");
		String value = springCached.get("a");
		assertEquals(value, springCached.get("a"));
		assertTrue(jedisTemplate.exists("t-cm::a"));
	}
}
