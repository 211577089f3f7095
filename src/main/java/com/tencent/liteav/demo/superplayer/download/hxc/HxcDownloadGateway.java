/*
 * Routes download commands and queries between an SDK reached only through reflection and the
 * in-app legacy HxcDownloadManager, and merges what both report into one list of HxcDownloadInfo.
 * init stores the application context and user, initialises the legacy manager, and then calls the
 * SDK's init reflectively when its classes resolve. Start, pause, resume and delete send a key to
 * legacy when the legacy manager already holds it or the SDK classes are missing. Otherwise they
 * invoke the SDK by method name, repeat the call on the linked child key, and fall back to legacy
 * on any Throwable. Queries convert SDK objects, overlay per-key live-progress snapshots kept for
 * 12 s, merge them with the legacy list by identity key, and fold "_child" records into their
 * parents with averaged progress and an aggregated status. All state is static and shared: the
 * one-time SDK probe, the cached listener, the parent/child relation store, the saved-request
 * store and the snapshot map.
 */
package com.tencent.liteav.demo.superplayer.download.hxc;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载能力网关：
 * - 默认走 SDK；
 * - SDK 不可用或调用失败时回退 legacy；
 * - 对上层（adapter/activity）保持旧调用方式。
 */
public final class HxcDownloadGateway {

    private static final String TAG = "HxcDownloadGateway";
    private static final String DOWN_TAG = "down_hxc_gateway";
    // 路由诊断日志前缀：仅输出 fallback 事件。
    private static final String ROUTE_DIAG_TAG = "down_hxc_route_diag";
    // 同一个 downloadKey 的转换结果日志节流间隔。
    private static final long CONVERT_PROGRESS_LOG_INTERVAL_MS = 1_000L;
    // 三屏状态纠偏日志节流间隔。
    private static final long THREE_SCREEN_STATUS_FIX_LOG_INTERVAL_MS = 5_000L;
    // live progress 快照有效期。
    private static final long LIVE_PROGRESS_TTL_MS = 12_000L;

    /**
     * Fully qualified SDK class names resolved with Class.forName. ensureSdkChecked probes the
     * manager, config, request, info and status classes; the listener and secure-credential
     * classes are resolved only where they are used, so a missing one shows up as a caught
     * reflective failure in that call.
     */
    private static final String SDK_MANAGER = "com.hxcplayer.download.HXCDownloadManager";
    private static final String SDK_LISTENER = "com.hxcplayer.download.HXCDownloadListener";
    private static final String SDK_CONFIG = "com.hxcplayer.download.HXCDownloadConfig";
    private static final String SDK_REQUEST = "com.hxcplayer.download.HXCDownloadRequest";
    private static final String SDK_SECURE_CREDENTIAL = "com.hxcplayer.download.HXCSecureCredential";
    private static final String SDK_STATUS = "com.hxcplayer.download.HXCDownloadStatus";
    private static final String SDK_INFO = "com.hxcplayer.download.HXCDownloadInfo";

    /**
     * Passed as the String argument of the SDK config constructor in buildSdkDefaultConfig;
     * nothing else in this class reads it.
     */
    private static final String DEFAULT_SIGN_SERVER = "https://console-api.example/third_party/verify/sign";

    /**
     * Set by init and cleared by clearUser. ensureLegacyInitialized compares it with legacyUserId
     * to decide whether the legacy manager needs a new init for a different user.
     */
    private static volatile String currentUserId = null;

    private static volatile Context appContext;
    /**
     * Gates the d, i and w methods of the nested Log class. init sets it only when the app's
     * ApplicationInfo carries FLAG_DEBUGGABLE, so those log lines print in debuggable builds only.
     */
    private static volatile boolean sVerboseLog = false;

    /**
     * The listener last given to setListener. It is handed to the legacy manager again after each
     * init path and after every legacy re-init, so a user switch keeps delivering to the same
     * object.
     */
    private static HxcDownloadListener cachedListener;
    /**
     * The dynamic proxy registered with the SDK manager. setListener replaces it, and a null
     * listener or clearUser drops it.
     */
    private static Object sdkListenerProxy;

    /**
     * One-time SDK probe result. ensureSdkChecked sets sdkChecked to true on its first run and
     * nothing in this class sets it back, so the answer in sdkAvailable holds for the rest of the
     * process.
     */
    private static volatile boolean sdkChecked;
    private static volatile boolean sdkAvailable;
    /**
     * legacyInitialized and legacyUserId record whether, and for which user,
     * HxcDownloadManager.init was last called by ensureLegacyInitialized.
     */
    private static volatile boolean legacyInitialized;
    private static String legacyUserId;
    /**
     * True after this class ran the SDK init or read the SDK manager's own static inited flag as
     * true. clearUser resets it, so the next init consults the SDK flag again.
     */
    private static volatile boolean sdkManagerInited;
    // 父子下载键关联缓存。
    private static final HxcDownloadRelationStore relationStore = new HxcDownloadRelationStore();
    /**
     * Keeps the original request under its buildSdkDownloadKey value. resumeSdkTask uses it to
     * restart a task whose resolved URL the SDK no longer reports, and every delete path removes
     * the parent and child entries.
     */
    private static final HxcSdkRequestStore sdkRequestStore = new HxcSdkRequestStore();
    // 同 key 纠偏日志节流缓存（内存态）。
    private static final ConcurrentHashMap<String, Long> threeScreenFixLogTs = new ConcurrentHashMap<>();
    // 同 key 的“过早完成”告警只输出一次。
    private static final ConcurrentHashMap<String, Boolean> threeScreenEarlyFinishWarned = new ConcurrentHashMap<>();
    /**
     * Last known progress per download key, written by the SDK listener proxy and read by
     * applyLiveProgress during every SDK conversion. An entry is only honoured while it is younger
     * than LIVE_PROGRESS_TTL_MS (12 s); pauses mark entries as not running.
     */
    private static final ConcurrentHashMap<String, LiveProgressSnapshot> liveProgressSnapshots = new ConcurrentHashMap<>();
    // 仅用于控制“转换结果日志”频率，不参与任何业务状态判断。
    private static final ConcurrentHashMap<String, Long> convertProgressLogTs = new ConcurrentHashMap<>();

    /**
     * Only static members exist; no instances are created.
     */
    private HxcDownloadGateway() {
    }

    /**
     * Resets user-scoped state: the user ID, the SDK-inited cache, the listener and its proxy, and
     * all live snapshots. The SDK probe result, the legacy init record and both persistent stores
     * stay as they are. The next init re-initialises the stores for the new user and re-checks
     * whether the SDK manager needs init.
     */
    public static void clearUser() {
        currentUserId = null;
        sdkManagerInited = false;
        cachedListener = null;
        sdkListenerProxy = null;
        liveProgressSnapshots.clear();
    }

