/*
 * Holds one RSA key pair for the whole process. The public key is handed out as Base64 of its
 * X.509 encoding. Text encrypted with that key under PKCS#1 v1.5 padding and sent back as Base64
 * is decrypted with the private key. The pair is generated on the first getInstance call and kept
 * until the JVM exits, so public keys handed out earlier stay valid.
 */
package com.cloud.boot.util.encryption;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA: 页面用公钥加密(Base64),服务端用私钥解密
 */
public class RSAUtil {

    private static RSAUtil rsaUtil = null;

    private final KeyPair keyPair;

    private RSAUtil() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
    }

    public static synchronized RSAUtil getInstance() throws NoSuchAlgorithmException {
        if (null == rsaUtil) {
            // The method is synchronized, so concurrent first calls still create only one pair.
            rsaUtil = new RSAUtil();
        }
        return rsaUtil;
    }

    /**
     * 给页面的公钥(Base64)
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * 解密页面用公钥加密的字符串
     */
    public String decryptStringByJs(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        // With a 1024-bit key and PKCS#1 padding, one ciphertext holds at most 128 − 11 = 117
        // bytes of plaintext.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
