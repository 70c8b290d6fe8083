/*
 * Write-only record of a download's stages: connection, authentication, file existence and
 * completion, plus the transfer's nano. No getters exist, so toString is its only read path, for
 * logging.
 */
package com.renribex.fts.client.report;

/**
 * 下载结果
 */
public class FtpGetReport {

    /**
     * Transfer id; it stays 0 until set.
     */
    private long nano;
    private boolean sussConnect;
    private boolean auth;
    private boolean fileExists;
    private boolean sussGetFile;

    public void setNano(long nano) {
        this.nano = nano;
    }

    public void setSussConnect(boolean sussConnect) {
        this.sussConnect = sussConnect;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public void setFileExists(boolean fileExists) {
        this.fileExists = fileExists;
    }

    public void setSussGetFile(boolean sussGetFile) {
        this.sussGetFile = sussGetFile;
    }

    @Override
    public String toString() {
        return "FtpGetReport[nano=" + nano + ", sussConnect=" + sussConnect + ", auth=" + auth + ", fileExists="
                + fileExists + ", sussGetFile=" + sussGetFile + "]";
    }
}
