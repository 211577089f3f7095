package com.selrivia.phone.tuikit.tuichat.bean.message;

import java.io.Serializable;

/**
 * Module:   BigFileMessage
 * <p>
 * Function: 大文件消息体
 */
public class BigFileMessage implements Serializable {
    /**
     * Parsed by Gson from the custom element's JSON. uuid doubles as the local file name under the
     * download directory, and size is narrowed to int by getFileSize.
     */
    public String businessID;  // 业务类型标识
    public String ext;         // 大文件消息附带的扩展信息
    public String fileName;    // 文件的名称
    public String fileUrl;     // 文件地址
    public long size;         // 文件的大小
    public String uuid;        // 文件ID
}
