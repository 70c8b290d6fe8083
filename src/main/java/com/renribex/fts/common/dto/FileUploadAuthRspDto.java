/*
 * Holds the server's answer to an upload authentication: the auth verdict, the pieceNum and
 * sleepTime values, the size, md5 and name of a temporary file on the server, a route sequence, a
 * target node address, and a node list with its version and a vsysmap. Fields are plain storage
 * with Java defaults, so an unset auth reads as false and an unset remoteFileSize as 0.
 */
package com.renribex.fts.common.dto;

/**
 * 文件上传认证响应，含断点续传信息和服务端节点列表
 */
public class FileUploadAuthRspDto extends BaseDto {

    private boolean auth;
    private int pieceNum;
    private int sleepTime;
    /**
     * Together with tmpFileMd5, a caller can check a local prefix: MD5Util.md5(file,
     * remoteFileSize) hashes exactly the first remoteFileSize bytes, for example 1048576 for a 1
     * MiB partial file.
     */
    private long remoteFileSize;
    private String tmpFileMd5;
    private String tmpFileName;
    private String routeSeq;
    private String targetNodeAddr;
    /**
     * Travels with serverNodelistVersion, so a reader can compare that version with the
     * clientNodelistVersion it sent before using the list.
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

    public long getRemoteFileSize() {
        return remoteFileSize;
    }

    public void setRemoteFileSize(long remoteFileSize) {
        this.remoteFileSize = remoteFileSize;
    }

    public String getTmpFileMd5() {
        return tmpFileMd5;
    }

    public void setTmpFileMd5(String tmpFileMd5) {
        this.tmpFileMd5 = tmpFileMd5;
    }

    public String getTmpFileName() {
        return tmpFileName;
    }

    public void setTmpFileName(String tmpFileName) {
        this.tmpFileName = tmpFileName;
    }

    public String getRouteSeq() {
        return routeSeq;
    }

    public void setRouteSeq(String routeSeq) {
        this.routeSeq = routeSeq;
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
