/*
 * Exercises the weixin module against the HTTPS stub: QR code images written to disk, the OAuth
 * code-to-user flow, the Redis-cached basic access token, and template and passive text messages.
 * Tests that need a token first delete the cached key, so the token comes from the running stub.
 * Both token tests share the tokenKey helper.
 */
package com.cloud.boot.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.redis.single.service.JedisTemplate;
import com.cloud.boot.weixin.entity.WXAuthorization;
import com.cloud.boot.weixin.entity.WXAuthorizationUser;
import com.cloud.boot.weixin.message.TemplateMessageUtil;
import com.cloud.boot.weixin.message.WxClickPush;
import com.cloud.boot.weixin.util.WXAuthorizationUtil;
import com.cloud.boot.weixin.util.WXQRCode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import redis.clients.jedis.ShardedJedis;
import wechat.WeChatStub;

@SpringBootTest
class WXMessageTest {

    static final WeChatStub STUB = WeixinTestApplication.STUB;

    @Autowired
    JedisTemplate jedisTemplate;

    @Test
    void qrCodes(@TempDir Path dir) throws Exception {
        // The servlet context is rooted at the temp dir, so request.getRealPath maps each relative
        // path returned below to a file under it.
        MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + dir));
        // Binds the mock request to this thread for code that reads RequestContextHolder. The
        // finally block unbinds it so that later tests on the same thread do not see it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
        try {
            // 保存目录非空时返回的路径指向写入的文件
            String path = new WXQRCode().writeToJpg("qr", "weixin://wxpay/bizpayurl?pr=1", "o1", null);
            assertEquals(300, ImageIO.read(new File(request.getRealPath(path))).getWidth());

            // logo居中并保留颜色, 二维码仍可识别
            File logo = dir.resolve("logo.png").toFile();
            // A solid red 60x60 logo makes the centre pixel easy to check.
            BufferedImage red = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = red.getGraphics();
            graphics.setColor(Color.RED);
            graphics.fillRect(0, 0, 60, 60);
            ImageIO.write(red, "png", logo);
            path = new WXQRCode().writeToJpg(null, "weixin://wxpay/bizpayurl?pr=3", "o3", logo.getPath());
            BufferedImage withLogo = ImageIO.read(new File(request.getRealPath(path)));
            // (150,150) is the centre of the 300-pixel image. Masking with 0xFFFFFF drops the
            // alpha byte, so only pure red, 0xFF0000, matches.
            assertEquals(0xFF0000, withLogo.getRGB(150, 150) & 0xFFFFFF);
            // Decoding with ZXing shows that the centred logo still leaves the code readable.
            assertEquals("weixin://wxpay/bizpayurl?pr=3", new MultiFormatReader()
                    .decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(withLogo)))).getText());

            File main = dir.resolve("main.png").toFile();
            // A new TYPE_INT_RGB image is all zeros, i.e. black, so any light pixel must come from
            // the pasted code.
            ImageIO.write(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB), "png", main);
            path = new WXQRCode().writeEwmTOOtherImg("qr", "weixin://wxpay/bizpayurl?pr=2", "o2", main.getPath());
            BufferedImage image = ImageIO.read(new File(request.getRealPath(path)));
            assertEquals(500, image.getWidth());
            // 黑色底图中间(150,100起200x200)是二维码, 其白边在左上角
            assertTrue((image.getRGB(152, 102) & 0xFF) > 200);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void oauth() {
        WXAuthorizationUtil util = WXAuthorizationUtil.getInstance();
        String appid = PlayerWX.getInstance().getWxInfo().getAppid();
        // The stub turns code c1 into openid oc1. It accepts the secret only if it equals the one
        // the stub was started with.
        WXAuthorization authorization = util.getAccessToken(appid, "appsecret0001", "c1");
        assertEquals("oc1", authorization.getOpenid());
        // Succeeds only when the openid matches the one the stub bound to this OAuth access token.
        WXAuthorizationUser user = util.getUserInfo(authorization.getAccess_token(), authorization.getOpenid());
        assertEquals("stub user", user.getNickname());
        // A wrong secret comes back as an object carrying errcode 40125, not as an exception.
        assertEquals(40125, util.getAccessToken(appid, "wrong", "c1").getErrcode());
    }

    @Test
    void basicsAccessTokenCachedInRedis() throws Exception {
        String key = tokenKey();
        // Without this delete, a token left over from an earlier run would be returned, and
        // nothing would prove a fresh fetch and store.
        jedisTemplate.del(key);
        String token = PlayerWX.getInstance().getBasicsAccessToken();
        assertNotNull(token);
        // 替身每次发新token, 第二次相同即取自redis
        assertEquals(token, PlayerWX.getInstance().getBasicsAccessToken());
        try (ShardedJedis jedis = jedisTemplate.getJedis()) {
            // The window of 7000 to 7140 seconds shows the key was set just now, with an expiry
            // below the 7200 seconds the stub reports.
            assertTrue(jedis.ttl(key) > 7000 && jedis.ttl(key) <= 7140);
        }
    }

    @Test
    void templateMessages() throws Exception {
        // fastjson accepts single-quoted JSON. data stays empty because the stub checks only
        // touser and template_id.
        JSONObject message = JSON.parseObject("{'touser':'o1','template_id':'t1','data':{}}");
        // redis里可能是上次替身发的token
        jedisTemplate.del(tokenKey());
        String token = PlayerWX.getInstance().getBasicsAccessToken();
        // errcode 0 means the stub recognised the token as one it issued that has not expired.
        assertEquals(0, JSON.parseObject(TemplateMessageUtil.send(token, message)).getIntValue("errcode"));
        // 模板id为空白(隐藏文本), 如实返回替身的错误
        String reply = TemplateMessageUtil.senduserinfo_template("o1", "name", "110101199001011234", "company", "ok");
        assertEquals(40037, JSON.parseObject(reply).getIntValue("errcode"));

        WxClickPush push = new WxClickPush();
        push.setFromUserName("user");
        push.setToUserName("account");
        String xml = TemplateMessageUtil.sendText(push, new StringBuffer("hello"));
        // A passive reply goes back to the sender, so ToUserName must be the push's FromUserName
        // and FromUserName its ToUserName.
        assertTrue(xml.startsWith("<xml>") && xml.contains("<ToUserName>user</ToUserName>")
                && xml.contains("<FromUserName>account</FromUserName>") && xml.contains("<Content>hello</Content>"));
    }

    /**
     * Both token tests read and delete this key directly, so it must match the key PlayerWX
     * writes: the prefix followed by the appid.
     */
    static String tokenKey() {
        return "WX-VERSION-1.0:basics_access_token:" + PlayerWX.getInstance().getWxInfo().getAppid();
    }
}
