/*
 * Runs WeChat Pay order calls (query, close, refund, refund query, bill download) with the
 * merchant data held in a WXInfo. Each public method follows one pipeline. It fills a TreeMap with
 * request fields, signs it with WXSign, adds the sign and turns the map into XML with BindXML. It
 * then posts the XML, parses the XML reply back into the same variable and checks the reply
 * signature with valiSign. Success wraps the reply map in a ResultDataWrap, and failure gives code
 * c_505 with text from returnMsg. Only refund posts through CertificateHttpRequest; the others use
 * WXRequest.URLPost.
 */
package com.cloud.boot.weixin.util;

import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.datawrap.ResultCode;
import com.cloud.boot.util.datawrap.ResultDataWrap;
import com.cloud.boot.util.uuid.JUUID;
import com.cloud.boot.weixin.entity.BankType;
import com.cloud.boot.weixin.entity.WXInfo;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 微信支付订单操作（查询订单、关闭订单、申请退款、查询退款、对账单）*
 */
public class WXOrder {

    //构造信息
    private WXInfo wxInfo;

    /**
     * Kept private so an instance cannot be built without the WXInfo that every request reads.
     */
    private WXOrder() {

    }

    /**
     * 构造信息
     *
     * @param wxInfo
     */
    public WXOrder(WXInfo wxInfo) {
        this.wxInfo = wxInfo;
    }

