/*
 * Carries what a caller fills in to authenticate a file-list request: identity and credential, a
 * transaction code, a compression mode, whether the call comes from a client and from which IP,
 * and the remote directory to list. It is a plain mutable bean with no validation, so every String
 * reads as null and byClient as false until set.
 */
package com.renribex.fts.common.dto;

/**
 * 文件列表认证请求
 */
public class FileListAuthReqDto extends BaseDto {

    private String uid;
    /**
     * Holds whatever the caller sets; PasswordHelper.convert produces the 32-character hex token
     * that this protocol sends in place of the password.
     */
    private String passwd;
    private String tranCode;
    private String compressMode;
    private boolean byClient;
    private String clientIp;
    private String remoreFileDir;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getCompressMode() {
        return compressMode;
    }

    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public boolean isByClient() {
        return byClient;
    }

    public void setByClient(boolean byClient) {
        this.byClient = byClient;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getRemoreFileDir() {
        return remoreFileDir;
    }

    public void setRemoreFileDir(String remoreFileDir) {
        this.remoreFileDir = remoreFileDir;
    }
}
