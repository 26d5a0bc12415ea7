package com.cloud.boot.applicationcontext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Values live in static fields, so each new instance overwrites them for all callers; the
 * application constructs one at start from its settings (server.address, else this host).
 */
@Component
public class SystemInfo {

    private static String host;
    private static Integer port;
    private static String contextPath;
    private static String active;

    public SystemInfo(@Value("${server.address:#{T(java.net.InetAddress).getLocalHost().getHostAddress()}}") String host,
                      @Value("${server.port:8080}") Integer port,
                      @Value("${server.servlet.context-path:}") String contextPath,
                      @Value("${spring.profiles.active:default}") String active) {
        SystemInfo.host = host;
        SystemInfo.port = port;
        SystemInfo.contextPath = contextPath;
        SystemInfo.active = active;
    }


    public static String getHost() {
        return host;
    }

    public static Integer getPort() {
        return port;
    }

    public static String getContextPath() {
        return contextPath;
    }

    public static String getActive() {
        return active;
    }


    public static String value () {
        return "http://" + getHost() + ":" + getPort() + "/" + getContextPath();
    }
}
