/*
 * Computes the MD5 payment signature from a parameter map and the merchant key of the WXInfo
 * passed at construction. The caller's SortedMap decides the field order.
 */
package com.cloud.boot.weixin.util;

import com.cloud.boot.util.encryption.MD5Util;
import com.cloud.boot.weixin.entity.WXInfo;

import java.util.Map;
import java.util.SortedMap;

/**
 * 微信支付签名: 按参数名排序的非空参数(不含sign) + &key=商户密钥, MD5后转大写
 */
public class WXSign {

    private WXInfo wxInfo;

    public WXSign(WXInfo wxInfo) {
        this.wxInfo = wxInfo;
    }

    public String createSign(String characterEncoding, SortedMap<String, Object> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object v = entry.getValue();
            // Example: {appid=a, body="", sign=X, total_fee=1} gives appid=a&total_fee=1&key=K.
            // Because sign is skipped, a map that already carries a signature can be signed again
            // or checked.
            if (null != v && !"".equals(v.toString()) && !"sign".equals(entry.getKey())) {
                sb.append(entry.getKey()).append("=").append(v).append("&");
            }
        }
        sb.append("key=").append(wxInfo.getKey());
        return MD5Util.MD5Encode(sb.toString(), characterEncoding).toUpperCase();
    }
}
