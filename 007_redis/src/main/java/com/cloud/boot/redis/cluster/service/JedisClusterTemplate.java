/*
 * Thin wrapper around the optional JedisCluster bean, which stays null when no cluster is
 * configured, so every method except getJedisCluster needs a configured cluster. Most methods
 * forward straight to the cluster client. keys visits each node's pool itself, and setnx builds a
 * SET NX with an optional expiry.
 */
package com.cloud.boot.redis.cluster.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

/**
 * @ClassName: JedisClusterTemplate 
 * @Description: redis集群缓存工具类
 */
@Component
public class JedisClusterTemplate {

	/**redis 集群对象, 未配置集群时为null*/
	@Autowired(required = false)
	private JedisCluster jedisCluster;

	public JedisCluster getJedisCluster() {
		return jedisCluster;
	}

	/**
	 * 集群模式下KEYS只查询单个节点, 需遍历所有主节点
	 */
	public Set<String> keys(String pattern){
		Set<String> keys = new HashSet<String>();
		// The node map holds one pool per known node, replicas included, so each node is asked for
		// its role first.
		for(Map.Entry<String, JedisPool> entry : jedisCluster.getClusterNodes().entrySet()){
			// The borrowed connection goes back to its pool in finally, even if INFO or KEYS
			// throws.
			Jedis jedis = entry.getValue().getResource();
			try {
				// Only masters are searched, so replica copies are not read; the set also merges
				// any duplicates.
				if(jedis.info("replication").contains("role:master")){
					keys.addAll(jedis.keys(pattern));
				}
			}finally {
				jedis.close();
			}
		}
		return keys;
	}

	public Boolean exists(String key){
		return jedisCluster.exists(key);
	}

	public Boolean exists(byte[] key){
		return jedisCluster.exists(key);
	}

	public String get(String key){
		return jedisCluster.get(key);
	}

	public byte[] get(byte[] key){
		return jedisCluster.get(key);
	}

	public void set(byte[] key, byte[] value){
		jedisCluster.set(key, value);
	}

	public void setex(String key, int seconds, String value){
		jedisCluster.setex(key, seconds, value);
	}

	public void setex(byte[] key, int seconds, byte[] value){
		jedisCluster.setex(key, seconds, value);
	}

	public Long del(String key){
		return jedisCluster.del(key);
	}

	public Long del(byte[] key){
		return jedisCluster.del(key);
	}

	/**
	 * 键不存在时写入值与过期时间(秒, 不大于0时不过期), 写入成功返回true
	 */
	public boolean setnx(byte[] key, int seconds, byte[] value){
		// SET NX replies OK when it writes and nothing when the key exists, so any other reply
		// gives false. With seconds=30 it sends NX EX 30; with seconds=0 it sends NX only, with no
		// expiry.
		return "OK".equals(jedisCluster.set(key, value, seconds>0?SetParams.setParams().nx().ex(seconds):SetParams.setParams().nx()));
	}
}
