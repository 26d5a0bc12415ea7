/*
 * Holds the WeChat API endpoint URLs, the template ids read by TemplateMessageUtil, and the canned
 * reply texts used in messages. The OAuth authorize URL is assembled once, during class
 * initialization, from the appid and domain of the PlayerWX configuration. Several reply buffers
 * embed that URL; static fields initialize in textual order, so authorize is already set when they
 * are built.
 */
package com.cloud.boot.weixin.message;

import com.cloud.boot.weixin.PlayerWX;
import com.cloud.boot.weixin.entity.WXInfo;

public class WXRequestAddress  {


	/**
	 * These three endpoints sit apart from the prebuilt authorize link. Callers add their own
	 * query parameters to them.
	 */
	public static final String access_token = "https://api.weixin.qq.com/sns/oauth2/access_token";
	public static final String userinfo = "https://api.weixin.qq.com/sns/userinfo";
	public static final String token = "https://api.weixin.qq.com/cgi-bin/token";

	/**
	 * authorize calls this twice while the class initializes. A null PlayerWX yields a placeholder
	 * WXInfo with "test" values, so initialization does not fail on a null dereference.
	 */
	private static WXInfo getWxInfo(){
		PlayerWX playerWX = PlayerWX.getInstance();
		if(null == playerWX){
			return new WXInfo("test","test","test","test");
		}
		return playerWX.getWxInfo();
	}
	
	/**
	 * Built only once. Changes to the appid or domain made after class load are not reflected.
	 * With domain d, redirect_uri becomes d/bind, scope requests snsapi_userinfo, and the fixed
	 * #wechat_redirect fragment ends the URL.
	 */
	public static final String authorize = "https://open.weixin.qq.com/connect/oauth2/authorize" + 
			"?appid=" + getWxInfo().getAppid() +
			"&redirect_uri=" + getWxInfo().getDomain()+"/bind" + // 回调
			"&response_type=code&scope=snsapi_userinfo&state=#wechat_redirect";

	/** 二维码 */
	public static final String qrcode_create = "https://api.weixin.qq.com/cgi-bin/qrcode/create";
	public static final String qrcode_show = "https://mp.weixin.qq.com/cgi-bin/showqrcode";

	/** 菜单 */
	public static final String menu_delete = "https://api.weixin.qq.com/cgi-bin/menu/delete";
	/**
	 * The menu endpoints take the access token as a query parameter, which callers append.
	 */
	public static final String menu_create = "https://api.weixin.qq.com/cgi-bin/menu/create";
	public static final String menu_info = "https://api.weixin.qq.com/cgi-bin/get_current_selfmenu_info";

	/** 模板 */
	public static final String xuefenchaxun_template_id = "";
	/**
	 * Each template id is read by the matching send method in TemplateMessageUtil as its
	 * template_id.
	 */
	public static final String userinfo_template_id = "";
	public static final String creditchange_template_id = "";
	public static final String userchangebing_template_id = "";

	/** 欢迎语 */
	public static final StringBuffer wel_come = new StringBuffer(""
	).append("\n"
	).append("<a href='"+ WXRequestAddress.authorize +""
	);
	
	/**
	 * These replies are mutable StringBuffer objects shared by every caller. An append to one
	 * changes it for all later messages, so text should be added to a copy.
	 */
	public static final StringBuffer wel_come_info = new StringBuffer(""
	);

	/** 未绑定*/
	public static final StringBuffer not_bind = new StringBuffer(""
	).append("\n"
	).append("<a href='"+ WXRequestAddress.authorize +""
	);

	/** 未绑定动作*/
	public static final StringBuffer not_bind_action = new StringBuffer(""
			);

	/** 解绑错误*/
	public static final StringBuffer unbind_noypp_error = new StringBuffer(""
			);
	
	/** 解绑失败*/
	public static final StringBuffer unbind_time_error = new StringBuffer(""
	);
	
	/** 尝试错误*/
	public static final StringBuffer unbind_vali_error = new StringBuffer("\u93ae\u3125\u30bd\u951b\u5c84\u7359\u7487\u4f78\u3051\u7490\u30ef\u7d1d\u7487\u950b\u7273\u7035\u7470\u6097\u95b2\u5d86\u67ca\u6748\u64b3\u53c6"
	);

	/** 解绑错误*/
	public static final StringBuffer unbind_error = new StringBuffer(""
	);
	
	/** 解绑成功*/
	public static final StringBuffer unbind_success = new StringBuffer(""
	);
	
	/** 第一次解绑通知*/
	public static final StringBuffer chanagebind_one_msg = new StringBuffer(""
	);

	/** 第一次错误*/
	public static final StringBuffer chanagebind_one_error = new StringBuffer(""
	);

	/** 第一次超时*/
	public static final StringBuffer unbind_onetime_error = new StringBuffer(""
	);

	/** 第二次解绑通知*/
	public static final StringBuffer chanagebind_two_msg = new StringBuffer(""
	);

	/** 第3次解绑通知*/
	public static final StringBuffer chanagebind_thr_msg = new StringBuffer(""
	);
	
	/** 密码错误*/
	public static final StringBuffer password_error = new StringBuffer(""
			);
	
	/** 教师未绑定*/
	public static final StringBuffer teacher_not = new StringBuffer(""
			);
	

	/** 教师信息有误*/
	public static final StringBuffer teacherinfo_error = new StringBuffer(""
			);
	
	/** 绑定地址 */
	public static final StringBuffer bind_address = new StringBuffer("<![CDATA["
	).append("<a href='"+ WXRequestAddress.authorize +""
	);
	
	/** 教师绑定失败*/
	public static final StringBuffer bindteacher_error = new StringBuffer(""
	);
	
	/** 教师绑定成功*/
	public static final StringBuffer bindteacher_success = new StringBuffer(""
	);
	
	/** 未绑定通知*/
	public static final StringBuffer unbind_message1 = new StringBuffer(""
	);
	/**
	 * This buffer begins with a line break before its text.
	 */
	public static final StringBuffer unbind_message2 = new StringBuffer("\n").append("\u6fe1\u50a6\u7d30123456789012345678");

	/** 绑定成功 */
	public static final StringBuffer bind_success = new StringBuffer("<![CDATA["
		).append("" 
				);	
				
	/** 学分 */
	public static final StringBuffer other_credit =  new StringBuffer(""
	).append("\n"
	).append(""
	).append("\n"
	).append(""
	).append("\n"
	).append("");
	
	/** 无学年*/
	public static final StringBuffer schoolyear_not = new StringBuffer(""
			);
	
	/** 输入错误*/
	public static final StringBuffer input_error = new StringBuffer(""
			);
}
