package com.selrivia.phone.tuikit.tuichat.bean.message;

/**
 * A file message, with the local path of its file.
 */
public class FileMessageBean extends TUIMessageBean {

    private String dataPath;

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }
}
