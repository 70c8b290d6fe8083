/*
 * Answer to a file-list authentication: whether it passed and a target node address, which read as
 * false and null until they are filled in.
 */
package com.renribex.fts.common.dto;

/**
 * 文件列表认证响应
 */
public class FileListAuthRspDto extends BaseDto {

    private boolean auth;
    private String targetNodeAddr;

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public String getTargetNodeAddr() {
        return targetNodeAddr;
    }

    public void setTargetNodeAddr(String targetNodeAddr) {
        this.targetNodeAddr = targetNodeAddr;
    }
}
