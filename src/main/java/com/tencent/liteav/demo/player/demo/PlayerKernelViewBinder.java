/*
 * Switches the screen between the Tencent player view and the HXC container with its controls, and
 * calls Delegate hooks around each switch. If any of the three views is null, both switch methods
 * do nothing, and the delegate is not called either. Going to HXC changes views first, then pauses
 * Tencent. Going to Tencent stops and resets HXC before showing the Tencent view.
 */
package com.tencent.liteav.demo.player.demo;

import android.view.View;
import android.widget.FrameLayout;

import com.tencent.liteav.demo.superplayer.SuperPlayerView;

/**
 * 播放器内核 View 绑定辅助（无业务逻辑，仅切换可见性，并通过 {@link Delegate} 通知内核切换）。
 */
public class PlayerKernelViewBinder {

    /** 内核切换时由 binder 回调的事件。 */
    public interface Delegate {
        /** 切换到 HXC 路线后让腾讯播放器进入暂停态。 */
        void pauseTencentForHxc();

        /** 切换到腾讯路线前停止 HXC 播放。 */
        void stopHxcForTencent();

        /** 切换到腾讯路线前复位 HXC 控制状态。 */
        void resetHxcControlForTencent();
    }

    private final SuperPlayerView superPlayerView;
    private final FrameLayout hxcPlayerContainer;
    private final View hxcPlayerControls;
    private final Delegate delegate;

    public PlayerKernelViewBinder(SuperPlayerView superPlayerView,
                                  FrameLayout hxcPlayerContainer,
                                  View hxcPlayerControls,
                                  Delegate delegate) {
        this.superPlayerView = superPlayerView;
        this.hxcPlayerContainer = hxcPlayerContainer;
        this.hxcPlayerControls = hxcPlayerControls;
        this.delegate = delegate;
    }

    /** 隐藏腾讯视频畫面、显示火星盾 View。 */
    public void switchToHxc() {
        if (superPlayerView == null || hxcPlayerContainer == null || hxcPlayerControls == null) {
            return;
        }
        // HXC 内核下隐藏下载、字幕与清晰度入口。
        superPlayerView.setEnableDownload(false);
        superPlayerView.setEnableCaption(false);
        // Quality selection is hidden on both routes; download and caption follow the caller's
        // flags only when switching to Tencent.
        superPlayerView.setQualityVisible(false);
        superPlayerView.setVisibility(View.GONE);
        hxcPlayerContainer.setVisibility(View.VISIBLE);
        hxcPlayerControls.setVisibility(View.VISIBLE);
        if (delegate != null) {
            delegate.pauseTencentForHxc();
        }
    }

    /**
     * 隐藏火星盾 View、显示腾讯视频畫面。
     */
    public void switchToTencent(boolean enableDownload, boolean enableCaption) {
        if (superPlayerView == null || hxcPlayerContainer == null || hxcPlayerControls == null) {
            return;
        }
        // Stop comes before reset, and both come before the Tencent view becomes visible.
        if (delegate != null) {
            delegate.stopHxcForTencent();
            delegate.resetHxcControlForTencent();
        }
        superPlayerView.setEnableDownload(enableDownload);
        superPlayerView.setEnableCaption(enableCaption);
        superPlayerView.setQualityVisible(false);
        superPlayerView.setVisibility(View.VISIBLE);
        hxcPlayerContainer.setVisibility(View.GONE);
        hxcPlayerControls.setVisibility(View.GONE);
    }
}
