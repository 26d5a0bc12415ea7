/*
 * A fastjson JSONObject preset with a result code and message, so it serializes directly into a
 * JSON reply. putData adds a data entry and returns this, so calls can be chained.
 */
package com.cloud.boot.util.datawrap;

import com.alibaba.fastjson.JSONObject;

/**
 * 返回数据封装: resultCode, resultMsg, data
 */
public class ResultDataWrap extends JSONObject {

    public ResultDataWrap() {
        this(ResultCode.c_200, "success");
    }

    public ResultDataWrap(int resultCode, String resultMsg) {
        put(ResultCode.code_key, resultCode);
        put("resultMsg", resultMsg);
    }

    public int getResultCode() {
        return getIntValue(ResultCode.code_key);
    }

    public String getResultMsg() {
        return getString("resultMsg");
    }

    public ResultDataWrap putData(Object data) {
        put("data", data);
        return this;
    }
}
