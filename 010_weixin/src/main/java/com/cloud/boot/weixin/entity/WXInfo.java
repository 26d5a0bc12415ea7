/*
 * Holds one merchant's payment credentials and settings, plus shared constants for calling the
 * WeChat Pay merchant API: response field names, trade-type values and request URLs. Callers pick
 * one of three constructors depending on how many settings they have. After construction only the
 * notify URL can be changed; everything else is read-only through getters. Static helpers map
 * response codes for trade states, refund channels and errors to message text.
 */
package com.cloud.boot.weixin.entity;

public class WXInfo {
    private String appid;// 微信开放平台审核通过的应用APPID
    private String mch_id;// 微信支付分配的商户号
    private String key;
    private String token;
    private String domain;
    private String notity_url;
    private String certPassword;
    private String certLocalPath;

    /**
     * Leaves token, notity_url, certPassword and certLocalPath null, and of these only notity_url
     * can be filled in later through its setter.
     */
    public WXInfo(String appid, String mch_id, String key, String domain) {
        this.appid = appid;
        this.mch_id = mch_id;
        this.key = key;
        this.domain = domain;
    }

    /**
     * Adds the certificate password and local path but still leaves token and notity_url null.
     */
    public WXInfo(String appid, String mch_id, String key, String domain, String certPassword,
                  String certLocalPath) {
        this.appid = appid;
        this.mch_id = mch_id;
        this.key = key;
        this.domain = domain;
        this.certPassword = certPassword;
        this.certLocalPath = certLocalPath;
    }

    public WXInfo(String appid, String mch_id, String key, String token, String domain, String notity_url,
                  String certPassword, String certLocalPath) {
        this.appid = appid;
        this.mch_id = mch_id;
        this.key = key;
        this.token = token;
        this.domain = domain;
        this.notity_url = notity_url;
        this.certPassword = certPassword;
        this.certLocalPath = certLocalPath;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getAppid() {
        return this.appid;
    }

    public String getMch_id() {
        return this.mch_id;
    }

    public String getNotity_url() {
        return this.notity_url;
    }

    public String getKey() {
        return this.key;
    }

    public String getCertPassword() {
        return this.certPassword;
    }

    public String getCertLocalPath() {
        return this.certLocalPath;
    }

    /**
     * The only mutator, so a notify URL can be attached to an instance built with one of the
     * shorter constructors.
     */
    public void setNotity_url(String notity_url) {
        this.notity_url = notity_url;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Keys for looking up fields in a parsed API response; return_val is the value the status
     * fields carry when a call succeeds.
     */
    public static final String return_key = "return_code";
    public static final String result_code = "result_code";
    public static final String return_val = "SUCCESS";
    public static final String return_msg = "return_msg";
    public static final String trade_type = "trade_type";
    public static final String trade_state = "trade_state";
    public static final String bank_type = "bank_type";
    /**
     * Values carried in the trade_type field to select the payment flow.
     */
    public static final String pay_native = "NATIVE";
    public static final String pay_app = "APP";
    public static final String pay_jsapi = "";
    public static final String err_code = "err_code";
    public static final String err_code_des = "err_code_des";
    /**
     * Full endpoint URLs of the merchant API, one constant per operation; the refund URL sits
     * under the secapi path, unlike the others.
     */
    public static final String unifiedorder = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    public static final String orderquery = "https://api.mch.weixin.qq.com/pay/orderquery";
    public static final String closeorder = "https://api.mch.weixin.qq.com/pay/closeorder";
    public static final String refund = "https://api.mch.weixin.qq.com/secapi/pay/refund";
    public static final String refundquery = "https://api.mch.weixin.qq.com/pay/refundquery";
    public static final String downloadbill = "https://api.mch.weixin.qq.com/pay/downloadbill";
    public static final String transfers = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";
    public static final String sendredpack = "https://api.mch.weixin.qq.com/mmpaymkttransfers/sendredpack";


    /**
     * Maps a trade_state value to a message through a String switch. Codes outside the seven
     * listed cases fall to the default branch, and a null argument throws NullPointerException
     * because a Java switch on a String calls hashCode on it.
     */
    public static String getPayTradeState(String tradeState) {
        String msg = "";
        switch (tradeState) {
            case "SUCCESS":
                msg = "";
                break;
            case "REFUND":
                msg = "";
                break;
            case "NOTPAY":
                msg = "";
                break;
            case "CLOSED":
                msg = "";
                break;
            case "REVOKED":
                msg = "";
                break;
            case "USERPAYING":
                msg = "";
                break;
            case "PAYERROR":
                msg = "";
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Follows the same pattern for the refund channel, with two named codes and a default for
     * anything else; a null argument also throws.
     */
    public static String getRefundType(String refundType) {
        String msg = "";
        switch (refundType) {
            case "ORIGINAL":
                msg = "";
                break;
            case "BALANCE":
                msg = "";
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Looks up a message for an err_code value. Unlike the other two helpers, its default branch
     * returns the input, so an unlisted code comes back unchanged.
     */
    public static String getErrorMsg(String errorCode) {
        String msg = "";
        switch (errorCode) {
            case "NOAUTH":
                msg = "";
                break;
            case "NOTENOUGH":
                msg = "";
                break;
            case "ORDERPAID":
                msg = "";
                break;
            case "ORDERCLOSED":
                msg = "";
                break;
            case "SYSTEMERROR":
                msg = "";
                break;
            case "APPID_NOT_EXIST":
                msg = "";
                break;
            case "MCHID_NOT_EXIST":
                msg = "";
                break;
            case "APPID_MCHID_NOT_MATCH":
                msg = "";
                break;
            case "LACK_PARAMS":
                msg = "\u9359\u509b\u669f\u7f02\u54c4\u3051";
                break;
            case "OUT_TRADE_NO_USED":
                msg = "";
                break;
            case "SIGNERROR":
                msg = "";
                break;
            case "XML_FORMAT_ERROR":
                msg = "";
                break;
            case "REQUIRE_POST_METHOD":
                msg = "";
                break;
            case "POST_DATA_EMPTY":
                msg = "";
                break;
            case "NOT_UTF8":
                msg = "";
                break;
            case "ORDERNOTEXIST":
                msg = "";
                break;
            case "USER_ACCOUNT_ABNORMAL":
                msg = "";
                break;
            case "INVALID_TRANSACTIONID":
                msg = "\u93c3\u72b3\u6665transaction_id";
                break;
            case "PARAM_ERROR":
                msg = "";
                break;
            case "REFUNDNOTEXIST":
                msg = "";
                break;
            // For example, getErrorMsg("FREQUENCY_LIMITED") matches no case and returns
            // "FREQUENCY_LIMITED" itself, so the caller keeps the raw code instead of losing it.
            default:
                msg = errorCode;
        }
        return msg;
    }
}
