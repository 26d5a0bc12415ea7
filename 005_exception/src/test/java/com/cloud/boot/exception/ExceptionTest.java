/*
 * Boots the test application on a random port and checks over real HTTP how exceptions and return
 * values are rendered. With a Referer header they come back as JSON codes; without one, as an HTML
 * page that holds the JSON. Page requests fall back to login, unknown paths get error.ftl, and a
 * request body survives being read twice. get builds each request, and json adds the 200 check and
 * parses the body with fastjson.
 */
package com.cloud.boot.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExceptionTest {

    @Autowired
    private TestRestTemplate http;

    /**
     * The application's own RestTemplate with the tracking interceptor; its calls carry no
     * Referer, yet /value still comes back raw.
     */
    @Autowired
    private RestTemplate restTemplate;

    @LocalServerPort
    private int port;

    /**
     * A null referer sends no Referer header, and the page-versus-JSON cases turn on that.
     */
    private ResponseEntity<String> get(String path, String referer) {
        HttpHeaders headers = new HttpHeaders();
        if (referer != null) {
            headers.set("Referer", referer);
        }
        return http.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    private JSONObject json(String path) {
        ResponseEntity<String> r = get(path, "http://localhost/");
        // Handled errors still answer with HTTP 200; the real code is the resultCode field in the
        // body.
        assertEquals(200, r.getStatusCodeValue());
        return JSON.parseObject(r.getBody());
    }

    @Test
    void exceptionsBecomeJson() {
        JSONObject token = json("/token");
        // Each exception maps to its own resultCode: a missing required id on /param gives 301,
        // and a plain IllegalStateException on /other gives 500.
        assertEquals(400, token.getIntValue("resultCode"));
        assertEquals("token bad", token.getString("resultMsg"));
        assertEquals(401, json("/group").getIntValue("resultCode"));
        assertEquals(301, json("/param").getIntValue("resultCode"));
        assertEquals(403, json("/sync").getIntValue("resultCode"));
        assertEquals(500, json("/other").getIntValue("resultCode"));
        assertEquals("ip地址非法访问", json("/ip").getString("resultMsg"));
        assertEquals(403, json("/jwt").getIntValue("resultCode"));
    }

    @Test
    void jsonErrorWithoutRefererIsPage() {
        String body = get("/group", null).getBody();
        // Without a Referer the JSON error is placed in an HTML page, inside an element with id
        // json-src.
        assertTrue(body.contains("id=\"json-src\"") && body.contains("\"resultCode\":401"), body);
        // The greedy match keeps the last src attribute on the page, and the script it names must
        // then be served.
        String jquery = body.replaceAll("(?s).*src=\"([^\"]+)\".*", "$1");
        assertEquals(200, get(jquery, null).getStatusCodeValue());
    }

    @Test
    void responseBodyPageOrRawValue() {
        String page = get("/value", null).getBody();
        // The same value is shown in a page without a Referer and returned as raw JSON with one.
        assertTrue(page.contains("id=\"json-src\"") && page.contains("val('{\"a\":1}')"), page);
        assertEquals("{\"a\":1}", get("/value", "http://localhost/").getBody());
        assertEquals("{\"a\":1}", restTemplate.getForObject("http://localhost:" + port + "/value", String.class));
        ResponseEntity<String> none = get("/void", null);
        assertEquals(200, none.getStatusCodeValue());
        // A void @ResponseBody method yields an empty 200 response, not a page.
        assertNull(none.getBody());
        // A @RestController method without its own @ResponseBody still gets the page.
        assertTrue(get("/rest", null).getBody().contains("id=\"json-src\""));
    }

    @Test
    void pageRequestWith400GoesToLogin() {
        ResponseEntity<String> r = get("/page", null);
        assertEquals(200, r.getStatusCodeValue());
        // A page method failing with a token exception renders the login view, not an error page.
        assertEquals("login", r.getBody().trim());
        assertEquals("login", get("/redirect", null).getBody().trim());
    }

    @Test
    void pageErrorWithoutHttpStatusCodeIs500() {
        ResponseEntity<String> r = get("/upload", null);
        // The status is 500 while the page itself shows the code 311.
        assertEquals(500, r.getStatusCodeValue());
        assertTrue(r.getBody().contains("<h1>311</h1>"), r.getBody());
    }

    @Test
    void unknownPathIs404FromErrorFtl() {
        ResponseEntity<String> r = get("/nothing/here", null);
        assertEquals(404, r.getStatusCodeValue());
        assertTrue(r.getBody().contains("<h1>404</h1>") && r.getBody().contains("/nothing/here"), r.getBody());
        // The back link is built from the request's host and port.
        assertTrue(r.getBody().contains("href=\"http://localhost:" + port + "/\""), r.getBody());
    }

    @Test
    void bodyReadableAfterInterceptorRead() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Referer", "http://localhost/");
        String json = "{\"x\":\"y\"}";
        ResponseEntity<String> r = http.exchange("/body", HttpMethod.POST, new HttpEntity<>(json, headers), String.class);
        assertEquals(json, r.getHeaders().getFirst("Body-Read"));
        assertEquals(json, r.getBody());
        json = "{\"x\":\"中\"}";
        r = http.exchange("/reader", HttpMethod.POST, new HttpEntity<>(json, headers), String.class);
        assertEquals(json, r.getBody());
    }
}
