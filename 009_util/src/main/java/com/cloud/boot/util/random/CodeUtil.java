/*
 * Builds random codes with SecureRandom, drawing each character independently and uniformly.
 * Letters and digits are used when the type is exactly "stringint". Any other type, including
 * null, gets the 52 letters only.
 */
package com.cloud.boot.util.random;

import java.security.SecureRandom;

/**
 * 随机码
 */
public class CodeUtil {

    private static final String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String digits = "0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String getRandomString(ParamsType paramsType, int length) {
        String chars = "stringint".equals(paramsType.getType()) ? letters + digits : letters;
        StringBuilder builder = new StringBuilder();
        // A length of zero or less yields an empty string.
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }
}
