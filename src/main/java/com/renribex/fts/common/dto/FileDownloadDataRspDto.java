/*
 * Server reply carrying one download piece. The piece bytes travel in the inherited fileCont, and
 * these fields describe the piece and pace the next request.
 */
package com.renribex.fts.common.dto;

/**
 * 文件下载数据响应，文件内容见fileCont，最后一片带整个文件的md5
 */
public class FileDownloadDataRspDto extends BaseDto {

    private int contLen;
    private int readLen;
    private int pieceNum;
    private int sleepTime;
    /**
     * A per-piece field; on upload, FtpPutStream sets the same field only on pieces that gzip
     * actually shrank.
     */
    private String compressMode;
    private boolean scrt;
    private String md5;

    public int getContLen() {
        return contLen;
    }

    public void setContLen(int contLen) {
        this.contLen = contLen;
    }

    public int getReadLen() {
        return readLen;
    }

    public void setReadLen(int readLen) {
        this.readLen = readLen;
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

    public String getCompressMode() {
        return compressMode;
    }

    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public boolean isScrt() {
        return scrt;
    }

    public void setScrt(boolean scrt) {
        this.scrt = scrt;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
