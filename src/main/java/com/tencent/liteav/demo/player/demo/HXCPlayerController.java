/*
 * Builds the HXC player screen from a root layout and acts as the bridge between its control
 * presenter and the host. HxcControlPresenter reports user actions through an inner callback. This
 * class handles some of them itself (panel visibility, subtitle overlay, mute, playback rate) and
 * forwards the rest to the host's Callback. It also runs the floating small-player card: fade in
 * and out, dragging within the parent, and sliding left while a right-hand panel is open, then
 * sliding back. Call init(rootView) before any setter. Every method touches views, so all calls
 * belong on the UI thread.
 */
package com.tencent.liteav.demo.player.demo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.blankj.utilcode.util.SizeUtils;
import com.hxcplayer.HXCPlayerControl;
import com.tencent.liteav.demo.player.R;
import com.tencent.liteav.demo.superplayer.ui.view.PointSeekBar;
import com.tencent.liteav.demo.superplayer.ui.view.TextSubtitleListView;
import com.tencent.liteav.demo.superplayer.ui.view.VideoListView;
import com.tencent.liteav.demo.superplayer.ui.view.VideoProgressLayout;
import com.tencent.liteav.demo.superplayer.ui.view.VodSpeedView;
import com.tencent.liteav.demo.superplayer.ui.view.VolumeBrightnessProgressLayout;

/**
 * HXC 自定义播放器的统一控制器
 *
 * 说明：
 * - 负责「HXC 播放器」「右侧面板」「字幕浮层」「小窗视频」等控制逻辑；
 * - 控制栏相关细节转发到 {@link HxcControlPresenter}。
 */
public class HXCPlayerController
{
    /**
     * Where a seek request came from. The presenter callback maps only GESTURE and LONG_PRESS
     * through as themselves; any other presenter source arrives as PROGRESS_BAR, so SUBTITLE is
     * never produced by that mapping.
     */
    public enum SeekSource
    {
        PROGRESS_BAR,
        GESTURE,
        LONG_PRESS,
        SUBTITLE
    }

    /**
     * Requests forwarded to the host; apart from opening the panels, this controller performs none of them itself.
     */
    public interface Callback
    {
        void onRequestBack();

        void onRequestPlay();

        void onRequestPause();

        /**
         * The progress value is the presenter's ratio, passed on unchanged; the host turns it into
         * a position.
         */
        void onRequestSeekTo(double progress, SeekSource source);

        void onLongPressSeekStateChanged(boolean active);

        void onRequestPlayNext();

        void onRequestShowEpisodeList();

        void onRequestShowSpeedPanel();

        void onRequestSnapshot();

        void onRequestMuteStateChanged(boolean muted);

        void onRequestSwitchPictureInPicture();

        void onRequestShowDownloadList();

        void onRequestShowSubtitlePanel();

        /**
         * Raised when the small-player card gets a tap, meaning a touch sequence that ends without
         * passing the touch slop.
         */
        void onRequestSwapPlayers();
    }


    /**
     * sanitizePlaybackRate clamps every rate to this range before the rate reaches the presenter
     * or the players.
     */
    private static final float HXC_MIN_PLAYBACK_RATE = 0.5f;
    private static final float HXC_MAX_PLAYBACK_RATE = 3.0f;
    /**
     * Used for both margin slides, the move out of the panel's way and the move back; the fade
     * uses SMALL_WINDOW_FADE_MS instead.
     */
    private static final long SMALL_WINDOW_HIDE_ANIM_MS = 550;
    private static final long SMALL_WINDOW_SHOW_ANIM_MS = 550;
    private static final long SMALL_WINDOW_FADE_MS = 500;

    private final Context context;
    private final Callback callback;

    private HXCPlayerControl hxcPlayer;
    private HXCPlayerControl hxcSmallPlayer;
    private HxcControlPresenter hxcControlPresenter;

    private boolean hasTwoVideo = false;
    /**
     * Last text applied to the floating subtitle. showSubtitleText compares against it to skip
     * redundant updates, and hideSubtitleFloat resets it to empty.
     */
    private String lastSubtitleFloatText = "";
    /**
     * Single mute flag shared by the presenter icon and both players; setPlayer and setSmallPlayer
     * copy it into newly injected players.
     */
    private boolean hxcMuted = false;
    /**
     * Whether the floating subtitle may appear at all. While false, showSubtitleText returns at
     * once without touching the overlay.
     */
    private boolean hxcShowZiText = true;
    private boolean subtitleFeatureEnabled = false;
    private boolean downloadEntryEnabled = false;
    /**
     * Running left-margin slide, if any. It is cancelled before every new slide, drag or reset so
     * that two animators never write the layout params at the same time.
     */
    private ValueAnimator smallWindowMarginAnimator;
    /**
     * True while the card sits at a position moved by avoidance. It decides whether a later "stop
     * avoiding" call has anything to restore, and keeps the saved restore point from being
     * overwritten by a second avoidance.
     */
    private boolean smallWindowOffsetApplied = false;
    /**
     * Left and top margins captured just before the first avoidance slide; the restore slide
     * returns the card here, clamped to the current bounds.
     */
    private int smallWindowRestoreLeft = 0;
    private int smallWindowRestoreTop = 0;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. While set,
     * setSmallWindowAvoidRightPanel drops requests without recording them.
     */
    private boolean smallWindowUserDragging = false;
    /**
     * Last avoidance state that was actually scheduled. Repeated calls with the same value return
     * early.
     */
    private boolean smallWindowLastAvoidRightPanel = false;

    /**
     * Margin differences of this many pixels or fewer count as no movement: avoidance skips the
     * slide, and animateSmallCardMarginTo snaps instead of animating.
     */
    private static final int SMALL_WINDOW_MOVE_EPSILON_PX = 2;
    /**
     * The platform's scaled touch slop. A drag starts only once the finger has moved farther than
     * this from where it went down.
     */
    private final int smallTouchSlop;

