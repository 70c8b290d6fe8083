/*
 * Collects what a caller sends to authenticate an upload before any file data moves: protocol
 * version, identity and credential, source and target system and file names, rename and route
 * switches, compression, the scrt flag, packing, declared size, node-list version and caller
 * origin. The class only stores values, and nothing checks one field against another, such as
 * targetSysname against vsysmap. Booleans default to false, fileSize to 0 and Strings to null, so
 * any field a caller leaves unset reads back as that default.
 */
package com.renribex.fts.common.dto;

/**
 * 文件上传认证请求
 */
public class FileUploadAuthReqDto extends BaseDto {

    private String apiVersion;
    private String uid;
    /**
     * Not meant for the plain password: PasswordHelper.convert hashes the password md5 with the
     * InitDto seq into a 32-character hex token that can be compared on the other side.
     */
    private String passwd;
    private String sysname;
    private String fileName;
    private String clientFileName;
    private boolean fileRename;
    private String tranCode;
    /**
     * Kept as a String, so any version comparison is up to the reader; FileUploadAuthRspDto has a
     * serverNodelistVersion field of the same type.
     */
    private String clientNodelistVersion;
    private String lastRemoteFileName;
    private String vsysmap;
    private String targetSysname;
    private String targetFileName;
    /**
     * The same flag exists on FileUploadDataReqDto. DesKeyHelper computes the DES key separately
     * on each side, and this request has no key field.
     */
    private boolean scrt;
    private String compressMode;
    private boolean pack;
    /**
     * A long, so sizes beyond 2 GB fit. Because 0 is both the default and a valid empty-file size,
     * it cannot mean unknown.
     */
    private long fileSize;
    private boolean dontRoute;
    private boolean byClient;
    /**
     * Only a String, and nothing here checks its format; NetUtil.checkLocalIp can test such a
     * value against this machine's interfaces.
     */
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

    public String getClientFileName() {
        return clientFileName;
    }

    public void setClientFileName(String clientFileName) {
        this.clientFileName = clientFileName;
    }

    public boolean isFileRename() {
        return fileRename;
    }

    public void setFileRename(boolean fileRename) {
        this.fileRename = fileRename;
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

    public String getLastRemoteFileName() {
        return lastRemoteFileName;
    }

    public void setLastRemoteFileName(String lastRemoteFileName) {
        this.lastRemoteFileName = lastRemoteFileName;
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

    public boolean isScrt() {
        return scrt;
    }

    public void setScrt(boolean scrt) {
        this.scrt = scrt;
    }

    public String getCompressMode() {
        return compressMode;
    }

    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public boolean isPack() {
        return pack;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isDontRoute() {
        return dontRoute;
    }

    public void setDontRoute(boolean dontRoute) {
        this.dontRoute = dontRoute;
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
