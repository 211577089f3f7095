/*
 * Holds a favourited file's name, size and address as the JSON gives them; the size is parsed only
 * for display.
 */
package com.selrivia.coral.collect.bean;

/**
 * 文件 (type 2); fileSize is in bytes.
 */
public class FileMessage extends BaseMessage {

    private String fileName;
    private String fileSize;
    private String fileUrl;

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
