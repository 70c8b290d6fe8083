/*
 * Encrypts and decrypts byte arrays with single DES in ECB mode and PKCS5 padding. Both directions
 * share one helper that builds a fresh Cipher on each call.
 */
package com.renribex.fts.common.scrt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 文件内容DES加解密
 */
public class Des {

    public static byte[] encryptDES(byte[] data, byte[] key) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decryptDES(byte[] data, byte[] key) {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] doFinal(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DESKeySpec uses the first 8 key bytes and rejects shorter keys. That error, like a
            // padding failure when decrypting with the wrong key, surfaces as
            // IllegalStateException.
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            // Output is padded to a multiple of 8 bytes: 10 bytes encrypt to 16, and 8 bytes also
            // encrypt to 16.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DES处理失败", e);
        }
    }
}
