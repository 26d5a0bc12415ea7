/*
 * Checks that, with cluster nodes configured, the basic access token is stored in the Redis
 * cluster under the same key that WXMessageTest uses.
 */
package com.cloud.boot.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloud.boot.redis.cluster.service.JedisClusterTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import wechat.WeChatStub;

/** 配置了集群时基础access_token缓存在集群中 */
@SpringBootTest(properties = "redis.cluster.nodes=127.0.0.1:7001,127.0.0.1:7002,127.0.0.1:7003")
class WXClusterTokenTest {

    /**
     * Reading this field initializes WeixinTestApplication, whose static initializer starts the
     * stub.
     */
    static final WeChatStub STUB = WeixinTestApplication.STUB;

    @Autowired
    JedisClusterTemplate jedisClusterTemplate;

    @Test
    void basicsAccessTokenCachedInCluster() throws Exception {
        String key = WXMessageTest.tokenKey();
        // Deleting the key forces a fetch from the stub, which issues a new token on each call, so
        // two equal results prove that the second came from the cluster.
        jedisClusterTemplate.del(key);
        String token = PlayerWX.getInstance().getBasicsAccessToken();
        assertEquals(token, PlayerWX.getInstance().getBasicsAccessToken());
        assertEquals(token, jedisClusterTemplate.get(key));
        // The stored expiry must not exceed 7140 seconds, which is below the 7200 the stub
        // reports.
        assertTrue(jedisClusterTemplate.getJedisCluster().ttl(key) <= 7140);
    }
}
