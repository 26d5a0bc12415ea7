/*
 * Builds one JedisCluster client from "host:port" node strings and pool settings read from
 * properties, and hands it to Spring as a singleton bean. Spring first injects the properties and
 * calls setJedisClusterNodes, then calls afterPropertiesSet, which checks the addresses, fills a
 * pool configuration, creates the client with or without a password and logs a summary. getObject
 * only returns that stored instance, so it is null until afterPropertiesSet has run.
 */
package com.cloud.boot.redis.cluster.config;

import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.logs.LogUtil;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * @ClassName: JedisClusterFactory 
 * @Description: redis集群对象注入工厂
 */
public class JedisClusterFactory implements FactoryBean<JedisCluster>, InitializingBean {
	
	/**redis 连接池最大空闲连接数 默认：300*/
	@Value("${redis.maxIdle:300}")
	private Integer maxIdle;

	/**redis 最大连接数 默认：1000*/
	@Value("${redis.maxTotal:1000}")
	private Integer maxTotal;

	/**redis 建立连接最大等待时间 默认：1000（毫秒）*/
	@Value("${redis.maxWaitMillis:1000}")
	private Integer maxWaitMillis;
	
	/**redis 逐出连接的 idle 的最小时间（毫秒） 默认：1000*60*30*/
	@Value("${redis.minEvictableIdleTimeMillis:1800000}")
	private Integer minEvictableIdleTimeMillis;
	
	/**redis 逐出扫描时检查的连接数量 默认：3*/
	@Value("${redis.numTestsPerEvictionRun:3}")
	private Integer numTestsPerEvictionRun;
	
	/**redis 逐出扫描时间间隔（毫秒） 如果为负数，则不运行逐出线程*/
	@Value("${redis.timeBetweenEvictionRunsMillis:-1}")
	private long timeBetweenEvictionRunsMillis;
	
	/**redis 在获取连接的时候是否检查有效性 默认：true*/
	@Value("${redis.testOnBorrow:true}")
	private boolean testOnBorrow;
	
	/**redis 在空闲时检查有效性 默认：true*/
	@Value("${redis.testWhileIdle:true}")
	private boolean testWhileIdle;
	
	/**redis 请求超时时间 默认2000*/
	@Value("${redis.timeout:2000}")
	private Integer timeout;
	
	/**redis 重定向次数 默认：5*/
	@Value("${redis.max-redirections:5}")
	private Integer maxRedirections;
	
	/**redis 集群登入密码*/
	@Value("${redis.password:null}")
	private String password;
	
	/**redis 集群连接节点信息*/
	private Set<String> jedisClusterNodes;

	/**redis 集群对象.*/
	private JedisCluster jedisCluster;

	/**
	 * @Title: getObject 
	 * @return: JedisCluster
	 */
	@Override
	public JedisCluster getObject() {
		// Returns the client built in afterPropertiesSet; no client is created here.
		return this.jedisCluster;
	}

	/**
	 * @Title: getObjectType 
	 * @return: Class<?>
	 */
	@Override
	public Class<?> getObjectType() {
		// Before the client exists this reports JedisCluster.class, so the container can match the
		// bean by type without building it first.
		return this.jedisCluster != null ? this.jedisCluster.getClass() : JedisCluster.class;
	}

	/**
	 * @Title: isSingleton 
	 * @return: boolean
	 */
	@Override
	public boolean isSingleton() {
		// The container keeps a single shared client, created once in afterPropertiesSet.
		return true;
	}

	/**
	 * @Title: afterPropertiesSet 
	 * @Description: 注入集群实例化
	 */
	@Override
	public void afterPropertiesSet() throws ParseException {
		// Nodes must be supplied through setJedisClusterNodes before Spring initialises the bean;
		// a missing or empty set stops bean creation.
		if(jedisClusterNodes == null || jedisClusterNodes.size() == 0) {
			throw new NullPointerException("jedisClusterNodes is null.");
		}
		// 集群节点地址
		Set<HostAndPort> haps = new HashSet<HostAndPort>();
		for(String node : jedisClusterNodes) {
			String[] arr = node.split(":");
			if(arr.length != 2) {
				throw new ParseException("node address error !", node.length()-1);
			}
			// Integer.valueOf throws NumberFormatException when the port part is not a decimal
			// number, which also aborts bean creation.
			haps.add(new HostAndPort(arr[0], Integer.valueOf(arr[1])));
		}
		// 连接池配置
		GenericObjectPoolConfig genericObjectPoolConfig = new GenericObjectPoolConfig();
		genericObjectPoolConfig.setMaxIdle(maxIdle);			// 连接池最大空闲连接个数
		genericObjectPoolConfig.setMaxTotal(maxTotal);			// 连接池最大连接个数
		genericObjectPoolConfig.setMaxWaitMillis(maxWaitMillis);// 当连接池资源耗尽时，调用者最大阻塞的时间
		genericObjectPoolConfig.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);// 逐出连接的 idle 的最小时间
		genericObjectPoolConfig.setNumTestsPerEvictionRun(numTestsPerEvictionRun);// 每次逐出检查时 逐出的最大数目
		genericObjectPoolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);// 逐出扫描时间间隔
		genericObjectPoolConfig.setTestOnBorrow(testOnBorrow);// 在获取连接的时候是否检查有效性
		genericObjectPoolConfig.setTestWhileIdle(testWhileIdle);// 在空闲时检查有效性
		// 构造连接集群对象
		if(!TypeConvert.isNull(password)) {// 带密码形式
			// The same timeout value is passed as both the connection timeout and the socket read
			// timeout, and maxRedirections is the retry count.
			jedisCluster = new JedisCluster(haps, timeout, timeout,
					maxRedirections, password, genericObjectPoolConfig);
		} else {
			jedisCluster = new JedisCluster(haps, timeout, timeout,
					maxRedirections, genericObjectPoolConfig);
		}
		// The node list printed is the set of nodes the client has discovered, which may differ
		// from the configured addresses; the password is always printed masked.
		LogUtil.info("\n{\n"
				+ "　　　　　redis-cluster start...\n"
				+ "　　　　　nodes:{}\n"
				+ "　　　　　password:{}\n"
				+ "　　　　　MaxTotal:{}\n"
				+ "　　　　　MaxIdle:{}\n"
				+ "　　　　　MaxWaitMillis:{}\n"
				+ "　　　　　TestOnBorrow:{}\n"
				+ "　　　　　minEvictableIdleTimeMillis:{}\n"
				+ "　　　　　numTestsPerEvictionRun:{}\n"
				+ "　　　　　timeBetweenEvictionRunsMillis:{}\n"
				+ "　　　　　testWhileIdle:{}\n"
				+ "}",
				String.join(",", jedisCluster.getClusterNodes().keySet()),
				"******",
				maxTotal,
				maxIdle,
				maxWaitMillis, 
				testOnBorrow,
				minEvictableIdleTimeMillis,
				numTestsPerEvictionRun,
				timeBetweenEvictionRunsMillis,
				testWhileIdle);
	}
	
	/**
	 * @Title: setJedisClusterNodes 
	 * @Description: 设置集群节点地址（host:port）
	 * @param jedisClusterNodes
	 * @return: void
	 */
	public void setJedisClusterNodes(Set<String> jedisClusterNodes) {
		this.jedisClusterNodes = jedisClusterNodes;
	}

}
