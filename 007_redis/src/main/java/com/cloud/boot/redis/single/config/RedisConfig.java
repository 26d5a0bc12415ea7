/*
 * Builds the Redis client beans for a single server from redis.* properties. The class is loaded
 * only when redis.hostName is set, because the condition compares that placeholder against its
 * 'null' default. The pool settings feed jedisPoolConfig, which also checks the host and port. The
 * sharded pool and the Spring connection factory both take that bean, so they are built only after
 * the check passes. The connection factory then backs the cache manager and both templates, which
 * all store keys as plain strings; the cache manager and redisTemplate also store values as JSON.
 */
package com.cloud.boot.redis.single.config;

import com.cloud.boot.exception.ExceptionRedisInvalid;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.logs.LogUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * @Describe redis缓存配置
 */
@Configuration
@EnableCaching
@ConditionalOnExpression("!'null'.equals('${redis.hostName:null}')")
public class RedisConfig extends CachingConfigurerSupport {

    //redis-JedisPoolConfig资源池配置
    @Value("${redis.maxIdle:300}")
    private Integer maxIdle;
    /**
     * Upper bound on connections open at once, idle or borrowed, in one pool; maxIdle, 300 by
     * default, caps only the idle ones.
     */
    @Value("${redis.maxTotal:1000}")
    private Integer maxTotal;
    /**
     * When all maxTotal connections are lent out, a borrow waits up to this many milliseconds and
     * then fails with an exception.
     */
    @Value("${redis.maxWaitMillis:1000}")
    private Integer maxWaitMillis;
    @Value("${redis.minEvictableIdleTimeMillis:1800000}")
    private Integer minEvictableIdleTimeMillis;
    @Value("${redis.numTestsPerEvictionRun:3}")
    private Integer numTestsPerEvictionRun;
    /**
     * The default -1 turns the idle evictor off, so minEvictableIdleTimeMillis,
     * numTestsPerEvictionRun and testWhileIdle take effect only when this is set above 0; for
     * example, 30000 runs an eviction pass every 30 seconds.
     */
    @Value("${redis.timeBetweenEvictionRunsMillis:-1}")
    private long timeBetweenEvictionRunsMillis;
    @Value("${redis.testOnBorrow:true}")
    private boolean testOnBorrow;
    @Value("${redis.testWhileIdle:true}")
    private boolean testWhileIdle;

    //redis-单例配置
    @Value("${redis.hostName:null}")
    private String hostName;
    /**
     * The default 0 fails the port check in jedisPoolConfig, so startup needs a real port
     * configured.
     */
    @Value("${redis.port:0}")
    private Integer port;
    /**
     * Milliseconds, passed only to the Spring connection factory; the plain Jedis bean and the
     * shard info are built without it.
     */
    @Value("${redis.timeout:2000}")
    private Integer timeout;
    @Value("${redis.password:null}")
    private String password;

    //redis-JedisPoolConfig资源池配置
    @Bean
    public JedisPoolConfig jedisPoolConfig() throws ExceptionRedisInvalid {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxIdle(maxIdle);
        jedisPoolConfig.setMaxTotal(maxTotal);
        jedisPoolConfig.setMaxWaitMillis(maxWaitMillis);
        jedisPoolConfig.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        jedisPoolConfig.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
        jedisPoolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        jedisPoolConfig.setTestOnBorrow(testOnBorrow);
        jedisPoolConfig.setTestWhileIdle(testWhileIdle);
        // Checked here because shardedJedisPool and redisConnectionFactory both take this bean, so
        // a missing host or a port of 0 or below stops them from being created.
        if(TypeConvert.isNull(hostName) || port <= 0){
            LogUtil.error("\n{\n" +
                            "　　　　　{}\n" +
                            "}\n",
                    "redis start failed, because no host, port, etc. information is configured\n" +
                            "　　　　　See application.properties below jar for details");
            throw new ExceptionRedisInvalid("redis start failed, because no host, port, etc. information is configured");
        }
        // 密码不以明文输出到日志
        LogUtil.info("\n{\n" +
                        "　　　　　redis start...\n" +
                        "　　　　　hostName:{}\n" +
                        "　　　　　port:{}\n" +
                        "　　　　　password:{}\n" +
                        "　　　　　MaxTotal:{}\n" +
                        "　　　　　MaxIdle:{}\n" +
                        "　　　　　MaxWaitMillis:{}\n" +
                        "　　　　　TestOnBorrow:{}\n" +
                        "　　　　　minEvictableIdleTimeMillis:{}\n" +
                        "　　　　　numTestsPerEvictionRun:{}\n" +
                        "　　　　　timeBetweenEvictionRunsMillis:{}\n" +
                        "　　　　　testWhileIdle:{}\n" +
                        "}",hostName,port,TypeConvert.isNull(password) ? password : "******",maxTotal,maxIdle,maxWaitMillis,testOnBorrow,minEvictableIdleTimeMillis,numTestsPerEvictionRun,timeBetweenEvictionRunsMillis,testWhileIdle);
        // The log line above prints the password as is only when TypeConvert.isNull reports it
        // null; any other value is shown as ******.
        return jedisPoolConfig;
    }

