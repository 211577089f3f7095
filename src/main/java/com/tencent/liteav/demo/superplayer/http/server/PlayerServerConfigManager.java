/*
 * Picks the API base URL that request hosts use: a remote JSON config, else a value cached in
 * SharedPreferences, else DEFAULT_BASE_URL. init loads the cache at once and then fetches the
 * remote config on a background thread. A successful fetch updates the in-memory URL, the
 * preference and a cache file. Until then, resolveBaseUrl returns the cached or default URL.
 */
package com.tencent.liteav.demo.superplayer.http.server;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 播放视频服务端统一 API 域名管理
 * 域名从腾讯云 COS 远程配置文件获取
 * 逻辑：启动时拉取缓存 / 后台异步刷新；未获取到远程 baseUrl 时使用 DEFAULT_BASE_URL
 */
public final class PlayerServerConfigManager {

    /** 远程配置与缓存均未命中时使用的默认 baseUrl */
    public static final String DEFAULT_BASE_URL = "https://api.example/";

    private static final String TAG = "PlayerServerConfig";

    private static final String CACHE_FILE_NAME = "PlayerServerConfig.json";
    private static final String COS_CONFIG_URL =
            "https://config.example/web/config/PlayerServerConfig.json";
    private static final String SP_KEY_CACHED_BASE_URL = "Player_Server_Config_Cached_Base_Url";

    /**
     * Set once, before the first fetch starts, so later init calls never start another background
     * fetch.
     */
    private static volatile boolean initialized = false;
    /**
     * Volatile because the fetch thread writes it while request threads read it; null or empty
     * means nothing has been loaded yet.
     */
    private static volatile String cosBaseUrl = null;

    private static OkHttpClient fetchClient;

    private PlayerServerConfigManager() {
    }

    /**
     * 初始化配置：先加载缓存（同步），再后台异步拉取 COS 最新配置
     */
    public static void init(Context context) {
        // A repeated init only fills an empty cosBaseUrl from preferences and never fetches again.
        if (initialized) {
            // 即便已初始化，也确保 cosBaseUrl 有缓存值
            loadCachedBaseUrlFromSp();
            return;
        }
        synchronized (PlayerServerConfigManager.class) {
            if (initialized) {
                loadCachedBaseUrlFromSp();
                return;
            }
            // The flag is set inside the lock, but the cache load and fetch run outside it, so the
            // first caller continues alone.
            initialized = true;
        }
        loadCachedBaseUrlFromSp();
        Context appCtx = context.getApplicationContext();
        // The application context is captured so the thread does not hold the caller's context;
        // init does not wait for the fetch.
        new Thread(() -> fetchConfigFromCos(appCtx, false), "PlayerServerConfigFetch").start();
    }

    /**
     * Returns null until the cache or a fetch has supplied a value, unlike resolveBaseUrl.
     */
    public static String getCosBaseUrl() {
        return cosBaseUrl;
    }

    /**
     * 解析最终使用的 baseUrl，优先级：
     * 1. COS 远程配置 baseUrl（含缓存）
     * 2. 为空时使用 DEFAULT_BASE_URL
     * 末尾保证以 "/" 结尾
     */
    public static String resolveBaseUrl() {
        return ensureTrailingSlash(resolveBaseUrlRaw());
    }

    /**
     * 同 resolveBaseUrl，但末尾不带 "/"
     */
    public static String resolveBaseUrlNoSlash() {
        return stripTrailingSlash(resolveBaseUrlRaw());
    }

    private static String resolveBaseUrlRaw() {
        if (!TextUtils.isEmpty(cosBaseUrl)) {
            return cosBaseUrl;
        }
        return DEFAULT_BASE_URL;
    }

    /**
     * 同步刷新 COS 配置，若成功更新返回 true
     */
    public static boolean refreshSync(Context context) {
        // Performs network I/O on the calling thread for up to the client timeouts, so it must not
        // run on the main thread.
        return fetchConfigFromCos(context.getApplicationContext(), true);
    }

    private static void loadCachedBaseUrlFromSp() {
        // A value already in memory, such as one from a finished fetch, is never replaced by the
        // older cached one.
        if (TextUtils.isEmpty(cosBaseUrl)) {
            String cached = SPUtils.getInstance().getString(SP_KEY_CACHED_BASE_URL);
            if (!TextUtils.isEmpty(cached)) {
                cosBaseUrl = ensureTrailingSlash(cached);
            }
        }
    }

    /**
     * 拉取远程配置
     */
    private static boolean fetchConfigFromCos(Context context, boolean force) {
        try {
            Request request = new Request.Builder().url(COS_CONFIG_URL).get().build();
            try (Response response = getFetchClient().newCall(request).execute()) {
                // Any non-2xx status returns false and leaves the current baseUrl unchanged.
                if (response == null || !response.isSuccessful()) {
                    LogUtils.wTag(TAG, "fetchConfig http fail code=" + (response == null ? -1 : response.code()));
                    return false;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return false;
                }
                String json = body.string();
                // The result depends on whether the body parsed into a usable baseUrl, not only on
                // the HTTP success.
                return applyConfig(context, json);
            }
        } catch (IOException e) {
            LogUtils.wTag(TAG, "fetchConfig io error: " + e.getMessage());
            return false;
        } catch (Exception e) {
            LogUtils.wTag(TAG, "fetchConfig error: " + e.getMessage());
            return false;
        }
    }

    private static boolean applyConfig(Context context, String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            PlayerServerConfig config = new Gson().fromJson(json, PlayerServerConfig.class);
            // Bad JSON throws and is caught below; a missing or empty baseUrl returns false. In
            // both cases the earlier URL is kept.
            if (config == null || TextUtils.isEmpty(config.baseUrl)) {
                return false;
            }
            String finalUrl = ensureTrailingSlash(config.baseUrl);
            cosBaseUrl = finalUrl;
            // Saved to preferences so the next launch's init can use it before any network call.
            SPUtils.getInstance().put(SP_KEY_CACHED_BASE_URL, finalUrl);
            // Overwrites the whole raw JSON file; a write failure does not change the true result.
            writeCacheFile(context, json);
            LogUtils.iTag(TAG, "applyConfig baseUrl=" + finalUrl);
            return true;
        } catch (Exception e) {
            LogUtils.wTag(TAG, "applyConfig parse error: " + e.getMessage());
            return false;
        }
    }

    private static void writeCacheFile(Context context, String json) {
        try {
            File dir = context.getCacheDir();
            if (dir == null) {
                return;
            }
            File file = new File(dir, CACHE_FILE_NAME);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Exception ignore) {
        }
    }

    private static String ensureTrailingSlash(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Adds at most one slash and only when none is there.
        return url.endsWith("/") ? url : url + "/";
    }

    private static String stripTrailingSlash(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static OkHttpClient getFetchClient() {
        if (fetchClient == null) {
            synchronized (PlayerServerConfigManager.class) {
                if (fetchClient == null) {
                    // Derived from the shared OkHttpUtils client so it keeps that client's setup,
                    // with 10-second connect and read timeouts added just for this fetch.
                    fetchClient = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return fetchClient;
    }

    /**
     * 远程配置 JSON 结构
     * {
     *   "baseUrl": "https://api.example/",
     *   "version": 1
     * }
     */
    private static final class PlayerServerConfig {
        /**
         * Filled by Gson from the "baseUrl" JSON key; the other config field is parsed but not
         * read.
         */
        String baseUrl;
        int version;
    }
}
