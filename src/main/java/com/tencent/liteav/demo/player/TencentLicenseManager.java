/*
 * Picks one host from a fixed list of licence hosts, swaps it into the configured licence URL and
 * passes that URL with the key to TXLiveBase.setLicence. The host index, the last success flag and
 * the last onLicenceLoaded result, reason, URL and time all live in SPUtils' default
 * SharedPreferences, so every method shares this state and it survives restarts. configure must
 * run before initLicence or checkAndTryFallback, because both return early while the key is empty.
 * A failure recorded before initLicence, or found by checkAndTryFallback, moves the index one host
 * forward, wrapping after the last one.
 */
package com.tencent.liteav.demo.player;

import android.app.Application;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveBaseListener;

import java.util.Arrays;

/**
 * 腾讯云播放器 Licence 管理器
 *
 * Licence 加载策略：
 * 1. initLicence 时若上次加载失败，先切换到下一个备用域名再加载
 * 2. 加载结果通过 TXLiveBaseListener.onLicenceLoaded 回调，并写入 SP
 * 3. checkAndTryFallback 检测成功 → 继续用当前域名，不切换
 * 4. checkAndTryFallback 检测失败 → 切换到下一个备用域名并重新加载（每次调用最多切 1 次）
 */
public class TencentLicenseManager {

    private static final String TAG = "TencentLicenseManager";

    // 三个备用域名（按优先级排列）
    private static final String[] LICENCE_HOSTS = {
            "license.vodplayvideo.com",
            "license.vodplayvideo.net",
            "license.vod2.myqcloud.com"
    };

    // SharedPreferences Key
    private static final String SP_KEY_CURRENT_LICENCE_INDEX = "current_licence_index";
    /**
     * Written by onLicenceLoaded, by checkLicenceStatus and by the catch in doSetLicence.
     * initLicence reads it to decide whether to move to another host.
     */
    private static final String SP_KEY_LICENCE_LOAD_SUCCESS  = "licence_load_success";
    private static final String SP_KEY_LAST_CHECK_TIME       = "last_licence_check_time";

    /**
     * These four keys hold the latest onLicenceLoaded values; a time of 0 means no callback has
     * arrived since clearCallbackCache.
     */
    private static final String SP_KEY_LAST_CALLBACK_TIME    = "last_licence_callback_time";
    private static final String SP_KEY_LAST_CALLBACK_RESULT  = "last_licence_result";
    private static final String SP_KEY_LAST_CALLBACK_REASON  = "last_licence_reason";
    private static final String SP_KEY_LAST_CALLBACK_URL     = "last_licence_url";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TencentLicenseManager instance;
    private final Application context;

    // 默认 URL（由外部 configure() 覆盖）
    private static final String DEFAULT_LICENCE_URL =
            "https://license.vodplayvideo.com/license/v2/YOUR_LICENCE_APPID/v_cube.license";

    /**
     * buildUrl replaces the known host inside this URL to make each host's variant.
     */
    private String configuredLicenceUrl = DEFAULT_LICENCE_URL;
    /**
     * While empty, initLicence and checkAndTryFallback return without loading.
     */
    private String configuredLicenceKey = "";
    private String configuredTcicKey    = "";

    private TencentLicenseManager(Application context) {
        this.context = context;
    }

    /**
     * The first caller's Application is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static TencentLicenseManager getInstance(Application context) {
        if (instance == null) {
            synchronized (TencentLicenseManager.class) {
                if (instance == null) {
                    instance = new TencentLicenseManager(context);
                }
            }
        }
        return instance;
    }

    // =========================================================
    // 配置注入
    // =========================================================

    /**
     * 注入 Licence URL、Licence Key 与 TCIC Key
     */
    public void configure(String licenceUrl, String licenceKey, String tcicKey) {
        // A null or empty URL keeps the previous value, while null keys become "" and so count as
        // missing.
        if (!TextUtils.isEmpty(licenceUrl)) {
            this.configuredLicenceUrl = licenceUrl;
        }
        this.configuredLicenceKey = licenceKey != null ? licenceKey : "";
        this.configuredTcicKey    = tcicKey    != null ? tcicKey    : "";
        // Logs only whether a key is present, not the key itself.
        LogUtils.d(TAG, "configure: url=" + configuredLicenceUrl
                + ", keyValid=" + !TextUtils.isEmpty(configuredLicenceKey));
    }

