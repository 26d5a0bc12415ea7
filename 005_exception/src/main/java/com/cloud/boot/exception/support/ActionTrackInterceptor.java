/*
 * Stamps each outgoing Spring client request with a cus_referer header that holds the current time
 * in milliseconds and its AES-encrypted form. ReturnValueHandler on the receiving side decrypts
 * the key and compares it with the value to decide whether to return raw values.
 */
package com.cloud.boot.exception.support;

import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.util.encryption.AESUtil;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class ActionTrackInterceptor implements ClientHttpRequestInterceptor {
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        HttpHeaders headers = request.getHeaders();
        long time = System.currentTimeMillis();
        // The key encrypts the exact decimal string of time, so the receiver's decrypt-and-equals
        // check passes only when both fields come from the same stamp.
        String key = AESUtil.encrypt(String.valueOf(time), null);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("value", time);
        jsonObject.put("key", key);
        headers.add("cus_referer", jsonObject.toString());
        return execution.execute(request, body);
    }
}
