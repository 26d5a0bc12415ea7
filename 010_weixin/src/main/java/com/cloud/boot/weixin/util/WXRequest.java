/*
 * Makes plain POST requests with a UTF-8 body and reads the whole reply. URLPost returns the reply
 * as text or, when asked, stores it in a temporary file and returns that file's path. post is the
 * shared step that CertificateHttpRequest also uses after setting its own socket factory.
 */
package com.cloud.boot.weixin.util;

import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.util.uuid.JUUID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.util.StreamUtils;

/**
 * 微信接口请求
 */
public class WXRequest {

    /**
     * POST请求
     *
     * @param url    地址
     * @param params 参数(字符串或JSON对象)
     * @param toFile 返回内容存为文件(xml状态返回仍按文本返回)
     * @param suffix 文件后缀
     * @return 返回内容或文件路径, 请求失败为null
     */
    public static String URLPost(String url, Object params, boolean toFile, String suffix) {
        try {
            // A null params object is sent as an empty body. Any other object is sent as its
            // toString, e.g. a JSON object's JSON text.
            byte[] reply = post((HttpURLConnection) new URL(url).openConnection(), TypeConvert.speacToString(params));
            String text = new String(reply, StandardCharsets.UTF_8);
            // A reply containing <xml> comes back as text even when a file was requested, so
            // callers asking for a file may get either a path or reply text.
            if (!toFile || text.contains("<xml>")) {
                return text;
            }
            // The file goes in the system temp folder with an 8-character random prefix and the
            // given suffix. A null suffix gives .tmp, and nothing here deletes the file.
            File file = File.createTempFile(JUUID.getShortUUID(), suffix);
            Files.write(file.toPath(), reply);
            return file.getPath();
        } catch (IOException e) {
            LogUtil.error("{}", e.getMessage());
            return null;
        }
    }

    static byte[] post(HttpURLConnection conn, String body) throws IOException {
        // Method and output must be set before getOutputStream, which opens the connection.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream completes the exchange and throws IOException on an error
        // status, which URLPost turns into null.
        try (InputStream in = conn.getInputStream()) {
            return StreamUtils.copyToByteArray(in);
        }
    }
}
