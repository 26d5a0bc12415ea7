/*
 * Exercises JwtTemplate token creation and verification, with the Redis bindings checked through
 * JedisTemplate. Each test binds a fresh mock request and response to the thread, so the template
 * can read tokens from them and write cookies and headers to them. Each test also uses a random
 * uTag, so its Redis keys can be found by pattern and deleted afterwards. The tests cover claims
 * surviving a round trip, key and cookie binding, squeezing earlier logins, renewal of expired
 * tokens, replacement through updateToken, and where getToken looks.
 */
package com.cloud.boot.jwt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.cloud.boot.exception.ExceptionJWTInvalid;
import com.cloud.boot.exception.ExceptionTokenInvalid;
import com.cloud.boot.redis.single.service.JedisTemplate;
import com.cloud.boot.util.encryption.MD5Util;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import redis.clients.jedis.ShardedJedis;

@SpringBootTest
class JwtTemplateTest {

    @Autowired
    private JwtTemplate jwtTemplate;

    @Autowired
    private JedisTemplate jedisTemplate;

    private MockHttpServletRequest request = new MockHttpServletRequest();
    private MockHttpServletResponse response = new MockHttpServletResponse();
    /**
     * JUnit makes a new test instance per method, so each test gets its own request, response and
     * uTag.
     */
    private String uTag = "test-" + UUID.randomUUID();

    @BeforeEach
    void bind() {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
    }

    @AfterEach
    void clean() {
        RequestContextHolder.resetRequestAttributes();
        // Removes every binding made under this uTag, so runs do not see each other's keys.
        jedisTemplate.delKeys("USERLOGIN-TOKEN-VERSION-1.0:" + uTag + "#*");
    }

    private AuthorizationInfo info(boolean redisAuto) {
        AuthorizationInfo info = new AuthorizationInfo();
        info.setUser("alice");
        info.addRole("admin");
        info.addPermissions("read");
        info.getSetting().setRedisAuto(redisAuto);
        info.getSetting().setUTag(uTag);
        info.getSetting().setDomain("localhost");
        return info;
    }

    private String key(String token, String source) {
        // Binding key layout: a fixed prefix, the uTag, the MD5 of the token, then PC or PHONE,
        // joined by #.
        return "USERLOGIN-TOKEN-VERSION-1.0:" + uTag + "#" + MD5Util.MD5Encode(token, "UTF-8") + "#" + source;
    }

    @Test
    void pcAndPhoneTokensVerify() throws Exception {
        // Both PC and phone tokens must carry back user, roles and permissions unchanged.
        for (String token : new String[]{jwtTemplate.createPCJWT(info(false)), jwtTemplate.createPhoneJWT(info(false))}) {
            AuthorizationInfo got = jwtTemplate.verifyJWT(token);
            assertEquals("alice", got.getUser());
            assertArrayEquals(new String[]{"admin"}, got.getRoles());
            assertArrayEquals(new String[]{"read"}, got.getPermissions());
        }
        // With no token in the bound request, the no-argument verify returns null rather than
        // throwing.
        assertNull(jwtTemplate.verifyJWT());
        // the key comes from jwt.secret: a token signed with the built-in default is refused
        String forged = JWT.create().withIssuer("auth.issuer-example").withClaim("data", JSON.toJSONString(info(false)))
                .sign(Algorithm.HMAC256("secret"));
        assertThrows(SignatureVerificationException.class, () -> jwtTemplate.verifyJWT(forged));
    }

