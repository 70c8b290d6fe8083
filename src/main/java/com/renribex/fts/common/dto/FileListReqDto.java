/*
 * Parameters of a file-list request: the remote directory, a maximum file count and a
 * sub-directory flag. Unset values read as null, 0 and false, so an unset maxFileNum arrives as 0.
 */
package com.renribex.fts.common.dto;

/**
 * 文件列表请求
 */
public class FileListReqDto extends BaseDto {

    private String remoreFileDir;
    private int maxFileNum;
    private boolean subFlag;

    public String getRemoreFileDir() {
        return remoreFileDir;
    }

    public void setRemoreFileDir(String remoreFileDir) {
        this.remoreFileDir = remoreFileDir;
    }

    public int getMaxFileNum() {
        return maxFileNum;
    }

    public void setMaxFileNum(int maxFileNum) {
        this.maxFileNum = maxFileNum;
    }

    public boolean isSubFlag() {
        return subFlag;
    }

    public void setSubFlag(boolean subFlag) {
        this.subFlag = subFlag;
    }
}
