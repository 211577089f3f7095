/*
 * Wraps a custom IM message whose JSON payload describes a video and its cover image.
 * onProcessMessage parses the payload into a BigVideoMessage. onThProcessMessage then derives the
 * local video URI and the cover size, and, when the cover is already cached, its local path.
 * downloadSnapshot and downloadVideo fetch the cover and the video into uuid-named files under
 * their download directories, skipping files already there; only the video download reports to its
 * callback. getVideoUrl asks a V2TIMVideoElem supplied through setVideoElem.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selrivia.phone.tuicore.TUIConfig;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.TUIChatService;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TUIReplyQuoteBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.VideoReplyQuoteBean;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.imsdk.v2.V2TIMVideoElem;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Module:   BigVideoMessageBean
 * <p>
 * Function: 大文件视频消息
 */
public class BigVideoMessageBean extends TUIMessageBean {

    private String dataUri;
    private String dataPath;
    private int imgWidth;
    private int imgHeight;
    private V2TIMVideoElem videoElem;
    public BigVideoMessage mTimMessage;

    @Override
    public void onProcessMessage(V2TIMMessage data) {
        // Any exception during parsing or onThProcessMessage is printed and swallowed, so fields
        // set before the failure stay and extra may remain unset.
        try {
            String string = new String(data.getCustomElem().getData());
            Gson gson = new Gson();
            mTimMessage = gson.fromJson(string, BigVideoMessage.class);
            onThProcessMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getMessageTime() {
        return super.getMessageTime();
    }

    @Override
    public String onGetDisplayString() {
        return getExtra();
    }

    public void onThProcessMessage(V2TIMMessage v2TIMMessage) {
        // The URI is the download directory concatenated with the video uuid, set whether or not
        // the file exists.
        setDataUri(Uri.parse(TUIConfig.getVideoDownloadDir() + getVideoUUID()));
        // Unboxing the snapshot's Integer height and width throws when the snapshot or either
        // value is missing; onProcessMessage catches that.
        imgHeight = mTimMessage.snapshot.height;
        imgWidth = mTimMessage.snapshot.width;
        String cache_img = TUIConfig.getImageDownloadDir() + getSnapshotUUID();

        File file = new File(cache_img);
        // dataPath is assigned only when the cached cover exists; otherwise it keeps its previous
        // value.
        if (file.exists()) {
            dataPath = cache_img;
        }

        setExtra(TUIChatService.getAppContext().getString(R.string.video_extra));

    }

    public Uri getDataUriObj() {
        // An empty or unset URI string yields null instead of an empty Uri.
        return !TextUtils.isEmpty(dataUri) ? Uri.parse(dataUri) : null;
    }

    public void setDataUri(Uri dataUri) {
        // A null argument leaves the stored URI unchanged.
        if (dataUri != null) {
            this.dataUri = dataUri.toString();
        }
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setVideoElem(V2TIMVideoElem videoElem) {
        this.videoElem = videoElem;
    }

    public String getSnapshotUUID() {
        return mTimMessage != null ? mTimMessage.snapshot.uuid : "";
    }

    public String getVideoUUID() {
        return mTimMessage != null ? mTimMessage.uuid : "";
    }

    public int getDuration() {
        // Keeps the whole part before a dot: "12.7" finds the dot at index 2 and gives 12, while
        // "30" has no dot and parses to 30. A null or non-numeric duration throws.
        if (mTimMessage != null) {
            int index = mTimMessage.duration.indexOf(".");
            return index > 0 ?
                    Integer.parseInt(mTimMessage.duration.substring(0, index))
                    : Integer.parseInt(mTimMessage.duration);
        }
        return 0;
    }

    public int getVideoSize() {
        return mTimMessage != null ? (int) mTimMessage.size : 0;
    }

    public void getVideoUrl(V2TIMValueCallback<String> callback) {
        // Answers only through the callback: a null callback does nothing, and with no element set
        // through setVideoElem it reports error 6017.
        if (callback == null) {
            return;
        }
        if (videoElem == null) {
            callback.onError(6017, "elem is null");
            return;
        }
        videoElem.getVideoUrl(callback);
    }

    /**
     * Checks, in order, that the snapshot uuid stays inside the image directory, that no cached
     * file exists, and that the URL starts with http; any failed check returns quietly. A
     * successful download does not set dataPath; the next onThProcessMessage picks up the cached
     * file.
     */
    public void downloadSnapshot(String filePath, VideoDownloadCallback callback) {
        String snapshotPath = mTimMessage.snapshot.imageUrl;
        //避免重复下载
        String thumbKeyPath = TUIConfig.getImageDownloadDir() + getSnapshotUUID();
        if (!isInsideDir(TUIConfig.getImageDownloadDir(), getSnapshotUUID())) {
            return;
        }
        if (new File(thumbKeyPath).exists()) {
            //已下载过图片
            return;
        }
        if (!snapshotPath.startsWith("http")) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // A current-millis time parameter makes each request URL differ.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        OkHttpUtils.get().url(snapshotPath)
                .params(params)
                .build()
                .execute(new FileCallBack(TUIConfig.getImageDownloadDir(), getSnapshotUUID()) {
                    @Override
                    public void inProgress(float progress, long total, int id) {

                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Deletes any partial cover so the exists check above does not later skip
                        // a broken file.
                        File file = new File(thumbKeyPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {

                    }
                });
    }

    /**
     * Runs the same checks as downloadSnapshot against the video directory; when the video is
     * already cached it returns without calling the callback.
     */
    public void downloadVideo(String filePath, VideoDownloadCallback callback) {
        String videoUrl = mTimMessage.fileUrl;
        String thumbKeyPath = TUIConfig.getVideoDownloadDir() + getVideoUUID();
        if (!isInsideDir(TUIConfig.getVideoDownloadDir(), getVideoUUID())) {
            return;
        }
        if (new File(thumbKeyPath).exists()) {
            //已下载过视频
            return;
        }
        if (!videoUrl.startsWith("http")) {
            return;
        }
        Map<String, String> params1 = new HashMap<>();
        params1.put("time", String.valueOf(System.currentTimeMillis()));
        OkHttpUtils.get()
                .url(videoUrl)
                .params(params1)
                .build()
                .execute(new FileCallBack(TUIConfig.getVideoDownloadDir(), getVideoUUID()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        File file = new File(thumbKeyPath);
                        if (file.exists()) {
                            file.delete();
                        }

                        if (callback != null) {
                            callback.onError(id, e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        if (callback != null) {
                            // Converts the fraction to bytes, so 0.5 of 2,000,000 gives 1,000,000,
                            // and passes the video uuid along.
                            long curr = Math.round(progress * total);
                            callback.onProgress(curr, total, mTimMessage.uuid);
                        }
                    }
                });
    }

    /**
     * Same canonical-path containment test as in BigFileMessageBean: a null or empty name, a name
     * escaping the directory such as ../x, or a resolution error returns false.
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

    public interface VideoDownloadCallback {
        void onError(int code, String desc);

        void onSuccess();

        void onProgress(long currentSize, long totalSize, String uuid);
    }

    @Override
    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        return VideoReplyQuoteBean.class;
    }
}
