/*
 * Gathers the weixinpay.* settings from the Spring environment into one bean. When the container
 * creates the instance, each of the eight string fields is filled from an @Value placeholder, and
 * the getters and setters then read or replace those values. Lombok generates equals, hashCode and
 * toString from the same fields, so two instances compare equal only when all eight settings
 * match.
 */
package com.cloud.boot.weixin.entity;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@EqualsAndHashCode
@ToString
public class WXConfiguration {

    /**
     * The text after the colon is a literal default, so a missing property leaves the field
     * holding the four-character string "null" rather than a Java null, and a null check will not
     * detect an unset value.
     */
    @Value(value = "${weixinpay.token:null}")
    private String token;

    @Value(value = "${weixinpay.appid:null}")
    private String appId;

    @Value(value = "${weixinpay.mchid:null}")
    private String mchid;

    @Value(value = "${weixinpay.key:null}")
    private String key;

    @Value(value = "${weixinpay.domain:null}")
    private String domain;

    @Value(value = "${weixinpay.notityUrl:null}")
    private String notityUrl;

    @Value(value = "${weixinpay.certificateKey:null}")
    private String certificateKey;

    @Value(value = "${weixinpay.certificateFile:null}")
    private String certificateFile;

    /**
     * Spring calls this no-argument constructor first and injects the fields afterwards, so the
     * values are not available until injection has finished.
     */
    public WXConfiguration() {
    }

    public String getToken() {
        return this.token;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getMchid() {
        return this.mchid;
    }

    public String getKey() {
        return this.key;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getNotityUrl() {
        return this.notityUrl;
    }

    public String getCertificateKey() {
        return this.certificateKey;
    }

    public String getCertificateFile() {
        return this.certificateFile;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMchid(String mchid) {
        this.mchid = mchid;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setNotityUrl(String notityUrl) {
        this.notityUrl = notityUrl;
    }

    public void setCertificateKey(String certificateKey) {
        this.certificateKey = certificateKey;
    }

    public void setCertificateFile(String certificateFile) {
        this.certificateFile = certificateFile;
    }
}
