/*
 * Holds the project's numeric result codes as static int fields, the key name for a result code,
 * paging defaults, and a few helpers that read an HttpServletRequest. checkMobile passes the
 * User-Agent header to CheckMobile, and getIpAddr walks a fixed list of proxy headers before
 * falling back to the socket address. getPager merges paging values from request parameters and a
 * JSON body, decrypting body values that are not plain integers, and turns them into a row offset
 * and a capped page size. chinaToUnicode rewrites characters from a fixed code value upward as
 * backslash-u hex escapes.
 */
package com.cloud.boot.util.datawrap;

import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.encryption.AESUtil;
import com.cloud.boot.util.encryption.RSAUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Used only through its static members; the private constructor keeps it from being instantiated.
 */
public class ResultCode {
    private ResultCode() {

    }

    /**
     * 报错
     */
    public static int c_401 = 401;//需要身份认证
    /**
     * The codes are static but not final, so any class can reassign them at run time, and readers
     * then see the last value written.
     */
    public static int c_100 = 100;//继续--收到请求的初始部分，客户端被告知继续
    public static int c_200 = 200;//请求成功
    public static int c_400 = 400;//错误的请求
    public static int c_500 = 500;//内部服务器错误
    public static int c_403 = 403;//禁止使用
    public static int c_414 = 414;//请求URI太长
    public static int c_415 = 415;//不支持的媒体类型
    public static int c_416 = 416;//服务器无法满足请求的范围头 请求中包含的Range请求头信息无法满足
    public static int c_505 = 505;//HTTP版本不受支持
    //请求相关异常
    public static int c_601 = 601;//序列号无效
    public static int c_602 = 602;//调用失败
    public static int c_603 = 603;//游戏不存在
    public static int c_604 = 604;//尚无数据

    /*
		 3XX重定向，用户代理必须执行摸个特定操作动作才能完成请求
		3xx消息--这类状态码代表需要客户端采取进一步的操作才能完成请求。通常这些状态码用来重定向，后续的请求地址（重定向目标）在本次响应的Location域中指明。
			300 Multiple Choices 							//客户端请求的资源可以分别由多个位置的资源表示的，获取资源后返回一个包含各个资源位置和特征的实体对象
			301 Moved Permanently 							//客户端请求的资源已经永久性的换了位置，通过Location头标返回新位置
			302 Found 										//客户端请求的资源临时从不同的 URI 响应请求的资源位置已临时更新，但是访问的时候仍然使用原来的Location地址
			303 See Other 									//客户端应该用另外一个URL去访问一个资源，通过Location头标返回资源的新地址
			304 Not Modified 								//客户端已经执行了GET,但文件未变化（客户端请求一个文件，服务器认为客户端已经有了自上次请求之后没有更新过的该文件的缓存）
			305 Use Proxy 									//客户端请求的资源必须通过代理访问
			306 Unused 										//在原来在HTTP1.1中定义了状态码，现在改状态码已经不再被使用（已经是保留的）
			307 Temporary Redirect 							//客户端请求的资源临时从不同的 URI 响应请求的资源位置

		*/
    public static int c_300 = 300;//重定向
    public static int c_301 = 301;//参数不合法
    public static int c_302 = 302;//参数不全
    public static int c_303 = 303;//参数错误
    public static int c_304 = 304;//数据不存在
    public static int c_305 = 305;//数据已存在
    public static int c_306 = 306;//余额不足
    public static int c_307 = 307;//临时重定向
    public static int c_308 = 308;
    public static int c_309 = 309;
    public static int c_310 = 310;
    public static int c_311 = 311;
    public static int c_312 = 312;
    public static int c_313 = 313;
    public static int c_314 = 314;
    public static int c_315 = 315;
    public static int c_316 = 316;
    public static int c_317 = 317;
    public static int c_318 = 318;
    public static int c_319 = 319;

    public static int c_101 = 101;//继续
    public static int c_102 = 102;//切换协议
    public static int c_103 = 103;
    public static int c_201 = 201;//请求被接受
    public static int c_202 = 202;//表示请求正在处理，还未完成
    public static int c_203 = 203;//请求完成但不是由原始数据服务派生的缓存数据
    public static int c_204 = 204;//请求完成但是不返回任何实体内容
    /**
     * The *_h fields repeat values of plain fields (c_101_h and c_101 are both 101), so a received
     * number alone cannot tell which meaning was meant.
     */
    public static int c_101_h = 101;//切换协议
    public static int c_102_h = 102;//它可以告诉客户端，服务器已经收到并正在处理请求。
    public static int c_103_h = 103;//表示正在加载响应的头部,主要是为了提高性能


