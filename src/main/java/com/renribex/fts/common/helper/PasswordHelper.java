/*
 * Produces a 32-character lowercase hex token from the password md5 joined to seq by a colon.
 */
package com.renribex.fts.common.helper;

import com.renribex.fts.utils.MD5Util;

/**
 * 认证口令：密码本身不上送，上送的是密码md5与服务端下发的随机序列的摘要，服务端以同样方法计算后比对
 */
public class PasswordHelper {

    public static String convert(String passwdMd5, String seq) {
        return MD5Util.md5(passwdMd5 + ":" + seq);
    }
}
