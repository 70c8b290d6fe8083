/*
 * Describes one block of upload data: its offset and length, whether it resumes earlier data,
 * whether it is a piece or sync, how it is compressed, whether it is encrypted, and an md5 string.
 * Only flags and numbers live in this class; the content itself is not one of its fields.
 */
package com.renribex.fts.common.dto;

/**
 * 文件上传数据请求，文件内容见fileCont
 */
public class FileUploadDataReqDto extends BaseDto {

    private boolean byClient;
    private boolean sync;
    /**
     * A long, so offsets past Integer.MAX_VALUE fit, while readLen is an int, which caps a single
     * block at Integer.MAX_VALUE bytes.
     */
    private long position;
    private boolean resumeFlag;
    private int readLen;
    private boolean piece;
    private String compressMode;
    /**
     * When Des encrypts a block it pads it to a multiple of 8 bytes, so an encrypted block can be
     * longer than its plain length: 10 bytes become 16.
     */
    private boolean scrt;
    private String md5;

    public boolean isByClient() {
        return byClient;
    }

    public void setByClient(boolean byClient) {
        this.byClient = byClient;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean isResumeFlag() {
        return resumeFlag;
    }

    public void setResumeFlag(boolean resumeFlag) {
        this.resumeFlag = resumeFlag;
    }

    public int getReadLen() {
        return readLen;
    }

    public void setReadLen(int readLen) {
        this.readLen = readLen;
    }

    public boolean isPiece() {
        return piece;
    }

    public void setPiece(boolean piece) {
        this.piece = piece;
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
