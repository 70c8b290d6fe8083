/*
 * Holds only seq, which PasswordHelper and DesKeyHelper both hash together with the password md5.
 */
package com.renribex.fts.common.dto;

/**
 * 连接建立后服务端下发：任务号nano（在BaseDto中）和供密码转换的随机序列seq
 */
public class InitDto extends BaseDto {

    private String seq;

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
}
