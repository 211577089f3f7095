/*
 * Builds a flat key/value map describing a player performance stage or a playback error and sends
 * it as a named event to Umeng directly and to Firebase Analytics through reflection. Errors are
 * also recorded in Firebase Crashlytics as a synthetic RuntimeException. Both public entry points
 * return early when the context is null or a stored preference flag is off. They also swallow any
 * Throwable, so reporting can never break playback. Firebase event names and keys are rewritten to
 * lowercase letters, digits and underscores of at most 40 characters, and values are mapped to
 * Bundle long, double or string types.
 */
package com.tencent.liteav.demo.player.demo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PlayerPerfReporter {
    /**
     * Preference flag read by both report methods. When it was never stored it reads as true, so
     * reporting stays on unless something stores false.
     */
    private static final String PLAYER_PERF_EVENT_ENABLE_KEY = "player_perf_event_enable";
    private static final String PLAYER_PERF_EVENT_NAME = "player_perf";
    private static final String PLAYER_EXCEPTION_EVENT_NAME = "player_exception";

    private PlayerPerfReporter() {
    }

    /**
     * The payload's key set varies by call. Course keys are added only when param is non-null and
     * video keys only when nowPlayConfig is non-null. Null or empty strings become "", and
     * currentKernel is lowercased, so "ABC" is sent as "abc".
     */
    public static void report(Context context, String type, String kernel, String stage, long costMs, long slowHintMs, float hxcSpeed,
            String currentKernel, InterVideoPlayBean param, ListSectionsApi.Bean.ChaptersDTO.VideosDTO nowPlayConfig) {
        if (context == null) {
            return;
        }
        if (!SPUtils.getInstance().getBoolean(PLAYER_PERF_EVENT_ENABLE_KEY, true)) {
            return;
        }
        // Catches Throwable rather than Exception, so a failure in the network queries, the
        // preference read or the Umeng call also stays inside this method.
        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("type", safeString(type));
            payload.put("kernel", safeString(kernel));
            payload.put("stage", safeString(stage));
            payload.put("cost_ms", costMs);
            payload.put("network_connected", NetworkUtils.isConnected());
            // The network type enum is sent by its constant name as a plain string.
            payload.put("network_type", NetworkUtils.getNetworkType().name());
            payload.put("slow_hint_ms", slowHintMs);
            payload.put("hxc_speed", hxcSpeed);
            payload.put("current_kernel", safeString(currentKernel).toLowerCase(Locale.getDefault()));
            if (param != null) {
                payload.put("course_id", param.course_id);
                payload.put("class_id", param.class_id);
                payload.put("org_id", param.orgId);
                payload.put("fans_id", param.fans_id);
            }
            if (nowPlayConfig != null) {
                payload.put("video_id", nowPlayConfig.getId());
                payload.put("file_id", nowPlayConfig.getFile_id());
                payload.put("chapter_id", nowPlayConfig.getChapter_id());
                payload.put("section_id", nowPlayConfig.getSectionId());
                payload.put("video_name", nowPlayConfig.getName());
            }
            // Umeng is called first and outside any inner catch. If it throws, the outer catch
            // ends the method and the Firebase call is skipped.
            reportToUmeng(context, PLAYER_PERF_EVENT_NAME, payload);
            reportToFirebase(context, PLAYER_PERF_EVENT_NAME, payload);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the same gating and the same context keys as report, but carries scene and error fields
     * instead of stage timing. It adds a third sink, Crashlytics.
     */
    public static void reportException(Context context, String scene, int errorCode, String errorMessage, String currentKernel,
            float hxcSpeed, InterVideoPlayBean param, ListSectionsApi.Bean.ChaptersDTO.VideosDTO nowPlayConfig) {
        if (context == null) {
            return;
        }
        if (!SPUtils.getInstance().getBoolean(PLAYER_PERF_EVENT_ENABLE_KEY, true)) {
            return;
        }
        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("scene", safeString(scene));
            payload.put("error_code", errorCode);
            payload.put("error_message", safeString(errorMessage));
            payload.put("network_connected", NetworkUtils.isConnected());
            payload.put("network_type", NetworkUtils.getNetworkType().name());
            payload.put("hxc_speed", hxcSpeed);
            payload.put("current_kernel", safeString(currentKernel).toLowerCase(Locale.getDefault()));
            if (param != null) {
                payload.put("course_id", param.course_id);
                payload.put("class_id", param.class_id);
                payload.put("org_id", param.orgId);
                payload.put("fans_id", param.fans_id);
            }
            if (nowPlayConfig != null) {
                payload.put("video_id", nowPlayConfig.getId());
                payload.put("file_id", nowPlayConfig.getFile_id());
                payload.put("chapter_id", nowPlayConfig.getChapter_id());
                payload.put("section_id", nowPlayConfig.getSectionId());
                payload.put("video_name", nowPlayConfig.getName());
            }
            reportToUmeng(context, PLAYER_EXCEPTION_EVENT_NAME, payload);
            reportToFirebase(context, PLAYER_EXCEPTION_EVENT_NAME, payload);
            // Receives the raw scene and message; the Crashlytics method applies safeString
            // itself.
            reportExceptionToFirebaseCrashlytics(scene, errorCode, errorMessage);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The map is passed as is, so Umeng sees the original key names and value types, not the
     * normalized Firebase forms.
     */
    private static void reportToUmeng(Context context, String eventId, Map<String, Object> payload) {
        MobclickAgent.onEventObject(context, eventId, payload);
    }

    /**
     * Class.forName throws when Firebase Analytics is not on the classpath. The catch then skips
     * this sink silently. The application context is passed to getInstance, and the event name
     * goes through the same normalization as the keys.
     */
    private static void reportToFirebase(Context context, String eventId, Map<String, Object> payload) {
        try {
            Class<?> analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            Method getInstanceMethod = analyticsClass.getMethod("getInstance", Context.class);
            Object analyticsInstance = getInstanceMethod.invoke(null, context.getApplicationContext());
            Method logEventMethod = analyticsClass.getMethod("logEvent", String.class, Bundle.class);
            Bundle params = buildFirebaseBundle(payload);
            logEventMethod.invoke(analyticsInstance, normalizeFirebaseName(eventId), params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records a non-fatal exception whose message joins the three inputs. For example, scene
     * "load", code 404 and a null message give "load code=404, msg=". It is skipped silently when
     * the Crashlytics class is absent.
     */
    private static void reportExceptionToFirebaseCrashlytics(String scene, int errorCode, String errorMessage) {
        try {
            Class<?> crashlyticsClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method getInstanceMethod = crashlyticsClass.getMethod("getInstance");
            Object crashlyticsInstance = getInstanceMethod.invoke(null);
            Method recordExceptionMethod = crashlyticsClass.getMethod("recordException", Throwable.class);
            RuntimeException exception = new RuntimeException(safeString(scene) + " code=" + errorCode + ", msg=" + safeString(errorMessage));
            recordExceptionMethod.invoke(crashlyticsInstance, exception);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts each entry to a Bundle value and drops entries whose value is null. Keys are
     * normalized first, so two keys that normalize to the same name overwrite each other in
     * HashMap iteration order.
     */
    private static Bundle buildFirebaseBundle(Map<String, Object> payload) {
        Bundle bundle = new Bundle();
        if (payload == null || payload.isEmpty()) {
            return bundle;
        }
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            String key = normalizeFirebaseName(entry.getKey());
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            // Integer and Long both become Bundle longs, and Float and Double both become doubles.
            // Any other type, such as a String id, is stored via String.valueOf.
            if (value instanceof Integer) {
                bundle.putLong(key, ((Integer) value).longValue());
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                bundle.putDouble(key, ((Float) value).doubleValue());
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                // Booleans are stored as numbers, so network_connected true is sent as 1 and false
                // as 0.
                bundle.putLong(key, Boolean.TRUE.equals(value) ? 1L : 0L);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /**
     * Lowercases the name and replaces every character outside a-z, 0-9 and _ with _. For example,
     * "Player-Perf" becomes "player_perf". A name starting with a digit gets an "e_" prefix before
     * the cut to 40 characters, so "9x" becomes "e_9x". Since the replacement keeps the length,
     * the "player_event" fallback applies only to null or empty input.
     */
    private static String normalizeFirebaseName(String raw) {
        String value = safeString(raw).toLowerCase(Locale.getDefault()).replaceAll("[^a-z0-9_]", "_");
        if (TextUtils.isEmpty(value)) {
            return "player_event";
        }
        char first = value.charAt(0);
        if (Character.isDigit(first)) {
            value = "e_" + value;
        }
        if (value.length() > 40) {
            value = value.substring(0, 40);
        }
        return value;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so this only turns null into "" and lets
     * callers call string methods without null checks.
     */
    private static String safeString(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }
}
