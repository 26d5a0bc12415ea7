/*
 * Builds a JedisClusterFactory bean from redis.cluster.nodes. The class loads only when that
 * property is set, because the condition compares its value with the 'null' default.
 */
package com.cloud.boot.redis.cluster.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * @ClassName: RedisClusterConfig 
 * @Description: redis集群配置, 配置了redis.cluster.nodes（host:port,host:port）时启用
 */
@Configuration
@ConditionalOnExpression("!'null'.equals('${redis.cluster.nodes:null}')")
public class RedisClusterConfig {

	/**redis 集群连接节点信息*/
	@Value("${redis.cluster.nodes:null}")
	private String nodes;

	@Bean
	public JedisClusterFactory jedisClusterFactory() {
		JedisClusterFactory jedisClusterFactory = new JedisClusterFactory();
		// Whitespace is stripped before splitting on commas, so " a:1, b:2 " becomes the set {a:1,
		// b:2}, and repeated nodes collapse to one entry.
		jedisClusterFactory.setJedisClusterNodes(StringUtils.commaDelimitedListToSet(StringUtils.trimAllWhitespace(nodes)));
		return jedisClusterFactory;
	}
}
