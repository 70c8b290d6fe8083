/*
 * Holds the whole listing as one JSON string; GsonUtil.toJsonArray turns a null or blank value
 * into an empty array.
 */
package com.renribex.fts.common.dto;

/**
 * 文件列表响应，fileList为远程文件路径的JSON数组
 */
public class FileListRspDto extends BaseDto {

    private String fileList;

    public String getFileList() {
        return fileList;
    }

    public void setFileList(String fileList) {
        this.fileList = fileList;
    }
}
