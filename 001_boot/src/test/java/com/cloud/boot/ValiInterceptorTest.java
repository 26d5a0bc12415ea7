/*
 * Drives the permission checks end to end through MockMvc against the BootTestApplication
 * endpoints, using real tokens made by JwtTemplate.createPCJWT. A helper adds a Referer header
 * and, when roles are given, an Authorization header whose token carries user alice and those
 * roles. Each test then compares the resultCode JSON field (400 for no login, 401 for too few
 * rights), the plain ok body, or a forward target. One test skips MockMvc and calls
 * AuthInterceptor.preHandle directly.
 */
package com.cloud.boot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.cloud.boot.jwt.AuthorizationInfo;
import com.cloud.boot.jwt.JwtTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.method.HandlerMethod;

@SpringBootTest
@AutoConfigureMockMvc
class ValiInterceptorTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JwtTemplate jwtTemplate;

    // Referer: replies come back as the raw wrapper, not the returnJson page
    private MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder b, String... roles) throws Exception {
        b.header("Referer", "http://localhost/");
        // With no roles no Authorization header is sent, which is how these tests model an
        // anonymous caller.
        if (roles.length > 0) {
            AuthorizationInfo info = new AuthorizationInfo();
            info.setUser("alice");
            info.setRoles(roles);
            b.header("Authorization", jwtTemplate.createPCJWT(info));
        }
        return b;
    }

    @Test
    void loginAndRoles() throws Exception {
        // No token on a plain @Permission endpoint gives resultCode 400, while a token holding any
        // role passes.
        mvc.perform(as(get("/t/user"))).andExpect(jsonPath("$.resultCode").value(400));
        mvc.perform(as(get("/t/user"), "user")).andExpect(content().string("ok"));
        mvc.perform(as(get("/t/admin"), "user")).andExpect(jsonPath("$.resultCode").value(401));
        mvc.perform(as(get("/t/admin"), "admin")).andExpect(content().string("ok"));
        // system = true refuses even a token that holds admin, so roles alone do not satisfy it.
        mvc.perform(as(get("/t/system"), "admin")).andExpect(jsonPath("$.resultCode").value(401));
    }

    @Test
    void orLoginAndRedirect() throws Exception {
        mvc.perform(as(get("/t/open"))).andExpect(content().string("ok"));
        // A user token that lacks admin is forwarded to the redirect value /t/denied instead of
        // getting a JSON reply.
        mvc.perform(as(get("/t/redirect"), "user")).andExpect(forwardedUrl("/t/denied"));
        mvc.perform(as(get("/t/redirect"), "admin")).andExpect(content().string("ok"));
    }

    @Test
    void bodyReachesControllerAndBoardChecksIt() throws Exception {
        mvc.perform(as(post("/t/body"), "user").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"abc\"}"))
                .andExpect(content().string("abc"));
        // A JSON body holding login, roles and permissions keys is checked as well: token role
        // user against body role admin ends in 401.
        mvc.perform(as(post("/t/body"), "user").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"abc\",\"login\":true,\"roles\":[\"admin\"],\"permissions\":[]}"))
                .andExpect(jsonPath("$.resultCode").value(401));
        // missing arrays count as none; a role the token holds twice still counts once
        mvc.perform(as(post("/t/body"), "admin").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"abc\",\"login\":true,\"roles\":[\"admin\"]}"))
                .andExpect(content().string("abc"));
        // Here the token holds admin twice but the body also asks for ops, so the check still
        // fails with 401.
        mvc.perform(as(post("/t/body"), "admin", "admin").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"abc\",\"login\":true,\"roles\":[\"admin\",\"ops\"],\"permissions\":[]}"))
                .andExpect(jsonPath("$.resultCode").value(401));
        // a body that is no JSON object is no authorization form
        mvc.perform(as(get("/t/user"), "user").content("name=abc")).andExpect(content().string("ok"));
    }

    @Test
    void authInterceptorStopsRequestWithoutUser() throws Exception {
        HandlerMethod user = new HandlerMethod(new BootTestApplication.TestController(), BootTestApplication.TestController.class.getMethod("user"));
        // With no MockMvc, a bare request with no token makes preHandle return false for the
        // @Permission user method.
        assertFalse(new AuthInterceptor().preHandle(new MockHttpServletRequest(), new MockHttpServletResponse(), user));
    }
}
