/*
 * Test Spring Boot application that scans all of com.cloud.boot, so the shared interceptor and JWT
 * beans load, and that exposes one endpoint per @Permission variant for the interceptor tests.
 * Each GET endpoint answers the plain string ok once it is let through, while the POST endpoint
 * echoes one field of its JSON body.
 */
package com.cloud.boot;

import com.cloud.boot.permission.Permission;

import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class BootTestApplication {

    @RestController
    public static class TestController {
        @Permission
        @GetMapping("/t/user")
        public String user() { return "ok"; }

        @Permission(roles = "admin")
        @GetMapping("/t/admin")
        public String admin() { return "ok"; }

        @Permission(orLogin = true)
        @GetMapping("/t/open")
        public String open() { return "ok"; }

        @Permission(roles = "admin", redirect = "/t/denied")
        @GetMapping("/t/redirect")
        public String redirect() { return "ok"; }

        @Permission(system = true)
        @GetMapping("/t/system")
        public String system() { return "ok"; }

        /**
         * Returns only the name entry, so a test can tell whether the whole body still reached the
         * controller after the permission check looked at it.
         */
        @Permission
        @PostMapping("/t/body")
        public Object body(@RequestBody Map<String, Object> body) { return body.get("name"); }
    }
}
