package com.tencent.liteav.demo.player;

/**
 * Where the HXC player licence stands for this process. It is configured once a saved certificate
 * still passes or a licence check passes, and no longer once a check fails; online HXC playback
 * waits for it (PlayerKernelRouter.isBlockedByMissingHxcLicense).
 */
public final class HxcLicenseState {
    private static volatile boolean configured;
    private static volatile String summary = "";
    private static volatile String url = "";

    private HxcLicenseState() {
    }

    public static boolean isConfigured() {
        return configured;
    }

    static void markCacheReady() {
        configured = true;
        summary = "使用上次保存的证书";
    }

    static void markResult(boolean passed, String resultSummary, String resultUrl) {
        configured = passed;
        summary = resultSummary == null ? "" : resultSummary;
        url = resultUrl == null ? "" : resultUrl;
    }

    static String snapshot() {
        return "hxcLicense configured=" + configured + ", url=" + url + ", " + summary;
    }
}
