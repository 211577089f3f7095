/*
 * Wraps a custom IM message whose JSON payload describes a large file. onProcessMessage parses the
 * payload into a BigFileMessage. onThProcessMessage then maps the uuid to a path under the file
 * download directory and sets the status fields from whether that file already exists.
 * downloadFile fetches fileUrl into that same uuid-named path and reports progress, success or
 * error to a FileDownloadCallback, so a later onThProcessMessage finds the file.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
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
import java.io.IOException;

import okhttp3.Call;

/**
 * Module:   BigFileMessageBean
 * Function: 大文件消息
 */
public class BigFileMessageBean extends TUIMessageBean {

    private V2TIMFileElem fileElem;
    public BigFileMessage mTimMessage;
    private String dataPath;

    /**
     * Decodes the custom element's bytes with the platform default charset and parses them with
     * Gson; nothing is caught here, so a bad payload fails before the path and statuses are set.
     */
    @Override
    public void onProcessMessage(V2TIMMessage data) {
        String string = new String(data.getCustomElem().getData());
        Gson gson = new Gson();
        mTimMessage = gson.fromJson(string, BigFileMessage.class);
        onThProcessMessage(data);
    }

    @Override
    public String onGetDisplayString() {
        return getExtra();
    }

    public void onThProcessMessage(V2TIMMessage v2TIMMessage) {
        // Status 275 skips all path, status and extra setup, leaving them as they were.
        if (getStatus() == 275) {
            return;
        }

        // Built by plain concatenation, so the download directory has to end with a separator;
        // this is the same path downloadFile writes to.
        String dataPath = TUIConfig.getFileDownloadDir() + mTimMessage.uuid;

        File file = new File(dataPath);
        // A file already on disk sets download status 6 and, for the sender's own message, status
        // 2; otherwise download status is 5.
        if (file.exists()) {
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
        // The path is stored even when the file does not exist yet.
        setDataPath(dataPath);
        setExtra(TUIChatService.getAppContext().getString(R.string.file_extra));
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getUUID() {
        return mTimMessage != null ? mTimMessage.uuid : "";
    }

    public String getFileName() {
        return mTimMessage != null ? mTimMessage.fileName : "";
    }

    /**
     * Casts the long size to int, so sizes above Integer.MAX_VALUE do not keep their value.
     */
    public int getFileSize() {
        return mTimMessage != null ? (int) mTimMessage.size : 0;
    }


    public String getPath() {
        return mTimMessage != null ? mTimMessage.fileUrl : "";
    }

    /**
     * 下载文件
     */
    public void downloadFile(String filePath, FileDownloadCallback callback) {
        // Needs a parsed payload with a non-null fileUrl; a URL not starting with http, or a uuid
        // rejected by isInsideDir, returns without calling the callback.
        if (!mTimMessage.fileUrl.startsWith("http")) {
            return;
        }
        if (!isInsideDir(TUIConfig.getFileDownloadDir(), mTimMessage.uuid)) {
            return;
        }
        UrlParams.getNormalHttpUtils().url(mTimMessage.fileUrl)
                .build()
                .execute(new FileCallBack(TUIConfig.getFileDownloadDir(), mTimMessage.uuid) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Removes any partial file so a later onThProcessMessage does not treat it
                        // as present.
                        new File(TUIConfig.getFileDownloadDir(), mTimMessage.uuid).delete();
                        if (callback != null) {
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
                            // Progress is a fraction of total, so 0.25 of 4000 bytes reports 1000.
                            long curr = Math.round(progress * total);
                            callback.onProgress(curr, total);
                            LogUtils.d("FileCallBack", curr + " :: " + total);
                        }
                    }
                });
    }

    /**
     * Resolves dir and dir+name to canonical paths and accepts only a target strictly below dir:
     * with dir /data/files/, the name abc gives /data/files/abc and passes, while ../x resolves to
     * /data/x and fails. A null or empty name, or an IOException, returns false.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public interface FileDownloadCallback {
        void onError(int code, String desc);

        void onSuccess();

        void onProgress(long currentSize, long totalSize);
    }

    @Override
    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        return FileReplyQuoteBean.class;
    }
}
