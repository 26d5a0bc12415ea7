/*
 * Issues, verifies and renews HMAC256-signed JWTs whose "data" claim is the JSON form of an
 * AuthorizationInfo. A "source" header of PC or PHONE picks which lifetime from its Setting
 * applies. When the Setting has redisAuto on, every issued token is registered in Redis under
 * prefix + uTag + "#" + MD5(token) + "#" + source, and verification then requires that key. A
 * value starting with "FAILl#" marks a session that squeeze pushed out. Redis calls go to the
 * cluster template when it holds a cluster, otherwise to the single-node template. Expired tokens
 * can be reissued, with the new token returned in the response Authorization header.
 */
package com.cloud.boot.jwt;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.exception.ExceptionJWTInvalid;
import com.cloud.boot.exception.ExceptionRedisInvalid;
import com.cloud.boot.exception.ExceptionTokenInvalid;
import com.cloud.boot.redis.cluster.service.JedisClusterTemplate;
import com.cloud.boot.redis.single.service.JedisTemplate;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.date.DateTime;
import com.cloud.boot.util.encryption.MD5Util;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtTemplate {

    /**
     * The HMAC key comes from the jwt.secret property, defaulting to "secret". The same key signs
     * and verifies, so changing it makes every outstanding token fail verification.
     */
    @Value("${jwt.secret:secret}")
    private String algorithmKey;

    private final String typ = "JWT";

    /**
     * Only written into the header map. The signature is always computed with HMAC256 over
     * algorithmKey.
     */
    private final String alg = "AES";

    /**
     * Set when a token is created and required by the verifier in verifyJWT, so a token with any
     * other issuer fails verification.
     */
    private final String issuer = "auth.issuer-example";

    private final String claimKey = "data";

    /**
     * Prefix of every Redis session key. The full key is prefix + uTag + "#" + MD5 of the token +
     * "#" + PC or PHONE.
     */
    private final String token_key = "USERLOGIN-TOKEN-VERSION-1.0:";

    private final String source_phone = "PHONE";

    private final String source_pc = "PC";

    @Autowired
    private JedisTemplate jedisTemplate;

    @Autowired
    private JedisClusterTemplate jedisClusterTemplate;

    /**
     * Spring creates the bean reflectively. With the constructor private, other code cannot call
     * new and get an instance without the injected Redis templates.
     */
    private JwtTemplate(){

    }

    /**
     * Returns null outside a request. The Authorization request parameter wins over the
     * Authorization header. If both are empty, the "_.USR" cookie is used. The "_.USR" header is
     * read only when the request has no cookies at all. When cookies exist but none is named
     * "_.USR", signature is still null and null is returned.
     */
    public String getToken() {
        HttpServletRequest request = BeanContextHolder.getRequest();
        if(null == request){
            return null;
        }
        String pa = request.getParameter("Authorization");
        String ha = request.getHeader("Authorization");
        String signature = TypeConvert.isNull(pa) ?
                TypeConvert.isNull(ha) ? null :
                        ha : pa;
        if(TypeConvert.isNull(signature)){
            Cookie[] cookies = request.getCookies();
            if(cookies == null){
                signature = request.getHeader("_.USR");
                if(TypeConvert.isNull(signature)){
                    return null;
                }else{
                    return signature;
                }
            }
            for(Cookie c : cookies){
                if(c.getName().equals("_.USR")){
                    return c.getValue();
                }
            }
            return signature;
        }else{
            return signature;
        }
    }

    /**
     * The token expires pcTime seconds after now. A random UUID jwt id makes two tokens for the
     * same info differ, so each gets its own Redis key. Redis registration and the cookie happen
     * only when redisAuto is on.
     */
    public String createPCJWT(AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid,ExceptionRedisInvalid,ParseException{
        Algorithm algorithm = Algorithm.HMAC256(algorithmKey);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", typ);
        header.put("alg", alg);
        header.put("source", source_pc);
        Date now = DateTime.parse();
        String token = JWT.create()
                .withIssuedAt(now)
                .withExpiresAt(DateTime.getAfterSecond(now,authorizationInfo.getSetting().getPcTime()))
                .withIssuer(issuer)
                .withHeader(header)
                .withJWTId(UUID.randomUUID().toString())
                .withClaim(claimKey, JSON.toJSONString(authorizationInfo))
                .sign(algorithm);
        if(authorizationInfo.getSetting().isRedisAuto()){
            autoPCBind(token,authorizationInfo);
        }
        return token;
    }

    /**
     * Same as createPCJWT except the lifetime is phoneTime and the source is PHONE. The phone bind
     * sets no cookie.
     */
    public String createPhoneJWT(AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid,ExceptionRedisInvalid,ParseException{
        Algorithm algorithm = Algorithm.HMAC256(algorithmKey);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", typ);
        header.put("alg", alg);
        header.put("source", source_phone);
        Date now = DateTime.parse();
        String token = JWT.create()
                .withIssuedAt(now)
                .withExpiresAt(DateTime.getAfterSecond(now,authorizationInfo.getSetting().getPhoneTime()))
                .withIssuer(issuer)
                .withHeader(header)
                .withJWTId(UUID.randomUUID().toString())
                .withClaim(claimKey, JSON.toJSONString(authorizationInfo))
                .sign(algorithm);
        if(authorizationInfo.getSetting().isRedisAuto()){
            autoPhoneBind(token,authorizationInfo);
        }
        return token;
    }

    private String autoPCBind(String token,AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid,ExceptionRedisInvalid {
        // Registration needs at least one Redis backend, meaning a cluster or a sharded pool.
        if(null == jedisClusterTemplate.getJedisCluster() && null == jedisTemplate.getShardedJedisPool()){
            throw new ExceptionRedisInvalid("\u8930\u64b3\u58a0\u7481\u5267\u7586jwt.auto=true,\u741b\u3127\u305a\u95c7\ufffd\u7455\u4f78\u74e8\u934f\ue678edis,\u6d63\u5515edis\u93c8\ue048\u53a4\u7f03\ufffd,single-redis \u935c\ufffd cluster-redis \u8e47\u5474\u300f\u95b0\u5d87\u7586\u934f\u6735\u8151\u6d93\ufffd\u6d93\ue04e\u7d12");
        }else if(TypeConvert.isNull(authorizationInfo.getSetting().getUTag(),authorizationInfo.getSetting().getDomain())){
            throw new ExceptionJWTInvalid("\u8930\u64b3\u58a0\u7481\u5267\u7586jwt.auto=true,AuthorizationInfo\u8e47\u5474\u300f.getSetting().setUTag\u9359\ufffd.getSetting().setDomain");
        }else{
            // squeeze receives MD5(token) + "#PC", not the raw token. That suffix is what squeeze
            // matches other keys against and uses to choose the lifetime.
            squeeze(authorizationInfo,MD5Util.MD5Encode(token, "UTF-8")+"#"+source_pc);
            Cookie cookie = new Cookie("_.USR",token);
            cookie.setDomain(authorizationInfo.getSetting().getDomain());
            cookie.setPath("/");
            // The cookie outlives the token by one day. For example, pcTime 7200 gives a max age
            // of 93600 seconds, so the browser keeps sending the expired token and verifyJWT can
            // reach the renewal path. An active response is needed here.
            cookie.setMaxAge(authorizationInfo.getSetting().getPcTime()+86400);
            BeanContextHolder.getResponse().addCookie(cookie);
            return token;
        }
    }

    /**
     * A phone bind needs only uTag, since no cookie domain is used. The client carries the token
     * itself.
     */
    private String autoPhoneBind(String token,AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid,ExceptionRedisInvalid {
        if(null == jedisClusterTemplate.getJedisCluster() && null == jedisTemplate.getShardedJedisPool()){
            throw new ExceptionRedisInvalid("\u8930\u64b3\u58a0\u7481\u5267\u7586jwt.auto=true,\u741b\u3127\u305a\u95c7\ufffd\u7455\u4f78\u74e8\u934f\ue678edis,\u6d63\u5515edis\u93c8\ue048\u53a4\u7f03\ufffd,single-redis \u935c\ufffd cluster-redis \u8e47\u5474\u300f\u95b0\u5d87\u7586\u934f\u6735\u8151\u6d93\ufffd\u6d93\ue04e\u7d12");
        }else if(TypeConvert.isNull(authorizationInfo.getSetting().getUTag())){
            throw new ExceptionJWTInvalid("\u8930\u64b3\u58a0\u7481\u5267\u7586jwt.auto=true,AuthorizationInfo\u8e47\u5474\u300f.getSetting().setUTag");
        }else{
            squeeze(authorizationInfo,MD5Util.MD5Encode(token, "UTF-8")+"#"+source_phone);
            return token;
        }
    }

    // 开启挤下线时，把该用户已有的登录标记为失效，再登记当前 token
    private void squeeze(AuthorizationInfo authorizationInfo,String token){
        // With squeeze on, matching existing keys for this uTag are overwritten with a "FAILl#"
        // marker that lives 604800 seconds (7 days). verifyRedis later reports and deletes that
        // marker. The new key is written afterwards, at the bottom, so it is never marked itself.
        if(authorizationInfo.getSetting().isSqueeze()){
            // With phoneAndPc, only keys containing the new entry's "#SOURCE" suffix are marked.
            // For example, "abc#PC" yields "#PC", so a PC login displaces other PC sessions but
            // leaves PHONE ones alone. Without it, every session of the user is marked.
            if(authorizationInfo.getSetting().isPhoneAndPc()){
                if(null == jedisClusterTemplate.getJedisCluster()){
                    // The pattern prefix + uTag + "#*" collects every session key of this user.
                    // setex overwrites the value and resets the expiry to 7 days.
                    jedisTemplate.keys(token_key+authorizationInfo.getSetting().getUTag()+"#*").parallelStream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String key) {
                            if(key.contains(token.substring(token.indexOf("#")))){
                                jedisTemplate.setex(key,604800,"FAILl#\u93ae\u3127\u6b91\u752f\u612c\u5f7f"+DateTime.format()+"\u9366\u3125\u53fe\u6d60\u6827\u6e74\u93c2\u572d\u6ae5\u8930\u66ea\u7d1d\u7487\u30e5\ue629\u741a\ue0a5\u63e9\u6d93\u5b2c\u568e\u951b\u5c83\ue1ec\u942d\u30e6\u501d\u9286\u509a\ue6e7\u95c8\u70b4\u6e70\u6d5c\u8679\u6ae5\u8930\u66ea\u7d1d\u7487\u5cf0\u5f37\u93c3\u2540\u6168\u93c0\u7470\u7611\u942e\u4f75\ufffd\ufffd");
                            }
                        }
                    });
                }else{
                    jedisClusterTemplate.keys(token_key+authorizationInfo.getSetting().getUTag()+"#*").parallelStream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String key) {
                            if(key.contains(token.substring(token.indexOf("#")))){
                                jedisClusterTemplate.setex(key,604800,"FAILl#\u93ae\u3127\u6b91\u752f\u612c\u5f7f"+DateTime.format()+"\u9366\u3125\u53fe\u6d60\u6827\u6e74\u93c2\u572d\u6ae5\u8930\u66ea\u7d1d\u7487\u30e5\ue629\u741a\ue0a5\u63e9\u6d93\u5b2c\u568e\u951b\u5c83\ue1ec\u942d\u30e6\u501d\u9286\u509a\ue6e7\u95c8\u70b4\u6e70\u6d5c\u8679\u6ae5\u8930\u66ea\u7d1d\u7487\u5cf0\u5f37\u93c3\u2540\u6168\u93c0\u7470\u7611\u942e\u4f75\ufffd\ufffd");
                            }
                        }
                    });
                }
            }else{
                // The other case: every key under the user tag is marked whatever its source.
                if(null == jedisClusterTemplate.getJedisCluster()){
                    jedisTemplate.keys(token_key+authorizationInfo.getSetting().getUTag()+"#*").parallelStream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String key) {
                            jedisTemplate.setex(key,604800,"FAILl#\u93ae\u3127\u6b91\u752f\u612c\u5f7f"+DateTime.format()+"\u9366\u3125\u53fe\u6d60\u6827\u6e74\u93c2\u572d\u6ae5\u8930\u66ea\u7d1d\u7487\u30e5\ue629\u741a\ue0a5\u63e9\u6d93\u5b2c\u568e\u951b\u5c83\ue1ec\u942d\u30e6\u501d\u9286\u509a\ue6e7\u95c8\u70b4\u6e70\u6d5c\u8679\u6ae5\u8930\u66ea\u7d1d\u7487\u5cf0\u5f37\u93c3\u2540\u6168\u93c0\u7470\u7611\u942e\u4f75\ufffd\ufffd");
                        }
                    });
                }else{
                    jedisClusterTemplate.keys(token_key+authorizationInfo.getSetting().getUTag()+"#*").parallelStream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String key) {
                            jedisClusterTemplate.setex(key,604800,"FAILl#\u93ae\u3127\u6b91\u752f\u612c\u5f7f"+DateTime.format()+"\u9366\u3125\u53fe\u6d60\u6827\u6e74\u93c2\u572d\u6ae5\u8930\u66ea\u7d1d\u7487\u30e5\ue629\u741a\ue0a5\u63e9\u6d93\u5b2c\u568e\u951b\u5c83\ue1ec\u942d\u30e6\u501d\u9286\u509a\ue6e7\u95c8\u70b4\u6e70\u6d5c\u8679\u6ae5\u8930\u66ea\u7d1d\u7487\u5cf0\u5f37\u93c3\u2540\u6168\u93c0\u7470\u7611\u942e\u4f75\ufffd\ufffd");
                        }
                    });
                }
            }
        }
        // The key lives exactly as long as the token. A "#PHONE" suffix selects phoneTime,
        // anything else pcTime, so the Redis entry and the token expire together.
        int time = token.endsWith("#"+source_phone) ? authorizationInfo.getSetting().getPhoneTime() : authorizationInfo.getSetting().getPcTime();
        if(null == jedisClusterTemplate.getJedisCluster()){
            jedisTemplate.setex(
                    token_key+authorizationInfo.getSetting().getUTag()+"#"+token,
                    time,
                    "SUCCESS");
        }else{
            jedisClusterTemplate.setex(
                    token_key+authorizationInfo.getSetting().getUTag()+"#"+token,
                    time,
                    "SUCCESS");
        }
    }

    /**
     * Builds the Redis key from the old token's own info and source. If the key exists, it is
     * deleted, so the old token no longer passes verifyRedis, and a token of the same source is
     * issued for the new info. A key holding a squeeze marker also counts as existing. An unknown
     * source deletes the key and returns null.
     */
    public String updateToken(String oldToken,AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid{
        try {
            // JWT.decode only parses the token. Whether renewal happens depends on the Redis key
            // being present.
            DecodedJWT jwt = JWT.decode(oldToken);
            AuthorizationInfo oldInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(),AuthorizationInfo.class);
            String redis_key = token_key+oldInfo.getSetting().getUTag()+"#"+MD5Util.MD5Encode(oldToken, "UTF-8")+"#"+jwt.getHeaderClaim("source").asString();
            if(null == jedisClusterTemplate.getJedisCluster()){
                if(jedisTemplate.exists(redis_key)){
                    jedisTemplate.del(redis_key);
                    if(jwt.getHeaderClaim("source").asString().equals(source_pc)){
                        return createPCJWT(authorizationInfo);
                    }else if(jwt.getHeaderClaim("source").asString().equals(source_phone)){
                        return createPhoneJWT(authorizationInfo);
                    }else{
                        return null;
                    }
                }else{
                    throw new ExceptionTokenInvalid("\u9427\u5a5a\u6ab0\u74d2\u546e\u6902\u93b4\u6828\u6e6d\u9427\u8bf2\u7d8d\u951b\u5c83\ue1ec\u95b2\u5d86\u67ca\u9427\u8bf2\u7d8d\u951b\ufffd");
                }
            }else{
                if(jedisClusterTemplate.exists(redis_key)){
                    jedisClusterTemplate.del(redis_key);
                    if(jwt.getHeaderClaim("source").asString().equals(source_pc)){
                        return createPCJWT(authorizationInfo);
                    }else if(jwt.getHeaderClaim("source").asString().equals(source_phone)){
                        return createPhoneJWT(authorizationInfo);
                    }else{
                        return null;
                    }
                }else{
                    throw new ExceptionTokenInvalid("\u9427\u5a5a\u6ab0\u74d2\u546e\u6902\u93b4\u6828\u6e6d\u9427\u8bf2\u7d8d\u951b\u5c83\ue1ec\u95b2\u5d86\u67ca\u9427\u8bf2\u7d8d\u951b\ufffd");
                }
            }
        }catch (Exception e){
            // Every failure in the try block, including the missing-key ExceptionTokenInvalid and
            // any exception from creating the new token, reaches the caller as this
            // ExceptionJWTInvalid.
            throw new ExceptionJWTInvalid("token verify faill, \u95c8\u70b4\u7876\u6960\u5c83\u7609!");
        }
    }

    public AuthorizationInfo verifyJWT() throws ExceptionJWTInvalid ,ExceptionTokenInvalid,ExceptionRedisInvalid,ParseException{
        return verifyJWT(getToken());
    }

    /**
     * An empty token gives null. The verifier checks signature, issuer and expiry. With redisAuto
     * on, a missing key gives null and a squeeze marker throws. An expired token goes to the
     * renewal path instead. Other verification exceptions from the library are not caught here.
     */
    public AuthorizationInfo verifyJWT(String token) throws ExceptionJWTInvalid,ExceptionTokenInvalid,ExceptionRedisInvalid,ParseException{
        if(TypeConvert.isNull(token)){
            return null;
        }
        Algorithm algorithm = Algorithm.HMAC256(algorithmKey);
        try {
            //Use the Algorithm that was used to sign the JWT
            JWTVerifier verifier = JWT.require(algorithm)
                    .withIssuer(issuer)
                    .build();
            DecodedJWT jwt = verifier.verify(token);
            AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(),AuthorizationInfo.class);
            if(authorizationInfo.getSetting().isRedisAuto()){
                // The key is rebuilt from the exact token text, so only the string originally
                // issued maps back to its registration.
                String redis_key = token_key+authorizationInfo.getSetting().getUTag()+"#"+MD5Util.MD5Encode(token, "UTF-8")+"#"+jwt.getHeaderClaim("source").asString();
                if(verifyRedis(redis_key)){
                    return authorizationInfo;
                }else{
                    return null;
                }
            }else{
                return authorizationInfo;
            }
        } catch (TokenExpiredException jwtVerificationException){
            return tokenTimeOutAutoCreate(token);
        }
    }

    /**
     * Decodes the expired token, since expiry is why verification failed. verifyRedis throws first
     * if squeeze marked this session. A new token is issued only when the source's auto-token flag
     * is on, otherwise ExceptionTokenInvalid is thrown.
     */
    private AuthorizationInfo tokenTimeOutAutoCreate(String token) throws ExceptionJWTInvalid,ExceptionTokenInvalid,ExceptionRedisInvalid,ParseException {
        DecodedJWT jwt = JWT.decode(token);
        AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(),AuthorizationInfo.class);
        String source = jwt.getHeaderClaim("source").asString();
        String redis_key = token_key+authorizationInfo.getSetting().getUTag()+"#"+MD5Util.MD5Encode(token, "UTF-8")+"#"+source;
        verifyRedis(redis_key);
        String renewed = null;
        if(source.equals(source_pc)){
            if(authorizationInfo.getSetting().isPcAutoToken()){
                renewed = createPCJWT(authorizationInfo);
            }else{
                throw new ExceptionTokenInvalid("\u9427\u5a5a\u6ab0\u74d2\u546e\u6902\u93b4\u6828\u6e6d\u9427\u8bf2\u7d8d\u951b\u5c83\ue1ec\u95b2\u5d86\u67ca\u9427\u8bf2\u7d8d\u951b\ufffd");
            }
        }else if(source.equals(source_phone)){
            if(authorizationInfo.getSetting().isPhoneAutoToken()){
                renewed = createPhoneJWT(authorizationInfo);
            }else{
                throw new ExceptionTokenInvalid("\u9427\u5a5a\u6ab0\u74d2\u546e\u6902\u93b4\u6828\u6e6d\u9427\u8bf2\u7d8d\u951b\u5c83\ue1ec\u95b2\u5d86\u67ca\u9427\u8bf2\u7d8d\u951b\ufffd");
            }
        }
        if(null != renewed && null != BeanContextHolder.getResponse()){
            BeanContextHolder.getResponse().setHeader("Authorization", renewed);
        }
        // The info returned is the one decoded from the expired token, not from the renewed one.
        return authorizationInfo;
    }

    /**
     * Returns true for a key holding anything but a marker, and false when the key is absent. A
     * "FAILl#" value is deleted before throwing, so the marker is reported only once. The message
     * is the value without its prefix, so "FAILl#xyz" gives "xyz".
     */
    private boolean verifyRedis(String redis_key) throws ExceptionTokenInvalid{
        if(null == jedisClusterTemplate.getJedisCluster()){
            if(jedisTemplate.exists(redis_key)){
                String data = jedisTemplate.get(redis_key);
                if(data.startsWith("FAILl#")){
                    jedisTemplate.del(redis_key);
                    throw new ExceptionTokenInvalid(data.replace("FAILl#",""));
                }else{
                    return true;
                }
            }else{
                return false;
            }
        }else{
            if(jedisClusterTemplate.exists(redis_key)){
                String data = jedisClusterTemplate.get(redis_key);
                if(data.startsWith("FAILl#")){
                    jedisClusterTemplate.del(redis_key);
                    throw new ExceptionTokenInvalid(data.replace("FAILl#",""));
                }else{
                    return true;
                }
            }else{
                return false;
            }
        }
    }

    public static void main(String[] args) {
    }


}