    // =========================================================
    // 初始化
    // =========================================================

    /**
     * 初始化 Licence
     *
     * setLicence 为异步操作，真实鉴权结果通过 TXLiveBaseListener.onLicenceLoaded 回调。
     *
     * 调用流程：
     * 1. 读取上次保存的域名 index 和上次加载状态
     * 2. 若上次成功 → 沿用当前域名，直接加载；
     * 3. 若上次失败 → 切换到下一个备用域名并保存 index，再加载
     * 4. 注册回调，回调中更新 SP 状态
     */
    public void initLicence() {
        LogUtils.d(TAG, "=== initLicence 开始 ===");

        if (!isKeyValid()) {
            LogUtils.e(TAG, "initLicence 跳过：licenceKey 为空");
            return;
        }

        // Defaults to true when nothing is stored, so on a first launch the stored index (0) is
        // kept.
        boolean lastSuccess = getLastLoadSuccess();
        // Already range-checked, so the array lookup just below cannot go out of bounds.
        int index = getCurrentLicenceIndex();

        LogUtils.d(TAG, "上次状态=" + (lastSuccess ? "成功" : "失败")
                + ", 当前域名index=" + index + " (" + LICENCE_HOSTS[index] + ")");

        // Example: stored index 2 with a failed last load gives nextIndex 0, which is saved before
        // building the URL.
        if (!lastSuccess) {
            // 上次失败，切换到下一个备用域名
            index = nextIndex(index);
            saveCurrentIndex(index);
            LogUtils.d(TAG, "域名切换 → index=" + index + " (" + LICENCE_HOSTS[index] + ")");
        }

        // 清除旧回调缓存
        clearCallbackCache();

        // The callback cache is cleared first, so until the new callback arrives
        // checkLicenceStatus falls back to getLicenceInfo rather than reading the previous result.
        String url = buildUrl(index);
        doSetLicence(url);
    }

    // =========================================================
    // 重新鉴权策略
    // =========================================================

    /**
     * 检查 Licence 是否有效，如无效切换备用服务器并重新注册
     *
     * 策略：每次调用检测失败时切换到下一个备用域名（仅切 1 次）并重新加载。
     *
     * @param forceRecheck true=忽略回调结果，以 getLicenceInfo 判断
     * @return true=当前Licence有效（无需处理）
     *         false=Licence无效（已切换域名，调用方需重试播放）
     */
    public boolean checkAndTryFallback(boolean forceRecheck) {
        if (!isKeyValid()) {
            LogUtils.e(TAG, "checkAndTryFallback 跳过：licenceKey 为空");
            return false;
        }

        // Also persists the outcome, so a false here makes the next initLicence move to another
        // host as well.
        boolean valid = checkLicenceStatus(forceRecheck);

        if (valid) {
            LogUtils.d(TAG, "Licence 正常，无需切换，url=" + getCurrentLicenceURL());
            return true;
        }

        // 鉴权失败：切换到下一个备用域名
        LogUtils.w(TAG, "Licence 失败，切换备用域名（本次仅切 1 次）");
        // Example: index 1 becomes 2; a second failing call would move it to 0. Only one step is
        // taken per call.
        int next = nextIndex(getCurrentLicenceIndex());
        saveCurrentIndex(next);

        clearCallbackCache();
        doSetLicence(buildUrl(next));
        // Returns false although a reload has started; its result arrives later through
        // onLicenceLoaded.
        return false;
    }

