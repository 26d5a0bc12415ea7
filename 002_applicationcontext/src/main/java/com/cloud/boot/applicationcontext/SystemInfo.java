package com.cloud.boot.applicationcontext;

/**
 * Values live in static fields, so each new instance overwrites them for all callers; before any
 * instance exists every getter returns null.
 */
public class SystemInfo {

    private static String host;
    private static Integer port;
    private static String contextPath;
    private static String active;

    public SystemInfo(String host, Integer port, String contextPath, String active) {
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