    /**
     * Order matters: the context and user are stored first because ensureLegacyInitialized does
     * nothing without appContext, and the stores are initialised before any routing reads them.
     * The SDK init gets the caller's context rather than the application context. The two
     * android.util.Log.i calls bypass the nested Log class, so they print in every build.
     */
    public static void init(Context context, String userId) {
        appContext = context == null ? null : context.getApplicationContext();
        sVerboseLog = appContext != null && (appContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // A switch is only detected when a user was already set. First init with "u1" gives false;
        // a later init with "u2" gives true and forces SDK init again; re-init with "u1" gives
        // false and can take the skip branch.
        final boolean userChanged = !TextUtils.isEmpty(currentUserId) && !TextUtils.equals(currentUserId, userId);
        currentUserId = userId;
        relationStore.init(appContext, userId);
        sdkRequestStore.init(appContext);

        ensureLegacyInitialized();
        if (ensureSdkChecked()) {
            try {
                // 同账号重复 init 直接跳过。
                if (!userChanged && isSdkManagerInited()) {
                    android.util.Log.i(TAG, "down_hxc_gateway_init_skip already_inited userId=" + userId);
                    // Only the legacy manager gets the cached listener on this path; the SDK proxy
                    // is registered by setListener, not by init.
                    if (cachedListener != null) {
                        HxcDownloadManager.getInstance().setListener(cachedListener);
                    }
                    return;
                }
                Object manager = sdkManager();
                Object config = buildSdkDefaultConfig();
                // The method is looked up with the config's exact runtime class, so the SDK's init
                // must declare that class (not a supertype) as its second parameter.
                Method init = manager.getClass().getMethod("init", Context.class, config.getClass());
                init.invoke(manager, context, config);
                sdkManagerInited = true;
                android.util.Log.i(TAG, "down_hxc_gateway_init_sdk userId=" + userId + ", userChanged=" + userChanged);
                if (cachedListener != null) {
                    HxcDownloadManager.getInstance().setListener(cachedListener);
                }
                return;
            } catch (Throwable e) {
                // sdkManagerInited stays false here, so the next init tries the SDK init again
                // before falling through to the legacy-only log line.
                w("init sdk failed, fallback legacy: " + e.getMessage());
            }
        }
        d("init with legacy download manager");
    }

    /**
     * Returns the cached true without reflection. Otherwise it reads the SDK manager's private
     * static boolean "inited" and caches it. Any reflective failure (missing class, missing or
     * non-static field, wrong type) counts as not inited, which makes init run the SDK init.
     */
    private static boolean isSdkManagerInited() {
        if (sdkManagerInited) {
            return true;
        }
        try {
            Class<?> clazz = Class.forName(SDK_MANAGER);
            Field field = clazz.getDeclaredField("inited");
            field.setAccessible(true);
            sdkManagerInited = field.getBoolean(null);
            return sdkManagerInited;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The raw listener always goes to the legacy manager first, so legacy events reach the caller
     * even when the SDK part below fails or is skipped. When the SDK is present, a proxy converts
     * each SDK callback into HxcDownloadInfo and forwards it to the same listener, so both sources
     * feed one listener.
     */
    public static void setListener(HxcDownloadListener listener) {
        cachedListener = listener;
        ensureLegacyInitialized();
        HxcDownloadManager.getInstance().setListener(listener);
        Log.d(TAG, "down_hxc_gateway_set_listener listenerSet=" + (listener != null)
                + ", forceLegacy=" + forceLegacyState()
                + ", sdkChecked=" + sdkChecked
                + ", sdkAvailable=" + sdkAvailable);

        if (shouldUseLegacyNow()) {
            Log.d(TAG, "down_hxc_gateway_set_listener_route source=legacy_only");
            return;
        }
        if (!ensureSdkChecked()) {
            return;
        }

        try {
            Object manager = sdkManager();
            Class<?> listenerClass = Class.forName(SDK_LISTENER);

            // A null listener is pushed to the SDK as an explicit null so the SDK stops calling
            // the old proxy.
            if (listener == null) {
                Method setNull = manager.getClass().getMethod("setListener", listenerClass);
                setNull.invoke(manager, (Object) null);
                sdkListenerProxy = null;
                return;
            }

            // The proxy handles three callback names by method name. Any other method invoked on
            // the proxy returns null without reaching the listener.
            sdkListenerProxy = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if ("onDownloadListChanged".equals(name)) {
                            Object raw = args == null ? null : args[0];
                            List<HxcDownloadInfo> list = convertSdkInfoList(raw);
                            // List callbacks are merged with the legacy list before delivery, like
                            // getAllDownloads, but without the parent/child folding that
                            // getAllDownloads applies afterwards.
                            listener.onDownloadListChanged(resolveEffectiveListFromSdk(list, "listener_callback"));
                        } else if ("onProgressUpdate".equals(name)) {
                            HxcDownloadInfo info = convertSdkInfo(args == null ? null : args[0]);
                            if (info != null) {
                                // 2 = RUNNING
                                final boolean fromCallback = info.status == 2;
                                // rememberLiveProgress also writes the merged snapshot back into
                                // info, so the listener sees progress that does not drop to 0 on a
                                // RUNNING callback.
                                rememberLiveProgress(info, fromCallback);
                                listener.onProgressUpdate(info);
                            }
                        } else if ("onStatusChanged".equals(name)) {
                            HxcDownloadInfo info = convertSdkInfo(args == null ? null : args[0]);
                            if (info != null) {
                                final boolean fromCallback = info.status == 2;
                                rememberLiveProgress(info, fromCallback);
                                listener.onStatusChanged(info);
                            }
                        }
                        return null;
                    }
            );

            Method setListener = manager.getClass().getMethod("setListener", listenerClass);
            setListener.invoke(manager, sdkListenerProxy);
            Log.d(TAG, "down_hxc_gateway_set_listener_route source=sdk+legacy");
        } catch (Throwable e) {
            w("setListener sdk failed, fallback legacy: " + e.getMessage());
        }
    }

    /**
     * Routing order: (1) a request with a child that is not encrypted-with-credential goes to
     * legacy; (2) an encrypted request with a secure credential tries the SDK for parent then
     * child; (3) when the SDK classes are missing, legacy; (4) otherwise the SDK with child, and
     * legacy if that throws. Example: encrypted, credential set, child present gives "sdk". Parent
     * and "<videoId>_child" start on the SDK, and their keys go into relationStore.
     */
    public static void startDownload(HxcDownloadRequest request) {
        if (request == null) {
            return;
        }
        final boolean hasChild = request.hasChild();
        final boolean forceSdkSecureRoute = shouldForceSdkSecureRoute(request);
        // 关键诊断：记录每次下载请求进入网关时的关键字段。
        Log.i(TAG, "down_hxc_gateway_request_snapshot"
                + " videoId=" + request.videoId
                + ", encrypted=" + request.isEncrypted
                + ", hasDirectUrl=" + (!TextUtils.isEmpty(request.url))
                + ", directUrl=" + summarizeUrl(request.url)
                + ", hasSecureCredential=" + request.hasSecureCredential()
                + ", hasChild=" + hasChild
                + ", forceSdkSecure=" + forceSdkSecureRoute
                + ", forceLegacy=" + forceLegacyState()
                + ", sdkChecked=" + sdkChecked
                + ", sdkAvailable=" + sdkAvailable);
        // Only a label for the logs; the branches below decide the route. "auto" means the
        // availability and failure checks further down choose.
        String routeDecision = forceSdkSecureRoute
                ? "sdk"
                : (hasChild ? "legacy" : "auto");
        Log.i(TAG, "down_hxc_gateway_route_decision"
                + " encrypted=" + request.isEncrypted
                + ", secure=" + request.hasSecureCredential()
                + ", hasChild=" + hasChild
                + ", hasDirectUrl=" + (!TextUtils.isEmpty(request.url))
                + ", decision=" + routeDecision
                + ", forceSdkSecure=" + forceSdkSecureRoute
                + ", forceLegacy=" + forceLegacyState()
                + ", videoId=" + request.videoId);
        logRouteDiag("decision", "videoId=" + request.videoId
                + ", encrypted=" + request.isEncrypted
                + ", secure=" + request.hasSecureCredential()
                + ", hasChild=" + hasChild
                + ", hasDirectUrl=" + (!TextUtils.isEmpty(request.url))
                + ", decision=" + routeDecision
                + ", forceSdkSecure=" + forceSdkSecureRoute
                + ", forceLegacy=" + forceLegacyState());
        // 有 child 且非强制 SDK 的请求统一走 legacy。
        if (hasChild && !forceSdkSecureRoute) {
            // The legacy manager is initialised right before use because its init needs the
            // context and user stored by init.
            ensureLegacyInitialized();
            Log.i(TAG, "down_hxc_gateway_start_route source=legacy"
                    + " reason=tencent_three_screen_topology"
                    + " videoId=" + request.videoId);
            logRouteDiag("execute", "source=legacy"
                    + ", reason=tencent_three_screen_topology"
                    + ", videoId=" + request.videoId);
            HxcDownloadManager.getInstance().startDownload(request);
            return;
        }
        // 加密且带安全凭证的请求必须先尝试 SDK，失败后才回退 legacy。
        boolean parentStartedOnSdk = false;
        if (forceSdkSecureRoute) {
            if (ensureSdkChecked()) {
                try {
                    startSdkDownload(request);
                    parentStartedOnSdk = true;
                    // 加密父任务仍可能包含 child，SDK 路径同步启动 child。
                    startSdkChildTaskIfNeeded(request, "encrypted_secure_force_sdk");
                    Log.i(TAG, "down_hxc_gateway_start_route source=sdk"
                            + " reason=encrypted_secure_force_sdk"
                            + " videoId=" + request.videoId
                            + ", directUrl=" + summarizeUrl(request.url));
                    logRouteDiag("execute", "source=sdk"
                            + ", reason=encrypted_secure_force_sdk"
                            + ", videoId=" + request.videoId);
                    return;
                } catch (Throwable e) {
                    // The parent is already running on the SDK, so the method returns without a
                    // legacy start or a fallback diagnostic; the child is not retried.
                    if (parentStartedOnSdk) {
                        w("startDownload force sdk child failed, parent already started: " + e.getMessage());
                        return;
                    }
                    w("startDownload force sdk failed, fallback legacy: " + e.getMessage());
                    logRouteDiag("fallback", "from=sdk_force"
                            + ", to=legacy"
                            + ", reason=sdk_start_failed"
                            + ", videoId=" + request.videoId
                            + ", err=" + e.getMessage());
                }
            } else {
                // With the SDK classes missing, the checks below also see the SDK as unavailable,
                // so this request ends on the shouldUseLegacyNow legacy branch.
                w("startDownload force sdk unavailable, fallback legacy, videoId=" + request.videoId);
                logRouteDiag("fallback", "from=sdk_force"
                        + ", to=legacy"
                        + ", reason=sdk_unavailable"
                        + ", videoId=" + request.videoId);
            }
        }
        if (shouldUseLegacyForRequest(request)) {
            ensureLegacyInitialized();
            Log.i(TAG, "down_hxc_gateway_start_route source=legacy"
                    + " reason=request_policy_has_child"
                    + " videoId=" + request.videoId);
            logRouteDiag("execute", "source=legacy"
                    + ", reason=request_policy_has_child"
                    + ", videoId=" + request.videoId);
            HxcDownloadManager.getInstance().startDownload(request);
            return;
        }
        // shouldUseLegacyNow is the cached SDK probe; when it is false, ensureSdkChecked below
        // returns true without probing again.
        if (shouldUseLegacyNow()) {
            ensureLegacyInitialized();
            Log.i(TAG, "down_hxc_gateway_start_route source=legacy"
                    + " reason=shouldUseLegacyNow"
                    + " videoId=" + request.videoId
                    + ", hasDirectUrl=" + (!TextUtils.isEmpty(request.url))
                    + ", hasSecureCredential=" + request.hasSecureCredential()
                    + ", forceLegacy=" + forceLegacyState()
                    + ", sdkChecked=" + sdkChecked
                    + ", sdkAvailable=" + sdkAvailable);
            logRouteDiag("execute", "source=legacy"
                    + ", reason=shouldUseLegacyNow"
                    + ", videoId=" + request.videoId
                    + ", sdkChecked=" + sdkChecked
                    + ", sdkAvailable=" + sdkAvailable
                    + ", forceLegacy=" + forceLegacyState());
            HxcDownloadManager.getInstance().startDownload(request);
            return;
        }
        // A forced request whose parent SDK start threw also reaches this point and is tried on
        // the SDK once more before legacy.
        if (ensureSdkChecked()) {
            try {
                // startSdkDownload saves the request in sdkRequestStore before converting and
                // invoking it, so a resume can rebuild it later.
                startSdkDownload(request);
                // 默认分支也要补 child。
                startSdkChildTaskIfNeeded(request, "default");
                Log.i(TAG, "down_hxc_gateway_start_route source=sdk"
                        + " videoId=" + request.videoId
                        + ", hasDirectUrl=" + (!TextUtils.isEmpty(request.url))
                        + ", hasSecureCredential=" + request.hasSecureCredential());
                logRouteDiag("execute", "source=sdk"
                        + ", reason=default"
                        + ", videoId=" + request.videoId);
                return;
            } catch (Throwable e) {
                w("startDownload sdk failed, fallback legacy: " + e.getMessage());
                logRouteDiag("fallback", "from=sdk_default"
                        + ", to=legacy"
                        + ", reason=sdk_start_failed"
                        + ", videoId=" + request.videoId
                        + ", err=" + e.getMessage());
            }
        }
        // Reached only after an SDK start threw, since an unavailable SDK already returned on the
        // shouldUseLegacyNow branch.
        Log.i(TAG, "down_hxc_gateway_start_route source=legacy"
                + " reason=sdk_unavailable_or_failed"
                + " videoId=" + request.videoId);
        logRouteDiag("execute", "source=legacy"
                + ", reason=sdk_unavailable_or_failed"
                + ", videoId=" + request.videoId);
        HxcDownloadManager.getInstance().startDownload(request);
    }

    /**
     * The counts only feed the log line. Each non-null request then goes through the
     * single-request router, so items in one batch can end on different sources; null items are
     * skipped.
     */
    public static void startDownload(List<HxcDownloadRequest> requests) {
        if (requests == null) {
            return;
        }
        int directUrlCount = 0;
        int secureCount = 0;
        int childCount = 0;
        for (HxcDownloadRequest r : requests) {
            if (r != null && r.hasSecureCredential()) {
                secureCount++;
            }
            if (r != null && !TextUtils.isEmpty(r.url)) {
                directUrlCount++;
            }
            if (r != null && r.hasChild()) {
                childCount++;
            }
        }
        Log.i(TAG, "down_hxc_gateway_start_route source=per_request_dispatch"
                + " count=" + requests.size()
                + ", directUrlCount=" + directUrlCount
                + ", secureCount=" + secureCount
                + ", childCount=" + childCount
                + ", forceLegacy=" + forceLegacyState()
                + ", sdkChecked=" + sdkChecked
                + ", sdkAvailable=" + sdkAvailable);
        for (HxcDownloadRequest request : requests) {
            if (request != null) {
                startDownload(request);
            }
        }
    }

    /**
     * The child key is resolved before any pause, from the relation store or else from the merged
     * list. A key the legacy manager holds is paused there regardless of SDK availability, and its
     * child is paused on legacy only if legacy also holds it. Otherwise both keys are paused on
     * the SDK with the same Method object. SDK failure repeats both pauses on legacy.
     */
    public static void pauseDownload(String downloadKey) {
        // May call getAllDownloads, which queries the SDK and the legacy manager, when the
        // relation store has no entry for this key.
        String childKey = findLinkedChildKey(downloadKey);
        if (hasLegacyTaskByKey(downloadKey)) {
            Log.d(TAG, "down_hxc_gateway_pause_route source=legacy_by_key key=" + downloadKey);
            HxcDownloadManager.getInstance().pauseDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey) && hasLegacyTaskByKey(childKey)) {
                HxcDownloadManager.getInstance().pauseDownload(childKey);
            }
            return;
        }
        if (shouldUseLegacyNow()) {
            Log.d(TAG, "down_hxc_gateway_pause_route source=legacy_fallback key=" + downloadKey);
            HxcDownloadManager.getInstance().pauseDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().pauseDownload(childKey);
            }
            return;
        }
        if (!ensureSdkChecked()) {
            Log.d(TAG, "down_hxc_gateway_pause_route source=legacy_fallback key=" + downloadKey);
            HxcDownloadManager.getInstance().pauseDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().pauseDownload(childKey);
            }
            return;
        }

        try {
            Object manager = sdkManager();
            Method method = manager.getClass().getMethod("pauseDownload", String.class);
            method.invoke(manager, downloadKey);
            // 父任务暂停时，子任务同步暂停。
            if (!TextUtils.isEmpty(childKey)) {
                method.invoke(manager, childKey);
            }
            // Clears the running flag of both snapshots. Without it, a snapshot still marked
            // running would lift an SDK status such as IDLE or WAITING back to RUNNING for up to
            // 12 s after the pause.
            markLiveProgressPaused(downloadKey, childKey);
            Log.d(TAG, "down_hxc_gateway_pause_route source=sdk key=" + downloadKey);
        } catch (Throwable e) {
            w("pauseDownload sdk failed, fallback legacy: " + e.getMessage());
            Log.d(TAG, "down_hxc_gateway_pause_route source=legacy_fallback key=" + downloadKey);
            HxcDownloadManager.getInstance().pauseDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().pauseDownload(childKey);
            }
        }
    }

    /**
     * Legacy is paused unconditionally and first, so an SDK failure afterwards leaves at least the
     * legacy tasks paused. After the SDK pauseAll, every snapshot is marked paused for the same
     * reason as in pauseDownload.
     */
    public static void pauseAll() {
        // 旧链路始终一起暂停。
        HxcDownloadManager.getInstance().pauseAll();
        if (shouldUseLegacyNow()) {
            return;
        }
        if (!ensureSdkChecked()) {
            return;
        }
        try {
            Object manager = sdkManager();
            Method method = manager.getClass().getMethod("pauseAll");
            method.invoke(manager);
            markAllLiveProgressPaused();
            Log.d(TAG, "down_hxc_gateway_pause_all_route source=legacy+sdk");
        } catch (Throwable e) {
            w("pauseAll sdk failed, legacy already paused: " + e.getMessage());
        }
    }

    /**
     * Same ownership check as pauseDownload. On the SDK path each key goes through resumeSdkTask,
     * which either resumes, restarts from the saved request, or reports false. When both report
     * false nothing is started on either source; only a thrown exception sends both keys to
     * legacy.
     */
    public static void resumeDownload(String downloadKey) {
        String childKey = findLinkedChildKey(downloadKey);
        if (hasLegacyTaskByKey(downloadKey)) {
            Log.d(TAG, "down_hxc_gateway_resume_route source=legacy_by_key key=" + downloadKey);
            HxcDownloadManager.getInstance().resumeDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey) && hasLegacyTaskByKey(childKey)) {
                HxcDownloadManager.getInstance().resumeDownload(childKey);
            }
            return;
        }
        if (shouldUseLegacyNow()) {
            Log.d(TAG, "down_hxc_gateway_resume_route source=legacy_fallback key=" + downloadKey);
            HxcDownloadManager.getInstance().resumeDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().resumeDownload(childKey);
            }
            return;
        }
        if (!ensureSdkChecked()) {
            Log.d(TAG, "down_hxc_gateway_resume_route source=legacy_fallback key=" + downloadKey);
            HxcDownloadManager.getInstance().resumeDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().resumeDownload(childKey);
            }
            return;
        }

        try {
            boolean parentResumable = resumeSdkTask(downloadKey);
            // Short-circuits on an empty child key, so resumeSdkTask runs for the child only when
            // a link exists.
            boolean childResumable = !TextUtils.isEmpty(childKey) && resumeSdkTask(childKey);
            if (parentResumable || childResumable) {
                Log.d(TAG, "down_hxc_gateway_resume_route source=sdk key=" + downloadKey);
            } else {
                // 解析信息丢失且无可重建请求时不回落 legacy，仅记录。
                Log.w(TAG, "down_hxc_gateway_resume_skip missing_resolved_url key=" + downloadKey
                        + ", savedRequest=" + (sdkRequestStore.get(downloadKey) != null));
            }
        } catch (Throwable e) {
            w("resumeDownload sdk failed, fallback legacy: " + e.getMessage());
            Log.d(TAG, "down_hxc_gateway_resume_route source=legacy_fallback key=" + downloadKey);
            HxcDownloadManager.getInstance().resumeDownload(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().resumeDownload(childKey);
            }
        }
    }

    /**
     * Legacy resumes everything first. On the SDK side only keys whose SDK status is PAUSE, ERROR
     * or IDLE are collected, parents and children alike. Each goes through resumeDownload, which
     * repeats the legacy-ownership check and child lookup per key. The logged count is keys
     * attempted, not keys that actually resumed.
     */
    public static void resumeAll() {
        HxcDownloadManager.getInstance().resumeAll();
        if (shouldUseLegacyNow()) {
            return;
        }
        if (!ensureSdkChecked()) {
            return;
        }
        List<String> resumableKeys = collectSdkResumableKeys();
        int resumed = 0;
        for (String key : resumableKeys) {
            resumeDownload(key);
            resumed++;
        }
        Log.d(TAG, "down_hxc_gateway_resume_all_route source=legacy+sdk_guarded count=" + resumed);
    }

    /**
     * Every branch, including the failure fallback, ends with the same cleanup: relation entries
     * for both keys, live snapshots, and saved SDK requests. Nothing stale then links the deleted
     * keys, lifts their status, or restarts them on a later resume.
     */
    public static void deleteDownload(String downloadKey, boolean deleteFile) {
        // Looked up before anything is deleted, because the relation entries that link the two
        // keys are removed below.
        String childKey = findLinkedChildKey(downloadKey);
        if (hasLegacyTaskByKey(downloadKey)) {
            Log.d(TAG, "down_hxc_gateway_delete_route source=legacy_by_key key=" + downloadKey
                    + ", deleteFile=" + deleteFile);
            HxcDownloadManager.getInstance().deleteDownload(downloadKey, deleteFile);
            if (!TextUtils.isEmpty(childKey) && hasLegacyTaskByKey(childKey)) {
                HxcDownloadManager.getInstance().deleteDownload(childKey, deleteFile);
            }
            HxcDownloadRelationStore relation = relationStore;
            relation.removeByAnyKey(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                relation.removeByAnyKey(childKey);
            }
            clearLiveProgress(downloadKey, childKey);
            forgetSdkRequest(downloadKey, childKey);
            return;
        }
        if (shouldUseLegacyNow()) {
            Log.d(TAG, "down_hxc_gateway_delete_route source=legacy_fallback key=" + downloadKey
                    + ", deleteFile=" + deleteFile);
            HxcDownloadManager.getInstance().deleteDownload(downloadKey, deleteFile);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().deleteDownload(childKey, deleteFile);
            }
            HxcDownloadRelationStore relation = relationStore;
            relation.removeByAnyKey(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                relation.removeByAnyKey(childKey);
            }
            clearLiveProgress(downloadKey, childKey);
            forgetSdkRequest(downloadKey, childKey);
            return;
        }
        if (!ensureSdkChecked()) {
            Log.d(TAG, "down_hxc_gateway_delete_route source=legacy_fallback key=" + downloadKey
                    + ", deleteFile=" + deleteFile);
            HxcDownloadManager.getInstance().deleteDownload(downloadKey, deleteFile);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().deleteDownload(childKey, deleteFile);
            }
            HxcDownloadRelationStore relation = relationStore;
            relation.removeByAnyKey(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                relation.removeByAnyKey(childKey);
            }
            clearLiveProgress(downloadKey, childKey);
            forgetSdkRequest(downloadKey, childKey);
            return;
        }

        try {
            Object manager = sdkManager();
            Method method = manager.getClass().getMethod("deleteDownload", String.class, boolean.class);
            method.invoke(manager, downloadKey, deleteFile);
            // 父任务删除时级联删除子任务。
            if (!TextUtils.isEmpty(childKey)) {
                method.invoke(manager, childKey, deleteFile);
            }
            HxcDownloadRelationStore relation = relationStore;
            relation.removeByAnyKey(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                relation.removeByAnyKey(childKey);
            }
            clearLiveProgress(downloadKey, childKey);
            forgetSdkRequest(downloadKey, childKey);
            Log.d(TAG, "down_hxc_gateway_delete_route source=sdk key=" + downloadKey
                    + ", deleteFile=" + deleteFile);
        } catch (Throwable e) {
            w("deleteDownload sdk failed, fallback legacy: " + e.getMessage());
            Log.d(TAG, "down_hxc_gateway_delete_route source=legacy_fallback key=" + downloadKey
                    + ", deleteFile=" + deleteFile);
            HxcDownloadManager.getInstance().deleteDownload(downloadKey, deleteFile);
            if (!TextUtils.isEmpty(childKey)) {
                HxcDownloadManager.getInstance().deleteDownload(childKey, deleteFile);
            }
            HxcDownloadRelationStore relation = relationStore;
            relation.removeByAnyKey(downloadKey);
            if (!TextUtils.isEmpty(childKey)) {
                relation.removeByAnyKey(childKey);
            }
            clearLiveProgress(downloadKey, childKey);
            forgetSdkRequest(downloadKey, childKey);
        }
    }

    /**
     * Each item is deleted with its files (deleteFile true) through the single-key router, so the
     * child cascade and store cleanup apply per item. Null items and items without a key are
     * skipped.
     */
    public static void deleteDownloads(List<HxcDownloadInfo> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (HxcDownloadInfo item : items) {
            if (item != null && !TextUtils.isEmpty(item.downloadKey)) {
                deleteDownload(item.downloadKey, true);
            }
        }
    }

    /**
     * When the SDK is present, the SDK row is reconciled with the legacy row by
     * resolveEffectiveInfoFromSdk, with legacy used alone when the SDK call throws. Either result
     * is then checked against the full merged list, so a query also costs a complete
     * getAllDownloads pass.
     */
    public static HxcDownloadInfo queryByChapterAndVideo(String chapterId, String videoId) {
        if (shouldUseLegacyNow()) {
            HxcDownloadInfo legacyInfo = HxcDownloadManager.getInstance().queryByChapterAndVideo(chapterId, videoId);
            HxcDownloadInfo mergedInfo = legacyInfo;
            if (mergedInfo == null && ensureSdkChecked()) {
                try {
                    Object manager = sdkManager();
                    Method method = manager.getClass().getMethod("queryByChapterAndVideo", String.class, String.class);
                    Object raw = method.invoke(manager, chapterId, videoId);
                    HxcDownloadInfo sdkInfo = convertSdkInfo(raw);
                    if (sdkInfo != null) {
                        mergedInfo = sdkInfo;
                    }
                } catch (Throwable e) {
                    w("queryByChapterAndVideo sdk bridge failed, keep legacy: " + e.getMessage());
                }
            }
            return resolveQueryWithUnifiedSnapshot(mergedInfo, chapterId, videoId, "query_legacy_mode");
        }
        HxcDownloadInfo resolved = null;
        if (ensureSdkChecked()) {
            try {
                Object manager = sdkManager();
                Method method = manager.getClass().getMethod("queryByChapterAndVideo", String.class, String.class);
                Object raw = method.invoke(manager, chapterId, videoId);
                HxcDownloadInfo sdkInfo = convertSdkInfo(raw);
                // Picks between the SDK row and the legacy row for the same chapter and video. The
                // SDK row can be null here when the SDK returned null.
                resolved = resolveEffectiveInfoFromSdk(sdkInfo, chapterId, videoId, "query");
            } catch (Throwable e) {
                w("queryByChapterAndVideo sdk failed, fallback legacy: " + e.getMessage());
            }
        }
        // Null here means the SDK call threw or neither source had a row.
        if (resolved == null) {
            resolved = HxcDownloadManager.getInstance().queryByChapterAndVideo(chapterId, videoId);
        }
        return resolveQueryWithUnifiedSnapshot(resolved, chapterId, videoId, "query_unified");
    }

    /**
     * When the SDK is present, its list is merged with the full legacy list, then child records
     * are folded into parents and aggregate progress and status are recomputed. A reflective
     * failure returns the legacy list folded the same way, so callers always get parent-level
     * rows.
     */
    public static List<HxcDownloadInfo> getAllDownloads() {
        if (shouldUseLegacyNow()) {
            List<HxcDownloadInfo> legacyList = HxcDownloadManager.getInstance().getAllDownloads();
            if (legacyList == null || legacyList.isEmpty()) {
                if (ensureSdkChecked()) {
                    try {
                        Object manager = sdkManager();
                        Method method = manager.getClass().getMethod("getAllDownloads");
                        Object raw = method.invoke(manager);
                        List<HxcDownloadInfo> bridged = resolveEffectiveListFromSdk(convertSdkInfoList(raw), "get_all_legacy_bridge");
                        if (bridged != null && !bridged.isEmpty()) {
                            return normalizeThreeScreenTopology(bridged);
                        }
                    } catch (Throwable e) {
                        w("getAllDownloads sdk bridge failed, keep legacy: " + e.getMessage());
                    }
                }
                return legacyList == null ? Collections.emptyList() : legacyList;
            }
            return normalizeThreeScreenTopology(legacyList);
        }
        if (!ensureSdkChecked()) {
            return normalizeThreeScreenTopology(HxcDownloadManager.getInstance().getAllDownloads());
        }

        try {
            Object manager = sdkManager();
            Method method = manager.getClass().getMethod("getAllDownloads");
            Object raw = method.invoke(manager);
            List<HxcDownloadInfo> sdkList = convertSdkInfoList(raw);
            return normalizeThreeScreenTopology(resolveEffectiveListFromSdk(sdkList, "get_all"));
        } catch (Throwable e) {
            w("getAllDownloads sdk failed, fallback legacy: " + e.getMessage());
            return normalizeThreeScreenTopology(HxcDownloadManager.getInstance().getAllDownloads());
        }
    }

    /**
     * The SDK is asked for one status, but resolveEffectiveListFromSdk merges in the whole legacy
     * list, so filterByStatus trims the result to the requested status again. Example: status 3,
     * SDK returns one paused row, legacy has five rows of mixed status, giving up to six merged
     * rows with only the status-3 ones kept. The filter sees statuses after live-progress
     * promotion, and unlike getAllDownloads this list is not folded into parents.
     */
    public static List<HxcDownloadInfo> getDownloadsByStatus(int status) {
        if (shouldUseLegacyNow()) {
            List<HxcDownloadInfo> legacyList = HxcDownloadManager.getInstance().getDownloadsByStatus(status);
            if (legacyList == null || legacyList.isEmpty()) {
                if (ensureSdkChecked()) {
                    try {
                        Object manager = sdkManager();
                        Class<?> statusClass = Class.forName(SDK_STATUS);
                        Object sdkStatus = mapToSdkStatusEnum(statusClass, status);
                        Method method = manager.getClass().getMethod("getDownloadsByStatus", statusClass);
                        Object raw = method.invoke(manager, sdkStatus);
                        List<HxcDownloadInfo> bridged = resolveEffectiveListFromSdk(convertSdkInfoList(raw), "get_by_status_legacy_bridge");
                        List<HxcDownloadInfo> filtered = filterByStatus(bridged, status);
                        if (!filtered.isEmpty()) {
                            return filtered;
                        }
                    } catch (Throwable e) {
                        w("getDownloadsByStatus sdk bridge failed, keep legacy: " + e.getMessage());
                    }
                }
                return legacyList == null ? Collections.emptyList() : legacyList;
            }
            return legacyList;
        }
        if (!ensureSdkChecked()) {
            return HxcDownloadManager.getInstance().getDownloadsByStatus(status);
        }

        try {
            Object manager = sdkManager();
            Class<?> statusClass = Class.forName(SDK_STATUS);
            Object sdkStatus = mapToSdkStatusEnum(statusClass, status);
            Method method = manager.getClass().getMethod("getDownloadsByStatus", statusClass);
            Object raw = method.invoke(manager, sdkStatus);
            List<HxcDownloadInfo> sdkList = convertSdkInfoList(raw);
            return filterByStatus(resolveEffectiveListFromSdk(sdkList, "get_by_status"), status);
        } catch (Throwable e) {
            w("getDownloadsByStatus sdk failed, fallback legacy: " + e.getMessage());
            return HxcDownloadManager.getInstance().getDownloadsByStatus(status);
        }
    }

    /**
     * An SDK method that returns null formats as "00:00"; any reflective failure uses the legacy
     * formatter.
     */
    public static String formattedTime(long millis) {
        if (shouldUseLegacyNow()) {
            return HxcDownloadManager.formattedTime(millis);
        }
        if (!ensureSdkChecked()) {
            return HxcDownloadManager.formattedTime(millis);
        }
        try {
            Object manager = sdkManager();
            Method method = manager.getClass().getMethod("formattedTime", long.class);
            Object value = method.invoke(manager, millis);
            return value == null ? "00:00" : String.valueOf(value);
        } catch (Throwable e) {
            w("formattedTime sdk failed, fallback legacy: " + e.getMessage());
            return HxcDownloadManager.formattedTime(millis);
        }
    }

    /**
     * 只读一致性快照：
     * - 该方法不会修改运行时双源语义；
     * - 用于判断 sdk / legacy 任务快照是否被正确合并。
     */
    public static String dumpConsistencySnapshot() {
        // The legacy manager is initialised first so its list reflects the current user even if no
        // other call has done so yet.
        ensureLegacyInitialized();

        List<HxcDownloadInfo> legacyList = HxcDownloadManager.getInstance().getAllDownloads();
        if (legacyList == null) {
            legacyList = Collections.emptyList();
        }

        List<HxcDownloadInfo> sdkList = Collections.emptyList();
        String sdkError = "";
        if (ensureSdkChecked()) {
            try {
                Object manager = sdkManager();
                Method getAll = manager.getClass().getMethod("getAllDownloads");
                Object sdkRaw = getAll.invoke(manager);
                sdkList = convertSdkInfoList(sdkRaw);
            } catch (Throwable e) {
                // Some Throwables carry no message, so the simple class name is reported instead.
                sdkError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
        }

        // Merged with mergeSdkAndLegacyLists directly, without resolveEffectiveListFromSdk or
        // parent folding, so mergedSize counts raw rows after identity-key merging.
        List<HxcDownloadInfo> merged = mergeSdkAndLegacyLists(sdkList, legacyList);
        LinkedHashSet<String> sdkKeys = toIdentityKeys(sdkList);
        LinkedHashSet<String> legacyKeys = toIdentityKeys(legacyList);

        // Counts identity keys present in only one source and keeps up to three sample keys for
        // each side, enough to spot a mismatch in a log line without dumping whole lists.
        int legacyOnly = 0;
        int sdkOnly = 0;
        List<String> sampleLegacyOnly = new ArrayList<>();
        List<String> sampleSdkOnly = new ArrayList<>();
        for (String key : legacyKeys) {
            if (!sdkKeys.contains(key)) {
                legacyOnly++;
                if (sampleLegacyOnly.size() < 3) {
                    sampleLegacyOnly.add(key);
                }
            }
        }
        for (String key : sdkKeys) {
            if (!legacyKeys.contains(key)) {
                sdkOnly++;
                if (sampleSdkOnly.size() < 3) {
                    sampleSdkOnly.add(key);
                }
            }
        }

        return "forceLegacy=" + forceLegacyState()
                + ", sdkChecked=" + sdkChecked
                + ", sdkAvailable=" + sdkAvailable
                + ", sdkSize=" + sdkList.size()
                + ", legacySize=" + legacyList.size()
                + ", mergedSize=" + merged.size()
                + ", missingInSdk=" + legacyOnly
                + ", onlyInSdk=" + sdkOnly
                + ", sampleMissing=" + sampleLegacyOnly
                + ", sampleOnly=" + sampleSdkOnly
                + (TextUtils.isEmpty(sdkError) ? "" : ", sdkErr=" + sdkError);
    }

    /**
     * Synchronized so concurrent first callers run the probe once. Loading all five classes must
     * succeed for sdkAvailable to be true; any Throwable, including linkage errors, marks the SDK
     * unavailable for the rest of the process.
     */
    private static synchronized boolean ensureSdkChecked() {
        if (sdkChecked) {
            return sdkAvailable;
        }
        sdkChecked = true;
        try {
            Class.forName(SDK_MANAGER);
            Class.forName(SDK_CONFIG);
            Class.forName(SDK_REQUEST);
            Class.forName(SDK_INFO);
            Class.forName(SDK_STATUS);
            sdkAvailable = true;
            d("SDK download bridge available");
        } catch (Throwable e) {
            sdkAvailable = false;
            d("SDK download bridge unavailable, use legacy");
        }
        return sdkAvailable;
    }

    // SDK 返回空而 legacy 有数据时直接使用 legacy；否则合并双源。
    private static List<HxcDownloadInfo> resolveEffectiveListFromSdk(List<HxcDownloadInfo> sdkList, String scene) {
        // A null SDK list is treated as empty, so the branches below never have to check for null.
        List<HxcDownloadInfo> safeSdkList = sdkList == null ? Collections.emptyList() : sdkList;
        ensureLegacyInitialized();
        List<HxcDownloadInfo> legacyList = HxcDownloadManager.getInstance().getAllDownloads();
        if (legacyList == null) {
            legacyList = Collections.emptyList();
        }
        if (safeSdkList.isEmpty() && !legacyList.isEmpty()) {
            enterLegacySingleSource(scene, "sdk_list_empty_legacy_non_empty");
            Log.w(TAG, "down_hxc_gateway_sdk_empty_use_legacy"
                    + " scene=" + scene
                    + ", legacySize=" + legacyList.size());
            return legacyList;
        }
        if (safeSdkList.isEmpty()) {
            return safeSdkList;
        }
        if (legacyList.isEmpty()) {
            return safeSdkList;
        }
        LinkedHashSet<String> sdkKeys = toIdentityKeys(safeSdkList);
        LinkedHashSet<String> legacyKeys = toIdentityKeys(legacyList);
        // Example: SDK keys {A,B,C} and legacy keys {B,D,E} give overlap 1, legacyOnly 2 and
        // sdkOnly 2, which trips the mismatch diagnostic below. The merge still goes ahead, since
        // enterLegacySingleSource only logs.
        int overlap = countIntersection(sdkKeys, legacyKeys);
        int legacyOnly = Math.max(0, legacyKeys.size() - overlap);
        int sdkOnly = Math.max(0, sdkKeys.size() - overlap);
        // 双源无交集或各自偏差明显时输出诊断日志。
        if (overlap == 0 || (legacyOnly >= 2 && sdkOnly >= 2)) {
            enterLegacySingleSource(scene, "sdk_legacy_key_mismatch");
            Log.w(TAG, "down_hxc_gateway_source_mismatch"
                    + " scene=" + scene
                    + ", sdkSize=" + safeSdkList.size()
                    + ", legacySize=" + legacyList.size()
                    + ", overlap=" + overlap
                    + ", legacyOnly=" + legacyOnly
                    + ", sdkOnly=" + sdkOnly);
        }
        List<HxcDownloadInfo> merged = mergeSdkAndLegacyLists(safeSdkList, legacyList);
        // Logs whenever merging changed the count or the sources differ in size. Example: SDK 3
        // and legacy 3 overlapping on 2 give merged 4, which is logged.
        if (merged.size() != safeSdkList.size() || safeSdkList.size() != legacyList.size()) {
            Log.w(TAG, "down_hxc_gateway_merge_dual_source"
                    + " scene=" + scene
                    + ", sdkSize=" + safeSdkList.size()
                    + ", legacySize=" + legacyList.size()
                    + ", mergedSize=" + merged.size());
        }
        return merged;
    }

    /**
     * The legacy lookup runs on every call. An empty SDK result with a legacy hit returns the
     * legacy row. Otherwise the better of the two wins, and both null gives null.
     */
    private static HxcDownloadInfo resolveEffectiveInfoFromSdk(HxcDownloadInfo sdkInfo, String chapterId, String videoId, String scene) {
        ensureLegacyInitialized();
        HxcDownloadInfo legacyInfo = HxcDownloadManager.getInstance().queryByChapterAndVideo(chapterId, videoId);
        if (sdkInfo == null && legacyInfo != null) {
            enterLegacySingleSource(scene, "sdk_info_empty_legacy_hit");
            Log.w(TAG, "down_hxc_gateway_sdk_empty_use_legacy"
                    + " scene=" + scene
                    + ", chapterId=" + chapterId
                    + ", videoId=" + videoId);
            return legacyInfo;
        }
        return chooseBetterInfo(sdkInfo, legacyInfo);
    }

    // 查询结果单快照归一化：查询到的单条结果再对齐一次统一快照。
    private static HxcDownloadInfo resolveQueryWithUnifiedSnapshot(HxcDownloadInfo queryInfo, String chapterId, String videoId, String scene) {
        // The list is already folded into parents, so the search below only matches parent rows.
        // videoId-only matching is tried just when no exact chapter and video pair matched.
        List<HxcDownloadInfo> allList = getAllDownloads();
        HxcDownloadInfo byChapterVideo = findByChapterAndVideo(allList, chapterId, videoId);
        HxcDownloadInfo byVideoId = byChapterVideo == null && !TextUtils.isEmpty(videoId)
                ? findByVideoId(allList, chapterId, videoId)
                : null;
        HxcDownloadInfo fromAll = chooseBetterInfo(byChapterVideo, byVideoId);
        // The better row wins against the direct query result. Example: the query returns RUNNING
        // at 0.4 while the list holds FINISH with a local path, and the list row is returned. The
        // child attach and aggregate recompute below then mutate that object in place.
        HxcDownloadInfo resolved = chooseBetterInfo(queryInfo, fromAll);
        if (resolved == null) {
            return null;
        }
        // 单条查询场景下补齐 child 拓扑。
        attachChildFromRelationIfNeeded(resolved, allList);
        attachChildFromSnapshotIfNeeded(resolved, allList);
        refreshThreeScreenAggregateState(resolved);
        return resolved;
    }

    /**
     * Returns the first parent row in list order. TextUtils.equals treats two nulls as equal, so a
     * null chapterId matches rows whose chapterId is also null.
     */
    private static HxcDownloadInfo findByChapterAndVideo(List<HxcDownloadInfo> list, String chapterId, String videoId) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (HxcDownloadInfo item : list) {
            if (item == null) {
                continue;
            }
            if (isChildRecord(item)) {
                // 查询入口只返回父任务。
                continue;
            }
            if (TextUtils.equals(chapterId, item.chapterId) && TextUtils.equals(videoId, item.videoId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unlike findByChapterAndVideo, it scans every compatible row and keeps the best by
     * chooseBetterInfo, not the first. Example: chapterId "c1" matches rows with "c1" or an empty
     * chapter, but not "c2".
     */
    private static HxcDownloadInfo findByVideoId(List<HxcDownloadInfo> list, String chapterId, String videoId) {
        if (list == null || list.isEmpty() || TextUtils.isEmpty(videoId)) {
            return null;
        }
        HxcDownloadInfo best = null;
        for (HxcDownloadInfo item : list) {
            if (item == null) {
                continue;
            }
            if (isChildRecord(item)) {
                continue;
            }
            if (!TextUtils.equals(videoId, item.videoId)) {
                continue;
            }
            // chapter 缺失时允许跨章节命中；只有双方都带 chapter 且不一致时才拒绝。
            boolean chapterCompatible = TextUtils.equals(chapterId, item.chapterId)
                    || TextUtils.isEmpty(chapterId)
                    || TextUtils.isEmpty(item.chapterId);
            if (!chapterCompatible) {
                continue;
            }
            best = chooseBetterInfo(best, item);
        }
        return best;
    }

    // 按“任务完成度优先”挑选更优结果。
    private static HxcDownloadInfo chooseBetterInfo(HxcDownloadInfo left, HxcDownloadInfo right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }

        // 已完成（status=4）且有本地路径的一侧优先。
        boolean leftDone = left.status == 4 && !TextUtils.isEmpty(left.localPath);
        boolean rightDone = right.status == 4 && !TextUtils.isEmpty(right.localPath);
        if (rightDone && !leftDone) {
            return right;
        }
        if (leftDone && !rightDone) {
            return left;
        }

        // Reached only when both or neither side is finished with a path. Example: a left PAUSE
        // row at 0.9 with a path against a right RUNNING row at 0.2 without one returns right,
        // because RUNNING ranks 5 against 3 before paths or progress are compared.
        int leftStatusRank = statusRank(left.status);
        int rightStatusRank = statusRank(right.status);
        if (rightStatusRank > leftStatusRank) {
            return right;
        }
        if (leftStatusRank > rightStatusRank) {
            return left;
        }

        boolean leftHasPath = !TextUtils.isEmpty(left.localPath);
        boolean rightHasPath = !TextUtils.isEmpty(right.localPath);
        if (rightHasPath && !leftHasPath) {
            return right;
        }
        if (leftHasPath && !rightHasPath) {
            return left;
        }

        // Among otherwise equal rows, prefer the one whose child already has a local file.
        boolean leftChildDone = left.child != null && !TextUtils.isEmpty(left.child.localPath);
        boolean rightChildDone = right.child != null && !TextUtils.isEmpty(right.child.localPath);
        if (rightChildDone && !leftChildDone) {
            return right;
        }
        if (leftChildDone && !rightChildDone) {
            return left;
        }

        // The 0.0001 margin keeps float noise from deciding; progress 0.50001 against 0.5 counts
        // as a tie and moves on to fileSize.
        if (right.progress > left.progress + 0.0001f) {
            return right;
        }
        if (left.progress > right.progress + 0.0001f) {
            return left;
        }

        if (right.fileSize > left.fileSize) {
            return right;
        }
        if (left.fileSize > right.fileSize) {
            return left;
        }

        // A full tie keeps left, so callers pass the existing or first-seen row as left and the
        // SDK row wins ties in merges.
        return left;
    }

    // 状态排序：FINISH(4) > RUNNING(2) > WAITING(1) > PAUSE(3) > ERROR(5) > IDLE(0)。
    private static int statusRank(int status) {
        if (status == 4) {
            return 6;
        }
        if (status == 2) {
            return 5;
        }
        if (status == 1) {
            return 4;
        }
        if (status == 3) {
            return 3;
        }
        if (status == 5) {
            return 2;
        }
        if (status == 0) {
            return 1;
        }
        // Any status outside 0 to 5 ranks below IDLE.
        return 0;
    }

    /**
     * A set, so rows sharing an identity key count once; null rows are skipped and insertion order
     * follows the list.
     */
    private static LinkedHashSet<String> toIdentityKeys(List<HxcDownloadInfo> list) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (list == null || list.isEmpty()) {
            return keys;
        }
        for (HxcDownloadInfo item : list) {
            if (item == null) {
                continue;
            }
            keys.add(identityKey(item));
        }
        return keys;
    }

    private static int countIntersection(LinkedHashSet<String> left, LinkedHashSet<String> right) {
        if (left == null || right == null || left.isEmpty() || right.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (String key : left) {
            if (right.contains(key)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Search order for the child: exact chapter and video, then videoId only, then a parent with a
     * child sharing fileId, and finally a standalone child record. It returns early when the
     * parent's child already has a local file.
     */
    private static void attachChildFromSnapshotIfNeeded(HxcDownloadInfo parent, List<HxcDownloadInfo> allList) {
        if (parent == null || allList == null || allList.isEmpty()) {
            return;
        }
        if (parent.child != null && !TextUtils.isEmpty(parent.child.localPath)) {
            return;
        }
        HxcDownloadInfo matchedParent = findByChapterAndVideo(allList, parent.chapterId, parent.videoId);
        if ((matchedParent == null || matchedParent.child == null) && !TextUtils.isEmpty(parent.videoId)) {
            // 再尝试一次 videoId-only 命中。
            matchedParent = findByVideoId(allList, parent.chapterId, parent.videoId);
        }
        if ((matchedParent == null || matchedParent.child == null) && !TextUtils.isEmpty(parent.fileId)) {
            // 按 fileId+chapterId 命中带 child 的父快照。
            matchedParent = findRootWithChildByFileId(allList, parent.chapterId, parent.fileId);
        }
        // matchedParent != parent skips the case where the search found this same object in the
        // list, which would only compare the child with itself.
        if (matchedParent != null && matchedParent != parent && matchedParent.child != null) {
            HxcDownloadInfo bestChild = chooseBetterInfo(parent.child, matchedParent.child);
            parent.child = bestChild;
            if (parent.child != null) {
                parent.child.isChildTask = true;
            }
            return;
        }
        // 兜底：直接按 childVideoId 命中独立子任务。
        HxcDownloadInfo detachedChild = findDetachedChildByVideoId(allList, parent.chapterId, parent.videoId);
        if (detachedChild == null) {
            return;
        }
        parent.child = chooseBetterInfo(parent.child, detachedChild);
        if (parent.child != null) {
            parent.child.isChildTask = true;
        }
    }

    /**
     * Only parent rows that already carry a child qualify; among those with the same fileId and a
     * compatible chapter, the best by chooseBetterInfo is returned.
     */
    private static HxcDownloadInfo findRootWithChildByFileId(List<HxcDownloadInfo> list, String chapterId, String fileId) {
        if (list == null || list.isEmpty() || TextUtils.isEmpty(fileId)) {
            return null;
        }
        HxcDownloadInfo best = null;
        for (HxcDownloadInfo item : list) {
            if (item == null || isChildRecord(item) || item.child == null) {
                continue;
            }
            if (!TextUtils.equals(fileId, item.fileId)) {
                continue;
            }
            boolean chapterCompatible = TextUtils.equals(chapterId, item.chapterId)
                    || TextUtils.isEmpty(chapterId)
                    || TextUtils.isEmpty(item.chapterId);
            if (!chapterCompatible) {
                continue;
            }
            best = chooseBetterInfo(best, item);
        }
        return best;
    }

    private static HxcDownloadInfo findDetachedChildByVideoId(List<HxcDownloadInfo> list, String chapterId, String parentVideoId) {
        if (list == null || list.isEmpty() || TextUtils.isEmpty(parentVideoId)) {
            return null;
        }
        // Example: parent "v9" matches a row with videoId "v9_child", or a row flagged as child
        // whose videoId is "v9".
        String childVideoId = parentVideoId + "_child";
        HxcDownloadInfo best = null;
        for (HxcDownloadInfo item : list) {
            if (item == null) {
                continue;
            }
            boolean isChildTask = isChildRecord(item);
            boolean videoIdMatch = TextUtils.equals(childVideoId, item.videoId)
                    || (isChildTask && TextUtils.equals(parentVideoId, item.videoId));
            if (!videoIdMatch) {
                continue;
            }
            boolean chapterCompatible = TextUtils.equals(chapterId, item.chapterId)
                    || TextUtils.isEmpty(chapterId)
                    || TextUtils.isEmpty(item.chapterId);
            if (!chapterCompatible) {
                continue;
            }
            // 支持两种“独立子任务”形态：
            // 1) videoId = parentVideoId + "_child"
            // 2) isChildTask=true 且 videoId=parentVideoId
            best = chooseBetterInfo(best, item);
        }
        return best;
    }

    /**
     * A row is a child either by its flag or by the "_child" suffix that startSdkChildTaskIfNeeded
     * gives child video IDs.
     */
    private static boolean isChildRecord(HxcDownloadInfo item) {
        if (item == null) {
            return false;
        }
        if (item.isChildTask) {
            return true;
        }
        return !TextUtils.isEmpty(item.videoId) && item.videoId.endsWith("_child");
    }

    // 三屏拓扑归一化：把“父任务 + 子任务 + 独立子任务”统一回父任务粒度输出。
    private static List<HxcDownloadInfo> normalizeThreeScreenTopology(List<HxcDownloadInfo> sourceList) {
        if (sourceList == null || sourceList.isEmpty()) {
            return Collections.emptyList();
        }
        // Parents are keyed by chapter and video. Child rows wait in orphanChildren until every
        // parent is known, so list order between parent and child does not matter.
        LinkedHashMap<String, HxcDownloadInfo> parentMap = new LinkedHashMap<>();
        List<HxcDownloadInfo> orphanChildren = new ArrayList<>();
        for (HxcDownloadInfo item : sourceList) {
            if (item == null) {
                continue;
            }
            if (isChildRecord(item)) {
                orphanChildren.add(item);
                continue;
            }
            // A second parent with the same chapter and video replaces the first one's value while
            // keeping the first insertion position.
            parentMap.put(parentKey(item), item);
        }
        for (HxcDownloadInfo child : orphanChildren) {
            HxcDownloadInfo parent = parentMap.get(parentKeyFromChild(child));
            if (parent == null) {
                // 独立子任务没有父任务时单独保留。
                String fallbackKey = "orphan|" + identityVariant(child);
                parentMap.put(fallbackKey, child);
                continue;
            }
            HxcDownloadInfo bestChild = chooseBetterInfo(parent.child, child);
            // The parent's child changes only when a different object wins; the newly chosen row
            // is flagged as a child.
            if (bestChild != null && bestChild != parent.child) {
                bestChild.isChildTask = true;
                parent.child = bestChild;
            }
        }
        for (HxcDownloadInfo parent : parentMap.values()) {
            // Orphaned child rows in the map are skipped, so they get no relation lookup and no
            // aggregation.
            if (parent == null || isChildRecord(parent)) {
                continue;
            }
            // 归一化后再做一次“父任务级”关系补齐与聚合。
            attachChildFromRelationIfNeeded(parent, sourceList);
            refreshThreeScreenAggregateState(parent);
        }
        return new ArrayList<>(parentMap.values());
    }

    /**
     * Example: chapter "c1" and video "v1" give "root|c1|v1"; parentKeyFromChild strips the suffix
     * from "v1_child" in chapter "c1" to the same key, which is how children find their parent.
     */
    private static String parentKey(HxcDownloadInfo item) {
        if (item == null) {
            return "root||";
        }
        return "root|"
                + firstNonEmpty(item.chapterId, "")
                + "|"
                + firstNonEmpty(item.videoId, "");
    }

    private static String parentKeyFromChild(HxcDownloadInfo child) {
        if (child == null) {
            return "root||";
        }
        String childVideoId = firstNonEmpty(child.videoId, "");
        String parentVideoId = childVideoId.endsWith("_child")
                ? childVideoId.substring(0, childVideoId.length() - "_child".length())
                : childVideoId;
        return "root|"
                + firstNonEmpty(child.chapterId, "")
                + "|"
                + parentVideoId;
    }

    /**
     * Uses the relation written by startSdkChildTaskIfNeeded to find the child row by its exact
     * download key. When the row is not in the list and the parent has no child yet, a placeholder
     * with that key is attached. Pause, resume and delete can then reach the child, and the parent
     * cannot aggregate to FINISH before the child does.
     */
    private static void attachChildFromRelationIfNeeded(HxcDownloadInfo info, List<HxcDownloadInfo> sourceList) {
        if (info == null || sourceList == null || sourceList.isEmpty()) {
            return;
        }
        // child 已有本地文件时直接复用。
        if (info.child != null && !TextUtils.isEmpty(info.child.localPath)) {
            return;
        }
        HxcDownloadRelationStore.ParentChildKeys relation = relationStore.getByGroup(info.chapterId, info.videoId);
        if (relation == null || TextUtils.isEmpty(relation.childKey)) {
            return;
        }
        for (HxcDownloadInfo item : sourceList) {
            if (item == null || TextUtils.isEmpty(item.downloadKey)) {
                continue;
            }
            if (TextUtils.equals(relation.childKey, item.downloadKey)) {
                info.child = chooseBetterInfo(info.child, item);
                if (info.child != null) {
                    info.child.isChildTask = true;
                }
                return;
            }
        }
        // 运行快照里暂时没有命中子任务条目时，使用占位视图承载“关系已建立”状态。
        if (info.child == null) {
            // The placeholder is IDLE at zero progress. Example: a finished parent with this
            // placeholder averages (1 + 0) / 2 = 0.5 and aggregates to status 0, not 4.
            HxcDownloadInfo placeholder = new HxcDownloadInfo();
            placeholder.downloadKey = relation.childKey;
            placeholder.chapterId = info.chapterId;
            placeholder.videoId = TextUtils.isEmpty(info.videoId) ? "" : info.videoId + "_child";
            placeholder.isChildTask = true;
            placeholder.waiting = false;
            placeholder.status = 0;
            info.child = placeholder;
        }
    }

    /**
     * Rewrites the parent in place: mainProgress keeps the parent's own share and progress becomes
     * the average with the child. On a second pass mainVisualProgress reads mainProgress first, so
     * as long as that share is above zero the average is not fed back in as the main value.
     * Example: main 0.8 and child 0.4 give progress 0.6.
     */
    private static void refreshThreeScreenAggregateState(HxcDownloadInfo parent) {
        if (parent == null || parent.child == null) {
            return;
        }
        HxcDownloadInfo child = parent.child;
        child.isChildTask = true;

        float mainVisual = mainVisualProgress(parent);
        float childVisual = nodeVisualProgress(child);
        parent.mainProgress = mainVisual;
        // 聚合进度取主/子双通道平均值。
        float aggregateVisual = clampProgress((mainVisual + childVisual) / 2f);
        parent.progress = aggregateVisual;

        int aggregateStatus = aggregateThreeScreenStatus(parent, child);
        // 仅记录“疑似过早完成”告警，不改写状态。
        maybeLogThreeScreenEarlyFinish(parent, child, aggregateStatus, mainVisual, childVisual, aggregateVisual);
        // Example: aggregate status 0 at progress 0.5 while the SDK still holds a running future
        // for either key is shown as RUNNING (2). At 0 or 1 progress the IDLE status is left
        // alone.
        boolean hasInFlightProgress = aggregateVisual > 0f && aggregateVisual < 1f;
        boolean hasRunningTask = sdkHasRunningTask(parent.downloadKey) || sdkHasRunningTask(child.downloadKey);
        if (aggregateStatus == 0 && hasInFlightProgress && hasRunningTask) {
            // 聚合为 IDLE 但有中间进度且仍有运行任务时，回正为 RUNNING。
            maybeLogThreeScreenStatusFix(parent, child, aggregateStatus, aggregateVisual);
            aggregateStatus = 2;
        }
        parent.status = aggregateStatus;
        // The parent shows as waiting when the aggregate is WAITING or the child alone is flagged
        // waiting.
        parent.waiting = parent.status == 1 || child.waiting;
    }

    /**
     * Warns once per key, per process, when the aggregate says FINISH while any of the three
     * progress values is below 0.999. The status is not changed. Rows without a download key fall
     * back to "chapterId|videoId" as the key.
     */
    private static void maybeLogThreeScreenEarlyFinish(HxcDownloadInfo parent,
                                                       HxcDownloadInfo child,
                                                       int aggregateStatus,
                                                       float mainVisual,
                                                       float childVisual,
                                                       float aggregateVisual) {
        if (aggregateStatus != 4) {
            return;
        }
        if (mainVisual >= 0.999f && childVisual >= 0.999f && aggregateVisual >= 0.999f) {
            return;
        }
        String key = parent == null ? "" : parent.downloadKey;
        if (TextUtils.isEmpty(key)) {
            key = firstNonEmpty(parent == null ? "" : parent.chapterId, "")
                    + "|"
                    + firstNonEmpty(parent == null ? "" : parent.videoId, "");
        }
        // 同一个 key 只告警一次。
        if (threeScreenEarlyFinishWarned.putIfAbsent(key, Boolean.TRUE) != null) {
            return;
        }
        Log.w(TAG, "down_hxc_gateway_three_screen_early_finish_warn"
                + " key=" + key
                + ", status=" + aggregateStatus
                + ", agg=" + String.format("%.4f", aggregateVisual)
                + ", main=" + String.format("%.4f", mainVisual)
                + ", child=" + String.format("%.4f", childVisual)
                + ", mainStatus=" + (parent == null ? -1 : parent.status)
                + ", childStatus=" + (child == null ? -1 : child.status));
    }

    /**
     * Throttled to one line per key every 5 s through threeScreenFixLogTs, using the same key
     * fallback as the early-finish warning.
     */
    private static void maybeLogThreeScreenStatusFix(HxcDownloadInfo parent,
                                                     HxcDownloadInfo child,
                                                     int rawStatus,
                                                     float aggregateProgress) {
        String key = parent == null ? "" : parent.downloadKey;
        if (TextUtils.isEmpty(key)) {
            key = firstNonEmpty(parent == null ? "" : parent.chapterId, "")
                    + "|"
                    + firstNonEmpty(parent == null ? "" : parent.videoId, "");
        }
        long now = System.currentTimeMillis();
        Long last = threeScreenFixLogTs.get(key);
        if (last != null && (now - last) < THREE_SCREEN_STATUS_FIX_LOG_INTERVAL_MS) {
            return;
        }
        threeScreenFixLogTs.put(key, now);
        Log.w(TAG, "down_hxc_gateway_three_screen_status_fix"
                + " key=" + key
                + ", rawStatus=" + rawStatus
                + ", fixedStatus=" + 2
                + ", agg=" + String.format("%.4f", aggregateProgress)
                + ", main=" + String.format("%.4f", parent == null ? 0f : parent.mainProgress)
                + ", child=" + String.format("%.4f", child == null ? 0f : nodeVisualProgress(child)));
    }

    /**
     * Priority: both finished gives FINISH; otherwise ERROR on either side, then RUNNING, then
     * WAITING by status or flag, then PAUSE, else IDLE. Example: parent 4 and child 3 give 3;
     * parent 4 and child 2 give 2.
     */
    private static int aggregateThreeScreenStatus(HxcDownloadInfo parent, HxcDownloadInfo child) {
        boolean parentFinished = isNodeFinished(parent);
        boolean childFinished = isNodeFinished(child);
        if (parentFinished && childFinished) {
            return 4;
        }
        if (parent.status == 5 || child.status == 5) {
            // 任一通道异常优先暴露。
            return 5;
        }
        if (parent.status == 2 || child.status == 2) {
            // 只要有一个通道在跑，就按“正在下载”展示。
            return 2;
        }
        if (parent.status == 1 || child.status == 1
                || parent.waiting || child.waiting) {
            return 1;
        }
        if (parent.status == 3 || child.status == 3) {
            return 3;
        }
        return 0;
    }

    private static boolean isNodeFinished(HxcDownloadInfo node) {
        if (node == null) {
            return false;
        }
        // 仅 status=finish(4) 时判定节点完成。
        return node.status == 4;
    }

    /**
     * Fallback chain: finished gives 1, then the stored main progress, then progress, then bytes.
     * Example: 300 of 1200 bytes with both progress fields at 0 gives 0.25; a zero totalBytes
     * gives 0.
     */
    private static float mainVisualProgress(HxcDownloadInfo parent) {
        if (parent == null) {
            return 0f;
        }
        if (isNodeFinished(parent)) {
            return 1f;
        }
        float caption = clampProgress(parent.mainProgress);
        if (caption > 0f) {
            return caption;
        }
        float singleItem = clampProgress(parent.progress);
        if (singleItem > 0f) {
            return singleItem;
        }
        if (parent.totalBytes > 0 && parent.downloadedBytes >= 0) {
            return clampProgress((float) parent.downloadedBytes / (float) parent.totalBytes);
        }
        return 0f;
    }

    /**
     * Same chain as mainVisualProgress without the mainProgress step, since child rows carry a
     * single progress value.
     */
    private static float nodeVisualProgress(HxcDownloadInfo node) {
        if (node == null) {
            return 0f;
        }
        if (isNodeFinished(node)) {
            return 1f;
        }
        float value = clampProgress(node.progress);
        if (value > 0f) {
            return value;
        }
        if (node.totalBytes > 0 && node.downloadedBytes >= 0) {
            return clampProgress((float) node.downloadedBytes / (float) node.totalBytes);
        }
        return 0f;
    }

    /**
     * NaN and infinities map to 0 rather than being clamped, so a 0/0 byte ratio never shows as
     * full.
     */
    private static float clampProgress(float progress) {
        if (Float.isNaN(progress) || Float.isInfinite(progress)) {
            return 0f;
        }
        if (progress < 0f) {
            return 0f;
        }
        if (progress > 1f) {
            return 1f;
        }
        return progress;
    }

    /**
     * Does nothing until init has stored an application context. After that it runs again only
     * when a non-null current user ID differs from the one the legacy manager got. The legacy
     * manager gets the user ID current at that call, with null passed as "".
     */
    private static synchronized void ensureLegacyInitialized() {
        String userId = currentUserId == null ? "" : currentUserId;
        if (legacyInitialized && (currentUserId == null || TextUtils.equals(legacyUserId, userId))) {
            return;
        }
        if (appContext == null) {
            return;
        }
        // The legacy manager gets "" when no user is set, matching the userId compared in the
        // guard above.
        HxcDownloadManager.getInstance().init(appContext, userId);
        if (cachedListener != null) {
            HxcDownloadManager.getInstance().setListener(cachedListener);
        }
        legacyUserId = userId;
        legacyInitialized = true;
        d("legacy download manager initialized");
    }

    private static synchronized void enterLegacySingleSource(String scene, String reason) {
        // 仅输出诊断日志，不切换数据源。
        Log.w(TAG, "down_hxc_gateway_legacy_single_source_diag"
                + " scene=" + scene
                + ", reason=" + reason);
    }

    private static boolean shouldUseLegacyNow() {
        // SDK 不可用时走 legacy。
        return !ensureSdkChecked();
    }

    /**
     * Encrypted requests with a secure credential never go to legacy by this rule; every other
     * request goes to legacy only when it has a child.
     */
    private static boolean shouldUseLegacyForRequest(HxcDownloadRequest request) {
        if (request == null) {
            return false;
        }
        if (shouldForceSdkSecureRoute(request)) {
            // 加密且带安全凭证的请求不走 legacy。
            return false;
        }
        return request.hasChild();
    }

    /**
     * Scans the full legacy list on every call. This check is what keeps a task started on legacy
     * controlled by legacy even when the SDK is available.
     */
    private static boolean hasLegacyTaskByKey(String downloadKey) {
        if (TextUtils.isEmpty(downloadKey)) {
            return false;
        }
        List<HxcDownloadInfo> legacyList = HxcDownloadManager.getInstance().getAllDownloads();
        if (legacyList == null || legacyList.isEmpty()) {
            return false;
        }
        for (HxcDownloadInfo item : legacyList) {
            if (item == null) {
                continue;
            }
            if (TextUtils.equals(downloadKey, item.downloadKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The relation store answers for SDK-started pairs. Otherwise the folded list is scanned for a
     * parent row with this key. Child keys are folded away there, so passing a child key yields
     * "". The result is never null.
     */
    private static String findLinkedChildKey(String downloadKey) {
        if (TextUtils.isEmpty(downloadKey)) {
            return "";
        }
        String fromRelation = relationStore.getChildByParent(downloadKey);
        if (!TextUtils.isEmpty(fromRelation)) {
            return fromRelation;
        }
        List<HxcDownloadInfo> allList = getAllDownloads();
        if (allList == null || allList.isEmpty()) {
            return "";
        }
        for (HxcDownloadInfo item : allList) {
            if (item == null) {
                continue;
            }
            if (!TextUtils.equals(downloadKey, item.downloadKey)) {
                continue;
            }
            if (item.child == null || TextUtils.isEmpty(item.child.downloadKey)) {
                return "";
            }
            return item.child.downloadKey;
        }
        return "";
    }

    /**
     * Re-resolves the class and reads its public static INSTANCE field on every call. Callers
     * invoke SDK methods on that object by name.
     */
    private static Object sdkManager() throws Exception {
        Class<?> clazz = Class.forName(SDK_MANAGER);
        Field field = clazz.getField("INSTANCE");
        return field.get(null);
    }

    /**
     * The constructor signature (File, int, int, int, String) must match exactly. The File
     * argument is null, the three ints are passed as written, and the String is
     * DEFAULT_SIGN_SERVER.
     */
    private static Object buildSdkDefaultConfig() throws Exception {
        Class<?> configClass = Class.forName(SDK_CONFIG);
        Constructor<?> ctor = configClass.getDeclaredConstructor(
            File.class,
                int.class,
                int.class,
                int.class,
                String.class
        );
        return ctor.newInstance(null, 2, 30_000, 30_000, DEFAULT_SIGN_SERVER);
    }

    private static Object toSdkRequest(HxcDownloadRequest request) throws Exception {
        Class<?> reqClass = Class.forName(SDK_REQUEST);
        Constructor<?> ctor = reqClass.getDeclaredConstructor(String.class, String.class);
        // Null user and video IDs become "" so the two-String constructor never receives null.
        Object req = ctor.newInstance(
                request.userId == null ? "" : request.userId,
                request.videoId == null ? "" : request.videoId
        );

        // The direct URL and the secure credential are attached only when present; a credential
        // that fails to build is left off, and the request still starts.
        if (request.url != null && !request.url.isEmpty()) {
            callChain(req, "plainUrl", request.url);
        }
        if (request.hasSecureCredential()) {
            Object secure = toSdkSecureCredential(request);
            if (secure != null) {
                callChain(req, "secureCredential", secure);
            }
        }

        // Each setter goes through callChain, which silently skips a missing method or a type
        // mismatch. An SDK without one of these setters still gets a request, just without that
        // field.
        callChain(req, "fileId", request.fileId);
        callChain(req, "classId", request.classId);
        callChain(req, "chapterId", request.chapterId);
        callChain(req, "courseId", request.courseId);
        callChain(req, "videoName", request.videoName);
        callChain(req, "courseName", request.courseName);
        callChain(req, "imagePath", request.imagePath);
        callChain(req, "fileSize", request.fileSize);
        callChain(req, "duration", request.duration);
        callChain(req, "encrypted", request.isEncrypted);
        Log.d(TAG, "down_hxc_gateway_sdk_req_build"
                + " videoId=" + request.videoId
                + ", hasDirectUrl=" + (request.url != null && !request.url.isEmpty())
                + ", directUrl=" + summarizeUrl(request.url)
                + ", secureAttached=" + request.hasSecureCredential()
                + ", hasChild=" + request.hasChild());
        return req;
    }

    /**
     * The request is saved under its derived key before conversion and invocation, so a record
     * exists for resumeSdkTask even when the SDK call then throws.
     */
    private static void startSdkDownload(HxcDownloadRequest request) throws Exception {
        // 记录可重建的 SDK 请求，恢复时使用。
        sdkRequestStore.save(buildSdkDownloadKey(request), request);
        Object sdkRequest = toSdkRequest(request);
        Object manager = sdkManager();
        Method method = manager.getClass().getMethod("startDownload", Class.forName(SDK_REQUEST));
        method.invoke(manager, sdkRequest);
    }

    /**
     * Returns true for an empty key, for a resume on a task the SDK still lists with a resolved
     * URL, and for a restart from a saved request that has a credential, URL or child. The restart
     * also re-creates the child and its relation entry. False means nothing was started.
     */
    private static boolean resumeSdkTask(String downloadKey) throws Exception {
        if (TextUtils.isEmpty(downloadKey)) {
            return true;
        }
        if (sdkHasResolvedUrl(downloadKey)) {
            Object manager = sdkManager();
            Method method = manager.getClass().getMethod("resumeDownload", String.class);
            method.invoke(manager, downloadKey);
            return true;
        }
        // resolvedUrl 已丢失时，用保存的 SDK 请求重启父子任务。
        HxcDownloadRequest saved = sdkRequestStore.get(downloadKey);
        if (saved != null && (saved.hasSecureCredential() || !TextUtils.isEmpty(saved.url) || saved.hasChild())) {
            startSdkDownload(saved);
            startSdkChildTaskIfNeeded(saved, "resume_missing_resolved_url");
            Log.i(TAG, "down_hxc_gateway_resume_restart"
                    + " source=saved_request"
                    + " key=" + downloadKey);
            return true;
        }
        return false;
    }

    /**
     * Fetches the whole SDK list for each key; a failure counts as no resolved URL, which leads
     * resumeSdkTask to try the saved request.
     */
    private static boolean sdkHasResolvedUrl(String downloadKey) {
        try {
            Object manager = sdkManager();
            Method getAll = manager.getClass().getMethod("getAllDownloads");
            Object raw = getAll.invoke(manager);
            return sdkListHasResolvedUrl(raw, downloadKey);
        } catch (Throwable e) {
            w("read resolved url failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches the key on top-level rows and on each row's direct child. A row whose key matches
     * but whose resolved URL is empty does not stop the scan.
     */
    private static boolean sdkListHasResolvedUrl(Object raw, String downloadKey) {
        if (!(raw instanceof List<?>) || TextUtils.isEmpty(downloadKey)) {
            return false;
        }
        List<?> list = (List<?>) raw;
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            if (TextUtils.equals(downloadKey, getString(item, "getDownloadKey"))) {
                String resolved = getString(item, "getResolvedUrl");
                if (!TextUtils.isEmpty(resolved)) {
                    return true;
                }
            }
            Object child = getObject(item, "getChild");
            if (child == null) {
                continue;
            }
            if (TextUtils.equals(downloadKey, getString(child, "getDownloadKey"))) {
                String childResolved = getString(child, "getResolvedUrl");
                if (!TextUtils.isEmpty(childResolved)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks every SDK row and its direct child in list order. Failures are logged and return
     * whatever was collected so far, possibly an empty list.
     */
    private static List<String> collectSdkResumableKeys() {
        ArrayList<String> resumableKeys = new ArrayList<>();
        try {
            Object manager = sdkManager();
            Method getAll = manager.getClass().getMethod("getAllDownloads");
            Object raw = getAll.invoke(manager);
            if (!(raw instanceof List<?>)) {
                return resumableKeys;
            }
            List<?> list = (List<?>) raw;
            for (Object item : list) {
                addResumableKey(resumableKeys, item);
                addResumableKey(resumableKeys, getObject(item, "getChild"));
            }
        } catch (Throwable e) {
            w("collect sdk resumable keys failed: " + e.getMessage());
        }
        return resumableKeys;
    }

    /**
     * Status is compared by its string form, so the enum constant names PAUSE, ERROR and IDLE
     * qualify, and WAITING, RUNNING and FINISH rows are never resumed again. Duplicate keys are
     * added once.
     */
    private static void addResumableKey(List<String> resumableKeys, Object item) {
        if (item == null) {
            return;
        }
        String key = getString(item, "getDownloadKey");
        if (TextUtils.isEmpty(key) || resumableKeys.contains(key)) {
            return;
        }
        Object status = getObject(item, "getStatus");
        String statusName = status == null ? "" : String.valueOf(status);
        if ("PAUSE".equals(statusName)
                || "ERROR".equals(statusName)
                || "IDLE".equals(statusName)) {
            resumableKeys.add(key);
        }
    }

    private static void forgetSdkRequest(String downloadKey, String childKey) {
        sdkRequestStore.remove(downloadKey);
        if (!TextUtils.isEmpty(childKey)) {
            sdkRequestStore.remove(childKey);
        }
    }

    /**
     * Builds the child's SDK request from the parent's metadata and the child's own URL, fileId,
     * size, encryption flag and credential. The child's videoId is the parent's plus "_child",
     * which isChildRecord and parentKeyFromChild rely on. The relation entry is written only after
     * the child start returns, so a failing child start leaves no link.
     */
    private static void startSdkChildTaskIfNeeded(HxcDownloadRequest request, String reason) throws Exception {
        if (request == null || request.child == null) {
            return;
        }
        String childVideoId = request.videoId + "_child";
        HxcDownloadRequest childRequest = new HxcDownloadRequest(request.child.url, childVideoId, request.userId)
                .fileId(request.child.fileId)
                .chapterId(request.chapterId)
                .courseId(request.courseId)
                .classId(request.classId)
                .videoName(request.videoName)
                .courseName(request.courseName)
                .imagePath(request.imagePath)
                .fileSize(request.child.fileSize)
                .duration(request.duration)
                .encrypted(request.child.isEncrypted);
        if (request.child.hasSecureCredential()) {
            childRequest.secureCredential(
                    request.child.secureFileId,
                    request.child.secureSign,
                    request.child.secureSecretId,
                    request.child.secureTimestamp
            );
        }
        // 父任务启动后再启动子任务。
        startSdkDownload(childRequest);
        // 写入父子下载键关系，供状态/进度合并与暂停恢复操作联动。
        relationStore.put(
                request.chapterId,
                request.videoId,
                buildSdkDownloadKey(request),
                buildSdkDownloadKey(childRequest)
        );
        Log.i(TAG, "down_hxc_gateway_start_child_route source=sdk"
                + " reason=" + reason
                + ", parentVideoId=" + request.videoId
                + ", childVideoId=" + childRequest.videoId
                + ", childSecure=" + childRequest.hasSecureCredential()
                + ", childDirectUrl=" + summarizeUrl(childRequest.url));
    }

    /**
     * Joins user, course, chapter, video and file IDs with "_" and replaces every character
     * outside letters, digits, "_" and "-" with "_". Example: "u1", "c 2", "ch3", "v4" and a null
     * file give "u1_c_2_ch3_v4_". Saved requests and relation entries both use this value, so
     * their keys line up.
     */
    private static String buildSdkDownloadKey(HxcDownloadRequest request) {
        if (request == null) {
            return "";
        }
        String raw = safe(request.userId) + "_"
                + safe(request.courseId) + "_"
                + safe(request.chapterId) + "_"
                + safe(request.videoId) + "_"
                + safe(request.fileId);
        return raw.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static Object toSdkSecureCredential(HxcDownloadRequest request) {
        try {
            Class<?> cls = Class.forName(SDK_SECURE_CREDENTIAL);
            Constructor<?> ctor = cls.getDeclaredConstructor(String.class, String.class, String.class, String.class);
            // A missing timestamp is filled with the current Unix time in seconds.
            String timestamp = request.secureTimestamp;
            if (timestamp == null || timestamp.isEmpty()) {
                timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            }
            return ctor.newInstance(request.secureFileId, request.secureSign, request.secureSecretId, timestamp);
        } catch (Throwable e) {
            // Returning null lets toSdkRequest continue without a credential instead of failing
            // the whole start.
            w("build sdk secure credential failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Looks up the setter by the value's type. Boxed Long, Integer, Boolean, Float and Double map
     * to primitive parameters, a null value is looked up as a String parameter, and any other
     * value uses its exact runtime class. Every reflective failure is swallowed and the return
     * value is ignored.
     */
    private static void callChain(Object target, String methodName, Object value) {
        if (target == null) {
            return;
        }
        try {
            // 装箱类型按基本类型查找方法签名。
            Class<?> paramType = value == null ? String.class
                    : value instanceof Long ? long.class
                    : value instanceof Integer ? int.class
                    : value instanceof Boolean ? boolean.class
                    : value instanceof Float ? float.class
                    : value instanceof Double ? double.class
                    : value.getClass();
            Method method = target.getClass().getMethod(methodName, paramType);
            method.invoke(target, value);
        } catch (Throwable ignored) {
        }
    }

    /** Calls a no-argument getter on an SDK object; null, 0 or false when the target is null or the call fails. */
    private static Object getObject(Object target, String methodName) {
        try {
            return target == null ? null : target.getClass().getMethod(methodName).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * String.valueOf turns enums and numbers into their string forms; a failed or null getter
     * stays null.
     */
    private static String getString(Object target, String methodName) {
        Object value = getObject(target, methodName);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Anything that is not a Number, including a failed call, reads as 0.
     */
    private static long getLong(Object target, String methodName) {
        Object value = getObject(target, methodName);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static float getFloat(Object target, String methodName) {
        Object value = getObject(target, methodName);
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    /**
     * Only an actual Boolean.TRUE counts; null or a non-Boolean result reads as false.
     */
    private static boolean getBoolean(Object target, String methodName) {
        return Boolean.TRUE.equals(getObject(target, methodName));
    }

    /**
     * Anything that is not a List converts to an empty list, and null elements are dropped.
     */
    private static List<HxcDownloadInfo> convertSdkInfoList(Object raw) {
        if (!(raw instanceof List<?>)) {
            return Collections.emptyList();
        }
        List<?> source = (List<?>) raw;
        List<HxcDownloadInfo> out = new ArrayList<>(source.size());
        for (Object item : source) {
            HxcDownloadInfo info = convertSdkInfo(item);
            if (info != null) {
                out.add(info);
            }
        }
        return out;
    }

    /**
     * Reads each field by getter name, so a getter the SDK lacks leaves null, 0 or false. The
     * child is converted recursively and flagged. Status comes from the enum's name(), and a
     * missing status maps to IDLE (0). Live snapshots and running-task promotion are applied last,
     * so returned rows already reflect in-flight progress.
     */
    private static HxcDownloadInfo convertSdkInfo(Object source) {
        if (source == null) {
            return null;
        }
        HxcDownloadInfo info = new HxcDownloadInfo();
        info.downloadKey = getString(source, "getDownloadKey");
        info.videoId = getString(source, "getVideoId");
        info.fileId = getString(source, "getFileId");
        info.classId = getString(source, "getClassId");
        info.chapterId = getString(source, "getChapterId");
        info.courseId = getString(source, "getCourseId");
        info.videoName = getString(source, "getVideoName");
        info.courseName = getString(source, "getCourseName");
        info.imagePath = getString(source, "getImagePath");
        info.localPath = getString(source, "getLocalPath");
        info.url = getString(source, "getResolvedUrl");
        info.fileSize = getLong(source, "getFileSize");
        info.duration = getLong(source, "getDuration");
        info.downloadedBytes = getLong(source, "getDownloadedBytes");
        info.totalBytes = getLong(source, "getTotalBytes");
        // 展示进度取原始/整体/阶段/字节进度中的最大值。
        float rawProgress = getFloat(source, "getProgress");
        float overallProgress = getFloat(source, "getOverallProgress");
        float stageProgress = getFloat(source, "getStageProgress");
        // Example: raw 0.2, overall 0.35, stage 0.9 and 500 of 1000 bytes give 0.9, the largest of
        // the four.
        info.progress = pickVisualProgress(rawProgress, overallProgress, stageProgress, info.downloadedBytes, info.totalBytes);
        info.mainProgress = getFloat(source, "getMainProgress");
        info.waiting = getBoolean(source, "isWaiting");
        info.isChildTask = getBoolean(source, "isChildTask");
        String secureHeaders = getString(source, "getSecureHeaders");
        info.isEncrypted = getBoolean(source, "isEncrypted")
            || getBoolean(source, "getIsEncrypted")
            || (secureHeaders != null && !secureHeaders.isEmpty());
        Object child = getObject(source, "getChild");
        if (child != null) {
            HxcDownloadInfo childInfo = convertSdkInfo(child);
            if (childInfo != null) {
                childInfo.isChildTask = true;
                info.child = childInfo;
            }
        }

        Object statusEnum = getObject(source, "getStatus");
        info.status = mapStatus(getString(statusEnum, "name"));
        info.updateTime = System.currentTimeMillis();
        // The creation time is not read from the SDK, so it gets the conversion timestamp whenever
        // it is not positive.
        if (info.createTime <= 0L) {
            info.createTime = info.updateTime;
        }
        applyLiveProgress(info);
        maybePromoteRunningStatus(info);
        logConvertedProgress(info, rawProgress, overallProgress, stageProgress);
        return info;
    }

    // 统一单条展示口径：使用“最大可见进度”。
    private static float pickVisualProgress(float progress, float overallProgress, float stageProgress, long downloadedBytes, long totalBytes) {
        float fromBytes = totalBytes > 0 && downloadedBytes >= 0
                ? clampProgress((float) downloadedBytes / (float) totalBytes)
                : 0f;
        return clampProgress(Math.max(Math.max(progress, overallProgress), Math.max(stageProgress, fromBytes)));
    }

    /**
     * Builds a fresh snapshot from the incoming row merged with the previous one. A RUNNING row at
     * 0 keeps the previous progress (example: previous 0.42 stays 0.42), and byte counts never go
     * down. The snapshot counts as running for a RUNNING callback or when the SDK still holds a
     * future for the key.
     */
    private static void rememberLiveProgress(HxcDownloadInfo source, boolean fromCallback) {
        if (source == null || TextUtils.isEmpty(source.downloadKey)) {
            return;
        }
        LiveProgressSnapshot previous = liveProgressSnapshots.get(source.downloadKey);
        LiveProgressSnapshot snapshot = new LiveProgressSnapshot();
        final float incomingProgress = clampProgress(source.progress);
        if (incomingProgress <= 0f && source.status == 2 && previous != null) {
            // running+0% 的回调不覆盖已知运行进度。
            snapshot.progress = previous.progress;
        } else {
            snapshot.progress = incomingProgress;
        }
        snapshot.status = source.status;
        snapshot.downloadedBytes = Math.max(source.downloadedBytes, previous == null ? 0L : previous.downloadedBytes);
        snapshot.totalBytes = Math.max(source.totalBytes, previous == null ? 0L : previous.totalBytes);
        // 下载管理器里仍有该 key 在跑时也视为运行中。
        boolean runningByMap = fromCallback || source.status == 2 || sdkHasRunningTask(source.downloadKey);
        snapshot.running = runningByMap;
        snapshot.ts = System.currentTimeMillis();
        liveProgressSnapshots.put(source.downloadKey, snapshot);
        // 同步把补齐后的快照写回当次返回值。
        applyLiveProgress(source);
        maybePromoteRunningStatus(source);
    }

    /**
     * Applied only while the snapshot is at most 12 s old. Progress is filled only for a RUNNING
     * row at 0, bytes only rise, and any status except FINISH, ERROR and PAUSE is lifted to
     * RUNNING when the snapshot is running. Example: a 5 s old running snapshot turns a WAITING
     * row into RUNNING with waiting cleared.
     */
    private static void applyLiveProgress(HxcDownloadInfo target) {
        if (target == null || TextUtils.isEmpty(target.downloadKey)) {
            return;
        }
        LiveProgressSnapshot snapshot = liveProgressSnapshots.get(target.downloadKey);
        long now = System.currentTimeMillis();
        if (snapshot == null || (now - snapshot.ts) > LIVE_PROGRESS_TTL_MS) {
            return;
        }
        if (target.progress <= 0f && target.status == 2) {
            target.progress = clampProgress(snapshot.progress);
        }
        // 字节量只允许单调增长。
        if (snapshot.downloadedBytes > target.downloadedBytes) {
            target.downloadedBytes = snapshot.downloadedBytes;
        }
        if (snapshot.totalBytes > target.totalBytes) {
            target.totalBytes = snapshot.totalBytes;
        }
        // 快照标记运行中且当前不是完成/错误/暂停时，抬回 RUNNING。
        if (snapshot.running && target.status != 4
                && target.status != 5
                && target.status != 3) {
            target.status = 2;
            target.waiting = false;
        }
    }

    // 下载管理器内部仍有运行句柄时，把非完成/错误/暂停状态补为 RUNNING。
    private static void maybePromoteRunningStatus(HxcDownloadInfo target) {
        if (target == null) {
            return;
        }
        if (target.status == 4
                || target.status == 5
                || target.status == 3) {
            return;
        }
        // Reflection on the SDK manager runs for every converted row that is not finished, failed
        // or paused.
        if (sdkHasRunningTask(target.downloadKey)) {
            target.status = 2;
            target.waiting = false;
        }
    }

    /**
     * Reads the SDK manager's declared field "runningFutures", first from INSTANCE and then as a
     * static field. The key counts as running only when that value is a Map containing it. An
     * empty key, a missing SDK or any reflective failure gives false.
     */
    private static boolean sdkHasRunningTask(String downloadKey) {
        if (TextUtils.isEmpty(downloadKey) || !ensureSdkChecked()) {
            return false;
        }
        try {
            Class<?> managerClass = Class.forName(SDK_MANAGER);
            Field runningFuturesField = managerClass.getDeclaredField("runningFutures");
            runningFuturesField.setAccessible(true);
            Object runningMap = null;
            try {
                Object manager = managerClass.getField("INSTANCE").get(null);
                if (manager != null) {
                    runningMap = runningFuturesField.get(manager);
                }
            } catch (Throwable ignored) {
            }
            if (!(runningMap instanceof Map<?, ?>)) {
                runningMap = runningFuturesField.get(null);
            }
            if (runningMap instanceof Map<?, ?>) {
                return ((Map<?, ?>) runningMap).containsKey(downloadKey);
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void markLiveProgressPaused(String parentKey, String childKey) {
        markOneLiveProgressPaused(parentKey);
        markOneLiveProgressPaused(childKey);
    }

    /**
     * ConcurrentHashMap iteration tolerates concurrent puts, so callbacks arriving during a
     * pauseAll do not break this loop.
     */
    private static void markAllLiveProgressPaused() {
        for (String key : ((AbstractMap<String, LiveProgressSnapshot>) liveProgressSnapshots).keySet()) {
            markOneLiveProgressPaused(key);
        }
    }

    private static void markOneLiveProgressPaused(String downloadKey) {
        if (TextUtils.isEmpty(downloadKey)) {
            return;
        }
        LiveProgressSnapshot snapshot = liveProgressSnapshots.get(downloadKey);
        if (snapshot == null) {
            return;
        }
        // With running false and status PAUSE, applyLiveProgress no longer lifts the row to
        // RUNNING.
        snapshot.running = false;
        snapshot.status = 3;
        // 暂停时不更新 ts，保留暂停前的最后快照进度。
    }

    /**
     * Called from every delete path so a deleted key's snapshot cannot affect a later task that
     * reuses the key within 12 s.
     */
    private static void clearLiveProgress(String parentKey, String childKey) {
        if (!TextUtils.isEmpty(parentKey)) {
            liveProgressSnapshots.remove(parentKey);
        }
        if (!TextUtils.isEmpty(childKey)) {
            liveProgressSnapshots.remove(childKey);
        }
    }

    /**
     * At most one line per key per second, tracked in convertProgressLogTs. The line prints the
     * chosen progress next to the three raw SDK values so a jump can be traced to its source.
     */
    private static void logConvertedProgress(
            HxcDownloadInfo info,
            float rawProgress,
            float overallProgress,
            float stageProgress
    ) {
        if (info == null || TextUtils.isEmpty(info.downloadKey)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = convertProgressLogTs.get(info.downloadKey);
        if (last != null && now - last < CONVERT_PROGRESS_LOG_INTERVAL_MS) {
            return;
        }
        convertProgressLogTs.put(info.downloadKey, now);
        Log.d(TAG, "down_hxc_gateway_convert_progress"
                + " key=" + info.downloadKey
                + ", status=" + info.status
                + ", p=" + String.format("%.4f", info.progress)
                + ", raw=" + String.format("%.4f", rawProgress)
                + ", overall=" + String.format("%.4f", overallProgress)
                + ", stage=" + String.format("%.4f", stageProgress)
                + ", running=" + sdkHasRunningTask(info.downloadKey)
                + ", bytes=" + info.downloadedBytes + "/" + info.totalBytes);
    }

    /**
     * Maps 1 to 5 to WAITING, RUNNING, PAUSE, FINISH and ERROR; every other int maps to IDLE.
     * Constants are matched by toString, and when none matches the first declared constant is
     * used.
     */
    private static Object mapToSdkStatusEnum(Class<?> statusClass, int status) {
        String name;
        if (status == 1) {
            name = "WAITING";
        } else if (status == 2) {
            name = "RUNNING";
        } else if (status == 3) {
            name = "PAUSE";
        } else if (status == 4) {
            name = "FINISH";
        } else if (status == 5) {
            name = "ERROR";
        } else {
            name = "IDLE";
        }
        Object[] constants = statusClass.getEnumConstants();
        for (Object c : constants) {
            if (c != null && name.equals(c.toString())) {
                return c;
            }
        }
        return constants[0];
    }

    /**
     * Inverse of mapToSdkStatusEnum by constant name; null or an unknown name gives 0, the IDLE
     * value.
     */
    private static int mapStatus(String name) {
        if ("WAITING".equals(name)) {
            return 1;
        }
        if ("RUNNING".equals(name)) {
            return 2;
        }
        if ("PAUSE".equals(name)) {
            return 3;
        }
        if ("FINISH".equals(name)) {
            return 4;
        }
        if ("ERROR".equals(name)) {
            return 5;
        }
        return 0;
    }

    /**
     * Keeps rows by exact status and drops nulls; a null or empty source gives an empty list.
     */
    private static List<HxcDownloadInfo> filterByStatus(List<HxcDownloadInfo> source, int status) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<HxcDownloadInfo> out = new ArrayList<>();
        for (HxcDownloadInfo item : source) {
            if (item != null && item.status == status) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * SDK rows go in first, so on a merge the SDK row is the left argument of chooseBetterInfo,
     * winning full ties and keeping its list position.
     */
    private static ArrayList<HxcDownloadInfo> mergeSdkAndLegacyLists(
            List<HxcDownloadInfo> sdkList,
            List<HxcDownloadInfo> legacyList
    ) {
        LinkedHashMap<String, HxcDownloadInfo> map = new LinkedHashMap<>();
        for (HxcDownloadInfo sdkItem : sdkList) {
            if (sdkItem == null) {
                continue;
            }
            putMergedNoLoss(map, sdkItem);
        }
        for (HxcDownloadInfo legacyItem : legacyList) {
            if (legacyItem == null) {
                continue;
            }
            putMergedNoLoss(map, legacyItem);
        }
        return new ArrayList<>(map.values());
    }

    // 保序合并：同 key 但明显是不同任务时不覆盖，两条都保留。
    private static void putMergedNoLoss(LinkedHashMap<String, HxcDownloadInfo> map, HxcDownloadInfo incoming) {
        if (map == null || incoming == null) {
            return;
        }
        String key = identityKey(incoming);
        HxcDownloadInfo exists = map.get(key);
        if (exists == null) {
            map.put(key, incoming);
            return;
        }
        if (isLikelySameTask(exists, incoming)) {
            map.put(key, chooseBetterInfo(exists, incoming));
            return;
        }
        String collidedKey = key + "#variant#" + identityVariant(incoming);
        int suffix = 2;
        while (map.containsKey(collidedKey)) {
            collidedKey = key + "#variant#" + identityVariant(incoming) + "_" + suffix;
            suffix++;
        }
        map.put(collidedKey, incoming);
        Log.w(TAG, "down_hxc_gateway_merge_key_collision_keep_both"
                + " key=" + key
                + ", variant=" + collidedKey);
    }

    /**
     * Any one rule is enough: same download key, same chapter and video, same local path, or same
     * fileId with the same videoId. Emptiness is only checked on a, so an empty field on a never
     * matches.
     */
    private static boolean isLikelySameTask(HxcDownloadInfo a, HxcDownloadInfo b) {
        if (a == null || b == null) {
            return false;
        }
        if (!TextUtils.isEmpty(a.downloadKey) && TextUtils.equals(a.downloadKey, b.downloadKey)) {
            return true;
        }
        if (!TextUtils.isEmpty(a.chapterId) && !TextUtils.isEmpty(a.videoId)
                && TextUtils.equals(a.chapterId, b.chapterId)
                && TextUtils.equals(a.videoId, b.videoId)) {
            return true;
        }
        if (!TextUtils.isEmpty(a.localPath) && TextUtils.equals(a.localPath, b.localPath)) {
            return true;
        }
        if (!TextUtils.isEmpty(a.fileId) && TextUtils.equals(a.fileId, b.fileId)
                && !TextUtils.isEmpty(a.videoId) && TextUtils.equals(a.videoId, b.videoId)) {
            return true;
        }
        return false;
    }

    /**
     * Precedence: chapter plus video when both are set, then download key, fileId, local path, a
     * URL hash, and finally a mix of name, duration, size and timestamps. Example: chapter "c1",
     * video "v1" gives "cv|c1|v1" whatever the download key; without the chapter, download key "k"
     * gives "dk|k".
     */
    private static String identityKey(HxcDownloadInfo item) {
        if (item == null) {
            return "null";
        }
        String chapterId = TextUtils.isEmpty(item.chapterId) ? "" : item.chapterId;
        String videoId = TextUtils.isEmpty(item.videoId) ? "" : item.videoId;
        if (!TextUtils.isEmpty(chapterId) && !TextUtils.isEmpty(videoId)) {
            return "cv|" + chapterId + "|" + videoId;
        }
        if (!TextUtils.isEmpty(item.downloadKey)) {
            return "dk|" + item.downloadKey;
        }
        if (!TextUtils.isEmpty(item.fileId)) {
            return "f|" + item.fileId;
        }
        if (!TextUtils.isEmpty(item.localPath)) {
            return "lp|" + item.localPath;
        }
        if (!TextUtils.isEmpty(item.url)) {
            return "u|" + item.url.hashCode();
        }
        return "fallback|"
                + firstNonEmpty(item.videoName, "") + "|"
                + item.duration + "|"
                + item.fileSize + "|"
                + item.createTime + "|"
                + item.updateTime;
    }

    private static String firstNonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Joins every identifying field so two colliding rows get distinct keys in putMergedNoLoss and
     * orphans get unique keys in normalizeThreeScreenTopology.
     */
    private static String identityVariant(HxcDownloadInfo item) {
        if (item == null) {
            return "null";
        }
        return firstNonEmpty(item.downloadKey, "") + "|"
                + firstNonEmpty(item.chapterId, "") + "|"
                + firstNonEmpty(item.videoId, "") + "|"
                + firstNonEmpty(item.fileId, "") + "|"
                + firstNonEmpty(item.localPath, "") + "|"
                + firstNonEmpty(item.url, "") + "|"
                + item.duration + "|"
                + item.fileSize;
    }

    private static void d(String message) {
        Log.d(TAG, message);
    }

    private static void w(String message) {
        Log.w(TAG, message);
    }

    /**
     * 路由诊断输出：
     * 仅在 fallback 事件上输出 WARN。
     */
    private static void logRouteDiag(String stage, String detail) {
        // The check runs before any string work, but callers build the detail string for every
        // stage anyway. Output goes through the nested Log, so fallback lines print only in
        // debuggable builds.
        if (!"fallback".equals(stage)) {
            return;
        }
        Log.w(TAG, ROUTE_DIAG_TAG + "_" + stage + " | " + detail);
    }

    /**
     * 加密且存在安全凭证的请求，优先走 SDK 下载路由。
     */
    private static boolean shouldForceSdkSecureRoute(HxcDownloadRequest request) {
        return request != null
                && request.isEncrypted
                && request.hasSecureCredential();
    }

    /**
     * Logs only the media type and the URL's hashCode, never its text. The match is
     * case-insensitive, so ".M3U8" reports "m3u8", and ".m3u8" is checked before ".mp4".
     */
    private static String summarizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String lower = url.toLowerCase();
        String suffix;
        if (lower.contains(".m3u8")) {
            suffix = "m3u8";
        } else if (lower.contains(".mp4")) {
            suffix = "mp4";
        } else {
            suffix = "other";
        }
        return "suffix=" + suffix + ",hash=" + url.hashCode();
    }

    /**
     * Always "off"; it only fills the forceLegacy field of log lines.
     */
    private static String forceLegacyState() {
        return "off";
    }

    /**
     * Shadows android.util.Log inside this class. Debug, info and warn lines print only when
     * sVerboseLog is true; error lines always print.
     */
    private static final class Log {
        static int d(String tag, String msg) { return sVerboseLog ? android.util.Log.d(tag, msg) : 0; }

        static int i(String tag, String msg) { return sVerboseLog ? android.util.Log.i(tag, msg) : 0; }

        static int w(String tag, String msg) { return sVerboseLog ? android.util.Log.w(tag, msg) : 0; }

        static int w(String tag, String msg, Throwable t) { return sVerboseLog ? android.util.Log.w(tag, msg, t) : 0; }

        static int e(String tag, String msg) { return android.util.Log.e(tag, msg); }

        static int e(String tag, String msg, Throwable t) { return android.util.Log.e(tag, msg, t); }
    }

    /**
     * Mutable record shared between callbacks and conversions. progress is clamped to [0,1], byte
     * counts only grow across updates, running and status drive promotion, and ts is the write
     * time checked against the 12 s limit.
     */
    private static final class LiveProgressSnapshot {
        float progress;
        long downloadedBytes;
        long totalBytes;
        boolean running;
        int status;
        long ts;
    }

}
