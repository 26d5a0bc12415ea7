/*
 * Wraps the WeChat OAuth and token endpoints through a single shared instance from getInstance.
 * getAccessToken trades a page-authorization code for a token reply, and getUserInfo uses that
 * token plus an openid to fetch the user profile. getBasicsAccessToken returns the basic-support
 * token, caching it in Redis per appid. It looks up Spring beans through BeanContextHolder on
 * every call, so the application context must already be started. Replies are logged through
 * maskToken so token values do not reach the logs.
 */
package com.cloud.boot.weixin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.exception.ExceptionRedisInvalid;
import com.cloud.boot.redis.cluster.service.JedisClusterTemplate;
import com.cloud.boot.redis.single.service.JedisTemplate;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.weixin.entity.WXAuthorization;
import com.cloud.boot.weixin.entity.WXAuthorizationUser;

public class WXAuthorizationUtil {

    /**
     * The appid is appended to this prefix, so each app gets its own cached token and two apps
     * never share one.
     */
    private String redis_basics_access_token_key = "WX-VERSION-1.0:basics_access_token:";
    private String redis_access_token_key = "WX-VERSION-1.0:access_token:";
    /**
     * volatile makes sure the double-checked locking below hands other threads a fully constructed
     * instance.
     */
    private static volatile WXAuthorizationUtil instance = null;

    public static WXAuthorizationUtil getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two racing threads from each creating one.
        if (null == instance) {
            synchronized (WXAuthorizationUtil.class) {
                if (null == instance) {
                    instance = new WXAuthorizationUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 获取网页授权的access_token
     *
     * @param appid
     * @param appSecret
     * @param code
     * @return
     */
    public WXAuthorization getAccessToken(String appid, String appSecret, String code) {
        // The reply is masked before logging and then parsed directly into WXAuthorization.
        String resultData = WXRequest.URLPost("https://api.weixin.qq.com/sns/oauth2/access_token", "appid=" + appid + "&secret=" + appSecret + "&code=" + code + "&grant_type=authorization_code", false, null);
        LogUtil.debug("\u5bf0\ue1bb\u4fca\u947e\u5cf0\u5f47\u7f03\u6226\u3009\u93ba\u581f\u6f48access_token\u6769\u65bf\u6d16:{}", maskToken(resultData));
        return JSON.parseObject(resultData, WXAuthorization.class);
    }

    /**
     * 获取用户信息
     *
     * @param access_token
     * @param openid
     * @return
     */
    public WXAuthorizationUser getUserInfo(String access_token, String openid) {
        String resultData = WXRequest.URLPost("https://api.weixin.qq.com/sns/userinfo", "access_token=" + access_token + "&openid=" + openid + "&lang=zh_CN", false, null);
        LogUtil.debug("\u5bf0\ue1bb\u4fca\u947e\u5cf0\u5f47\u7f03\u6226\u3009\u93ba\u581f\u6f48access_token\u6769\u65bf\u6d16:{}", resultData);
        return JSON.parseObject(resultData, WXAuthorizationUser.class);
    }

    /**
     * 获取基础支持的access_token,具体需要查阅官方api文档
     *
     * @return
     * @throws ExceptionRedisInvalid
     */
    public String getBasicsAccessToken(String appid, String appSecret) throws ExceptionRedisInvalid {
        //获取单机与集群的Redis模板
        JedisTemplate jedisTemplate = BeanContextHolder.getApplicationContext().getBean(JedisTemplate.class);
        JedisClusterTemplate jedisClusterTemplate = BeanContextHolder.getApplicationContext().getBean(JedisClusterTemplate.class);
        // At least one Redis setup, either the sharded pool or the cluster, must be configured;
        // otherwise the else branch throws ExceptionRedisInvalid.
        if (null != jedisTemplate.getShardedJedisPool() || null != jedisClusterTemplate.getJedisCluster()) {
            // The single-node branch runs only when no cluster is present, so the cluster wins
            // when both are configured.
            if (null == jedisClusterTemplate.getJedisCluster()) {
                //判断access_token是否存在
                if (jedisTemplate.exists(redis_basics_access_token_key + appid)) {
                    LogUtil.info("access_token\u701b\u6a3a\u6e6a");
                    return jedisTemplate.get(redis_basics_access_token_key + appid);
                } else {
                    String resultData = WXRequest.URLPost("https://api.weixin.qq.com/cgi-bin/token", "grant_type=client_credential&appid=" + appid + "&secret=" + appSecret, false, null);
                    LogUtil.info("\u5bf0\ue1bb\u4fca\u947e\u5cf0\u5f47\u9369\u8679\ue505access_token\u6769\u65bf\u6d16:{}", maskToken(resultData));
                    JSONObject resultObj = JSON.parseObject(resultData);
                    String access_token = resultObj.getString("access_token");
                    // An error reply has no access_token; null is returned and nothing is cached,
                    // so the next call asks WeChat again.
                    if (TypeConvert.isNull(access_token)) {
                        return null;
                    }
                    //存入redis,有效期7140秒
                    jedisTemplate.setex(redis_basics_access_token_key + appid, 7140, access_token);
                    return access_token;
                }
            } else {
                //判断access_token是否存在
                if (jedisClusterTemplate.exists(redis_basics_access_token_key + appid)) {
                    LogUtil.info("access_token\u701b\u6a3a\u6e6a");
                    return jedisClusterTemplate.get(redis_basics_access_token_key + appid);
                } else {
                    String resultData = WXRequest.URLPost("https://api.weixin.qq.com/cgi-bin/token", "grant_type=client_credential&appid=" + appid + "&secret=" + appSecret, false, null);
                    LogUtil.info("\u5bf0\ue1bb\u4fca\u947e\u5cf0\u5f47\u9369\u8679\ue505access_token\u6769\u65bf\u6d16:{}", maskToken(resultData));
                    JSONObject resultObj = JSON.parseObject(resultData);
                    String access_token = resultObj.getString("access_token");
                    if (TypeConvert.isNull(access_token)) {
                        return null;
                    }
                    //存入redis,有效期7140秒
                    jedisClusterTemplate.setex(redis_basics_access_token_key + appid, 7140, access_token);
                    return access_token;
                }
            }
        } else {
            throw new ExceptionRedisInvalid("\u95c7\ufffd\u7455\u4f77\u5a07\u9422\u256eedis,\u6d63\u5515edis\u93c8\ue048\u53a4\u7f03\ufffd,single-redis \u935c\ufffd cluster-redis \u8e47\u5474\u300f\u95b0\u5d87\u7586\u934f\u6735\u8151\u6d93\ufffd\u6d93\ue04e\u7d12");
        }
    }

    /**
     * 日志输出前隐藏返回数据中的令牌
     */
    private static String maskToken(String resultData) {
        // Masks the value of each access_token or refresh_token field and leaves the rest of the
        // reply as it is, e.g. {"access_token":"abc","expires_in":7200} becomes
        // {"access_token":"***","expires_in":7200}.
        return resultData == null ? null
                : resultData.replaceAll("\"(access_token|refresh_token)\"\\s*:\\s*\"[^\"]*\"", "\"$1\":\"***\"");
    }
}
