/*
 * Runs a whole upload on one new background thread. It downloads a StudentConfig JSON with OkHttp,
 * stamps it with the current user's ids, scans two sets of logs, fetches temporary COS credentials
 * from the app's server, and hands each file to ResumeHelper. The files are the ".clog" files
 * under the app's liteav log folder for the config's time range. They also include the ".log"
 * files of the last HXC_LOG_UPLOAD_RECENT_DAYS days from up to three HXC player folders,
 * deduplicated by path. Every callback is posted to the main looper, so UploadCallback methods run
 * on the UI thread.
 */
package com.selrivia.coral.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.hxcplayer.HXCPlayerControl;
import com.galdalor.common.UrlParams;
import com.galdalor.common.utils.MySessionCredentialProvider;
import com.galdalor.common.utils.ResumeHelper;
import com.selrivia.phone.tuicore.UserBean;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LogUploadManager {

    /**
     * Passed to findRecentHxcLogFiles, so 3 means today plus the two days before.
     */
    private static final int HXC_LOG_UPLOAD_RECENT_DAYS = 3;
    private static final String TAG = "LogUploadManager";
    private final Context context;
    private final String configUrl;
    private final String packageName;

    public interface UploadCallback {
        void onLogStart();
        void onLogProgress(String fileName, int progress);
        void onFileSuccess(String fileName);
        void onFileFailed(String fileName, String error);
        void onAllCompleted();
    }

    public LogUploadManager(Context context, String packageName, String configUrl) {
        this.context = context;
        this.packageName = packageName;
        this.configUrl = configUrl;
    }

    public void triggerUpload(final UploadCallback callback) {
        // Each call starts a fresh thread and returns immediately. A failed config or credential
        // step reports one onFileFailed and returns without onAllCompleted, and anything thrown is
        // reported under "System".
        new Thread(() -> {
            try {
                // 1. 下载配置文件
                StudentConfig config = downloadConfig();
                if (config == null) {
                    runOnUiThread(() -> callback.onFileFailed("Config", "Failed to load config"));
                    return;
                }
                // Overwrites any ids in the downloaded config with the logged-in user's values;
                // these fill the COS path placeholders below.
                config.setStudent_id(UserBean.getInstance().fansId);
                config.setOrg_id(UserBean.getInstance().org_id);



                // 2. 开始上传
                runOnUiThread(callback::onLogStart);

                StudentConfig.LogUploadConfig.TimeRange timeRange =
                        config.getLogUpload().getTimeRange();

                // The folder path is built from the external storage root and this app's package
                // name.
                List<File> logFiles = LogFileScanner.findLogFiles(
                        Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/files/log/liteav/",
                        timeRange
                );

                // 同时收集 HXC 播放器最近N天的 *.log 日志
                List<File> hxcLogFiles = collectHxcLogFiles();
                List<File> allLogFiles = new ArrayList<>();
                allLogFiles.addAll(logFiles);
                allLogFiles.addAll(hxcLogFiles);
                Log.i(TAG, "log upload scan result: tencent=" + logFiles.size() + ", hxc=" + hxcLogFiles.size());

                // Unlike the other early exits, an empty scan also calls onAllCompleted, so the
                // caller can close its progress UI. The message quotes the day count for "recent"
                // and the raw value otherwise.
                if (allLogFiles.isEmpty()) {
                    String daysDesc = "recent".equals(timeRange.getType())
                            ? ("最近" + timeRange.getValue() + "天")
                            : ("\u7279定日期(" + timeRange.getValue() + ")");
                    runOnUiThread(() -> {
                        callback.onFileFailed("Logs", "\u672a找到" + daysDesc + "的日志文件");
                        callback.onAllCompleted();
                    });
                    return;
                }

                // 3. 获取COS凭证
                QCloudCredentialProvider credentialProvider = fetchCosCredentials();
                if (credentialProvider == null) {
                    runOnUiThread(() -> callback.onFileFailed("Credentials", "Failed to get COS credentials"));
                    return;
                }

                // One helper serves every file. Its listener is replaced right before each upload
                // call, so progress and failure messages carry that file's name, while success
                // messages take the name from the result's access URL.
                ResumeHelper resume = new ResumeHelper(context,credentialProvider);

                // 4. 上传所有文件
                for (File logFile : allLogFiles) {
                    String fileName = logFile.getName();
                    // Template placeholders are filled and the file name appended;
                    // "logs/{org_id}/{student_id}/" with org "7", student "42" and file "a.log"
                    // gives "logs/7/42/a.log".
                    String cosPath = config.getLogUpload().getCosPath(
                            config.getOrgId(),
                            config.getStudentId()
                    ) + fileName;
                    resume.setCosResultListener(new ResumeHelper.CosResultListener() {
                        @Override
                        public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                            runOnUiThread(() -> callback.onFileSuccess(extractFileName(result.accessUrl)));
                        }

                        @Override
                        public void onProgress(long complete, long target) {
                            // Multiplies before dividing in long arithmetic so the fraction is not
                            // truncated to 0; 512 of 2048 bytes gives 25.
                            int progress = (int)(100*complete/target);
                            runOnUiThread(() -> callback.onLogProgress(fileName, progress));
                        }

                        @Override
                        public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException, String cosPath) {
                            // Prefers the client exception's message, then the service
                            // exception's, then the fixed text "Unknown error".
                            String errorMessage  = exception != null ? exception.getMessage() :  serviceException != null ? serviceException.getMessage() : "Unknown error";
                            runOnUiThread(() -> callback.onFileFailed(fileName, errorMessage));
                        }
                    });
                    resume.upload(
                            logFile.getAbsolutePath(),
                            cosPath,
                            null,
                            1024L * 1024L
                    );
                }

                // Posted once the loop over all files has returned.
                runOnUiThread(callback::onAllCompleted);

            } catch (Exception e) {
                runOnUiThread(() -> callback.onFileFailed("System", e.getMessage()));
            }
        }).start();
    }

    /**
     * Strips the scheme and host, then any query and fragment, and returns the last path segment.
     * A URL whose path is a/b/c.log, followed by a query and a fragment, yields "c.log". A null or
     * empty input gives "".
     */
    public String extractFileName(String accessUrl) {
        if (accessUrl == null || accessUrl.isEmpty()) {
            return "";
        }
        String withoutProtocolAndDomain = accessUrl.replaceFirst("^https?://[^/]+/", "");
        int queryIndex = withoutProtocolAndDomain.indexOf('?');
        if (queryIndex != -1) {
            withoutProtocolAndDomain = withoutProtocolAndDomain.substring(0, queryIndex);
        }
        int fragmentIndex = withoutProtocolAndDomain.indexOf('#');
        if (fragmentIndex != -1) {
            withoutProtocolAndDomain = withoutProtocolAndDomain.substring(0, fragmentIndex);
        }
        int lastSlash = withoutProtocolAndDomain.lastIndexOf('/');
        if (lastSlash == -1) {
            return withoutProtocolAndDomain;
        }
        return withoutProtocolAndDomain.substring(lastSlash + 1);
    }

    private List<File> collectHxcLogFiles() {
        // Insertion-ordered sets: folders are scanned external, internal, then the SDK folder, and
        // a repeated folder string is scanned once.
        Set<String> dirs = new LinkedHashSet<>();
        List<File> merged = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();

        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            dirs.add(new File(externalDir, "HXCPlayerLogs").getAbsolutePath());
        }

        File internalDir = context.getFilesDir();
        if (internalDir != null) {
            dirs.add(new File(internalDir, "HXCPlayerLogs").getAbsolutePath());
        }

        try {
            // Catching Throwable means even an Error from the player call only logs a warning, and
            // the other folders are still scanned.
            String sdkDir = HXCPlayerControl.getLogDirectory();
            if (sdkDir != null && sdkDir.trim().length() > 0) {
                dirs.add(sdkDir);
            }
        } catch (Throwable e) {
            Log.w(TAG, "get HXC log directory failed: " + e.getMessage());
        }

        for (String dir : dirs) {
            List<File> hxcFiles = LogFileScanner.findRecentHxcLogFiles(dir, HXC_LOG_UPLOAD_RECENT_DAYS);
            Log.i(TAG, "scan HXC logs: dir=" + dir + ", recentDays=" + HXC_LOG_UPLOAD_RECENT_DAYS + ", count=" + hxcFiles.size());
            for (File file : hxcFiles) {
                String key = safeFileKey(file);
                // Keys are canonical paths, so a file reached through two folder strings is added
                // once, at its first position.
                if (seen.add(key)) {
                    merged.add(file);
                }
            }
        }
        return merged;
    }

    /**
     * Canonical form resolves "." and ".." segments and links; if that throws, the absolute path
     * is used instead.
     */
    private String safeFileKey(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception ignored) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Returns null on a non-2xx reply, a network failure or unparsable JSON. Gson fills
     * StudentConfig's snake_case fields straight from matching JSON keys.
     */
    private StudentConfig downloadConfig() {
        try {
            OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
            Request request = new Request.Builder().url(configUrl).build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String json = response.body().string();
                Gson gson = new Gson();
                return gson.fromJson(json, StudentConfig.class);
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "Config download failed", e);
        }
        return null;
    }

    private QCloudCredentialProvider fetchCosCredentials() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("token",  UserBean.getInstance().token);
            // Sends the user's token to getCosSign. The reply must hold data.credentials with
            // tmpSecretId, tmpSecretKey and sessionToken, plus data.expiredTime and
            // data.startTime; any missing key throws JSONException and yields null.
            Response response = ((GetBuilder) UrlParams.getNormalHttpUtils().
                    url(UrlParams.BaseUrl+"common/index/getCosSign")).
                    params(params).build().execute();
            if (response!=null&&response.isSuccessful()) {
                JSONObject responseObj = new JSONObject(response.body().string());
                JSONObject dataObj = responseObj.getJSONObject("data");
                JSONObject credentialsObj = dataObj.getJSONObject("credentials");
                return new MySessionCredentialProvider(
                        credentialsObj.getString("tmpSecretId"),
                        credentialsObj.getString("tmpSecretKey"),
                        credentialsObj.getString("sessionToken"),
                        dataObj.getLong("expiredTime"),
                        dataObj.getLong("startTime")
                );
            }
            if (response!=null) {
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "COS credentials fetch failed", e);
        }
        return null;
    }

    /**
     * Always posts rather than running inline, even when already on the main thread, so callbacks
     * keep their submission order.
     */
    private void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
