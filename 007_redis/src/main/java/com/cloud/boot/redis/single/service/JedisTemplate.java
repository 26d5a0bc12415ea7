/*
 * Wraps the sharded Jedis pool with one method per Redis command, most in a String and a byte[]
 * form. Each command method borrows a ShardedJedis through getJedis and runs a single command,
 * which the sharded client routes to a shard by key. It then returns the connection with close in
 * a finally block, so the connection goes back to the pool even when the command throws. A few
 * methods call other public methods while holding their own connection, so one call can hold two
 * pooled connections at once. Only keys, and delKeys through it, look at every shard.
 */
package com.cloud.boot.redis.single.service;

import com.cloud.boot.util.logs.LogUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.SetParams;

/**
 * @desc 自定义缓存工具类
 */
@Component
public class JedisTemplate {
	
    /**
     * The injection is optional, so this component starts even when RedisConfig is not loaded;
     * calls then fail only when they are made.
     */
    @Autowired(required = false)
    private ShardedJedisPool shardedJedisPool;

    /**
     * Returns the injected pool unchanged, which is null when no pool bean exists.
     */
    public ShardedJedisPool getShardedJedisPool() {
        return shardedJedisPool;
    }

    /**
     * KEYS walks the whole keyspace of each shard in one blocking command; the pattern uses Redis
     * glob syntax, such as "user:*".
     */
    public Set<String> keys(String pattern){
        // One borrowed ShardedJedis exposes the connection of every shard, so this single borrow
        // covers all shards.
        ShardedJedis shardedJedis = getJedis();
        try {
            // Results are merged into a set, so a key name found on more than one shard appears
            // once.
            Set<String> keys = new HashSet<String>();
            for(Jedis jedis : shardedJedis.getAllShards()){
                keys.addAll(jedis.keys(pattern));
            }
            return keys;
        }finally {
            shardedJedis.close();
        }
    }
    
    /**
     * Finds the matching keys first, then sends one DEL per key.
     */
    public void delKeys(String pattern){
    	Set<String> strings = keys(pattern);
		// With no matching key, it returns before any parallel work starts.
		if(strings.size() == 0){
			return;
		}
		// Keys are deleted at the same time on the common fork-join pool, and each del holds two
		// connections. Many deletes running at once can therefore wait on the pool for up to
		// maxWaitMillis.
		strings.parallelStream().forEach(new Consumer<String>() {
			@Override
			public void accept(String key) {
				del(key);
			}
		});
    }

    public ShardedJedis getJedis(){
    	// With no pool, the error is only logged; the next line then throws NullPointerException,
    	// so every command method fails here.
    	if(null==shardedJedisPool){
    		LogUtil.error("{}", "single-redis is null,需要使用请先配置！");
    	}
        return shardedJedisPool.getResource();
    }

