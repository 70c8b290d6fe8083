/*
 * Derives the per-transfer DES key from the password md5 and the session seq.
 */
package com.renribex.fts.common.helper;

import com.renribex.fts.utils.MD5Util;

import java.nio.charset.StandardCharsets;

/**
 * 由密码md5和随机序列生成本次传输的DES密钥，双方各自计算，密钥不上送
 */
public class DesKeyHelper {

    public static byte[] convert(String passwdMd5, String seq) {
        // The first 8 hex characters are ASCII, so they give exactly the 8 bytes DESKeySpec needs.
        // The hashed text puts seq first, the reverse of PasswordHelper's input.
        return MD5Util.md5(seq + ":" + passwdMd5).substring(0, 8).getBytes(StandardCharsets.UTF_8);
    }
}
