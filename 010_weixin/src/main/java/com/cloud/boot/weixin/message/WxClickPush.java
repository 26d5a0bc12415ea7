package com.cloud.boot.weixin.message;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * 推送事件
 */
@XmlRootElement
@Data
public class WxClickPush {

    //开发者微信号
    private String ToUserName;
    //发送方帐号（一个OpenID）
    private String FromUserName;
    //消息创建时间 （整型） 		long
    private Long CreateTime;
    //消息类型，event
    private String MsgType;
    //事件类型，CLICK/pv
    private String Event;

    //跟自定义菜单接口中KEY值对应		String 		跟自定义菜单接口中KEY值对应
    private String EventKey;

    private String Content;
}
