/*
 * Immutable parameters for a command-port request. Gson serializes it by field name, so renaming a
 * field changes the JSON key the server sees.
 */
package com.renribex.fts.client.json;

/**
 * 命令端口请求参数
 */
public class ReqDto {

    private String remoteFileName;
    private String tranCode;
    private int num;

    public ReqDto(String remoteFileName, String tranCode, int num) {
        this.remoteFileName = remoteFileName;
        this.tranCode = tranCode;
        this.num = num;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public String getTranCode() {
        return tranCode;
    }

    public int getNum() {
        return num;
    }
}