    /**
     * Returns 1 when the timeout was set and 0 when the key does not exist.
     */
    public Long expire(String key, Integer seconds){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.expire(key,seconds);
        }finally {
            shardedJedis.close();
        }
    }

    public Long expire(byte[] key, Integer seconds){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.expire(key,seconds);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Overwrites any existing value and removes any timeout the key had.
     */
    public void set(String key, String value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.set(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    public void set(byte[] key, byte[] value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.set(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Writes the value and the timeout together; Redis answers a seconds value of 0 or below with
     * an error.
     */
    public void setex(String key,int seconds, String value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.setex(key,seconds,value);
        }finally {
            shardedJedis.close();
        }
    }

    public void setex(byte[] key, int seconds, byte[] value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.setex(key,seconds,value);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * SET NX writes the value and its TTL in one command, only when the key is missing; a seconds
     * value not above 0 sets no TTL. Returns true when the value was written.
     */
    public boolean setnx(byte[] key, int seconds, byte[] value){
        ShardedJedis shardedJedis = getJedis();
        try {
            // For example, seconds 30 sends SET key value NX EX 30. When the key already exists
            // the reply is null rather than OK, which gives false.
            return "OK".equals(shardedJedis.set(key, value, seconds > 0 ? SetParams.setParams().nx().ex(seconds) : SetParams.setParams().nx()));
        }finally {
            shardedJedis.close();
        }
    }

    public String get(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.get(key);
        }finally {
            shardedJedis.close();
        }
    }

    public byte[] get(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.get(key);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Adding a member that is already in the set only updates its score.
     */
    public void zadd(String key, double score, String value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.zadd(key, score, value);
        }finally {
            shardedJedis.close();
        }
    }

    public void zadd(byte[] key, double score, byte[] value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.zadd(key, score, value);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Indexes count from the highest score, and both ends are inclusive. Negative indexes count
     * back from the end, so 0 and -1 return the whole set, and 0 and 9 return the top ten.
     */
    public Set<String> zrevrange(String key, long start, long end){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.zrevrange(key, start, end);
        }finally {
            shardedJedis.close();
        }
    }

    public Set<byte[]> zrevrange(byte[] key, long start, long end){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.zrevrange(key, start, end);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Uses the same range rules as zrevrange, but pairs each member with its score.
     */
    public Set<Tuple> zrevrangeWithScores(String key, long start, long end){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.zrevrangeWithScores(key, start, end);
        }finally {
            shardedJedis.close();
        }
    }

    public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.zrevrangeWithScores(key, start, end);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Members already in the set are skipped; the count Redis returns is discarded.
     */
    public void sadd(String key, String... value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.sadd(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    public void sadd(byte[] key, byte[]... value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.sadd(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Returns how many of the given members were removed; members not in the set are not counted.
     */
    public Long srem(String key, String... value){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.srem(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    public Long srem(byte[] key, byte[]... value){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.srem(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    public Long scard(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.scard(key);
        }finally {
            shardedJedis.close();
        }
    }

    public Long scard(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.scard(key);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Appends the values at the tail in argument order; the new list length is discarded.
     */
    public void rpush(String key, String... value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.rpush(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    public void rpush(byte[] key, byte[]... value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.rpush(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Returns null when the list is empty or the key is missing.
     */
    public String rpop(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.rpop(key);
        }finally {
            shardedJedis.close();
        }
    }

    public byte[] rpop(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.rpop(key);
        }finally {
            shardedJedis.close();
        }
    }

    public Boolean exists(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.exists(key);
        }finally {
            shardedJedis.close();
        }
    }

    public Boolean exists(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.exists(key);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Returns -1 when the key does not exist, and otherwise the DEL count, which is 1 for a single
     * key. The exists call borrows a second connection while this one is still held.
     */
    public Long del(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            if(exists(key)){
            	return shardedJedis.del(key);
            }else{
            	return -1L;
            }
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Follows the same -1 rule as the String form, and also holds a second connection.
     */
    public Long del(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
        	if(exists(key)){
        		return shardedJedis.del(key);
        	}else{
        		return -1L;
        	}
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * A missing key counts as 0, so the first call returns 1; a value that is not an integer makes
     * Redis reply with an error.
     */
    public Long incr(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.incr(key);
        }finally {
            shardedJedis.close();
        }
    }

    public Long incr(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.incr(key);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Pushes at the head, so lpop returns the newest entry and rpop the oldest.
     */
    public void lpush(byte[] key,byte[] value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.lpush(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    public void lpush(String key,String value){
        ShardedJedis shardedJedis = getJedis();
        try {
            shardedJedis.lpush(key, value);
        }finally {
            shardedJedis.close();
        }
    }

    public byte[] lpop(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.lpop(key);
        }finally {
            shardedJedis.close();
        }
    }

    public String lpop(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.lpop(key);
        }finally {
            shardedJedis.close();
        }
    }

    public Long llen(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.llen(key);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Returns 0 for a missing key.
     */
    public Long llen(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.llen(key);
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * The end index llen(key) is one past the last element, and Redis clamps it: a list of 3 sends
     * LRANGE 0 3 and returns all 3 entries. A missing key sends LRANGE 0 0 and returns an empty
     * list. The llen call borrows a second connection.
     */
    public List<String> lrange(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.lrange(key, 0, llen(key));
        }finally {
            shardedJedis.close();
        }
    }

    public List<byte[]> lrange(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.lrange(key, 0, llen(key));
        }finally {
            shardedJedis.close();
        }
    }

    /**
     * Returns 1 when the field is new and 0 when an existing field was overwritten.
     */
    public Long hset(String key,String field,String value){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hset(key,field,value);
        }finally {
            shardedJedis.close();
        }
    }
    public Long hset(byte[] key,byte[] field,byte[] value){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hset(key,field,value);
        }finally {
            shardedJedis.close();
        }
    }
    public boolean hexists(String key,String field){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hexists(key,field);
        }finally {
            shardedJedis.close();
        }
    }
    public boolean hexists(byte[] key,byte[] field){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hexists(key,field);
        }finally {
            shardedJedis.close();
        }
    }
    /**
     * Returns an empty map for a missing key.
     */
    public Map<String,String> hgetAll(String key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hgetAll(key);
        }finally {
            shardedJedis.close();
        }
    }
    public Map<byte[],byte[]> hgetAll(byte[] key){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hgetAll(key);
        }finally {
            shardedJedis.close();
        }
    }
    /**
     * Returns null when either the key or the field is missing.
     */
    public String hget(String key,String field){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hget(key,field);
        }finally {
            shardedJedis.close();
        }
    }
    public byte[] hget(byte[] key,byte[] field){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hget(key,field);
        }finally {
            shardedJedis.close();
        }
    }
    /**
     * Returns 1 when the field was removed, and 0 when the field or the key was absent.
     */
    public Long hdel(String key,String field){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hdel(key, field);
        }finally {
            shardedJedis.close();
        }
    }
    public Long hdel(byte[] key,byte[] field){
        ShardedJedis shardedJedis = getJedis();
        try {
            return shardedJedis.hdel(key, field);
        }finally {
            shardedJedis.close();
        }
    }
}
