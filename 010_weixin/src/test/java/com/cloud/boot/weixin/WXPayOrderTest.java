/*
 * Drives the payment, order, refund and bill calls of WXPay and WXOrder against the stub. order()
 * creates orders by posting a signed unified order, and the stub keeps them unpaid.
 * queryCloseRefundAndBill edits the stub's live order map to make one order paid, which changes
 * the outcome of close and refund. signatures swaps the stub's reply key to check that badly
 * signed replies are rejected, then restores it because every test in the JVM shares the stub.
 */
package com.cloud.boot.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.util.datawrap.ResultDataWrap;
import com.cloud.boot.util.date.DateTime;
import com.cloud.boot.util.uuid.JUUID;
import com.cloud.boot.weixin.entity.WXInfo;
import com.cloud.boot.weixin.util.BindXML;
import com.cloud.boot.weixin.util.WXOrder;
import com.cloud.boot.weixin.util.WXPay;
import com.cloud.boot.weixin.util.WXRequest;
import com.cloud.boot.weixin.util.WXSign;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.StreamUtils;

import wechat.WeChatStub;

@SpringBootTest
class WXPayOrderTest {

    static final WeChatStub STUB = WeixinTestApplication.STUB;

    @Test
    void payTransfersAndRedpack() {
        WXPay wxPay = new WXPay(PlayerWX.getInstance().getWxInfo());
        Map<String, Object> params = new HashMap<>();
        params.put("trade_type", "NATIVE");
        params.put("out_trade_no", JUUID.getShortUUID());
        params.put("total_fee", 1);
        // pay与sendredpack的商户号字段名为空白(隐藏文本), 请求不是合法xml, 替身如实拒绝
        ResultDataWrap pay = wxPay.pay(params, false, null);
        // 505 is the wrap's failure code here. The message is the stub's return_msg.
        assertEquals(505, pay.getResultCode());
        assertEquals("XML format error", pay.getResultMsg());
        params.put("total_amount", 100);
        assertEquals("XML format error", wxPay.sendredpack(params).getResultMsg());

        params.put("partner_trade_no", JUUID.getShortUUID());
        params.put("amount", 100);
        // Unlike pay and sendredpack, transfers is expected to pass the stub's XML and signature
        // checks and return 200.
        assertEquals(200, wxPay.transfers(params).getResultCode());
    }

    @Test
    void queryCloseRefundAndBill() throws Exception {
        WXOrder wxOrder = new WXOrder(PlayerWX.getInstance().getWxInfo());
        // 1234 is in fen. The paid query below expects total_fee_ch of 12.34, i.e. 1234/100.
        String no = order(1234);
        JSONObject data = wxOrder.queryWXOrderInfo(null, no).getJSONObject("data");
        assertEquals("NOTPAY", data.get("trade_state"));
        // An unpaid order has no time_end, so no formatted time_end_ch is added.
        assertFalse(data.containsKey("time_end_ch"));
        // 未支付的订单退款失败, result_code留给调用方
        assertEquals("FAIL", wxOrder.refund(null, no, "R" + no, 1234, 1234, "op").getJSONObject("data").get("result_code"));

        // STUB.order returns the map the stub itself keeps, so these puts mark the order paid for
        // every later request. time_end is the field the stub's close and refund paths test.
        Map<String, String> paid = STUB.order(no);
        paid.put("trade_state", "SUCCESS");
        paid.put("transaction_id", "4200" + System.nanoTime());
        paid.put("bank_type", "CMB_DEBIT");
        paid.put("cash_fee", paid.get("total_fee"));
        paid.put("time_end", DateTime.format("yyyyMMddHHmmss"));
        data = wxOrder.queryWXOrderInfo(null, no).getJSONObject("data");
        assertEquals(12.34, data.get("total_fee_ch"));
        // time_end is stored as yyyyMMddHHmmss and is expected back as yyyy-MM-dd HH:mm:ss.
        assertTrue(data.getString("time_end_ch").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(data.containsKey("bank_type_ch") && data.containsKey("trade_state_ch"));

        // A fresh unpaid order closes. The paid order fails with ORDERPAID because it now has
        // time_end.
        assertEquals(200, wxOrder.closeOrder(order(1)).getResultCode());
        assertEquals(505, wxOrder.closeOrder(no).getResultCode());

        // The same refund that failed above now succeeds, since the order carries time_end.
        data = wxOrder.refund(null, no, "R" + no, 1234, 1234, "op").getJSONObject("data");
        assertEquals("SUCCESS", data.get("result_code"));
        assertEquals("ORIGINAL", data.get("refund_channel"));
        data = wxOrder.queryRefund(null, no, null, null).getJSONObject("data");
        // The stub returns the single refund's fields with an _0 suffix, the indexed form used for
        // refund lists.
        assertEquals("R" + no, data.get("out_refund_no_0"));

        // The result is a local file path ending in .gzip. The bill lists every order the stub
        // holds, so this order number followed by a comma must appear.
        String bill = wxOrder.downloadBill("20240101", null, null).getString("data");
        assertTrue(bill.endsWith(".gzip"));
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(bill))) {
            assertTrue(StreamUtils.copyToString(in, java.nio.charset.StandardCharsets.UTF_8).contains(no + ","));
        }
    }

    @Test
    void signatures() {
        WXInfo info = PlayerWX.getInstance().getWxInfo();
        String no = order(1);
        try {
            // Replies are now signed with a different key, so the reply signature that WXOrder
            // checks no longer matches.
            STUB.replyKey("wrong");
            ResultDataWrap reply = new WXOrder(info).queryWXOrderInfo(null, no);
            // A failed reply check gives 505 and no data key at all.
            assertEquals(505, reply.getResultCode());
            assertFalse(reply.containsKey("data"));
        } finally {
            // Restored in finally because the stub is shared with every other test.
            STUB.replyKey(null);
        }
    }

    /** 下单(替身保存订单, 未支付), 返回商户订单号 */
    private static String order(int totalFee) {
        WXInfo info = PlayerWX.getInstance().getWxInfo();
        SortedMap<String, Object> map = new TreeMap<>();
        map.put("appid", info.getAppid());
        map.put("mch_id", info.getMch_id());
        map.put("nonce_str", JUUID.getUUID());
        map.put("out_trade_no", JUUID.getShortUUID());
        map.put("total_fee", totalFee);
        map.put("trade_type", "NATIVE");
        map.put("sign", new WXSign(info).createSign("UTF-8", map));
        String reply = WXRequest.URLPost(WXInfo.unifiedorder, BindXML.buildXML(map), false, null);
        assertEquals("SUCCESS", BindXML.analysisXML(reply).get("result_code"));
        return map.get("out_trade_no").toString();
    }
}
