/*
 * Base of every protocol message read and written by DtoStreamChunkHelper; subclasses add their
 * request or reply fields next to these. nano identifies the transfer, and on upload replies the
 * lastChunk and end flags are what end FtpPutStream's piece loop.
 */
package com.renribex.fts.common.dto;

/**
 * 报文公共属性：传输任务号、错误码、错误信息、分片标志和二进制文件内容
 * （文件内容不进入JSON，由DtoStreamChunkHelper按字节传送）
 */
public abstract class BaseDto {

    private long nano;
    private String errCode;
    private String errMsg;
    private boolean lastChunk;
    private boolean end;
    /**
     * null when a message carries no content, as on an upload piece whose read returned 0 or -1.
     */
    private transient byte[] fileCont;

    public long getNano() {
        return nano;
    }

    public void setNano(long nano) {
        this.nano = nano;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isLastChunk() {
        return lastChunk;
    }

    public void setLastChunk(boolean lastChunk) {
        this.lastChunk = lastChunk;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public byte[] getFileCont() {
        return fileCont;
    }

    public void fileCont(byte[] fileCont) {
        this.fileCont = fileCont;
    }
}
