/*
 * Places orders, pays money to users and sends red packets by calling the merchant payment API,
 * returning each outcome as a ResultDataWrap. Each method fills a TreeMap with merchant fields
 * from the WXInfo given at construction and with caller values converted through
 * TypeConvert.speacToString. It signs that map with WXSign, adds the signature, turns the map into
 * XML with BindXML and posts it. It then parses the XML reply and accepts it only when both
 * return_code and result_code equal "SUCCESS". pay posts with WXRequest.URLPost, while transfers
 * and sendredpack post through a CertificateHttpRequest built from the same WXInfo.
 */
package com.cloud.boot.weixin.util;

import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.datawrap.ResultCode;
import com.cloud.boot.util.datawrap.ResultDataWrap;
import com.cloud.boot.util.date.DateTime;
import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.util.uuid.JUUID;
import com.cloud.boot.weixin.entity.WXInfo;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * 微信支付
 */
public class WXPay {

    /**
     * Set only by the public constructor and never checked for null; it supplies appid and mch_id
     * and is passed to WXSign and CertificateHttpRequest.
     */
    private WXInfo wxInfo;

    /**
     * Private so that no instance can be made without a WXInfo.
     */
    @SuppressWarnings("unused")
	private WXPay () {}

    public WXPay (WXInfo wxInfo) {
        this.wxInfo = wxInfo;
    }

