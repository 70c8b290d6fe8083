/*
 * Server's answer to a download auth request. When auth is false, ClientHelper throws using the
 * inherited error code, nano and message. Otherwise the reply carries file facts, the first piece
 * size and pause, and the node list with its server version and vsysmap, which the client hands to
 * its config.
 */
package com.renribex.fts.common.dto;

/**
 * 文件下载认证响应
 */
public class FileDownloadAuthRspDto extends BaseDto {

    /**
     * false means rejected; the inherited errCode and errMsg then hold the server's reason.
     */
    private boolean auth;
    private boolean fileExists;
    private long fileSize;
    private String fileVersion;
    private boolean pack;
    private int pieceNum;
    private int sleepTime;
    private String targetNodeAddr;
    /**
     * ClientHelper passes this, serverNodelistVersion and vsysmap to FtpClientConfig.updateConf.
     */
    private String nodeList;
    private String serverNodelistVersion;
    private String vsysmap;

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isFileExists() {
        return fileExists;
    }

    public void setFileExists(boolean fileExists) {
        this.fileExists = fileExists;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public boolean isPack() {
        return pack;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public int getPieceNum() {
        return pieceNum;
    }

    public void setPieceNum(int pieceNum) {
        this.pieceNum = pieceNum;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public String getTargetNodeAddr() {
        return targetNodeAddr;
    }

    public void setTargetNodeAddr(String targetNodeAddr) {
        this.targetNodeAddr = targetNodeAddr;
    }

    public String getNodeList() {
        return nodeList;
    }

    public void setNodeList(String nodeList) {
        this.nodeList = nodeList;
    }

    public String getServerNodelistVersion() {
        return serverNodelistVersion;
    }

    public void setServerNodelistVersion(String serverNodelistVersion) {
        this.serverNodelistVersion = serverNodelistVersion;
    }

    public String getVsysmap() {
        return vsysmap;
    }

    public void setVsysmap(String vsysmap) {
        this.vsysmap = vsysmap;
    }
}
