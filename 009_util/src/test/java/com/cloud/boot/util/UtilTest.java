/*
 * Unit tests for the util module that pin down the behaviour of the date, template, pager and
 * request helpers. Several tests run the same call on two threads at once through together. The
 * freemarker tests write templates into JUnit temporary folders. The pager test builds encrypted
 * values with the RSA singleton's public key and AESUtil's default key.
 */
package com.cloud.boot.util;

import com.alibaba.fastjson.JSONObject;
import com.cloud.boot.util.datawrap.ResultCode;
import com.cloud.boot.util.date.DateTime;
import com.cloud.boot.util.encryption.AESUtil;
import com.cloud.boot.util.freemarker.FreemarkerUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import com.cloud.boot.util.encryption.RSAUtil;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @Test
    void dateTime() throws Exception {
        // Round-trips a leap-year date: February 2024 must have 29 days, and adding 60 s to
        // 08:09:10 must equal the parsed 08:10:10.
        Date date = DateTime.parse("yyyy-MM-dd HH:mm:ss", "2024-02-10 08:09:10");
        assertEquals("2024-02-10 08:09:10", DateTime.format(date));
        assertEquals("2024-02-10", DateTime.format("yyyy-MM-dd", date));
        assertEquals(29, DateTime.getDaysByYearMonth(2024, 2));
        assertEquals(DateTime.getAfterSecond(date, 60), DateTime.parse("yyyy-MM-dd HH:mm:ss", "2024-02-10 08:10:10"));
    }

    // true when each check held on every one of n runs, a and b running on two threads at once
    private static boolean together(int n, BooleanSupplier a, BooleanSupplier b) throws Exception {
        // b runs on the common pool while a runs on the calling thread, so the two sequences
        // overlap.
        CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> IntStream.range(0, n).allMatch(i -> b.getAsBoolean()));
        // The non-short-circuit & calls other.get() even when a has already failed. This means the
        // other thread's outcome, including any exception, is always collected.
        return IntStream.range(0, n).allMatch(i -> a.getAsBoolean()) & other.get();
    }

    @Test
    void daysByYearMonthOnTwoThreads() throws Exception {
        // The two threads ask for different months, so a result leaking from one thread into the
        // other would break one of the 20000 checks.
        assertTrue(together(20000, () -> DateTime.getDaysByYearMonth(2024, 2) == 29, () -> DateTime.getDaysByYearMonth(2023, 4) == 30));
    }

    @Test
    void isTimeoutRejectsOtherPattern() {
        // The test requires an exception for date-only strings, not a true or false answer.
        assertThrows(IllegalArgumentException.class, () -> DateTime.isTimeout("2024-01-01", "2024-12-31"));
    }

    @Test
    void freemarkerCreateWord(@TempDir File dir) throws Exception {
        Files.write(new File(dir, "t.ftl").toPath(), "Hello ${name}".getBytes(StandardCharsets.UTF_8));
        // createWord returns only a file name. The test expects the file to be under
        // freemarker/temp inside the template folder.
        String name = new FreemarkerUtil().createWord(dir, "t.ftl", Collections.singletonMap("name", "word"), null);
        File out = new File(dir + "/freemarker/temp", name);
        assertEquals("Hello word", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    private static String word(File dir) {
        try {
            // The template's text is its own folder's name, so the rendered output shows which
            // folder was read.
            Files.write(new File(dir, "t.ftl").toPath(), dir.getName().getBytes(StandardCharsets.UTF_8));
            String name = new FreemarkerUtil().createWord(dir, "t.ftl", Collections.emptyMap(), null);
            return new String(Files.readAllBytes(new File(dir + "/freemarker/temp", name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped as an unchecked exception so the method fits inside a BooleanSupplier
            // lambda.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void freemarkerOnTwoThreadsUsesEachFolder(@TempDir File dir) throws Exception {
        File a = new File(dir, "a"), b = new File(dir, "b");
        assertTrue(a.mkdir() && b.mkdir());
        // Each thread renders 100 times from its own folder. Reading the other thread's folder
        // would return the wrong letter.
        assertTrue(together(100, () -> word(a).equals("a"), () -> word(b).equals("b")));
    }

    @Test
    void templateContentErrorReachesCaller(@TempDir File dir) throws Exception {
        File ftl = new File(dir, "t.ftl");
        Files.write(ftl.toPath(), "Hello ${name}".getBytes(StandardCharsets.UTF_8));
        // The servlet context is rooted at the temporary folder that holds the template.
        MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + dir));
        // The model lacks name, so rendering fails. The test requires that failure to reach the
        // caller as IllegalStateException rather than as a returned value.
        assertThrows(IllegalStateException.class, () -> new FreemarkerUtil().getTemplateContent(request, ftl, Collections.emptyMap()));
    }

    private static String rsa(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypts the way a page would, using the public key the singleton hands out, so getPager
        // can decrypt with the matching private key.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(RSAUtil.getInstance().getPublicKey()))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, Integer> pager(String params, String json) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The same string feeds both parameters, so "4" asks for page 4 with size 4.
        if (params != null) {
            request.setParameter("currPage", params);
            request.setParameter("pageSize", params);
        }
        return ResultCode.getPager(request, json == null ? null : JSONObject.parseObject(json));
    }

    @Test
    void getPager() throws Exception {
        // With nothing given, the expected defaults are 0 and 10. The expected currPage is a row
        // offset: page 4 of size 4 gives (4 − 1) × 4 = 12. In the JSON case, (3 − 1) × 50 = 100
        // even though the size reads 20.
        assertEquals("{currPage=0, pageSize=10}", pager(null, null).toString());
        assertEquals("{currPage=12, pageSize=4}", pager("4", null).toString());
        // JSON wins over the request parameters; the size is capped at 20
        assertEquals("{currPage=100, pageSize=20}", pager("4", "{currPage:3,pageSize:50}").toString());
        // Values may also arrive RSA-encrypted: page 3 with size 5 must give (3 − 1) × 5 = 10.
        JSONObject json = new JSONObject();
        json.put("currPage", rsa("3"));
        json.put("pageSize", rsa("5"));
        assertEquals("{currPage=10, pageSize=5}", pager(null, json.toJSONString()).toString());
        // An AES value under the default key is accepted alongside the RSA page: (3 − 1) × 6 = 12.
        json.put("pageSize", AESUtil.encrypt("6", null));
        assertEquals("{currPage=12, pageSize=6}", pager(null, json.toJSONString()).toString());
        // an undecryptable page voids the whole pager
        assertNull(pager(null, "{currPage:'x'}"));
    }

    @Test
    void requestHelpers() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // With no proxy headers, the remote address itself is expected.
        request.setRemoteAddr("10.0.0.9");
        assertEquals("10.0.0.9", ResultCode.getIpAddr(request));
        // A Proxy-Client-IP of "unknown" must be passed over in favour of WL-Proxy-Client-IP. Once
        // x-forwarded-for is present, it wins and is returned whole, comma list included.
        request.addHeader("WL-Proxy-Client-IP", "3.3.3.3");
        request.addHeader("Proxy-Client-IP", "unknown");
        assertEquals("3.3.3.3", ResultCode.getIpAddr(request));
        request.addHeader("x-forwarded-for", "1.1.1.1, 2.2.2.2");
        assertEquals("1.1.1.1, 2.2.2.2", ResultCode.getIpAddr(request));

        // No User-Agent header must mean not mobile, and an iPhone agent must mean mobile.
        assertFalse(ResultCode.checkMobile(request));
        request.addHeader("USER-AGENT", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148");
        assertTrue(ResultCode.checkMobile(request));

        // The expected text holds literal backslash-u escapes in lowercase hex for the non-ASCII
        // characters, while ASCII letters pass through unchanged.
        assertEquals("a\\u4e2d\\u6587b", ResultCode.chinaToUnicode("a中文b"));
    }
}