    /**
     * 微信支付
     * @param paramsMap 支付参数
     * @param nativeReturn 是否直接将二维码图片写入响应
     * @param logoPath 二维码logo路径
     */
    public ResultDataWrap pay(Map<String, Object> paramsMap, Boolean nativeReturn,String logoPath) {

        //商户信息
        String appid = wxInfo.getAppid();//商户appid
        String mch_id = wxInfo.getMch_id();//商户号

        // TreeMap keeps keys in ascending order, so createSign and buildXML both see the fields in
        // sorted key order.
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        // A fresh nonce per call; copyMap carries it on to the nonceStr of the third trade type
        // branch.
        String nonce_str = JUUID.getUUID();//生成随机字符串

        //如下填写一些必须参数
        map.put("appid", appid);
        map.put("", mch_id);
        // Every optional field is put even when the caller omitted it, with whatever value
        // speacToString gives for a missing entry.
        map.put("device_info", TypeConvert.speacToString(paramsMap.get("device_info")));//终端设备号
        map.put("body", TypeConvert.speacToString(paramsMap.get("body")));//描述
        map.put("detail", TypeConvert.speacToString(paramsMap.get("detail")));//描述商品的详情
        map.put("nonce_str", nonce_str);//生成随机字符串
        map.put("out_trade_no", TypeConvert.speacToString(paramsMap.get("out_trade_no")));//订单号
        map.put("total_fee", TypeConvert.speacToString(paramsMap.get("total_fee")));//订单总金额，单位为分

        map.put("spbill_create_ip", TypeConvert.speacToString(paramsMap.get("spbill_create_ip")));//订单生成的机器 IP

        map.put("notify_url", TypeConvert.speacToString(paramsMap.get("notify_url")));//异步返回地址

        //支付类型
        map.put("trade_type",TypeConvert.speacToString(paramsMap.get("trade_type")));

        map.put("product_id", TypeConvert.speacToString(paramsMap.get("product_id")));//商品ID
        map.put("time_start", TypeConvert.speacToString(paramsMap.get("time_start")));//订单生成时间
        map.put("time_expire", TypeConvert.speacToString(paramsMap.get("time_expire")));//订单失效时间
        map.put("openid", TypeConvert.speacToString(paramsMap.get("openid")));
        map.put("attach",TypeConvert.speacToString(paramsMap.get("attach")));//附加参数

        //生成签名
        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        // The signature is added only after signing, so it is not part of the signed set.
        map.put("sign", sign);

        // This snapshot of the signed request is needed because map is replaced by the parsed
        // reply below, and the third branch still needs the request's appid and nonce_str.
        SortedMap<String, Object> copyMap = new TreeMap<>();
        copyMap.putAll(map);

        //数据转换成xml
        String request_params = BindXML.buildXML(map);

        //网络请求，并取返回值
        String resultData = WXRequest.URLPost("https://api.mch.weixin.qq.com/pay/unifiedorder", request_params,false,null);

        //解析返回值xml
        map = BindXML.analysisXML(resultData);

        // return_code must equal "SUCCESS" and result_code must also equal "SUCCESS" before the
        // reply is treated as an order.
        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")){
            String trade_type = map.get("trade_type").toString();
            // Read before branching, because both the APP branch and the third branch use the
            // prepay id.
            String prepay_id = map.get("prepay_id").toString();
            if(trade_type.equals("NATIVE")){//二维码支付
            	
            	//直接生成二维码
            	String code_url = map.get("code_url").toString();
            	// savePath is null, so the image goes to WXQRCode's shared base folder under the
            	// name out_trade_no; path is null if writeToJpg rejected or failed the write.
            	String path=new WXQRCode().writeToJpg(null, code_url, TypeConvert.speacToString(paramsMap.get("out_trade_no")),logoPath);
            	
            	// false returns the relative image path; true streams the image itself into the
            	// current HTTP response.
            	if(!nativeReturn){
            		return new ResultDataWrap(ResultCode.c_200,path);
            	}else{
            		try {
						// Resolves the relative path through the current request's real path,
						// reads the image back and writes it as jpg to the response stream. The
						// returned wrap is then empty, since the body is already the image.
						ImageIO.write(ImageIO.read(new File(BeanContextHolder.getRequest().getRealPath(path))), "jpg", BeanContextHolder.getResponse().getOutputStream());
					} catch (IOException e) {
						LogUtil.error(e.getMessage());
						return new ResultDataWrap(ResultCode.c_505, e.getMessage());
					}
            		return new ResultDataWrap();
            	}
            }else if (trade_type.equals("APP")){//APP支付
            	
            	// APP payment returns only the prepay id for the client to use.
            	return new ResultDataWrap(ResultCode.c_200,prepay_id);
            	
            } else if (trade_type.equals("")) {
                // Builds the client-side payment parameters and signs them separately from the
                // order. The nonce is reused from the request, and timeStamp is whole seconds:
                // 1234567890123 ms / 1000 gives "1234567890".
                SortedMap<String,Object> returnMap = new TreeMap<>();
                returnMap.put("appId",copyMap.get("appid"));
                returnMap.put("timeStamp",String.valueOf(new Date().getTime()/1000));
                returnMap.put("nonceStr",copyMap.get("nonce_str"));
                returnMap.put("package","prepay_id="+map.get("prepay_id").toString()+"");
                returnMap.put("signType","");
                String paySign = new WXSign(wxInfo).createSign("utf-8", returnMap);
                returnMap.put("paySign",paySign);
                // Logs the full parameter map, paySign included, at warn level.
                LogUtil.warn("{}",returnMap.toString());
                ResultDataWrap resultDataWrap = new ResultDataWrap();
                resultDataWrap.put("data",returnMap);
                return resultDataWrap;
            }

            // Any other trade type fails with code 505 and an empty message, even though the order
            // itself succeeded.
            return new ResultDataWrap(ResultCode.c_505,"");
        }else{//通信失败或者错误
            // Prefers return_msg; only when it is empty is the text looked up from err_code
            // through WXInfo.getErrorMsg.
            return new ResultDataWrap(ResultCode.c_505,map.get("return_msg").toString().equals("") ? WXInfo.getErrorMsg(map.get("err_code").toString()) : map.get("return_msg").toString());
        }
    }

	/**
     * 企业付款到零钱
     */
    public ResultDataWrap transfers(Map<String, Object> paramsMap){

        //商户信息
        String appid = wxInfo.getAppid();//商户appid
        String mch_id = wxInfo.getMch_id();//商户号

        SortedMap<String, Object> map = new TreeMap<String, Object>();
        String nonce_str = JUUID.getUUID();//生成随机字符串

        //如下填写一些必须参数
        map.put("mch_appid", appid);//商户账号appid
        map.put("mchid", mch_id);//商户号
        map.put("device_info",TypeConvert.speacToString(paramsMap.get("device_info")));//终端设备号
        map.put("nonce_str", nonce_str);//生成随机字符串
        map.put("partner_trade_no",TypeConvert.speacToString(paramsMap.get("partner_trade_no")));//订单号
        map.put("openid", TypeConvert.speacToString(paramsMap.get("openid")));//付款给用户的openid
        String check_name = TypeConvert.speacToString(paramsMap.get("check_name"));
        // A missing value or NO_CHECK sends NO_CHECK without re_user_name; any other option is
        // passed through together with the payee name.
        if(TypeConvert.isNull(check_name) || check_name.equals("NO_CHECK")){
            map.put("check_name","NO_CHECK");
        }else {
            map.put("check_name",TypeConvert.speacToString(paramsMap.get("check_name")));//校验用户姓名选项
            map.put("re_user_name",TypeConvert.speacToString(paramsMap.get("re_user_name")));//收款用户姓名
        }
        map.put("amount", TypeConvert.speacToString(paramsMap.get("amount")));//付款金额
        map.put("desc", TypeConvert.speacToString(paramsMap.get("desc")));//企业付款描述信息
        map.put("spbill_create_ip", TypeConvert.speacToString(paramsMap.get("spbill_create_ip")));//调用接口的机器IP


        //生成签名
        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        map.put("sign", sign);

        //数据转换成xml
        String request_params = BindXML.buildXML(map);
        // Unlike pay, this request goes through CertificateHttpRequest, which is built from the
        // merchant's WXInfo.
        CertificateHttpRequest http = new CertificateHttpRequest(wxInfo);
        //网络请求，并取返回值
        String resultData = http.sendPost("https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers",request_params);

        //解析返回值xml
        map = BindXML.analysisXML(resultData);

        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")){
            // On success the reply content is discarded, and an empty wrap signals success.
            return new ResultDataWrap();
        }else{//通信失败或者错误
            return new ResultDataWrap(ResultCode.c_505,map.get("return_msg").toString().equals("") ? WXInfo.getErrorMsg(map.get("err_code").toString()) : map.get("return_msg").toString());
        }
    }
    /**
     * 发送微信红包
     */
    public ResultDataWrap sendredpack(Map<String, Object> paramsMap){

        //商户信息
        String appid = wxInfo.getAppid();//商户appid
        String mch_id = wxInfo.getMch_id();//商户号

        SortedMap<String, Object> map = new TreeMap<String,Object>();
        String nonce_str = JUUID.getUUID();//生成随机字符串

        //如下填写一些必须参数
        map.put("wxappid", appid);//商户账号appid
        // mch_billno below is built by joining mch_id, DateTime.format("") and the first ten
        // characters of DateTime.getTime() as text. substring throws if that text is shorter than
        // ten characters.
        map.put("", mch_id);
		//商户订单号 商户号+日期+时间戳前10位
		map.put("mch_billno", mch_id + DateTime.format("")
				+ String.valueOf(DateTime.getTime()).substring(0, 10));
        map.put("nonce_str", nonce_str);//生成随机字符串
        map.put("send_name", TypeConvert.speacToString(paramsMap.get("send_name")));//商户名称
        map.put("re_openid", TypeConvert.speacToString(paramsMap.get("re_openid")));//用户openid
        map.put("total_amount", TypeConvert.speacToString(paramsMap.get("total_amount")));//付款金额

		map.put("total_num", 1);// 红包发送总人数 total_num 为 1
        map.put("wishing", TypeConvert.speacToString(paramsMap.get("wishing")));//红包祝福语
        map.put("client_ip", TypeConvert.speacToString(paramsMap.get("client_ip")));//ip地址
        map.put("act_name", TypeConvert.speacToString(paramsMap.get("act_name")));//活动名称
        map.put("remark", TypeConvert.speacToString(paramsMap.get("remark")));//备注信息

		/*
		 * total_amount 大于 20000 分(200 元)时需要传 scene_id
		 */
        if (!(TypeConvert.isNull(TypeConvert.speacToString((paramsMap.get("total_amount")))))) {
            // Parses the raw total_amount, so a non-integer value throws NumberFormatException.
            // 20001 adds scene_id, while exactly 20000 does not.
            if(Integer.parseInt(paramsMap.get("total_amount").toString())>20000){
                map.put("scene_id", TypeConvert.speacToString(paramsMap.get("scene_id")));
            }
        }
        //生成签名
        String sign = new WXSign(wxInfo).createSign("UTF-8", map);
        map.put("sign", sign);

        //数据转换成xml
        String request_params = BindXML.buildXML(map);
        // Sent with the same certificate-bearing client as transfers.
        CertificateHttpRequest http = new CertificateHttpRequest(wxInfo);
        //网络请求，并取返回值
        String resultData = http.sendPost("https://api.mch.weixin.qq.com/mmpaymkttransfers/sendredpack",request_params);

        //解析返回值xml
        map = BindXML.analysisXML(resultData);

        if (map.get("return_code").equals("SUCCESS") && map.get("result_code").equals("SUCCESS")){
            return new ResultDataWrap();
        }else{//通信失败或者错误
            return new ResultDataWrap(ResultCode.c_505,map.get("return_msg").toString().equals("") ? WXInfo.getErrorMsg(map.get("err_code").toString()) : map.get("return_msg").toString());
        }
    }


}
