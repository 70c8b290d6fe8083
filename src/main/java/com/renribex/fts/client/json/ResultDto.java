/*
 * Generic command-port reply. Gson fills its fields, and TCPAdapter's TypeToken gives data its
 * concrete type; the no-argument constructor exists for that deserialization.
 */
package com.renribex.fts.client.json;

/**
 * 命令端口响应，code为0000时成功
 */
public class ResultDto<T> {

    private String code;
    private String msg;
    private T data;

    public ResultDto() {
    }

    public ResultDto(String code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
