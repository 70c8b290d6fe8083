/*
 * Outcome of one upload, filled step by step by FtpPutStream.doPutFile. Each flag turns true only
 * as its stage passes, so after a failure the first false flag shows where the upload stopped.
 * errCode and errMsg are set only when an FtpException ends the upload, never for an IOException.
 */
package com.renribex.fts.client.report;

/**
 * 上传结果
 */
public class FtpPutReport {

    private long nano;
    private boolean sussConnect;
    private boolean auth;
    private boolean sussPutFile;
    private String errCode;
    private String errMsg;

    public void setNano(long nano) {
        this.nano = nano;
    }

    public void setSussConnect(boolean sussConnect) {
        this.sussConnect = sussConnect;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public void setSussPutFile(boolean sussPutFile) {
        this.sussPutFile = sussPutFile;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String toString() {
        return "FtpPutReport[nano=" + nano + ", sussConnect=" + sussConnect + ", auth=" + auth + ", sussPutFile="
                + sussPutFile + ", errCode=" + errCode + ", errMsg=" + errMsg + "]";
    }
}
