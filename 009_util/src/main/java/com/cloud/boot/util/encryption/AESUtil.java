/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, carrying the
 * ciphertext as Base64. Both directions build a fresh Cipher with the same key handling, so text
 * encrypted under a key decrypts only under that same key. Failures are logged and returned as
 * null rather than thrown.
 */
package com.cloud.boot.util.encryption;

import com.cloud.boot.util.logs.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密(Base64),key为null时使用项目默认key
 */
public class AESUtil {

    private static final String default_key = "cloud.boot.aes.k";

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are used directly, so they must be 16, 24 or 32 bytes long. Any
        // other length fails in init, and the caller gets null.
        cipher.init(mode, new SecretKeySpec((null == key ? default_key : key).getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    public static String encrypt(String content, String key) {
        try {
            // A null content also fails inside the try and ends as null.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtil.error("AES加密失败:{}", e.getMessage());
            return null;
        }
    }

    public static String decrypt(String content, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.error("AES解密失败:{}", e.getMessage());
            return null;
        }
    }
}
