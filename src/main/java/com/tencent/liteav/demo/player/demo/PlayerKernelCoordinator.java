/*
 * Times one kernel switch at a time: markSwitchStart records which kernel is being started and
 * when, and reportSwitchCostIfPending later logs and reports the elapsed milliseconds, then clears
 * the record so each marked switch is reported at most once. A new mark made before reporting
 * replaces the earlier one.
 */
package com.tencent.liteav.demo.player.demo;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;

public class PlayerKernelCoordinator {
    private long kernelSwitchStartMs = 0L;
    private String pendingKernel = "";

    public void markSwitchStart(String kernel) {
        // A null kernel is stored as empty, which keeps hasPendingSwitch false, so such a mark is
        // never reported.
        pendingKernel = kernel == null ? "" : kernel;
        kernelSwitchStartMs = System.currentTimeMillis();
    }

    public boolean hasPendingSwitch() {
        return kernelSwitchStartMs > 0 && !TextUtils.isEmpty(pendingKernel);
    }

    public boolean isPendingKernel(String kernel) {
        return TextUtils.equals(pendingKernel, kernel);
    }

    public void reportSwitchCostIfPending(String logTag, String stageTag,
            long slowHintMs, float hxcSpeed, String currentKernel,
            InterVideoPlayBean param, ListSectionsApi.Bean.ChaptersDTO.VideosDTO nowPlayConfig, Context context) {
        if (!hasPendingSwitch()) return;
        long costMs = System.currentTimeMillis() - kernelSwitchStartMs;
        LogUtils.i(logTag + " kernel=" + pendingKernel + " switch cost(ms)=" + costMs + ", stage=" + stageTag);
        PlayerPerfReporter.report(context, "kernel_switch", pendingKernel, stageTag,
                costMs, slowHintMs, hxcSpeed, currentKernel, param, nowPlayConfig);
        // Clearing after the report stops later stages from reporting the same switch again.
        clear();
    }

    public void clear() {
        kernelSwitchStartMs = 0L;
        pendingKernel = "";
    }
}
