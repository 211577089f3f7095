/*
 * Refreshes the player license in the background by first checking that the license URL answers
 * with a non-empty 2xx body, then asking the license manager to validate the key against it.
 * start() runs on the caller's thread; probes and retries run on one daemon worker, and results
 * arrive through the manager's callback. If the main URL or the SDK request fails, the same path
 * is tried on a backup origin. A previously saved certificate is kept as the outcome when the
 * fresh attempts fail. Every outcome is written to HxcLicenseState, and the shared generation
 * counter drops results from superseded runs.
 */
package com.tencent.liteav.demo.player;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.hxcplayer.HXCPlayerLicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class HxcLicenseLoader {
    private static final String TAG = "HxcLicenseLoader";
    private static final String LICENSE_PATH = "/license/getMobileLicense/";
    private static final String BACKUP_ORIGIN = "http://203.0.113.10";
    private static final int TIMEOUT_MS = 6000;

    // Each start() bumps the generation; results from older runs are discarded.
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * A single worker runs queued refreshes one at a time, so blocking probes from two start()
     * calls never overlap; daemon threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hxc-license");
        thread.setDaemon(true);
        return thread;
    });

    private interface RequestFail {
        void onFail(String message);
    }

    private HxcLicenseLoader() {
    }

    /**
     * Returns silently when any argument is null or empty, leaving the generation and state
     * untouched.
     */
    static void start(Context context, String mobileUrl, String licenseKey) {
        if (context == null || TextUtils.isEmpty(mobileUrl) || TextUtils.isEmpty(licenseKey)) {
            return;
        }
        // Only the application context is passed to background work and callbacks.
        Context appContext = context.getApplicationContext();
        int generation = GENERATION.incrementAndGet();
        // A certificate that already passes is reported as ready before any network work, so a
        // usable result exists while the refresh is still in progress.
        boolean hadCachedCert = HXCPlayerLicenseManager.INSTANCE.isLicenseCheckPassed(appContext);
        if (hadCachedCert) {
            HxcLicenseState.markCacheReady();
            LogUtils.d(TAG, "use last saved license while refreshing, " + HxcLicenseState.snapshot());
        }
        EXECUTOR.execute(() -> refresh(appContext, mobileUrl, licenseKey, hadCachedCert, generation));
    }

    private static void refresh(Context context, String mobileUrl, String licenseKey,
                                boolean hadCachedCert, int generation) {
        // The probe blocks for up to two 6000 ms timeouts, so the generation is checked again
        // afterwards.
        Probe mainProbe = probe(mobileUrl);
        if (generation != GENERATION.get()) {
            return;
        }
        if (mainProbe.ok) {
            // The retry callback sends only request-type SDK failures to the backup; a validation
            // failure against a reachable main URL ends in checkSdk itself.
            checkSdk(context, licenseKey, mobileUrl, hadCachedCert, generation,
                    "域名请求成功 " + mainProbe.summary + "；",
                    message -> tryBackup(context, mobileUrl, licenseKey, hadCachedCert,
                            generation, "域名请求成功但SDK拉取失败: " + message));
            return;
        }
        tryBackup(context, mobileUrl, licenseKey, hadCachedCert, generation,
                "域名请求失败 " + mainProbe.summary);
    }

    private static void tryBackup(Context context, String mobileUrl, String licenseKey,
                                  boolean hadCachedCert, int generation, String mainError) {
        if (generation != GENERATION.get()) {
            return;
        }
        String backupUrl = backupUrl(mobileUrl);
        // An equal result means there is no separate backup to try, for example when the main URL
        // already points at the backup origin.
        if (TextUtils.equals(backupUrl, mobileUrl)) {
            finishWithoutBackup(context, mobileUrl, licenseKey, hadCachedCert, generation, mainError);
            return;
        }

        Probe backupProbe = probe(backupUrl);
        if (generation != GENERATION.get()) {
            return;
        }
        if (backupProbe.ok) {
            // A null retry callback ends the chain here, so a backup failure cannot loop back into
            // another backup attempt.
            checkSdk(context, licenseKey, backupUrl, hadCachedCert, generation,
                    mainError + "；备用IP请求成功 " + backupProbe.summary + "；", null);
            return;
        }

        String failSummary = mainError + "；备用IP请求失败 " + backupProbe.summary;
        // The saved certificate is checked again, not taken from the flag, in case it stopped
        // passing during the refresh.
        if (hadCachedCert && HXCPlayerLicenseManager.INSTANCE.isLicenseCheckPassed(context)) {
            HxcLicenseState.markResult(true, failSummary + "；使用上次保存的证书", mobileUrl);
            LogUtils.w(TAG, HxcLicenseState.snapshot());
            return;
        }
        // As a last attempt the SDK is called against the main URL even though both probes failed.
        checkSdk(context, licenseKey, mobileUrl, hadCachedCert, generation,
                failSummary + "；", null);
    }

    private static void finishWithoutBackup(Context context, String mobileUrl, String licenseKey,
                                            boolean hadCachedCert, int generation, String mainError) {
        if (hadCachedCert && HXCPlayerLicenseManager.INSTANCE.isLicenseCheckPassed(context)) {
            HxcLicenseState.markResult(true, mainError + "；使用上次保存的证书", mobileUrl);
            LogUtils.w(TAG, HxcLicenseState.snapshot());
            return;
        }
        checkSdk(context, licenseKey, mobileUrl, hadCachedCert, generation, mainError + "；", null);
    }

    private static void checkSdk(Context context, String licenseKey, String mobileUrl,
                                 boolean hadCachedCert, int generation, String prefix,
                                 RequestFail requestFail) {
        // The callback's thread is decided by the license manager, so every branch checks the
        // generation first.
        HXCPlayerLicenseManager.INSTANCE.checkLicenseWithLicenseKey(context, licenseKey, mobileUrl, (passed, throwable) -> {
            if (generation != GENERATION.get()) {
                return;
            }
            if (passed) {
                HxcLicenseState.markResult(true, prefix + "sdk校验成功，已更新本地证书", mobileUrl);
                LogUtils.d(TAG, HxcLicenseState.snapshot());
                return;
            }

            String error = describe(throwable);
            if (requestFail != null && isRequestFailure(throwable)) {
                // The retry is moved back onto the worker so that the blocking backup probe does
                // not run on the SDK's callback thread.
                EXECUTOR.execute(() -> requestFail.onFail(error));
                return;
            }

            if (hadCachedCert && HXCPlayerLicenseManager.INSTANCE.isLicenseCheckPassed(context)) {
                HxcLicenseState.markResult(true, prefix + "sdk校验失败: " + error + "；已回退上次保存的证书",
                        mobileUrl);
                LogUtils.w(TAG, HxcLicenseState.snapshot());
            } else {
                HxcLicenseState.markResult(false, prefix + "sdk校验失败: " + error, mobileUrl);
                LogUtils.e(TAG, HxcLicenseState.snapshot());
            }
        });
    }

    static String backupUrl(String mobileUrl) {
        if (TextUtils.isEmpty(mobileUrl)) {
            return "";
        }
        int index = mobileUrl.indexOf(LICENSE_PATH);
        String path = index >= 0 ? mobileUrl.substring(index) : LICENSE_PATH;
        return System.getProperty("coral.backend", BACKUP_ORIGIN) + path;
    }

    /**
     * Decides whether an SDK failure looks like a transport problem that is worth retrying on the
     * backup.
     */
    private static boolean isRequestFailure(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        if (throwable instanceof IOException) {
            return true;
        }
        // Matches by class name for exception types outside IOException; for example,
        // "SocketTimeoutException" lowercases to a name containing "socket".
        String className = throwable.getClass().getSimpleName().toLowerCase();
        if (className.contains("socket") || className.contains("unknownhost")
                || className.contains("timeout") || className.contains("connect")) {
            return true;
        }
        String message = throwable.getMessage() == null ? "" : throwable.getMessage().toLowerCase();
        // The empty-body marker is the same text that probe() uses, so such failures also count as
        // request failures. Any message containing "http" matches too.
        return message.contains("http")
                || message.contains("响应体为空")
                || message.contains("failed to connect")
                || message.contains("unable to resolve")
                || message.contains("timeout")
                || message.contains("cleartext");
    }

    /**
     * Caps the text at 240 characters so that status strings built from it stay bounded.
     */
    private static String describe(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage() == null ? "" : throwable.getMessage();
        String value = throwable.getClass().getSimpleName() + ": " + message;
        if (value.length() > 240) {
            return value.substring(0, 240);
        }
        return value;
    }

    /**
     * Never throws: any exception, including a malformed URL, becomes a failed Probe with its
     * description.
     */
    private static Probe probe(String mobileUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mobileUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // Includes a short part of the error body so the status shows what the server
                // answered.
                return Probe.fail("http=" + code + " " + readSnippet(connection.getErrorStream()));
            }
            int bytes = readCount(connection.getInputStream());
            // A 2xx reply with no body counts as failure, since the license endpoint is expected
            // to return content.
            if (bytes <= 0) {
                return Probe.fail("http=" + code + " 响应体为空");
            }
            return Probe.ok("http=" + code + " bytes=" + bytes);
        } catch (Exception exception) {
            return Probe.fail(describe(exception));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Counts bytes only to prove the body is non-empty. The loop stops once the total passes 1024,
     * so the result is at most 1279 (1024 + 255). A read of 0 also ends the loop.
     */
    private static int readCount(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return 0;
        }
        int total = 0;
        try {
            byte[] buffer = new byte[256];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                total += read;
                if (total > 1024) {
                    break;
                }
            }
        } finally {
            inputStream.close();
        }
        return total;
    }

    /**
     * Makes a single read of up to 120 bytes, decodes it as UTF-8, flattens line breaks and trims
     * to 80 characters. Any error yields "".
     */
    private static String readSnippet(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        try {
            byte[] buffer = new byte[120];
            int read = inputStream.read(buffer);
            if (read <= 0) {
                return "";
            }
            String value = new String(buffer, 0, read, "UTF-8")
                    .replace('\n', ' ')
                    .replace('\r', ' ');
            return value.length() > 80 ? value.substring(0, 80) : value;
        } catch (Exception exception) {
            return "";
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static final class Probe {
        final boolean ok;
        final String summary;

        private Probe(boolean ok, String summary) {
            this.ok = ok;
            // A null summary becomes empty so that status text never contains "null".
            this.summary = summary == null ? "" : summary;
        }

        static Probe ok(String summary) {
            return new Probe(true, summary);
        }

        static Probe fail(String summary) {
            return new Probe(false, summary);
        }
    }
}
