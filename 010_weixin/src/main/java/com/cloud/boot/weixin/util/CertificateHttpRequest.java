/*
 * Sends an HTTPS POST while presenting a client certificate. Each call loads the PKCS12 file named
 * in WXInfo with its password, builds a TLS context from its keys, and hands the connection to
 * WXRequest.post. Null trust managers leave server checks to the JVM's default trust store. The
 * reply is decoded as UTF-8.
 */
package com.cloud.boot.weixin.util;

import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.weixin.entity.WXInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 带商户证书(PKCS12: certLocalPath, 密码certPassword)的POST请求, 退款、企业付款、红包使用
 */
public class CertificateHttpRequest {

    private WXInfo wxInfo;

    public CertificateHttpRequest(WXInfo wxInfo) {
        this.wxInfo = wxInfo;
    }

    /**
     * @return 返回内容, 请求失败为null
     */
    public String sendPost(String url, String body) {
        try (InputStream cert = new FileInputStream(wxInfo.getCertLocalPath())) {
            // The same password opens the keystore and unlocks the private key inside it.
            char[] password = wxInfo.getCertPassword().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(cert, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);

            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            // The socket factory is set on this connection only, so the certificate applies only
            // to this request. The keystore is reloaded on every call.
            return new String(WXRequest.post(conn, body), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure ends here, from a missing certificate file to an HTTP error status, and
            // the caller gets null.
            LogUtil.error("{}", e.getMessage());
            return null;
        }
    }
}