    /**
     * 单机版配置
     */
    //如果使用ShardedJedisPool必须要这个bean
    @Bean
    @Qualifier(value = "jedisShardInfos")
    public List<JedisShardInfo> jedisShardInfos(){
        // A list with one shard, so the sharded pool sends every key to this single server.
        List<JedisShardInfo> shards = new ArrayList<>();
        JedisShardInfo jedisShardInfo = new JedisShardInfo(hostName,port);
        if(!TypeConvert.isNull(password)){
            jedisShardInfo.setPassword(password);
        }
        shards.add(jedisShardInfo);
        return shards;
    }

    /**
     * shardedJedisPool
     * 如果使用ShardedJedis必须使用shardedJedisPool, 主要分片
     */
    @Bean
    public ShardedJedisPool shardedJedisPool(JedisPoolConfig jedisPoolConfig,
            @Qualifier(value = "jedisShardInfos") List<JedisShardInfo> jedisShardInfos){
        // Each getResource call lends one ShardedJedis, sized and tested by jedisPoolConfig;
        // JedisTemplate hands it back by calling close.
        return new ShardedJedisPool(jedisPoolConfig,jedisShardInfos);
    }

    /**
     * <p>
     * 使用jedis操作,ShardedJedis不好操作
     * jedis不需要shardedJedisPool相关bean
     * </p>
     */
    @Bean
    public Jedis jedis(){
        // One plain connection outside any pool, authenticated once when it is created; it does
        // not take jedisPoolConfig as a parameter.
        Jedis jedis = new Jedis(hostName,port);
        if(!TypeConvert.isNull(password)){
            jedis.auth(password);
        }
        return jedis;
    }

    @Bean
    public RedisConnectionFactory redisConnectionFactory(JedisPoolConfig jedisPoolConfig) {
        // Uses the same pool settings as the sharded pool but builds its own pool, so connections
        // from the two pools add up on the server.
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(jedisPoolConfig);
        jedisConnectionFactory.setHostName(hostName);
        jedisConnectionFactory.setTimeout(timeout);
        jedisConnectionFactory.setPort(port);
        if(!TypeConvert.isNull(password)){
            jedisConnectionFactory.setPassword(password);
        }
        return jedisConnectionFactory;
    }

    @Bean
    public RedisCacheManager cacheManager(RedisConnectionFactory redisConnectionFactory) {
        // Entries written through Spring's cache annotations expire after 30 minutes, with string
        // keys and JSON values; a null result is not stored.
        RedisCacheConfiguration config = RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(Duration.ofMinutes(30)) // 设置缓存过期时间
                .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(keySerializer()))
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(valueSerializer())) // 配置值的序列化方式
                .disableCachingNullValues(); // 禁用空值缓存
        // transactionAware holds cache puts and evictions made inside a Spring transaction until
        // it commits, so a rollback leaves the cache unchanged.
        return RedisCacheManager.builder(redisConnectionFactory).cacheDefaults(config).transactionAware().build();
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        // Values and hash values use the JSON serializer, which stores type information with each
        // value so reads return objects of the original class.
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setKeySerializer(keySerializer()); // key值序列化方式
        redisTemplate.setHashKeySerializer(keySerializer());
        redisTemplate.setValueSerializer(valueSerializer());
        redisTemplate.setHashValueSerializer(valueSerializer()); // 配置值的序列化方式
        return redisTemplate;
    }

    @Bean
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(redisConnectionFactory);
        // Only the key serializer is set here; values keep StringRedisTemplate's own string
        // serializer.
        stringRedisTemplate.setKeySerializer(keySerializer()); // key值序列化方式
        return stringRedisTemplate;
    }

    /**
     * Returns a new instance on each call, so each bean and cache setting gets its own serializer.
     */
    private RedisSerializer<String> keySerializer() {
        return new StringRedisSerializer();
    }

    /**
     * Also returns a new instance on each call; the cache manager and redisTemplate share this
     * JSON format, so values written by one can be read by the other.
     */
    private RedisSerializer<Object> valueSerializer() {
        return new GenericJackson2JsonRedisSerializer(); // 可根据需要使用不同的序列化方式，如Jackson2JsonRedisSerializer等
    }
}
