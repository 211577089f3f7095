/*
 * Bean for file messages whose URL, uuid, name and size come from the JSON payload.
 * onThProcessMessage derives a local path in the file download directory from the uuid, sets the
 * download state from whether that file already exists, and records the path. downloadFile later
 * fetches the payload URL into that same path and passes errors, progress and success to a
 * FileDownloadCallback. The payload getters return an empty string or 0 while no body has been
 * parsed.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.blankj.utilcode.util.LogUtils;
import com.galdalor.common.UrlParams;
import com.selrivia.phone.tuicore.TUIConfig;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.TUIChatService;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.FileReplyQuoteBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TUIReplyQuoteBean;
import com.tencent.imsdk.v2.V2TIMFileElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

public class ThFileMessageBean extends THBaseMessageBean {
    private String dataPath;

    private V2TIMFileElem fileElem;

    @Override
    public void onThProcessMessage(V2TIMMessage v2TIMMessage) {
        // 发送中的消息不处理
        if (275 == getStatus()) {
            return;
        }
        String path = TUIConfig.getFileDownloadDir() + getLocalFileName();
        // An existing file sets download status 6, plus status 2 for own messages; a missing file
        // sets download status 5 whatever the direction.
        if (new File(path).exists()) {
            if (isSelf()) {
                setStatus(2);
            }
            setDownloadStatus(6);
        } else {
            if (isSelf()) {
                setDownloadStatus(5);
            } else {
                setDownloadStatus(5);
            }
        }
        // Recorded even when the file is absent, so dataPath names where a download will land
        // rather than proving that the file exists.
        setDataPath(path);
        setExtra(TUIChatService.getAppContext().getString(R.string.file_extra));
    }

    @Override
    public String onGetDisplayString() {
        return getExtra();
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getUUID() {
        String uuid="";
        if (mTimMessage != null) {
            uuid= mTimMessage.payload.uuid;
        }
        return uuid;
    }

    private String getLocalFileName() {
        String uuid = getUUID();
        if (uuid == null) {
            return null;
        }
        // getName keeps only the last path segment, so uuid "a/b/c.pdf" gives "c.pdf"; "." and
        // ".." become empty so the name cannot point at the directory itself or its parent.
        String name = new File(uuid).getName();
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

    public String getFileName() {
        String fileName="";
        if (mTimMessage != null) {
            fileName = mTimMessage.payload.fileName;
        }
        return fileName;
    }

    public int getFileSize() {
        if (mTimMessage != null&&mTimMessage.payload.fileSize!=null) {
          // Throws NumberFormatException for a non-numeric size string.
          return Integer.parseInt(mTimMessage.payload.fileSize);
        }
        return 0;
    }

    public interface FileDownloadCallback {
        void onError(int code, String desc);

        void onSuccess();

        /**
         * @param currentSize: 当前大小
         * @param totalSize:   总大小
         */
        void onProgress(long currentSize, long totalSize);
    }

    public String  getPath() {
        String path = "";
        if (mTimMessage != null) {
            path= mTimMessage.payload.fileUrl;
        }
        return path;
    }

    public void downloadFile(String filePath, ThFileMessageBean.FileDownloadCallback callback) {
        // Requires a parsed body with a fileUrl; a URL not starting with "http" ends the call
        // without invoking the callback.
        if(!mTimMessage.payload.fileUrl.startsWith("http")){
            return;
        }
        UrlParams.getNormalHttpUtils()
                .url(mTimMessage.payload.fileUrl)
                .build()
                .execute(new FileCallBack(TUIConfig.getFileDownloadDir(), getLocalFileName()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Removes any partial file so that a later onThProcessMessage does not
                        // find it and mark it as downloaded.
                        new File(TUIConfig.getFileDownloadDir() + getLocalFileName()).delete();
                        if (callback != null) {
                            // The request id is passed as the error code.
                            callback.onError(id, e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        if (callback != null) {
                            callback.onSuccess();
                            LogUtils.d("FileCallBack", "onResponse :: " + response.getName());
                        }
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        if (callback != null) {
                            // progress is a fraction of total, so 0.25 of 4000 bytes reports 1000.
                            long currentSize = Math.round(progress*total);
                            callback.onProgress(currentSize, total);
                            LogUtils.d("FileCallBack", currentSize+" :: " + total);

                        }
                    }
                });
    }

    @Override
    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        // 引用消息场景将Bean指定给UI展示
        return FileReplyQuoteBean.class;
    }



}
