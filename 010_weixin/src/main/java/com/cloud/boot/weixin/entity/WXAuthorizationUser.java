/*
 * Lombok-generated data holder for the user profile returned by web authorization. Fields are
 * named as the reply's keys, privilege is a list of strings, and errcode and errmsg carry an error
 * reply.
 */
package com.cloud.boot.weixin.entity;

import java.util.List;

import lombok.Data;

/**
 * 网页授权获取的用户信息
 */
@Data
public class WXAuthorizationUser {

    private String openid;
    private String nickname;
    //1男 2女 0未知
    private Integer sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;
    private List<String> privilege;
    private String unionid;

    //错误时返回
    private Integer errcode;
    private String errmsg;
}