    private View rootView;
    private FrameLayout hxcPlayerContainer;
    private CardView hxcSmallPlayerCard;
    private FrameLayout hxcSmallPlayerContainer;
    private View hxcSmallPlayerTouchOverlay;
    private View hxcPlayerControls;
    private View hxcSubtitleFloatContent;
    private TextView hxcSubtitleFloatTxt;
    private VodSpeedView hxcVodSpeedView;
    private VideoListView hxcVideoListView;
    private TextSubtitleListView hxcSubtitlePanel;
    private VideoListView hxcDownloadListView;
    private View hxcOverlayMask;
    private VolumeBrightnessProgressLayout hxcGestureProgress;
    private VideoProgressLayout hxcVideoProgressLayout;

    public HXCPlayerController(Context context, Callback callback)
    {
        this.context = context;
        this.callback = callback;
        // The slop is read once from the context's ViewConfiguration, so it follows that display's
        // density.
        this.smallTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 初始化 HXC 播放器相关的所有 UI 与控制器
     *
     * 调用时机：rootView 准备好之后调用；调用后即可通过 setPlayer 等方法注入播放器实例。
     */
    public void init(View rootView)
    {
        // The order matters. initViews fills every view field the later steps read, the presenter
        // must exist before the panel callbacks can reach it, and the drag setup queues the card's
        // start position last.
        initViews(rootView);
        initControlPresenter();
        initPanels();
        initSmallPlayerDrag();
    }

    private void initViews(View rootView)
    {
        this.rootView = rootView;
        this.hxcPlayerContainer = rootView.findViewById(R.id.hxc_player_container);
        this.hxcSmallPlayerCard = rootView.findViewById(R.id.hxc_small_player_card);
        this.hxcSmallPlayerContainer = rootView.findViewById(R.id.hxc_small_player_container);
        this.hxcSmallPlayerTouchOverlay = rootView.findViewById(R.id.hxc_small_player_touch_overlay);
        this.hxcPlayerControls = rootView.findViewById(R.id.hxc_player_controls);
        this.hxcVodSpeedView = rootView.findViewById(R.id.hxc_vod_speed);
        this.hxcVideoListView = rootView.findViewById(R.id.hxc_vod_list);
        this.hxcSubtitlePanel = rootView.findViewById(R.id.hxc_subtitle_panel);
        this.hxcDownloadListView = rootView.findViewById(R.id.hxc_download_list);
        this.hxcOverlayMask = rootView.findViewById(R.id.hxc_overlay_mask);
        this.hxcGestureProgress = rootView.findViewById(R.id.hxc_gesture_progress);
        this.hxcVideoProgressLayout = rootView.findViewById(R.id.hxc_video_progress_layout);

        this.hxcSubtitleFloatContent = rootView.findViewById(R.id.hxc_fl_subtitle_content);
        this.hxcSubtitleFloatTxt = rootView.findViewById(R.id.hxc_fl_subtitle_txt);
        Log.i("HXC_SWAP", "initViews: smallPlayerContainer=" + hxcSmallPlayerContainer + ", smallPlayerCard=" + hxcSmallPlayerCard);
    }

    private void initControlPresenter()
    {
        // All control widgets are looked up inside hxcPlayerControls rather than rootView. The
        // seek-feedback views further down are looked up in rootView, and only when it is
        // non-null.
        View controlsTop = hxcPlayerControls.findViewById(R.id.hxc_rl_top);
        View controlsBottom = hxcPlayerControls.findViewById(R.id.hxc_ll_bottom);
        View controlsSide = hxcPlayerControls.findViewById(R.id.hxc_side_tools);
        ImageView smallOpenBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_small_open);
        ImageView showDownloadBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_show_download);
        ImageView showSubtitleBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_show_subtitle);
        View backBtn = hxcPlayerControls.findViewById(R.id.hxc_btn_back);
        ImageView lockBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_lock);
        ImageView playPauseBtn = hxcPlayerControls.findViewById(R.id.hxc_btn_play_pause);
        ImageView nextBtn = hxcPlayerControls.findViewById(R.id.hxc_btn_forward);
        TextView titleTv = hxcPlayerControls.findViewById(R.id.hxc_tv_title);
        TextView episodeBtn = hxcPlayerControls.findViewById(R.id.hxc_btn_episode);
        ImageView danmuBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_danmuzi);
        ImageView snapshotBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_snapshot);
        ImageView muteBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_audio);
        ImageView pipBtn = hxcPlayerControls.findViewById(R.id.hxc_iv_switch);
        TextView speedBtn = hxcPlayerControls.findViewById(R.id.hxc_btn_speed);
        TextView currentTimeTv = hxcPlayerControls.findViewById(R.id.hxc_tv_current);
        TextView durationTv = hxcPlayerControls.findViewById(R.id.hxc_tv_duration);
        PointSeekBar seekBar = hxcPlayerControls.findViewById(R.id.hxc_seek_progress);

        View replayView = this.hxcPlayerControls.findViewById(R.id.hxc_ll_replay);
        ImageView pauseBtnView = this.hxcPlayerControls.findViewById(R.id.hxc_resume);
        View playBackward = (this.rootView != null) ? this.rootView.findViewById(R.id.hxc_play_backward) : null;
        View playForward = (this.rootView != null) ? this.rootView.findViewById(R.id.hxc_play_forward) : null;
        ImageView bgPlayBackward = (this.rootView != null) ? this.rootView.findViewById(R.id.hxc_bg_playbackward) : null;
        ImageView bgPlayForward = (this.rootView != null) ? this.rootView.findViewById(R.id.hxc_bg_playforward) : null;

        // The presenter receives every control widget plus the adapter callback below. Its calls
        // come back through that callback into this controller.
        this.hxcControlPresenter = new HxcControlPresenter(
                hxcPlayerControls,
                controlsTop,
                controlsBottom,
                controlsSide,
                smallOpenBtn,
                showDownloadBtn,
                showSubtitleBtn,
                backBtn,
                lockBtn,
                playPauseBtn,
                nextBtn,
                titleTv,
                episodeBtn,
                danmuBtn,
                snapshotBtn,
                muteBtn,
                pipBtn,
                speedBtn,
                currentTimeTv,
                durationTv,
                seekBar,
                replayView,
                pauseBtnView,
                hxcGestureProgress,
                hxcVideoProgressLayout,
                playBackward,
                playForward,
                bgPlayBackward,
                bgPlayForward,
                createControlPresenterCallback()
        );
        // After the presenter has initialised, the subtitle margin is set for visible controls
        // (80dp). From then on onControlsVisibilityChanged keeps the margin in step.
        this.hxcControlPresenter.init();
        updateHxcSubtitleMargin(true);
    }

    /**
     * Adapter from presenter events to this controller. Host requests go out only when a host
     * callback was supplied. Rate, subtitle toggle, mute, lock and panel dismissal are handled
     * here even without one.
     */
    private HxcControlPresenter.Callback createControlPresenterCallback()
    {
        return new HxcControlPresenter.Callback()
        {
            @Override
            public void onRequestBack()
            {
                if (callback != null)
                {
                    callback.onRequestBack();
                }
            }

            @Override
            public void onRequestPlay()
            {
                if (callback != null)
                {
                    callback.onRequestPlay();
                }
            }

            @Override
            public void onRequestPause()
            {
                if (callback != null)
                {
                    callback.onRequestPause();
                }
            }

            @Override
            public void onRequestSeekTo(double ratio, HxcControlPresenter.SeekSource source)
            {
                if (callback != null)
                {
                    // Example: a presenter GESTURE seek reaches the host as SeekSource.GESTURE; a
                    // seek from any source other than GESTURE or LONG_PRESS reaches it as
                    // PROGRESS_BAR.
                    SeekSource mappedSource = source == HxcControlPresenter.SeekSource.GESTURE
                            ? SeekSource.GESTURE
                            : (source == HxcControlPresenter.SeekSource.LONG_PRESS
                            ? SeekSource.LONG_PRESS
                            : SeekSource.PROGRESS_BAR);
                    callback.onRequestSeekTo(ratio, mappedSource);
                }
            }

            @Override
            public void onLongPressSeekStateChanged(boolean active)
            {
                if (callback != null)
                {
                    callback.onLongPressSeekStateChanged(active);
                }
            }

            @Override
            public void onRequestSetPlaybackRate(float rate)
            {
                // The rate is clamped before both the presenter label and the players see it, so
                // the two never disagree. For example, 4.0 becomes 3.0 in both places.
                rate = sanitizePlaybackRate(rate);
                if (hxcControlPresenter != null)
                {
                    hxcControlPresenter.setSpeedLevel(rate);
                }
                applyPlaybackRateToPlayers(rate);
            }

            @Override
            public void onRequestPlayNext()
            {
                if (callback != null)
                {
                    callback.onRequestPlayNext();
                }
            }

            @Override
            public void onRequestShowEpisodeList()
            {
                // The episode list is shown locally, together with the overlay mask, before the
                // host is told. The host only has to fill it.
                showEpisodePanel();
                if (callback != null)
                {
                    callback.onRequestShowEpisodeList();
                }
            }

            @Override
            public void onRequestShowSpeedPanel()
            {
                // The speed panel opens without the overlay mask. Tapping outside it therefore
                // does not close it; hideAllPanels or back handling does.
                showSpeedPanel();
                if (callback != null)
                {
                    callback.onRequestShowSpeedPanel();
                }
            }

            @Override
            public void onRequestDismissTransientPanel()
            {
                hideAllPanels();
            }

            @Override
            public void onRequestToggleSubtitle()
            {
                // Turning the subtitle off also clears the floating text and its last-text cache.
                // When it is turned back on, the next non-empty text differs from the cache and
                // appears immediately.
                hxcShowZiText = !hxcShowZiText;
                if (hxcControlPresenter != null)
                {
                    hxcControlPresenter.setSubtitleVisible(hxcShowZiText);
                }
                if (!hxcShowZiText)
                {
                    hideSubtitleFloat();
                }
            }

            @Override
            public void onRequestSnapshot()
            {
                if (callback != null)
                {
                    callback.onRequestSnapshot();
                }
            }

            @Override
            public void onRequestToggleMute()
            {
                // The new state goes to the presenter icon, then the players, then the host, so
                // the host's callback already sees the players muted or unmuted.
                hxcMuted = !hxcMuted;
                if (hxcControlPresenter != null)
                {
                    hxcControlPresenter.setMuted(hxcMuted);
                }
                applyMutedStateToPlayers();
                if (callback != null)
                {
                    callback.onRequestMuteStateChanged(hxcMuted);
                }
            }

            @Override
            public void onRequestSwitchPictureInPicture()
            {
                if (callback != null)
                {
                    callback.onRequestSwitchPictureInPicture();
                }
            }

            @Override
            public void onRequestLockStateChanged(boolean locked)
            {
                // Locking closes every panel. Unlocking opens nothing again.
                if (locked)
                {
                    hideAllPanels();
                }
            }

            @Override
            public void onRequestShowDownloadList()
            {
                showDownloadPanel();
                if (callback != null)
                {
                    callback.onRequestShowDownloadList();
                }
            }

            @Override
            public void onRequestShowSubtitleTextPanel()
            {
                showSubtitlePanel();
                if (callback != null)
                {
                    callback.onRequestShowSubtitlePanel();
                }
            }

            @Override
            public void onRequestToggleSmallWindow(boolean show)
            {
                // The presenter's small-window toggle has an effect only while two videos are
                // present; toggleSmallWindowVisibility ignores it otherwise.
                toggleSmallWindowVisibility(show);
            }

            @Override
            public void onControlsVisibilityChanged(boolean visible)
            {
                // Keeps the floating subtitle above the bottom controls: 80dp while they are
                // shown, 25dp while they are hidden.
                updateHxcSubtitleMargin(visible);
            }

            @Override
            public boolean isOverlayPanelVisible()
            {
                // Only the subtitle panel and the download list count as overlay panels here; an
                // open episode list or speed panel returns false.
                return (hxcSubtitlePanel != null && hxcSubtitlePanel.getVisibility() == View.VISIBLE)
                        || (hxcDownloadListView != null && hxcDownloadListView.getVisibility() == View.VISIBLE);
            }
        };
    }

    /**
     * 注入主播放器实例，并同步当前静音状态
     */
    public void setPlayer(HXCPlayerControl player)
    {
        this.hxcPlayer = player;
        if (player != null)
        {
            // The current mute flag is pushed into the new player at once, so a player injected
            // after muting starts muted.
            player.setMuted(hxcMuted);
        }
    }

    /**
     * 将主显示 Surface（TextureView/SurfaceView）交给 Presenter 绑定
     */
    public void bindMainDisplaySurface(View surfaceView)
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.bindVideoSurface(surfaceView);
        }
    }

    /**
     * 控制“字幕入口”功能是否可用
     *
     * 注意：只是开关入口，字幕内容由外部提供。
     */
    public void setSubtitleFeatureEnabled(boolean enabled)
    {
        // The flag is stored even before the presenter exists. The presenter gets both the
        // subtitle toggle and the subtitle-text entry set to the same value.
        this.subtitleFeatureEnabled = enabled;
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.setSubtitleFeatureEnabled(enabled);
            hxcControlPresenter.setSubtitleTextEntryEnabled(enabled);
        }
    }

    /**
     * 控制“下载入口”功能是否可用
     *
     * 注意：只是开关入口，下载业务实现由外部承载。
     */
    public void setDownloadEntryEnabled(boolean enabled)
    {
        this.downloadEntryEnabled = enabled;
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.setDownloadEntryEnabled(enabled);
        }
    }

    public void setHasTwoVideo(boolean hasTwoVideo)
    {
        // Entering two-video mode marks the window as shown in the presenter and fades the card in
        // if it is hidden. Leaving it stops both the margin slide and the fade, clears
        // translation, and hides the card at once without a fade.
        this.hasTwoVideo = hasTwoVideo;
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.setHasTwoVideo(hasTwoVideo);
        }
        if (hasTwoVideo && hxcSmallPlayerCard != null)
        {
            if (hxcControlPresenter != null)
            {
                hxcControlPresenter.setSmallWindowShown(true);
            }
            if (hxcSmallPlayerCard.getVisibility() != View.VISIBLE)
            {
                // 小窗未显示时淡入显示
                showSmallPlayerWithAnimation();
            }
        }
        else if (hxcSmallPlayerCard != null)
        {
            // All avoidance and drag flags are cleared here, so a later return to two-video mode
            // starts with no saved offset.
            cancelSmallWindowMarginAnimator();
            hxcSmallPlayerCard.animate().cancel();
            hxcSmallPlayerCard.setTranslationX(0);
            hxcSmallPlayerCard.setTranslationY(0);
            hxcSmallPlayerCard.setVisibility(View.GONE);
            smallWindowOffsetApplied = false;
            smallWindowUserDragging = false;
            smallWindowLastAvoidRightPanel = false;
            if (hxcControlPresenter != null)
            {
                hxcControlPresenter.setSmallWindowShown(true);
            }
        }
    }

    private void showSmallPlayerWithAnimation()
    {
        CardView smallPlayerCard = hxcSmallPlayerCard;
        if (smallPlayerCard == null)
        {
            return;
        }
        // The card becomes visible at alpha 0 and then fades to 1 over SMALL_WINDOW_FADE_MS.
        smallPlayerCard.setVisibility(View.VISIBLE);
        smallPlayerCard.setAlpha(0f);
        smallPlayerCard.setEnabled(true);
        smallPlayerCard.animate().alpha(1f).setDuration(SMALL_WINDOW_FADE_MS).start();
    }

    private void toggleSmallWindowVisibility(boolean show)
    {
        CardView smallPlayerCard = hxcSmallPlayerCard;
        if (smallPlayerCard == null || !hasTwoVideo)
        {
            return;
        }
        // Cancelling the running fade keeps quick show and hide taps from fighting. A cancelled
        // fade-out never runs its end action, so the card stays VISIBLE at its current alpha and a
        // following show fades up from there.
        smallPlayerCard.animate().cancel();
        if (show)
        {
            // Alpha is reset to 0 only when the card was hidden. A card that is still visible
            // fades up from whatever alpha it has now.
            if (smallPlayerCard.getVisibility() != View.VISIBLE)
            {
                smallPlayerCard.setAlpha(0f);
                smallPlayerCard.setVisibility(View.VISIBLE);
            }
            smallPlayerCard.setEnabled(true);
            smallPlayerCard.animate()
                    .alpha(1f)
                    .setDuration(SMALL_WINDOW_FADE_MS)
                    .start();
        }
        else
        {
            // The card is disabled at the start of the fade-out. It becomes GONE only when the
            // fade finishes normally, and its alpha returns to 1 at that point.
            smallPlayerCard.setEnabled(false);
            smallPlayerCard.animate()
                    .alpha(0f)
                    .setDuration(SMALL_WINDOW_FADE_MS)
                    .withEndAction(() ->
                    {
                        CardView card = hxcSmallPlayerCard;
                        if (card != null)
                        {
                            card.setVisibility(View.GONE);
                            card.setAlpha(1f);
                        }
                    })
                    .start();
        }
    }

    /**
     * 注入小窗播放器实例，并同步当前静音状态
     */
    public void setSmallPlayer(HXCPlayerControl smallPlayer)
    {
        this.hxcSmallPlayer = smallPlayer;
        if (smallPlayer != null)
        {
            smallPlayer.setMuted(hxcMuted);
        }
    }

    private void applyMutedStateToPlayers()
    {
        if (hxcPlayer != null)
        {
            hxcPlayer.setMuted(hxcMuted);
        }
        // The small player is updated only in two-video mode. setSmallPlayer still copies the flag
        // whenever a small player is injected.
        if (hasTwoVideo && hxcSmallPlayer != null)
        {
            hxcSmallPlayer.setMuted(hxcMuted);
        }
    }

    /**
     * 获取小窗播放器外层容器（CardView 内部的 FrameLayout）
     */
    public FrameLayout getSmallPlayerContainer()
    {
        return hxcSmallPlayerContainer;
    }

    /**
     * 获取小窗播放器容器（CardView 本体）
     */
    public View getSmallPlayerCard()
    {
        return hxcSmallPlayerCard;
    }

    /**
     * 当前是否处于双视频（主/小窗）模式
     */
    public boolean hasTwoVideo()
    {
        return hasTwoVideo;
    }

    public void show()
    {
        if (hxcPlayerControls != null)
        {
            hxcPlayerControls.setVisibility(View.VISIBLE);
        }
    }

    public void hide()
    {
        if (hxcPlayerControls != null)
        {
            hxcPlayerControls.setVisibility(View.GONE);
        }
    }

    /**
     * 释放控制器持有的资源
     */
    public void release()
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.release();
        }
    }

    /**
     * Every panel starts hidden. The same VideoListView class serves both the episode list
     * (download mode off) and the download list (download mode on).
     */
    private void initPanels()
    {
        if (hxcVodSpeedView != null)
        {
            hxcVodSpeedView.setVisibility(View.GONE);
            // Rates chosen in the speed panel take the same path as presenter rate requests:
            // clamp, update the presenter label, then apply to both players.
            hxcVodSpeedView.setCallback(rate ->
            {
                float sanitizedRate = sanitizePlaybackRate(rate);
                if (hxcControlPresenter != null)
                {
                    hxcControlPresenter.setSpeedLevel(sanitizedRate);
                }
                applyPlaybackRateToPlayers(sanitizedRate);
            });
        }
        if (hxcVideoListView != null)
        {
            hxcVideoListView.setVisibility(View.GONE);
            hxcVideoListView.setDownloadModel(false); // 选集列表，非下载模式
        }
        if (hxcSubtitlePanel != null)
        {
            hxcSubtitlePanel.setVisibility(View.GONE);
        }
        if (hxcDownloadListView != null)
        {
            hxcDownloadListView.setVisibility(View.GONE);
            hxcDownloadListView.setDownloadModel(true);
        }
        if (hxcOverlayMask != null)
        {
            hxcOverlayMask.setVisibility(View.GONE);
            // Tapping the mask closes every panel at once, including the speed panel.
            hxcOverlayMask.setOnClickListener(v -> hideAllPanels());
        }
    }

    private void showSpeedPanel()
    {
        if (hxcVodSpeedView != null)
        {
            hxcVodSpeedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The episode, subtitle and download panels each need the mask. If either view is missing,
     * nothing is shown.
     */
    private void showEpisodePanel()
    {
        if (hxcVideoListView == null || hxcOverlayMask == null)
        {
            return;
        }
        hxcVideoListView.setVisibility(View.VISIBLE);
        hxcOverlayMask.setVisibility(View.VISIBLE);
    }

    private void showSubtitlePanel()
    {
        if (hxcSubtitlePanel == null || hxcOverlayMask == null)
        {
            return;
        }
        hxcSubtitlePanel.setVisibility(View.VISIBLE);
        hxcOverlayMask.setVisibility(View.VISIBLE);
    }

    private void showDownloadPanel()
    {
        if (hxcDownloadListView == null || hxcOverlayMask == null)
        {
            return;
        }
        hxcDownloadListView.setVisibility(View.VISIBLE);
        hxcOverlayMask.setVisibility(View.VISIBLE);
    }

    private void hideAllPanels()
    {
        if (hxcVodSpeedView != null)
        {
            hxcVodSpeedView.setVisibility(View.GONE);
        }
        if (hxcVideoListView != null)
        {
            hxcVideoListView.setVisibility(View.GONE);
        }
        if (hxcSubtitlePanel != null)
        {
            hxcSubtitlePanel.setVisibility(View.GONE);
        }
        if (hxcDownloadListView != null)
        {
            hxcDownloadListView.setVisibility(View.GONE);
        }
        if (hxcOverlayMask != null)
        {
            hxcOverlayMask.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the dedup cache as well as the view, so the next call to showSubtitleText with the
     * same text is not skipped.
     */
    private void hideSubtitleFloat()
    {
        lastSubtitleFloatText = "";
        if (hxcSubtitleFloatContent != null)
        {
            hxcSubtitleFloatContent.setVisibility(View.GONE);
        }
        if (hxcSubtitleFloatTxt != null)
        {
            hxcSubtitleFloatTxt.setText("");
        }
    }

    private void updateHxcSubtitleMargin(boolean controlsVisible)
    {
        if (hxcSubtitleFloatContent == null)
        {
            return;
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) hxcSubtitleFloatContent.getLayoutParams();
        if (layoutParams == null)
        {
            return;
        }
        // SizeUtils converts the dp values to pixels for the current display. Changing the params
        // is applied only through setLayoutParams.
        layoutParams.bottomMargin = SizeUtils.dp2px(controlsVisible ? 80 : 25);
        hxcSubtitleFloatContent.setLayoutParams(layoutParams);
    }

    public HxcControlPresenter getControlPresenter()
    {
        return hxcControlPresenter;
    }

    /**
     * 获取在视频主区域悬浮展示的字幕容器
     */
    public View getSubtitleFloatContent()
    {
        return hxcSubtitleFloatContent;
    }

    /**
     * 获取字幕文本展示控件
     */
    public TextView getSubtitleFloatTxt()
    {
        return hxcSubtitleFloatTxt;
    }

    public boolean isShowZiText()
    {
        return hxcShowZiText;
    }

    /**
     * 绑定字幕面板（TextSubtitleListView）的交互回调
     */
    public void setSubtitlePanelCallback(TextSubtitleListView.Callback callback)
    {
        if (hxcSubtitlePanel != null)
        {
            hxcSubtitlePanel.setCallback(callback);
        }
    }

    public void updateVideoProgress(double currentTime, double duration)
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.setProgress(currentTime, duration);
        }
    }

    /**
     * 更新标题文本
     */
    public void setTitle(String title)
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.updateTitle(title);
        }
    }

    /**
     * 同步控制层的播放状态
     */
    public void setPlaying(boolean playing)
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.setPlaying(playing);
        }
    }

    /**
     * “只同步 UI 状态，不触发业务回调”的播放状态同步
     */
    public void syncPlayingStateQuietly(boolean playing)
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.syncPlayingStateQuietly(playing);
        }
    }

    /**
     * 设置播放完成态
     */
    public void setPlaybackCompleted(boolean completed)
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.setPlaybackCompleted(completed);
        }
    }

    /**
     * 查询当前是否处于“播放完成态”
     */
    public boolean isPlaybackCompleted()
    {
        return hxcControlPresenter != null && hxcControlPresenter.isPlaybackCompleted();
    }

    /**
     * 查询当前是否处于“展示重播”的视觉态
     */
    public boolean isReplayVisible()
    {
        return hxcControlPresenter != null && hxcControlPresenter.isReplayVisible();
    }

    /**
     * 手动控制暂停按钮显示/隐藏
     */
    public void setPauseActionVisible(boolean visible)
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.setPauseActionVisible(visible);
        }
    }

    /**
     * Returns the presenter, the panels and the subtitle overlay to their initial state and resets
     * the mute and subtitle flags. The small window and the injected players are left as they are.
     */
    public void reset()
    {
        if (hxcControlPresenter != null)
        {
            hxcControlPresenter.reset();
        }
        hideAllPanels();
        hideSubtitleFloat();
        hxcMuted = false;
        hxcShowZiText = true;
    }

    public boolean isMuted()
    {
        return hxcMuted;
    }

    /**
     * 显示/更新主区域浮动字幕
     *
     * 说明：相同文本会去重，显示时按控制栏可见性调整底部间距。
     *
     * @param text 要展示的字幕文本；为空表示隐藏浮层
     */
    public void showSubtitleText(String text)
    {
        // While the subtitle is switched off, nothing changes and lastSubtitleFloatText keeps its
        // old value.
        if (!hxcShowZiText
                || hxcSubtitleFloatContent == null
                || hxcSubtitleFloatTxt == null)
        {
            return;
        }
        // A null text is treated like "", which hides the overlay.
        String normalized = (text == null) ? "" : text;
        // Same text as last time: the overlay is only made visible again if it is hidden and the
        // text is not empty, with the margin set again. An empty repeat does nothing.
        if (normalized.equals(lastSubtitleFloatText))
        {
            if (!TextUtils.isEmpty(normalized) && hxcSubtitleFloatContent.getVisibility() != View.VISIBLE)
            {
                hxcSubtitleFloatContent.setVisibility(View.VISIBLE);
                updateHxcSubtitleMargin(
                        hxcControlPresenter != null && hxcControlPresenter.isControlsVisible()
                );
            }
            return;
        }
        // The cache is updated before the empty check, so an empty text after "Hi" hides the
        // overlay and a later "Hi" shows it again.
        lastSubtitleFloatText = normalized;
        if (TextUtils.isEmpty(normalized))
        {
            hxcSubtitleFloatContent.setVisibility(View.GONE);
            hxcSubtitleFloatTxt.setText("");
            return;
        }
        hxcSubtitleFloatContent.setVisibility(View.VISIBLE);
        hxcSubtitleFloatTxt.setText(normalized);
        updateHxcSubtitleMargin(
                hxcControlPresenter != null && hxcControlPresenter.isControlsVisible()
        );
    }

    /**
     * Returns true when back closed a panel and should be consumed. Each press closes at most one
     * panel.
     */
    public boolean onBackPressed()
    {
        return hideAllPanelsIfShowing();
    }

    /**
     * Panels are checked in a fixed order: speed, episode, subtitle, download. Only the first
     * visible one is closed. Example: with the episode list and the download list both visible,
     * one press closes the episode list and the mask, and a second press closes the download list.
     */
    private boolean hideAllPanelsIfShowing()
    {
        if (hxcVodSpeedView != null && hxcVodSpeedView.getVisibility() == View.VISIBLE)
        {
            hxcVodSpeedView.setVisibility(View.GONE);
            return true;
        }
        if (hxcVideoListView != null && hxcVideoListView.getVisibility() == View.VISIBLE)
        {
            hxcVideoListView.setVisibility(View.GONE);
            if (hxcOverlayMask != null)
            {
                hxcOverlayMask.setVisibility(View.GONE);
            }
            return true;
        }
        if (hxcSubtitlePanel != null && hxcSubtitlePanel.getVisibility() == View.VISIBLE)
        {
            hxcSubtitlePanel.setVisibility(View.GONE);
            if (hxcOverlayMask != null)
            {
                hxcOverlayMask.setVisibility(View.GONE);
            }
            return true;
        }
        if (hxcDownloadListView != null && hxcDownloadListView.getVisibility() == View.VISIBLE)
        {
            hxcDownloadListView.setVisibility(View.GONE);
            if (hxcOverlayMask != null)
            {
                hxcOverlayMask.setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    private void initSmallPlayerDrag()
    {
        if (hxcSmallPlayerCard == null)
        {
            return;
        }
        // A touch overlay is used as the target when the layout provides one; otherwise the card
        // itself takes the touches.
        View touchTarget = hxcSmallPlayerTouchOverlay != null ? hxcSmallPlayerTouchOverlay : hxcSmallPlayerCard;
        // One-element arrays hold per-gesture state that the lambda below must change, since
        // captured locals have to be effectively final.
        final float[] downRawX = new float[1];
        final float[] downRawY = new float[1];
        final int[] startLeft = new int[1];
        final int[] startTop = new int[1];
        final boolean[] dragging = new boolean[1];

        touchTarget.setOnTouchListener((v, event) ->
        {
            // Dragging works only while the card sits in a RelativeLayout. Returning false leaves
            // the touch unconsumed.
            if (!(hxcSmallPlayerCard.getLayoutParams() instanceof RelativeLayout.LayoutParams))
            {
                return false;
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hxcSmallPlayerCard.getLayoutParams();

            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // Any running margin slide or fade is stopped, so the drag starts from where
                    // the card is on screen right now.
                    cancelSmallWindowMarginAnimator();
                    hxcSmallPlayerCard.animate().cancel();
                    // Converts right/top alignment into plain left/top margins taken from the
                    // card's current on-screen position. Without this, changing leftMargin would
                    // have no effect while ALIGN_PARENT_RIGHT is set.
                    normalizeSmallCardLayoutParams(lp);
                    downRawX[0] = event.getRawX();
                    downRawY[0] = event.getRawY();
                    startLeft[0] = lp.leftMargin;
                    startTop[0] = lp.topMargin;
                    dragging[0] = false;
                    // 记录用户正在拖动：拖动期间不做面板避让
                    smallWindowUserDragging = true;
                    // Returning true on DOWN is what makes Android deliver the MOVE and UP events
                    // that follow.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Offsets are measured in raw screen coordinates from the down point, so
                    // moving the card does not change the reference.
                    int dx = Math.round(event.getRawX() - downRawX[0]);
                    int dy = Math.round(event.getRawY() - downRawY[0]);
                    // Once the slop is passed, dragging stays true for the rest of the gesture.
                    // Example: with a slop of 24, moving dx -20, dy 10 (distance about 22.4) does
                    // nothing, while dx -50, dy 20 (about 53.9) starts the drag.
                    if (!dragging[0])
                    {
                        dragging[0] = Math.hypot(dx, dy) > smallTouchSlop;
                    }
                    if (!dragging[0])
                    {
                        return true;
                    }
                    // The new position is the starting margin plus the offset, clamped to the
                    // parent. Example: start left 700, dx -50, maxLeft 780 gives left 650; dx +200
                    // gives 900, clamped to 780.
                    int[] bounds = resolveSmallCardBounds();
                    int newLeft = clamp(startLeft[0] + dx, 0, bounds[0]);
                    int newTop = clamp(startTop[0] + dy, 0, bounds[1]);
                    lp.leftMargin = newLeft;
                    lp.topMargin = newTop;
                    hxcSmallPlayerCard.setLayoutParams(lp);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A gesture that never passed the slop counts as a tap and asks the host to
                    // swap the main and small players.
                    if (!dragging[0])
                    {
                        toggleSmallToLarge();
                    }
                    dragging[0] = false;
                    smallWindowUserDragging = false;
                    return true;

                default:
                    return false;
            }
        });

        // The initial top-right position is queued at the end of drag setup, so it applies after
        // init returns.
        setSmallPlayerStartPosition();
    }

    private void setSmallPlayerStartPosition()
    {
        if (hxcSmallPlayerCard == null)
        {
            return;
        }
        // Runs later on the UI thread. The card goes back to top-right alignment with 20dp
        // margins, and all avoidance state is cleared.
        hxcSmallPlayerCard.post(() ->
        {
            if (!(hxcSmallPlayerCard.getLayoutParams() instanceof RelativeLayout.LayoutParams))
            {
                return;
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hxcSmallPlayerCard.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.topMargin = SizeUtils.dp2px(20);
            lp.rightMargin = SizeUtils.dp2px(20);
            lp.leftMargin = 0;
            hxcSmallPlayerCard.setLayoutParams(lp);
            cancelSmallWindowMarginAnimator();
            hxcSmallPlayerCard.setTranslationX(0);
            hxcSmallPlayerCard.setTranslationY(0);
            smallWindowOffsetApplied = false;
            smallWindowLastAvoidRightPanel = false;
        });
    }

    /**
     * 右侧面板显示时，为避免小窗遮挡列表，将小窗向左侧避让一段。
     *
     * 说明：该操作修改布局参数（leftMargin）；取消避让时，再将小窗平滑复位到避让之前的位置。
     */
    public void setSmallWindowAvoidRightPanel(boolean avoidRightPanel)
    {
        if (hxcSmallPlayerCard == null || !hasTwoVideo)
        {
            return;
        }
        if (hxcSmallPlayerCard.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (smallWindowUserDragging)
        {
            // 用户正在拖动小窗：避免打断拖拽
            return;
        }
        // Only a change of state is scheduled. The flag changes before the post, so a burst of
        // identical calls leads to one slide.
        if (smallWindowLastAvoidRightPanel == avoidRightPanel)
        {
            return;
        }
        smallWindowLastAvoidRightPanel = avoidRightPanel;

        // Posted so the card's measured width and the panel widths are read on a later turn of the
        // UI thread rather than inside the caller.
        hxcSmallPlayerCard.post(() -> applySmallWindowOffsetInternal(avoidRightPanel));
    }

    private void applySmallWindowOffsetInternal(boolean avoidRightPanel)
    {
        if (!(hxcSmallPlayerCard.getLayoutParams() instanceof RelativeLayout.LayoutParams))
        {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hxcSmallPlayerCard.getLayoutParams();

        // Avoidance works out a left margin that puts the card's right edge a safe gap to the left
        // of the panel. The card is moved only when that target is more than the epsilon to the
        // left of where it is now, so it is never pushed right.
        if (avoidRightPanel)
        {
            normalizeSmallCardLayoutParams(lp);
            final int panelWidthPx = resolveRightPanelWidthPx();
            final int margin = resolveSmallWindowSafeGapPx();
            int maxLeft = resolveSmallCardBounds()[0];
            int currentLeft = lp.leftMargin;
            // Worked example: parent 1080px wide, card 300px, so maxLeft 780 and right 1080. A
            // panel of 600px and a 40px gap give targetRight 440 and targetLeft 140. A card at
            // left 760 slides to 140; a card already at 100 stays put.
            int cardW = Math.max(0, hxcSmallPlayerCard.getWidth());
            // right is the parent's right edge rebuilt from maxLeft plus the card width. When the
            // card is wider than the parent and maxLeft is 0, it falls back to the card width.
            int right = Math.max(cardW, maxLeft + cardW);
            int targetRight = Math.max(0, right - panelWidthPx) - margin;
            int targetLeft = clamp(targetRight - cardW, 0, maxLeft);

            if (targetLeft < currentLeft - SMALL_WINDOW_MOVE_EPSILON_PX)
            {
                // The restore point is saved only on the first avoidance, so a second avoidance
                // while still offset does not overwrite the original position.
                if (!smallWindowOffsetApplied)
                {
                    smallWindowRestoreLeft = currentLeft;
                    smallWindowRestoreTop = lp.topMargin;
                }
                animateSmallCardMarginTo(currentLeft, targetLeft, lp.topMargin, SMALL_WINDOW_HIDE_ANIM_MS);
                smallWindowOffsetApplied = true;
            }
        }
        else
        {
            // Restoring does something only after an avoidance slide. The saved point is clamped
            // again because the parent or card size may have changed in the meantime.
            if (smallWindowOffsetApplied)
            {
                normalizeSmallCardLayoutParams(lp);
                int currentLeft = lp.leftMargin;
                int[] bounds = resolveSmallCardBounds();
                int targetLeft = clamp(smallWindowRestoreLeft, 0, bounds[0]);
                int targetTop = clamp(smallWindowRestoreTop, 0, bounds[1]);
                animateSmallCardMarginTo(currentLeft, targetLeft, targetTop, SMALL_WINDOW_HIDE_ANIM_MS);
                smallWindowOffsetApplied = false;
            }
        }
    }

    private void animateSmallCardMarginTo(int beginLeft, int endLeft, int topMargin, long durationMs)
    {
        if (hxcSmallPlayerCard == null)
        {
            return;
        }
        if (!(hxcSmallPlayerCard.getLayoutParams() instanceof RelativeLayout.LayoutParams))
        {
            return;
        }

        // Moves within the epsilon snap straight to the end values; for example, 100 to 102 sets
        // the margins directly without an animator.
        if (Math.abs(beginLeft - endLeft) <= SMALL_WINDOW_MOVE_EPSILON_PX)
        {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) hxcSmallPlayerCard.getLayoutParams();
            p.leftMargin = endLeft;
            p.topMargin = topMargin;
            hxcSmallPlayerCard.setLayoutParams(p);
            return;
        }

        cancelSmallWindowMarginAnimator();
        // The animator keeps writing to this same params object. topMargin is set on every frame,
        // so during a restore the top jumps to its target on the first frame while left slides.
        final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) hxcSmallPlayerCard.getLayoutParams();
        smallWindowMarginAnimator = ValueAnimator.ofInt(beginLeft, endLeft);
        smallWindowMarginAnimator.setDuration(durationMs);
        smallWindowMarginAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        smallWindowMarginAnimator.addUpdateListener(animator ->
        {
            int left = (int) animator.getAnimatedValue();
            p.leftMargin = left;
            p.topMargin = topMargin;
            hxcSmallPlayerCard.setLayoutParams(p);
        });
        smallWindowMarginAnimator.start();
    }

    /**
     * Cancelling leaves the card wherever the last frame put it; the field is cleared so that
     * later calls treat no slide as running.
     */
    private void cancelSmallWindowMarginAnimator()
    {
        if (smallWindowMarginAnimator != null)
        {
            smallWindowMarginAnimator.cancel();
            smallWindowMarginAnimator = null;
        }
    }

    /**
     * Uses the widest of the episode, download and subtitle panels; the speed panel is not part of
     * the measure. This assumes the panels share the right edge.
     */
    private int resolveRightPanelWidthPx()
    {
        int width = 0;
        if (hxcVideoListView != null)
        {
            width = Math.max(width, hxcVideoListView.getWidth());
        }
        if (hxcDownloadListView != null)
        {
            width = Math.max(width, hxcDownloadListView.getWidth());
        }
        if (hxcSubtitlePanel != null)
        {
            width = Math.max(width, hxcSubtitlePanel.getWidth());
        }
        if (width <= 0)
        {
            // 面板尚未测量时使用默认宽度
            width = SizeUtils.dp2px(290);
        }
        return width;
    }

    private int resolveSmallWindowSafeGapPx()
    {
        // 小窗与右侧面板之间保留的间距
        return SizeUtils.dp2px(14);
    }

    /**
     * The tap is not handled here; the host decides how the two players trade places.
     */
    private void toggleSmallToLarge()
    {
        if (callback != null)
        {
            callback.onRequestSwapPlayers();
        }
    }

    /**
     * Changes lp in place without calling setLayoutParams; the caller's next setLayoutParams
     * applies it. getX and getY include translation, so folding them into margins and then zeroing
     * translation keeps the card where it is on screen.
     */
    private void normalizeSmallCardLayoutParams(RelativeLayout.LayoutParams lp)
    {
        lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        lp.leftMargin = Math.round(hxcSmallPlayerCard.getX());
        lp.topMargin = Math.round(hxcSmallPlayerCard.getY());
        hxcSmallPlayerCard.setTranslationX(0);
        hxcSmallPlayerCard.setTranslationY(0);
    }

    /**
     * Returns {maxLeft, maxTop}, the largest margins that keep the card inside its parent; each is
     * at least 0 even when the card is larger than the parent.
     */
    private int[] resolveSmallCardBounds()
    {
        int parentW = 0;
        int parentH = 0;
        if (hxcSmallPlayerCard != null && hxcSmallPlayerCard.getParent() instanceof View)
        {
            View parent = (View) hxcSmallPlayerCard.getParent();
            parentW = parent.getWidth();
            parentH = parent.getHeight();
        }
        // Before the parent is measured, the display size is used instead. This path requires the
        // context to be an Activity.
        if (parentW <= 0 || parentH <= 0)
        {
            Point point = new Point();
            ((Activity) context).getWindowManager().getDefaultDisplay().getSize(point);
            parentW = point.x;
            parentH = point.y;
        }
        int maxLeft = Math.max(0, parentW - hxcSmallPlayerCard.getWidth());
        int maxTop = Math.max(0, parentH - hxcSmallPlayerCard.getHeight());
        return new int[]{maxLeft, maxTop};
    }

    /**
     * Returns min when max is below min. resolveSmallCardBounds never lets max fall below 0, so
     * callers passing 0 as min always get a value in range.
     */
    private int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Unlike mute, the rate is sent to the small player whenever one is injected, even outside
     * two-video mode.
     */
    private void applyPlaybackRateToPlayers(float rate)
    {
        if (hxcPlayer != null)
        {
            hxcPlayer.setPlaybackRate(rate);
        }
        if (hxcSmallPlayer != null)
        {
            hxcSmallPlayer.setPlaybackRate(rate);
        }
    }

    /**
     * Example: 0.25 becomes 0.5, 4.0 becomes 3.0, and 1.25 is returned unchanged.
     */
    private float sanitizePlaybackRate(float rate)
    {
        if (rate < HXC_MIN_PLAYBACK_RATE)
        {
            return HXC_MIN_PLAYBACK_RATE;
        }
        if (rate > HXC_MAX_PLAYBACK_RATE)
        {
            return HXC_MAX_PLAYBACK_RATE;
        }
        return rate;
    }
}
