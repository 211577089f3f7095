package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * A file message, with the local path of its file.
 */
public class FileMessageBean extends TUIMessageBean {

    private String dataPath;

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        setExtra("[文件]");
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }
}