    public static int c_104 = 104;//用户name或password错误
    public static int c_105 = 105;//验证码错误
    public static int c_106 = 106;//session过期
    public static int c_107 = 107;//用户暂未登录
    public static int c_108 = 108;//您不是该app的管理员
    public static int c_404 = 404;//用户不存在或已删除
    public static int c_600 = 600;//该邮箱已绑定
    public static int c_109 = 109;//用户已登录
    public static int c_110 = 110;//成功
    public static int c_111 = 111;
    /**
     * 管理后台
     */
    public static int c_112 = 112;
    public static int c_113 = 113;
    public static int c_114 = 114;
    public static int c_115 = 115;
    public static int c_116 = 116;
    public static int c_117 = 117;
    public static int c_118 = 118;
    public static int c_119 = 119;
    public static int c_120 = 120;
    public static int c_121 = 121;
    public static int c_122 = 122;
    public static int c_123 = 123;
    public static int c_124 = 124;
    public static int c_125 = 125;
    public static int c_126 = 126;
    public static int c_127 = 127;
    public static int c_129 = 129;
    public static int c_130 = 130;
    public static int c_131 = 131;
    public static int c_132 = 132;
    public static int c_133 = 133;
    public static int c_134 = 134;
    public static int c_135 = 135;
    public static int c_137 = 137;
    public static int c_138 = 138;
    //300
    public static int c_300_h = 300;//针对请求，返回的资源存在多种表现形式，资源需要客户端指定一个表现形式，然后对数据自行处理
    public static int c_301_h = 301;//该资源已永久移动到新位置
    public static int c_312_h = 312;
    public static int c_306_h = 306;//已使用
    public static int c_302_h = 302;//重定向到一个新的位置。
    public static int c_303_h = 303;//资源存在另外一个URL，指定新的URL获取资源，（由post请求产生的重定向代表表现文档已经被获取到）
    public static int c_304_h = 304;// 请求资源未改变 请求头
    public static int c_305_h = 305;//只能使用代理访问请求资源
    //200
    public static int c_201_h = 201;//请求已经被实现，而且有一个新的资源已经依据请求的需要而建立，而且其URL已经随Location头信息返回。假如需要的资源无法及时建立的话
    public static int c_202_h = 202;//服务器已接受请求，但尚未处理
    public static int c_203_h = 203;// 服务器已成功处理了请求，但返回的实体头部元信息不是在原始服务器上有效的确定集合
    public static int c_204_h = 204;//请求成功处理，没有任何新的信息返回

    /**
     * 用户相关异常
     */
    public static int c_205 = 205;//用户name已经存在
    public static int c_206 = 206;//两次输入密码不同
    public static int c_207 = 207;//验证码不正确
    public static int c_208 = 208;//用户name错误
    public static int c_209 = 209;//用户已经存在
    public static int c_210 = 210;//用户邮箱错误
    public static int c_211 = 211;//用户邮箱已存在
    //账户相关异常
    public static int c_212 = 212;//用户性别有误
    public static int c_213 = 213;//用户无效或被锁定
    public static int c_214 = 214;//积分不足
    public static int c_215 = 215;//账户存在
    public static int c_216 = 216;//账户不存在
    public static int c_217 = 217;//用户交易状态异常
    public static int c_218 = 218;//用户已绑定账户卡
    public static int c_219 = 219;//账户密码不正确
    public static int c_220 = 220;//账户不存在或异常
    public static int c_221 = 221;//账户已被冻结
    public static int c_222 = 222;//Do Not Honour  请与Webpay联系
    public static int c_223 = 223;//Invalid Transision  无效的交易
    public static int c_224 = 224;//Invalid Merchant 无效的商家
    public static int c_225 = 225;//Lost or Stolen Card  该卡丢失或被盗取
    public static int c_226 = 226;//Invalid Card Number  非效卡号
    public static int c_227 = 227;//Expired Card  过期的卡
    public static int c_228 = 228;//Insufficient Funds  余额不足
    public static int c_229 = 229;//PIN 错误
    public static int c_230 = 230;//Issuer or switch is inoperative 开卡行或支付系统不可用系统不可用
    public static int c_231 = 231;//Transaction Not Received 未接收到交易
    public static int c_232 = 232;//Duplicate Transmission 重复传送
    public static int c_233 = 233;//Bad Validation Data 交易错误
    public static int c_234 = 234;//没有交易类型,或者没有发送
    public static int c_235 = 235;//没有交易
    //项目相关异常
    public static int c_236 = 236;//没有带token
    public static int c_237 = 237;//token已过期
    public static int c_238 = 238;//无效token
    public static int c_239 = 239;//数据为空

    /**
     * Unlike the numeric codes, this key name is final.
     */
    public static final String code_key = "resultCode";

    /**
     * Defaults are kept as strings so getPager can handle them like raw request parameters before
     * parsing; page numbers start at 1.
     */
    public static final String default_currPage = "1";
    public static final String default_pageSize = "10";


    /**
     * 获取客户端浏览器信息
     */
    public static String getUserAgent(HttpServletRequest request) {

        // The servlet API matches header names case-insensitively and returns null when the header
        // is absent.
        return request.getHeader("USER-AGENT");
    }