    /**
     * 查询订单-返回查询数据*
     *
     * @param transaction_id
     * @param out_trade_no
     * @return
     */
    public ResultDataWrap queryWXOrderInfo(String transaction_id, String out_trade_no) {
        // TreeMap keeps keys in ascending order, so the fields reach the signer and the XML
        // builder in a fixed order.
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        map.put("appid", wxInfo.getAppid());
        map.put("mch_id", wxInfo.getMch_id());
        map.put("transaction_id", TypeConvert.speacToString(transaction_id));
        map.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
        // A fresh JUUID value is used for every request, so no two requests carry the same
        // nonce_str.
        map.put("nonce_str", JUUID.getUUID());

        // The sign is computed before "sign" is put into the map, so it covers only the other
        // fields.
        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        map.put("sign", sign);

        String xml = BindXML.buildXML(map);
        String resultData = WXRequest.URLPost("https://api.mch.weixin.qq.com/pay/orderquery", xml, false, null);

        // From here the map holds the reply fields, not the request fields.
        map = BindXML.analysisXML(resultData);
        // valiSign changes the map in place. On a signature mismatch it clears the map and leaves
        // only return_code FAIL and a message, so the check below falls to the error branch.
        valiSign(map);

        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")) {
            String trade_state = WXInfo.getPayTradeState(map.get("trade_state").toString());
            // 未支付的订单没有bank_type、cash_fee、time_end, 只加trade_state_ch
            if (!map.containsKey("time_end")) {
                map.put("trade_state_ch", trade_state);
                return new ResultDataWrap().putData(map);
            }
            String bank_type = BankType.getBankType(map.get("bank_type").toString());
            // The fee fields are integers scaled by 100, so "1234" becomes 12.34.
            Double total_fee = Integer.valueOf(map.get("total_fee").toString()) / 100.0;
            Double cash_fee = Integer.valueOf(map.get("cash_fee").toString()) / 100.0;

            String time_end = map.get("time_end").toString();
            // time_end is a 14-character yyyyMMddHHmmss string. It is cut at 4-2-2-2-2-2 into
            // "yyyy-MM-dd HH:mm:ss" and throws if the string is shorter.
            time_end = time_end.substring(0, 4) + "-" + time_end.substring(4, 6) + "-" + time_end.substring(6, 8) + " "
                    + time_end.substring(8, 10) + ":" + time_end.substring(10, 12) + ":" + time_end.substring(12, 14);
            map.put("trade_state_ch", trade_state);
            map.put("bank_type_ch", bank_type);
            map.put("total_fee_ch", total_fee);
            map.put("cash_fee_ch", cash_fee);
            map.put("time_end_ch", time_end);

            ResultDataWrap resultDataWrap = new ResultDataWrap();
            resultDataWrap.putData(map);
            return resultDataWrap;
        } else {
            return new ResultDataWrap(ResultCode.c_505, returnMsg(map));
        }
    }

    /**
     * 关闭订单
     *
     * @param out_trade_no
     * @return
     */
    public ResultDataWrap closeOrder(String out_trade_no) {
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        map.put("appid", wxInfo.getAppid());
        map.put("mch_id", wxInfo.getMch_id());
        map.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
        map.put("nonce_str", JUUID.getUUID());

        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        map.put("sign", sign);

        String xml = BindXML.buildXML(map);
        String resultData = WXRequest.URLPost("https://api.mch.weixin.qq.com/pay/closeorder", xml, false, null);

        map = BindXML.analysisXML(resultData);
        valiSign(map);

        // A successful close returns an empty wrapper with no reply data.
        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")) {
            return new ResultDataWrap();
        } else {
            return new ResultDataWrap(ResultCode.c_505, returnMsg(map));
        }
    }

    /**
     * 申请退款
     *
     * @param transaction_id
     * @param out_trade_no
     * @param out_refund_no
     * @param total_fee
     * @param refund_fee
     * @param op_user_id
     * @return
     */
    public ResultDataWrap refund(String transaction_id, String out_trade_no, String out_refund_no, int total_fee,
                                 int refund_fee, String op_user_id) {
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        map.put("appid", wxInfo.getAppid());
        map.put("mch_id", wxInfo.getMch_id());
        map.put("nonce_str", JUUID.getUUID());
        map.put("transaction_id", TypeConvert.speacToString(transaction_id));
        map.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
        map.put("out_refund_no", TypeConvert.speacToString(out_refund_no));
        // The int amounts are turned into strings like every other field before signing.
        map.put("total_fee", TypeConvert.speacToString(total_fee));
        map.put("refund_fee", TypeConvert.speacToString(refund_fee));
        map.put("op_user_id", TypeConvert.speacToString(op_user_id));

        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        map.put("sign", sign);

        String xml = BindXML.buildXML(map);
        // Unlike the other calls, the refund request goes out through a certificate-bearing client
        // built from the same WXInfo.
        CertificateHttpRequest httpRequest = new CertificateHttpRequest(wxInfo);
        String resultData = httpRequest.sendPost("https://api.mch.weixin.qq.com/secapi/pay/refund", xml);

        map = BindXML.analysisXML(resultData);
        valiSign(map);

        // Only return_code is checked here, so a reply with result_code FAIL still comes back as
        // data, and callers must read result_code themselves.
        if (map.get("return_code").equals("SUCCESS")) {
            String refund_channel = TypeConvert.speacToString(map.get("refund_channel"));

            map.put("refund_channel_ch", WXInfo.getRefundType(refund_channel));
            ResultDataWrap resultDataWrap = new ResultDataWrap();
            resultDataWrap.putData(map);
            return resultDataWrap;
        } else {
            return new ResultDataWrap(ResultCode.c_505, returnMsg(map));
        }
    }

    /**
     * 查询退款
     *
     * @param transaction_id
     * @param out_trade_no
     * @param out_refund_no
     * @param refund_id
     * @return
     */
    public ResultDataWrap queryRefund(String transaction_id, String out_trade_no, String out_refund_no, String refund_id) {
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        map.put("appid", wxInfo.getAppid());
        map.put("mch_id", wxInfo.getMch_id());
        map.put("transaction_id", TypeConvert.speacToString(transaction_id));
        map.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
        map.put("out_refund_no", TypeConvert.speacToString(out_refund_no));
        map.put("refund_id", TypeConvert.speacToString(refund_id));
        map.put("nonce_str", JUUID.getUUID());

        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        map.put("sign", sign);

        String xml = BindXML.buildXML(map);
        String resultData = WXRequest.URLPost("https://api.mch.weixin.qq.com/pay/refundquery", xml, false, null);

        map = BindXML.analysisXML(resultData);
        valiSign(map);

        if (map.get("return_code").equals("SUCCESS")) {
            ResultDataWrap resultDataWrap = new ResultDataWrap();
            resultDataWrap.putData(map);
            return resultDataWrap;
        } else {
            return new ResultDataWrap(ResultCode.c_505, returnMsg(map));
        }
    }

    /**
     * 下载对账单
     *
     * @param bill_date
     * @param bill_type
     * @param tar_type
     * @return
     */
    public ResultDataWrap downloadBill(String bill_date, String bill_type, String tar_type) {
        // A missing bill_type defaults to SUCCESS, and a missing tar_type defaults to GZIP.
        if (TypeConvert.isNull(bill_type)) {
            bill_type = "SUCCESS";
        }
        if (TypeConvert.isNull(tar_type)) {
            tar_type = "GZIP";
        }
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        map.put("appid", wxInfo.getAppid());
        map.put("mch_id", wxInfo.getMch_id());
        map.put("bill_date", bill_date);
        map.put("bill_type", bill_type);
        map.put("tar_type", tar_type);
        map.put("nonce_str", JUUID.getUUID());

        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        map.put("sign", sign);

        String xml = BindXML.buildXML(map);
        String resultData = WXRequest.URLPost("https://api.mch.weixin.qq.com/pay/downloadbill", xml, true, ".gzip");
        // A reply containing "<xml>" is handled as a status message and its signature is checked.
        // Any other reply is the bill text itself and is returned as data without a signature
        // check.
        if (resultData.contains("<xml>")) {
            map = BindXML.analysisXML(resultData);
            valiSign(map);

            if (map.get("return_code").equals("SUCCESS")) {
                ResultDataWrap resultDataWrap = new ResultDataWrap();
                resultDataWrap.putData(map);
                return resultDataWrap;
            } else {
                return new ResultDataWrap(ResultCode.c_505, returnMsg(map));
            }
        } else {
            ResultDataWrap resultDataWrap = new ResultDataWrap();
            resultDataWrap.putData(resultData);
            return resultDataWrap;
        }
    }

    /**
     * 校验签名是否正确，签名错误时返回数据被替换为失败信息
     *
     * @param map 返回数据
     * @return 校验后的数据
     */
    private Object valiSign(SortedMap<String, Object> map) {
        // Only SUCCESS replies are checked, and their "sign" field is read; FAIL replies are left
        // as they are.
        if (map.get("return_code").equals("SUCCESS")) {
            String replySign = map.get("sign").toString();

            // The sign is removed before re-signing because the signature is computed over all
            // other fields and never over itself.
            map.remove("sign");
            String sign = new WXSign(wxInfo).createSign("UTF-8", map);
            if (!replySign.equals(sign)) {
                map.clear();
                map.put("return_code", "FAIL");
                map.put("return_msg", "\u7edb\u60e7\u6095\u93c8\u590e\ue1e4");
            }
        }
        return map;
    }

    /**
     * 错误消息返回
     *
     * @param map
     * @return
     */
    protected String returnMsg(SortedMap<String, Object> map) {
        // When return_msg is "OK", the real error is in err_code, which is translated through
        // WXInfo.getErrorMsg. For example, return_msg "OK" with err_code ORDERNOTEXIST yields
        // getErrorMsg("ORDERNOTEXIST"). A failed signature check sets return_msg to its own text,
        // so that text is returned directly.
        return map.get("return_msg").toString().equals("OK") ? WXInfo.getErrorMsg(map.get("err_code").toString())
                : map.get("return_msg").toString();
    }
}