    /**
     * 检查当前 Licence 是否可用
     *
     * 优先读取 TXLiveBaseListener 回调结果。没有回调则降级用 getLicenceInfo。
     */
    public boolean checkLicenceStatus(boolean forceRecheck) {
        String licenceInfo = safeGetLicenceInfo();
        // Treated as valid only when the info is non-empty and contains no "null" substring; the
        // "" from a failed lookup counts as invalid.
        boolean infoValid = !TextUtils.isEmpty(licenceInfo) && !licenceInfo.contains("null");

        long callbackTime   = SPUtils.getInstance().getLong(SP_KEY_LAST_CALLBACK_TIME, 0);
        int  callbackResult = SPUtils.getInstance().getInt(SP_KEY_LAST_CALLBACK_RESULT, -9999);
        String callbackUrl    = SPUtils.getInstance().getString(SP_KEY_LAST_CALLBACK_URL, "");
        String callbackReason = SPUtils.getInstance().getString(SP_KEY_LAST_CALLBACK_REASON, "");

        boolean result;

        // Example: with forceRecheck false, a stored time greater than 0 and a result of 0, the
        // outcome is true. A time of 0, set after a clear and before the callback, uses infoValid
        // instead.
        if (forceRecheck || callbackTime <= 0) {
            result = infoValid;
        } else {
            result = (callbackResult == 0);
        }

        LogUtils.d(TAG, "checkLicenceStatus: result=" + (result ? "成功" : "失败")
                + ", infoSuccess=" + infoValid
                + ", callbackResult=" + callbackResult
                + ", callbackUrl=" + callbackUrl
                + ", callbackReason=" + callbackReason);

        // Every check overwrites the success flag that initLicence reads next time.
        saveLastLoadSuccess(result);
        saveLastCheckTime(System.currentTimeMillis());
        return result;
    }

    /**
     * 获取当前正在使用的 Licence URL
     */
    public String getCurrentLicenceURL() {
        return buildUrl(getCurrentLicenceIndex());
    }

    // =========================================================
    // 内部工具
    // =========================================================

