/*
 * Server reply to one data block: the pieceNum and sleepTime values also found in
 * FileUploadAuthRspDto, plus a filePath. They read as 0, 0 and null until set.
 */
package com.renribex.fts.common.dto;

/**
 * 文件上传数据响应
 */
public class FileUploadDataRspDto extends BaseDto {

    private int pieceNum;
    private int sleepTime;
    private String filePath;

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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
