/*
 * Credentials and target description sent to open a download. ClientHelper fills only apiVersion,
 * uid, passwd, clientNodelistVersion, byClient and clientIp, and leaves fileName unset, so the
 * exchange fetches the node list without naming a file.
 */
package com.renribex.fts.common.dto;

/**
 * 文件下载认证请求
 */
public class FileDownloadAuthReqDto extends BaseDto {

    private String apiVersion;
    private String uid;
    /**
     * Holds the value PasswordHelper derives from the stored MD5 and the greeting's seq, not the
     * MD5 itself.
     */
    private String passwd;
    private String sysname;
    private String fileName;
    private String tranCode;
    /**
     * The node-list version the client holds; ClientHelper sends "0" here to force the server to
     * return its list.
     */
    private String clientNodelistVersion;
    private String vsysmap;
    private String targetSysname;
    private String targetFileName;
    private String mountNodeName;
    private String compressMode;
    /**
     * ClientHelper always sets this to true, matching the default of BaseFtp.byClient.
     */
    private boolean byClient;
    private String clientIp;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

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

    public String getSysname() {
        return sysname;
    }

    public void setSysname(String sysname) {
        this.sysname = sysname;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getClientNodelistVersion() {
        return clientNodelistVersion;
    }

    public void setClientNodelistVersion(String clientNodelistVersion) {
        this.clientNodelistVersion = clientNodelistVersion;
    }

    public String getVsysmap() {
        return vsysmap;
    }

    public void setVsysmap(String vsysmap) {
        this.vsysmap = vsysmap;
    }

    public String getTargetSysname() {
        return targetSysname;
    }

    public void setTargetSysname(String targetSysname) {
        this.targetSysname = targetSysname;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public String getMountNodeName() {
        return mountNodeName;
    }

    public void setMountNodeName(String mountNodeName) {
        this.mountNodeName = mountNodeName;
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
}
