/*
 * Computes lowercase hex MD5 digests of a UTF-8 string or of a file prefix; both methods go
 * through newDigest and hex.
 */
package com.renribex.fts.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * @return 字符串（UTF-8）的md5，十六进制
     */
    public static String md5(String text) {
        MessageDigest digest = newDigest();
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        return hex(digest);
    }

    /**
     * @return 文件前length个字节的md5，十六进制
     */
    public static String md5(File file, long length) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            long left = length;
            int read;
            // Each read asks for at most min(64 KiB, remaining) bytes, so the int cast never
            // overflows. The loop stops at end of file or once length bytes are hashed: a length
            // of 100000 reads 65536 and then 34464 bytes. A length of 0 or less hashes nothing.
            while (left > 0 && (read = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                digest.update(buf, 0, read);
                left -= read;
            }
        }
        return hex(digest);
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return 摘要的十六进制，digest随之重置
     */
    public static String hex(MessageDigest digest) {
        // Signum 1 keeps the number non-negative, and %032x restores the leading zeros BigInteger
        // drops, so the result is always 32 characters.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
