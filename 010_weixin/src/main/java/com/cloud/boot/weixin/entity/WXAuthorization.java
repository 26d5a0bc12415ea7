/*
 * Lombok-generated data holder for the web authorization token reply. Its fields are named exactly
 * as the reply's keys so a JSON mapper can fill them, and errcode and errmsg carry an error reply.
 */
package com.cloud.boot.weixin.entity;

import lombok.Data;

/**
 * 网页授权access_token返回
 */
@Data
public class WXAuthorization {

    private String access_token;
    //access_token超时时间(秒)
    private Integer expires_in;
    private String refresh_token;
    private String openid;
    private String scope;
    private String unionid;

    //错误时返回
    private Integer errcode;
    private String errmsg;
}
