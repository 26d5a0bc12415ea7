/*
 * Spring Boot configuration for the weixin tests that scans every com.cloud.boot package. Its
 * static field starts the stub once, when the class is first initialized.
 */
package com.cloud.boot.weixin;

import java.io.File;

import org.springframework.boot.autoconfigure.SpringBootApplication;

import wechat.WeChatStub;

@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class WeixinTestApplication {

    /** 微信接口替身(stubs/wechat), 与application.properties的商户号、密钥、token一致, 首次使用前启动 */
    static final WeChatStub STUB = start();

    private static WeChatStub start() {
        try {
            return WeChatStub.start(new File("target/wechat"), "1230000109", "0123456789abcdef0123456789abcdef", "appsecret0001");
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failure here surfaces as
            // ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }
}
