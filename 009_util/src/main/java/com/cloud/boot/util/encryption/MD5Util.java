/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters. The string is encoded with
 * the given charset, or with the platform default when the charset is null.
 */
package com.cloud.boot.util.encryption;

import java.security.MessageDigest;

/**
 * MD5(小写十六进制)
 */
public class MD5Util {

    public static String MD5Encode(String origin, String charsetname) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = null == charsetname ? md.digest(origin.getBytes()) : md.digest(origin.getBytes(charsetname));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking turns the signed byte into 0–255, e.g. -1 becomes 255 and prints as ff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // An unknown charset name surfaces here as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
