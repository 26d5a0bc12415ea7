package com.cloud.boot.jwt;

import java.io.Serializable;

import lombok.Data;

/**
 * AuthorizationInfo 的扩展配置项,随 token 一起携带
 */
@Data
public class Setting implements Serializable {

    /**
     * 自动绑定redis(需要uTag,PC还需要domain),并写入_.USR cookie
     */
    private boolean redisAuto;

    /**
     * 挤下线:新登录使该用户已有的登录失效
     */
    private boolean squeeze;

    /**
     * 挤下线时手机与PC可同时在线(只挤掉同一端之前的登录)
     */
    private boolean phoneAndPc;

    /**
     * PC token 过期后自动重新生成
     */
    private boolean pcAutoToken;

    /**
     * 手机 token 过期后自动重新生成
     */
    private boolean phoneAutoToken;

    /**
     * 用户唯一标识,redis key 的一部分
     */
    private String uTag;

    /**
     * cookie 的域名
     */
    private String domain;

    /**
     * PC token 有效时间(秒)
     */
    private int pcTime = 7200;

    /**
     * 手机 token 有效时间(秒)
     */
    private int phoneTime = 604800;
}
