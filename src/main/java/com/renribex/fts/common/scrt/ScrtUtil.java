/*
 * Turns configuration passwords into Base64 text and back with 3DES under a fixed built-in key.
 * encryptEsb and decryptEsb are inverses and share one cipher helper.
 */
package com.renribex.fts.common.scrt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置文件中密码的3DES加解密，密文为Base64文本
 */
public class ScrtUtil {

    private static final byte[] ESB_KEY = "renribex-fts-esb-3des-ky".getBytes(StandardCharsets.UTF_8);

    public static String encryptEsb(String plain) {
        // A 5-byte password pads to 8 cipher bytes, which Base64 renders as 12 characters.
        return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptEsb(String cipherText) {
        // Malformed Base64 makes the decoder throw IllegalArgumentException before any cipher
        // work, and that exception is not wrapped.
        return new String(doFinal(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    private static byte[] doFinal(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(ESB_KEY, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("3DES处理失败", e);
        }
    }
}
