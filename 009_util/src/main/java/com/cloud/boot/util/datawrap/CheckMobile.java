/*
 * Decides whether a User-Agent looks like a phone or tablet by searching it for either of two
 * case-insensitive, word-bounded patterns. A match anywhere in the string is enough.
 */
package com.cloud.boot.util.datawrap;

import java.util.regex.Pattern;

/**
 * 根据User-Agent判断是否移动端
 */
public class CheckMobile {

    private static final Pattern phonePat = Pattern.compile(
            "\\b(ip(hone|od)|android|opera m(ob|in)i|windows (phone|ce)|blackberry|s(ymbian|eries60|amsung)|p(laybook|alm|rofile/midp|laystation portable)|nokia|fennec|htc[-_]|mobile|up.browser|[1-4][0-9]{2}x[1-4][0-9]{2})\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern tablePat = Pattern.compile("\\b(ipad|tablet|(Nexus 7)|up.browser|[1-4][0-9]{2}x[1-4][0-9]{2})\\b",
            Pattern.CASE_INSENSITIVE);

    public static boolean check(String userAgent) {
        // Null is searched as an empty string, which matches neither pattern, so the result is
        // false.
        if (null == userAgent) {
            userAgent = "";
        }
        return phonePat.matcher(userAgent).find() || tablePat.matcher(userAgent).find();
    }
}
