/*
 * Request for one download piece: position gives the offset at which the piece starts, and the
 * remaining fields carry the requested piece size and transfer flags.
 */
package com.renribex.fts.common.dto;

/**
 * 文件下载数据请求
 */
public class FileDownloadDataReqDto extends BaseDto {

    private long position;
    private int pieceNum;
    private String compressMode;
    private boolean scrt;
    private boolean byClient;

    public FileDownloadDataReqDto() {
    }

    /**
     * Sets only position; every other field keeps its Java default of 0, null or false.
     */
    public FileDownloadDataReqDto(long position) {
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getPieceNum() {
        return pieceNum;
    }

    public void setPieceNum(int pieceNum) {
        this.pieceNum = pieceNum;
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

    public boolean isByClient() {
        return byClient;
    }

    public void setByClient(boolean byClient) {
        this.byClient = byClient;
    }
}
