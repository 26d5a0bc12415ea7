/*
 * Lazily builds one process-wide holder of WeChat settings from the WXConfiguration bean. It
 * exposes those settings and the basic access token fetched through WXAuthorizationUtil.
 * getInstance returns null until BeanContextHolder has an application context, so code running
 * before startup must handle null. Once built, the instance is kept for the life of the JVM and is
 * never rebuilt.
 */
package com.cloud.boot.weixin;

import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.exception.ExceptionRedisInvalid;
import com.cloud.boot.weixin.entity.WXConfiguration;
import com.cloud.boot.weixin.entity.WXInfo;
import com.cloud.boot.weixin.util.WXAuthorizationUtil;

/**
 * 微信配置持有者, 由WXConfiguration(weixinpay.*)构造, 应用启动前为null
 */
public class PlayerWX {

    /**
     * volatile, so a holder published by one thread is seen fully constructed by other threads.
     */
    private static volatile PlayerWX playerWX = null;

    private WXInfo wxInfo;

    private PlayerWX(WXInfo wxInfo) {
        this.wxInfo = wxInfo;
    }

    public static PlayerWX getInstance() {
        if (null == playerWX && null != BeanContextHolder.getApplicationContext()) {
            synchronized (PlayerWX.class) {
                WXConfiguration config = BeanContextHolder.getApplicationContext().getBean(WXConfiguration.class);
                playerWX = new PlayerWX(new WXInfo(config.getAppId(), config.getMchid(), config.getKey(), config.getToken(),
                        config.getDomain(), config.getNotityUrl(), config.getCertificateKey(), config.getCertificateFile()));
            }
        }
        return playerWX;
    }

    public WXInfo getWxInfo() {
        return wxInfo;
    }

    /**
     * 基础支持的access_token(token即公众号的secret)
     */
    public String getBasicsAccessToken() throws ExceptionRedisInvalid {
        // The configured token field is what gets passed as the secret. Every call goes through
        // WXAuthorizationUtil, with nothing cached here.
        return WXAuthorizationUtil.getInstance().getBasicsAccessToken(wxInfo.getAppid(), wxInfo.getToken());
    }
}
