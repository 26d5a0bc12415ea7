/*
 * Static facade over one SLF4J logger named after this class, so every call site logs under the
 * same category. Messages use SLF4J {} placeholders, filled from the arguments in order.
 */
package com.cloud.boot.util.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志
 */
public class LogUtil {
    private static final Logger log = LoggerFactory.getLogger(LogUtil.class);

    public static boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public static void debug(String msg, Object... args) {
        log.debug(msg, args);
    }

    public static void info(String msg, Object... args) {
        log.info(msg, args);
    }

    public static void warn(String msg, Object... args) {
        log.warn(msg, args);
    }

    public static void error(String msg, Object... args) {
        log.error(msg, args);
    }
}
