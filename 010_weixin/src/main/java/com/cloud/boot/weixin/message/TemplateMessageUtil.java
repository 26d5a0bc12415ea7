/*
 * Builds WeChat template-message payloads and posts them to the template send endpoint, and builds
 * passive XML text replies to incoming messages. Each template method fills touser, the template
 * id from WXRequestAddress, a link to the configured domain plus "/details", and a data object of
 * keyword entries. It then hands the payload to send with a basic access token fetched from the
 * shared PlayerWX instance at call time. Three of the four template methods reformat the username
 * with TypeConvert.idcard before it is shown.
 */
package com.cloud.boot.weixin.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.exception.ExceptionRedisInvalid;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.date.DateTime;
import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.weixin.PlayerWX;
import com.cloud.boot.weixin.util.BindXML;
import com.cloud.boot.weixin.util.WXRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TemplateMessageUtil {

	/**
	 * Resolved once when the class is initialized, so every send reuses this same PlayerWX
	 * instance for domain and token lookups.
	 */
	private static final PlayerWX playerWX = PlayerWX.getInstance();

	/**
	 * The token goes in the query string and the JSON goes as the POST body. The raw response body
	 * is logged at debug level and returned unparsed, so callers must inspect it themselves.
	 */
	public static String send(String access_token, JSONObject jsonObject) {
		String resultData = WXRequest.URLPost("https://api.weixin.qq.com/cgi-bin/message/template/send"
				+"?access_token="
				+ access_token, jsonObject, false, null);
		LogUtil.debug("", resultData);
		return resultData;
	}

	/**
	 * To and From are swapped so the reply goes back to whoever sent the incoming push. CreateTime
	 * is in seconds: 12345678 ms becomes 12345. The content buffer is placed in the map as given,
	 * and BindXML.buildXML turns the map into the reply string.
	 */
	public static String sendText(WxClickPush wxClickPush, StringBuffer content) {
		Map<String, Object> reply = new HashMap<>();
		reply.put("ToUserName", wxClickPush.getFromUserName());
		reply.put("FromUserName", wxClickPush.getToUserName());
		reply.put("CreateTime", (new Date().getTime())/1000);
		reply.put("MsgType", "text");
		reply.put("Content", content);
		return BindXML.buildXML(reply);
	}
	
	/**
	 * 学分查询推送
	 */
	public static String sendxuefenchaxun_template(String openid,String name,String username,int schoolYear,Double credit) throws ExceptionRedisInvalid {
		// The username is replaced by its TypeConvert.idcard form, with 6 and 4, before it is
		// placed in keyword2.
		username = TypeConvert.idcard(username, 6, 4);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("touser", openid);
		jsonObject.put("template_id", WXRequestAddress.xuefenchaxun_template_id);
		jsonObject.put("url", playerWX.getWxInfo().getDomain()+"/details");
		JSONObject data = new JSONObject();
		data.put("first",JSON.parseObject(""));
		// value wraps a plain string as a {"value": ...} entry, the shape each template keyword
		// takes.
		data.put("keyword1",value(name));
		data.put("keyword2",value(username));
		data.put("keyword3",JSON.parseObject("{'value':'"+(2016+schoolYear)+"-"+(2017+schoolYear)+""));
		data.put("keyword4",JSON.parseObject("{'value':'"+credit+"\u9352\ufffd','color':'#FF0000'}"));
		data.put("keyword5",JSON.parseObject("{'value':'"+DateTime.format()+"\n'}"));
		data.put("remark",JSON.parseObject(""));
		jsonObject.put("data", data);
		// The token is requested per call. ExceptionRedisInvalid is declared and not caught here,
		// so it reaches the caller.
		return send(playerWX.getBasicsAccessToken(),jsonObject);
	}
	
	/**
	 * 用户信息变更推送
	 */
	public static String senduserinfo_template(String openid,String name,String username,String company,String status) throws ExceptionRedisInvalid {
		username = TypeConvert.idcard(username, 6, 4);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("touser", openid);
		jsonObject.put("template_id", WXRequestAddress.userinfo_template_id);
		jsonObject.put("url", playerWX.getWxInfo().getDomain()+"/details");
		JSONObject data = new JSONObject();
		data.put("first",JSON.parseObject(""));
		data.put("keyword1",value(name));
		data.put("keyword2",value(username));
		// Company and status are passed through unchanged, unlike the reformatted username.
		data.put("keyword3",value(company));
		data.put("keyword4",value(status));
		data.put("keyword5",JSON.parseObject("{'value':'"+DateTime.format()+"\n'}"));
		data.put("remark",JSON.parseObject(""));
		jsonObject.put("data", data);
		return send(playerWX.getBasicsAccessToken(),jsonObject);
	}
	
	/**
	 * 学分变更通知推送
	 */
	public static String sendcreditchange_template(String openid,String name,String username,String detail,String date,String nowCredit) throws ExceptionRedisInvalid {
		username = TypeConvert.idcard(username, 6, 4);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("touser", openid);
		jsonObject.put("template_id", WXRequestAddress.creditchange_template_id);
		jsonObject.put("url", playerWX.getWxInfo().getDomain()+"/details");
		JSONObject data = new JSONObject();
		data.put("first",JSON.parseObject(""));
		data.put("keyword1",value(name));
		data.put("keyword2",value(username));
		// The detail entry alone gets a colour, via the two-argument value.
		data.put("keyword3",value(detail, "#FF0000"));
		data.put("keyword4",value(date));
		// In each template the last keyword value ends with a newline.
		data.put("keyword5",value(nowCredit+"\n"));
		data.put("remark",JSON.parseObject(""));
		jsonObject.put("data", data);
		return send(playerWX.getBasicsAccessToken(),jsonObject);
	}
	
	/**
	 * 用户绑定变更通知推送
	 */
	public static String senduserchangebing_template(String openid,String name,String date) throws ExceptionRedisInvalid {
		// Unlike the other template methods, this one does not reformat anything and fills only
		// two keywords.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("touser", openid);
		jsonObject.put("template_id", WXRequestAddress.userchangebing_template_id);
		jsonObject.put("url", playerWX.getWxInfo().getDomain()+"/details");
		JSONObject data = new JSONObject();
		data.put("first",JSON.parseObject(""));
		data.put("keyword1",value(name));
		data.put("keyword2",value(date+"\n"));
		data.put("remark",JSON.parseObject(""));
		jsonObject.put("data", data);
		return send(playerWX.getBasicsAccessToken(),jsonObject);
	}

	private static JSONObject value(String value) {
		JSONObject item = new JSONObject();
		item.put("value", value);
		return item;
	}

	/**
	 * Builds on the one-argument form, so value("x", "#FF0000") yields
	 * {"value":"x","color":"#FF0000"}.
	 */
	private static JSONObject value(String value, String color) {
		JSONObject item = value(value);
		item.put("color", color);
		return item;
	}
	
}