    private void doSetLicence(String url) {
        LogUtils.d(TAG, "doSetLicence: url=" + url);
        try {
            // 注册回调：真实鉴权结果通过此处返回
            TXLiveBase.setListener(new TXLiveBaseListener() {
                @Override
                public void onLicenceLoaded(int result, String reason) {
                    // setListener installs this listener each time, and it captures the url it was
                    // built for, so a stored URL names the request that answered.
                    boolean success = (result == 0);
                    SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_RESULT, result);
                    SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_REASON, reason != null ? reason : "");
                    SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_URL, url);
                    SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_TIME, System.currentTimeMillis());
                    SPUtils.getInstance().put(SP_KEY_LICENCE_LOAD_SUCCESS, success);
                    if (success) {
                        LogUtils.d(TAG, "onLicenceLoaded ✓ success, url=" + url);
                    } else {
                        LogUtils.e(TAG, "onLicenceLoaded ✗ failed, url=" + url
                                + ", result=" + result + ", reason=" + reason);
                    }
                }
            });
            // Returns before the network check finishes; the getLicenceInfo value logged below is
            // whatever the SDK holds right now.
            TXLiveBase.getInstance().setLicence(context, url, configuredLicenceKey);
            LogUtils.d(TAG, "setLicence 已发起（异步网络验证），getLicenceInfo(同步当前值)=" + safeGetLicenceInfo());
        } catch (Exception e) {
            // A thrown exception is recorded as a failed load, so the next initLicence will switch
            // host.
            LogUtils.e(TAG, "doSetLicence 异常: " + e.getMessage());
            saveLastLoadSuccess(false);
        }
    }

    /** 将当前配置 URL 替换为指定域名版本 */
    private String buildUrl(int index) {
        // Example: with a configured URL that contains the first host and index 1, that host text
        // is replaced by the second host. The first host found in list order wins.
        String targetHost = LICENCE_HOSTS[index];
        if (TextUtils.isEmpty(configuredLicenceUrl)) {
            return DEFAULT_LICENCE_URL.replace(LICENCE_HOSTS[0], targetHost);
        }
        for (String host : Arrays.asList(LICENCE_HOSTS)) {
            if (configuredLicenceUrl.contains(host)) {
                return configuredLicenceUrl.replace(host, targetHost);
            }
        }
        // With no known host in the URL, every index yields the same URL, so switching hosts
        // leaves the request unchanged.
        LogUtils.w(TAG, "buildUrl: 配置URL不含已知host，原样使用 " + configuredLicenceUrl);
        return configuredLicenceUrl;
    }

    private int nextIndex(int current) {
        // Wraps round: with three hosts, 2 gives 0.
        return (current + 1) % LICENCE_HOSTS.length;
    }

    private boolean isKeyValid() {
        return !TextUtils.isEmpty(configuredLicenceKey);
    }

    private String safeGetLicenceInfo() {
        try {
            // Any exception becomes "", which checkLicenceStatus reads as invalid.
            return TXLiveBase.getInstance().getLicenceInfo(context);
        } catch (Exception e) {
            return "";
        }
    }

    private void clearCallbackCache() {
        SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_TIME, 0L);
        // -9999 matches the default used when this key is read, so a cleared result never equals 0
        // (success).
        SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_RESULT, -9999);
        SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_REASON, "");
        SPUtils.getInstance().put(SP_KEY_LAST_CALLBACK_URL, "");
    }

    // =========================================================
    // 持久化工具
    // =========================================================

    private int getCurrentLicenceIndex() {
        int index = SPUtils.getInstance().getInt(SP_KEY_CURRENT_LICENCE_INDEX, 0);
        // A stored value outside 0 to length-1 is reset to 0 and saved, so callers can always
        // index LICENCE_HOSTS safely.
        if (index < 0 || index >= LICENCE_HOSTS.length) {
            saveCurrentIndex(0);
            return 0;
        }
        return index;
    }

    private void saveCurrentIndex(int index) {
        SPUtils.getInstance().put(SP_KEY_CURRENT_LICENCE_INDEX, index);
    }

    private boolean getLastLoadSuccess() {
        // Defaults to true, so with no stored flag initLicence does not switch host.
        return SPUtils.getInstance().getBoolean(SP_KEY_LICENCE_LOAD_SUCCESS, true);
    }

    private void saveLastLoadSuccess(boolean success) {
        SPUtils.getInstance().put(SP_KEY_LICENCE_LOAD_SUCCESS, success);
    }

    private void saveLastCheckTime(long time) {
        SPUtils.getInstance().put(SP_KEY_LAST_CHECK_TIME, time);
    }

    /**
     * 打印当前 Licence 状态日志（调试用）
     */
    public void printStatus() {
        // Apart from the possible index reset inside getCurrentLicenceIndex, only reads state and
        // logs it.
        int index = getCurrentLicenceIndex();
        boolean lastSuccess = getLastLoadSuccess();
        long callbackTime   = SPUtils.getInstance().getLong(SP_KEY_LAST_CALLBACK_TIME, 0);
        int  callbackResult = SPUtils.getInstance().getInt(SP_KEY_LAST_CALLBACK_RESULT, -9999);
        String callbackUrl    = SPUtils.getInstance().getString(SP_KEY_LAST_CALLBACK_URL, "");
        String callbackReason = SPUtils.getInstance().getString(SP_KEY_LAST_CALLBACK_REASON, "");
        String licenceInfo  = safeGetLicenceInfo();

        LogUtils.d(TAG, "========== Licence Status ==========");
        LogUtils.d(TAG, "当前域名index    : " + index + " → " + LICENCE_HOSTS[index]);
        LogUtils.d(TAG, "当前使用URL      : " + buildUrl(index));
        LogUtils.d(TAG, "上次落盘状态     : " + (lastSuccess ? "成功" : "失败"));
        LogUtils.d(TAG, "回调result       : " + callbackResult);
        LogUtils.d(TAG, "回调reason       : " + callbackReason);
        LogUtils.d(TAG, "回调URL          : " + callbackUrl);
        // A time of 0, the cleared or default value, is shown as not yet received.
        LogUtils.d(TAG, "回调时间         : " + (callbackTime > 0 ? callbackTime : "尚未收到"));
        LogUtils.d(TAG, "getLicenceInfo   : " + licenceInfo);
        LogUtils.d(TAG, "key是否有效      : " + isKeyValid());
        LogUtils.d(TAG, "====================================");
    }

    /**
     * 重置所有 Licence 状态（测试用）
     */
    public void resetForTest() {
        // Setting success to true makes the next initLicence load the first host without moving
        // forward.
        saveCurrentIndex(0);
        saveLastLoadSuccess(true);
        saveLastCheckTime(0);
        clearCallbackCache();
        LogUtils.d(TAG, "resetForTest: 所有 Licence 状态已重置");
    }
}
