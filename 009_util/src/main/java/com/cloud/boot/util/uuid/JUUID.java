/*
 * Returns random UUID strings in three forms: the standard 36-character form, the same with
 * hyphens removed (32 hex characters), or the first 8 of those 32.
 */
package com.cloud.boot.util.uuid;

import java.util.UUID;

public class JUUID {

    /**
     * 32位,无"-"
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 8位
     */
    public static String getShortUUID() {
        return getUUID().substring(0, 8);
    }

    /**
     * 36位,带"-"
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
