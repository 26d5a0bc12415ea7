/*
 * Starts the application on a random port and checks that BeanContextHolder holds the very context
 * Spring built. It also checks that the holder gives null for the request on the test thread and
 * returns the live request and response inside a real HTTP call. Finally it digs into the embedded
 * Tomcat to check that its first context uses LegacyCookieProcessor.
 */
package com.cloud.boot.applicationcontext;

import com.cloud.boot.applicationcontext.init.BeanContextHolder;

import org.apache.catalina.Context;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationContextTest {

    @SpringBootApplication(scanBasePackages = "com.cloud.boot")
    @RestController
    static class App {
        @GetMapping("/holder")
        String holder() {
            // Echoes the request URI plus whether a response is bound, so the test expects exactly
            // /holder true.
            return BeanContextHolder.getRequest().getRequestURI() + " " + (BeanContextHolder.getResponse() != null);
        }
    }

    @Autowired
    ServletWebServerApplicationContext context;
    @Autowired
    TestRestTemplate rest;

    @Test
    void holderAndCookieProcessor() {
        assertSame(context, BeanContextHolder.getApplicationContext());
        assertNull(BeanContextHolder.getRequest());
        assertEquals("/holder true", rest.getForObject("/holder", String.class));
        // Walks TomcatWebServer down to its Tomcat host and takes the first child context to read
        // its cookie processor.
        Context tomcatContext = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
        assertTrue(tomcatContext.getCookieProcessor() instanceof LegacyCookieProcessor);
    }
}