    /**
     * 判断是否是移动端访问
     */
    public static boolean checkMobile(HttpServletRequest request) {

        // The raw header, possibly null, goes straight to CheckMobile.check, which decides the
        // result.
        return CheckMobile.check(getUserAgent(request));
    }

    /**
     * 获取客户端ip
     */
    public static String getIpAddr(HttpServletRequest request) {
        // Headers are tried in the order x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP;
        // each is skipped when absent, empty or equal to "unknown" in any letter case. The chosen
        // header value is returned as sent, so a forwarded chain such as "a, b" comes back whole
        // rather than as one address.
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            // Used only when none of the three headers is usable; behind a proxy this is the
            // proxy's own address.
            ip = request.getRemoteAddr();
        }
        return ip;
    }

    /**
     * 分页从0开始
     */
    public static Map<String, Integer> getPager(HttpServletRequest request, JSONObject json) {
        // Returns a map whose "currPage" entry holds a row offset and whose "pageSize" entry holds
        // the size capped at 20. For each key the JSON value wins over the request parameter. For
        // currPage 3 and pageSize 10, the offset is (3-1)*10 = 20. Any exception that escapes the
        // inner handlers is printed, and null is returned, so callers must check for null.
        try {
            String currPage = default_currPage;
            String pageSize = default_pageSize;
            Map<String, Integer> pagerMap = new HashMap<>();
            // The request may be null, because getParameter is read only after the isNull check on
            // the request passes.
            if (!TypeConvert.isNull(request) && !TypeConvert.isNull(request.getParameter("currPage"))) {
                currPage = request.getParameter("currPage");
            }
            if (!TypeConvert.isNull(json) && !TypeConvert.isNull(json.getString("currPage"))) {
                // A JSON value that does not parse as an integer is treated as RSA-encrypted text
                // and replaced by RSAUtil's result. That result is not checked here; a non-numeric
                // result falls to the offset default below.
                currPage = json.getString("currPage");
                try {
                    // Parsed only to test the format; the number is discarded.
                    Integer.valueOf(currPage);
                } catch (Exception e) {
                    currPage = RSAUtil.getInstance().decryptStringByJs(currPage);
                }
            }
            if (!TypeConvert.isNull(request) && !TypeConvert.isNull(request.getParameter("pageSize"))) {
                pageSize = request.getParameter("pageSize");
            }
            if (!TypeConvert.isNull(json) && !TypeConvert.isNull(json.getString("pageSize"))) {
                pageSize = json.getString("pageSize");
                try {
                    // Unlike currPage, a non-integer size gets two tries: RSA first, and if that
                    // throws or yields a non-integer, AESUtil.decrypt on the original string with
                    // null as its second argument.
                    Integer.valueOf(pageSize);
                } catch (Exception e) {
                    try {
                        String pageSizes = RSAUtil.getInstance().decryptStringByJs(pageSize);
                        try {
                            Integer.valueOf(pageSizes);
                            pageSize = pageSizes;
                        } catch (Exception e1) {
                            pageSize = AESUtil.decrypt(pageSize, null);
                        }
                    } catch (Exception e1) {
                        // Reached when the RSA call throws, or when the AES call in the inner
                        // handler throws. An exception here leaves through the outer handler, so
                        // the method prints it and returns null.
                        pageSize = AESUtil.decrypt(pageSize, null);
                    }
                }
            }
            try {
                // Offset = (page - 1) * size. If either string is not an integer, the offset falls
                // back to 0, which is the default page 1 minus 1.
                pagerMap.put("currPage", (Integer.valueOf(currPage) - 1) * Integer.valueOf(pageSize));
            } catch (Exception e) {
                pagerMap.put("currPage", Integer.valueOf(default_currPage) - 1);
            }
            try {
                // Sizes above 20 become 20, and smaller values, including zero or negative ones,
                // pass through unchanged. An unparsable size becomes 10.
                pagerMap.put("pageSize", Integer.valueOf(pageSize) > 20 ? 20 : Integer.valueOf(pageSize));
            } catch (Exception e) {
                pagerMap.put("pageSize", Integer.valueOf(default_pageSize));
            }
            return pagerMap;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }


    /**
     * 字符串转unicode
     *
     * @param str 字符串
     * @return 转换完毕unicode
     */
    public static String chinaToUnicode(String str) {
        String result = "";
        int chr1;
        for (int i = 0; i < str.length(); i++) {
            chr1 = str.charAt(i);//转换为字符编码值
            if (chr1 >= 19968 && chr1 <= 171941) {//汉字范围 \u4e00-\u9fa5 (中文)
                result += "\\u" + Integer.toHexString(chr1);//toHexString 返回十六进制  toBinaryString 二进制 toOctalString 八进制
            } else {
                result += str.charAt(i);
            }
        }
        return result;
    }
}