    @Test
    void redisAutoBindsKeyAndCookie() throws Exception {
        String pc = jwtTemplate.createPCJWT(info(true));
        // A live binding stores SUCCESS, and the same token is written to the _.USR cookie on the
        // configured domain.
        assertEquals("SUCCESS", jedisTemplate.get(key(pc, "PC")));
        Cookie cookie = response.getCookie("_.USR");
        assertEquals(pc, cookie.getValue());
        assertEquals("localhost", cookie.getDomain());
        String phone = jwtTemplate.createPhoneJWT(info(true));
        assertTrue(jedisTemplate.exists(key(phone, "PHONE")));
        assertEquals("alice", jwtTemplate.verifyJWT(phone).getUser());
        // a phone binding lives phoneTime, a PC binding pcTime
        try (ShardedJedis jedis = jedisTemplate.getJedis()) {
            // The default phoneTime is 604800 seconds and pcTime is 7200, so only the phone key
            // may outlive two hours.
            assertTrue(jedis.ttl(key(phone, "PHONE")) > 7200);
            assertTrue(jedis.ttl(key(pc, "PC")) <= 7200);
        }

        AuthorizationInfo noDomain = info(true);
        noDomain.getSetting().setDomain(null);
        // With redisAuto on, a missing domain fails PC creation and a missing uTag fails phone
        // creation.
        assertThrows(ExceptionJWTInvalid.class, () -> jwtTemplate.createPCJWT(noDomain));
        AuthorizationInfo noTag = info(true);
        noTag.getSetting().setUTag(null);
        assertThrows(ExceptionJWTInvalid.class, () -> jwtTemplate.createPhoneJWT(noTag));
    }

    @Test
    void squeezeRefusesEarlierLogin() throws Exception {
        AuthorizationInfo info = info(true);
        info.getSetting().setSqueeze(true);
        String first = jwtTemplate.createPCJWT(info);
        String second = jwtTemplate.createPCJWT(info);
        String stored = jedisTemplate.get(key(first, "PC"));
        // Squeezing rewrites the first login's key to FAILl# plus a message; substring(6) strips
        // that six-character prefix, and verify throws with the remaining message.
        assertTrue(stored.startsWith("FAILl#"));
        ExceptionTokenInvalid e = assertThrows(ExceptionTokenInvalid.class, () -> jwtTemplate.verifyJWT(first));
        assertEquals(stored.substring(6), e.getMessage());
        assertEquals("alice", jwtTemplate.verifyJWT(second).getUser());
        // phone and PC side by side: a phone login squeezes the earlier phone login only
        info.getSetting().setPhoneAndPc(true);
        String phone = jwtTemplate.createPhoneJWT(info);
        jwtTemplate.createPhoneJWT(info);
        // With phoneAndPc on, the second phone login leaves the earlier PC binding at SUCCESS.
        assertEquals("SUCCESS", jedisTemplate.get(key(second, "PC")));
        assertTrue(jedisTemplate.get(key(phone, "PHONE")).startsWith("FAILl#"));
    }

    @Test
    void expiredTokenRenewedOnlyWhenAllowed() throws Exception {
        AuthorizationInfo info = info(false);
        // A negative pcTime yields a token that expired ten seconds before it was made.
        info.getSetting().setPcTime(-10);
        String expired = jwtTemplate.createPCJWT(info);
        assertThrows(ExceptionTokenInvalid.class, () -> jwtTemplate.verifyJWT(expired));
        info.getSetting().setPcAutoToken(true);
        // With pcAutoToken on, the expired token still verifies, and a fresh token is put on the
        // response Authorization header, which verifies too.
        String renewable = jwtTemplate.createPCJWT(info);
        assertEquals("alice", jwtTemplate.verifyJWT(renewable).getUser());
        assertEquals("alice", jwtTemplate.verifyJWT(response.getHeader("Authorization")).getUser());
    }

    @Test
    void updateTokenReplacesOldOne() throws Exception {
        AuthorizationInfo info = info(true);
        String old = jwtTemplate.createPCJWT(info);
        String fresh = jwtTemplate.updateToken(old, info);
        assertEquals("alice", jwtTemplate.verifyJWT(fresh).getUser());
        // After replacement the old token verifies to null and cannot be updated a second time.
        assertNull(jwtTemplate.verifyJWT(old));
        assertThrows(ExceptionJWTInvalid.class, () -> jwtTemplate.updateToken(old, info));
    }

    @Test
    void getTokenFromParameterHeaderOrCookie() {
        // Lookup order: an Authorization parameter beats the header, and the header beats the
        // _.USR cookie.
        request.setCookies(new Cookie("_.USR", "c"));
        assertEquals("c", jwtTemplate.getToken());
        request.addHeader("Authorization", "h");
        assertEquals("h", jwtTemplate.getToken());
        request.addParameter("Authorization", "p");
        assertEquals("p", jwtTemplate.getToken());
    }
}
