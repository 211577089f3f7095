/*
 * Drives the control overlay of a video player. It wires click, seek-bar and touch listeners onto
 * the views it is given, and keeps the shown play, progress, lock, mute and side-tool state in
 * line with what the host reports. User input becomes requests on a Callback; the presenter does
 * not touch the player itself. init must run before anything else, and bindVideoSurface then sends
 * the video view's touches through the same pipeline, which tells taps, swipes, long presses,
 * panning and two-finger pinch zoom apart. Seeks go through dispatchUserSeek, which records a
 * pending target so that stale progress reports arriving shortly afterwards cannot pull the bar
 * back.
 */
package com.tencent.liteav.demo.player.demo;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.liteav.demo.player.R;
import com.tencent.liteav.demo.superplayer.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.superplayer.model.utils.VideoGestureDetector;
import com.tencent.liteav.demo.superplayer.ui.player.AutoNextTip;
import com.tencent.liteav.demo.superplayer.ui.view.PointSeekBar;
import com.tencent.liteav.demo.superplayer.ui.view.VideoProgressLayout;
import com.tencent.liteav.demo.superplayer.ui.view.VolumeBrightnessProgressLayout;

import java.util.Locale;

public class HxcControlPresenter {

    /**
     * The seek bar works on a 0..100 scale, so one step is one percent of the duration. For
     * example, one step of a 600 s video is 6 s.
     */
    private static final int PROGRESS_MAX = 100;
    /**
     * Seconds moved by the rewind and forward step buttons. This is the same unit as
     * currentPosition and currentDuration, which formatPlaybackTime prints as seconds.
     */
    private static final double SEEK_STEP_SEC = 15.0;
    /**
     * Delay before controls auto-hide after being shown or touched. While locked, the same delay
     * is used to hide the lock button on its own.
     */
    private static final long AUTO_HIDE_DELAY_MS = 7000;
    /**
     * A swipe-seek release that comes within this many milliseconds of a seek-bar seek is dropped,
     * so the seek-bar target is not replaced by a second seek.
     */
    private static final long SEEK_GESTURE_BLOCK_AFTER_BAR_MS = 1200;
    /**
     * For this long after a user seek, progress reports more than one second away from the target
     * are treated as stale and ignored. It is measured with System.currentTimeMillis, unlike the
     * other windows here.
     */
    private static final long SEEK_SYNC_WINDOW_MS = 900;
    /**
     * A second seek-bar stop event within this window, at almost the same progress, is treated as
     * a repeat and dispatches no seek.
     */
    private static final long SEEK_STOP_DEDUP_WINDOW_MS = 220;
    /**
     * Play requests not made by the user are dropped if one was sent within this window. User-made
     * play requests skip the check.
     */
    private static final long NON_USER_PLAY_DEDUP_WINDOW_MS = 1200;
    private static final long CONTROL_FADE_DURATION_MS = 180;
    private static final boolean ENABLE_UI_STATE_DEBUG_LOG = false;
    private static final boolean ENABLE_INTERACTION_DEBUG_LOG = false;
    private static final boolean ENABLE_SEEK_DEBUG_LOG = false;
    private static final String UI_STATE_LOG_TAG = "HXC_UI_STATE";
    private static final String INTERACTION_LOG_TAG = "HXC_INTERACTION";
    private static final String SEEK_LOG_TAG = "HXC_SEEK";
    /**
     * Long-press modes follow which third of the surface was pressed: left is backward, right is
     * forward, and the middle third does nothing.
     */
    private static final int LONG_PRESS_MODE_NONE = 0;
    private static final int LONG_PRESS_MODE_BACKWARD = 1;
    private static final int LONG_PRESS_MODE_FORWARD = 2;
    /**
     * Backward long press steps back 5 s at a time. A new step waits at least 1 s and also waits
     * for the previous seek's progress report.
     */
    private static final double LONG_PRESS_BACKWARD_SEEK_STEP_SECONDS = 5.0;
    private static final long LONG_PRESS_BACKWARD_SEEK_INTERVAL_MS = 1000;
    /**
     * Forward long press raises the playback rate to 3x. The earlier rate is restored when the
     * press ends.
     */
    private static final float LONG_PRESS_FORWARD_RATE = 3.0f;
    /**
     * The pinch zoom rests between 1x and 3x. During a pinch, softenScale lets it stretch to
     * 0.85x..3.2x. On release, anything at or below 1.02x animates back to unzoomed.
     */
    private static final float VIDEO_MIN_SCALE = 1.0f;
    private static final float VIDEO_MAX_SCALE = 3.0f;
    private static final float VIDEO_SETTLE_SCALE = 1.02f;
    private static final float VIDEO_RUBBER_MIN_SCALE = 0.85f;
    private static final float VIDEO_RUBBER_MAX_SCALE = 3.2f;
    /**
     * Drops of up to this many progress steps are hidden by holding the last drawn value, so small
     * jitter in reported position does not make the bar twitch backwards.
     */
    private static final int HXC_PROGRESS_REGRESSION_TOLERANCE = 3;

    /**
     * Tells the host which input caused a seek. The seek-bar release is PROGRESS_BAR; swipe seeks
     * and the 15 s step buttons both send GESTURE; backward long-press steps send LONG_PRESS.
     */
    public enum SeekSource {
        PROGRESS_BAR,
        GESTURE,
        LONG_PRESS
    }

    /**
     * The presenter's only way to act on playback and the surrounding screen.
     * isOverlayPanelVisible is the one method whose answer is read back, and it changes how single
     * taps and hiding behave.
     */
    public interface Callback {
        void onRequestBack();

        /**
         * Called when locking and on each surface single tap, so the host can close any panel it
         * is showing.
         */
        void onRequestDismissTransientPanel();

        boolean isOverlayPanelVisible();

        void onRequestPlay();

        void onRequestPause();

        void onRequestPlayNext();

        /**
         * Position is in seconds. It has already been clamped to 0..duration when the duration is
         * known, and to no less than zero otherwise.
         */
        void onRequestSeekTo(double position, SeekSource source);

        void onRequestShowSpeedPanel();

        void onRequestShowEpisodeList();

        void onRequestToggleSubtitle();

        void onRequestSnapshot();

        void onRequestToggleMute();

        void onRequestSwitchPictureInPicture();

        void onRequestShowDownloadList();

        void onRequestShowSubtitleTextPanel();

        void onRequestSetPlaybackRate(float speed);

        void onRequestLockStateChanged(boolean locked);

        /**
         * Receives the new shown state after the side toggle flips it.
         */
        void onRequestToggleSmallWindow(boolean shown);

        /**
         * Receives true when the full controls fade in. Receives false when they are hidden or
         * collapse to the replay-only or centre-action-only states.
         */
        void onControlsVisibilityChanged(boolean visible);

        /**
         * Receives true when a backward or forward long press starts and false when
         * stopLongPressSeek ends one.
         */
        void onLongPressSeekStateChanged(boolean active);
    }

    private final View controlRoot;
    private final View topRoot;
    private final View bottomRoot;
    private final View sideToolsRoot;
    private final ImageView sideToggleBtn;
    private final ImageView sideDownloadBtn;
    private final ImageView sideSubtitleBtn;
    private final View backBtn;
    private final ImageView lockBtn;
    private final ImageView playPauseBtn;
    private final ImageView forwardBtn;
    private final TextView titleTv;
    private final TextView episodeBtn;
    private final ImageView subtitleBtn;
    private final ImageView snapshotBtn;
    private final ImageView audioBtn;
    private final ImageView switchBtn;
    private final TextView speedBtn;
    private final TextView currentTimeTv;
    private final TextView durationTimeTv;
    private final PointSeekBar progressSeek;
    private final View replayLayout;
    private final ImageView resumeView;
    private final VolumeBrightnessProgressLayout gestureVolumeBrightnessProgressLayout;
    private final VideoProgressLayout gestureVideoProgressLayout;
    private final View longPressBackwardOverlay;
    private final View longPressForwardOverlay;
    private final ImageView longPressBackwardAnimView;
    private final ImageView longPressForwardAnimView;
    private final Callback callback;

    /**
     * Delayed tasks run on the main looper. The two auto-hide runnables are kept as fields so that
     * the same instances can later be removed.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoHideRunnable = this::hideControls;
    private final Runnable autoHideLockRunnable = this::hideLockButtonIfNeed;
    /**
     * Created lazily by initializeGestureDetectorIfNeed together with videoGestureDetector; it
     * stays null if controlRoot is null.
     */
    private GestureDetector gestureDetector;
    private VideoGestureDetector videoGestureDetector;
    private AutoNextTip autoNextTip;
    /**
     * The view that receives zoom transforms and the second source of touch events. It is replaced
     * by bindVideoSurface and cleared by release.
     */
    private View boundVideoSurfaceView;
    private View seekStepRoot;

    /**
     * Zoom state. Pointer ids of -1 and a span of -1 mean no pinch is tracked. videoScale and
     * videoTransX/Y mirror what applyVideoTransform last set on the surface.
     */
    private ValueAnimator zoomAnimator;
    private boolean pinchActive;
    private int pinchPointerId0 = -1;
    private int pinchPointerId1 = -1;
    private float pinchLastSpan = -1f;
    private float pinchLastFocusX;
    private float pinchLastFocusY;
    private float panLastRawX;
    private float panLastRawY;
    private boolean panTracking;
    private float videoScale = 1.0f;
    private float videoTransX;
    private float videoTransY;
    private boolean videoScaling;
    /**
     * Set when a pinch started in the current touch sequence. It stops the finger-up from being
     * treated as a swipe seek.
     */
    private boolean gestureConsumedByPinch;
    /**
     * Set when a pinch ends while one finger is still down. It stops the remaining finger from
     * panning until the next down or up.
     */
    private boolean blockSingleFingerAfterPinch;
    /**
     * Scratch arrays reused on every move event. zoomFocus holds the output of
     * pointerFocusInParent.
     */
    private final int[] zoomParentLocation = new int[2];
    private final float[] zoomFocus = new float[2];

    private boolean isPlaying = false;

    private boolean playbackCompleted = false;

    /**
     * Whether the centre resume button should show. The setters keep it false while playback is
     * completed.
     */
    private boolean pauseActionVisible = false;

    /**
     * True during a seek-bar drag or a swipe-seek preview. While set, setProgress ignores reports,
     * updateProgressUi leaves the bar alone, and hiding and auto-hide scheduling are skipped.
     */
    private boolean isDraggingProgress = false;

    private boolean isSeekBarDragging = false;

    /**
     * Tracks the full control set. It is false in the lock, replay-only and centre-action-only
     * states even though controlRoot itself stays visible.
     */
    private boolean controlsVisible = true;

    private boolean locked = false;

    private boolean sideToolsExpanded = true;

    private boolean hasTwoVideo = false;

    private boolean smallWindowShown = true;

    private boolean snapshotEnabled;

    private boolean downloadEntryEnabled = true;

    private boolean subtitleTextEntryEnabled = true;

    private boolean muted = false;

    private boolean subtitleVisible = true;

    private boolean subtitleFeatureEnabled = false;

    private boolean interactionEnabled = true;

    private boolean pictureInPictureUi = false;

    /**
     * Shown on the speed button. Forward long press also reads it to remember which rate to
     * restore.
     */
    private float speedLevel = 1.0f;

    /**
     * Both in seconds. currentPosition is moved to a seek target as soon as a user seek is
     * dispatched.
     */
    private double currentPosition = 0.0;

    private double currentDuration = 0.0;

    /**
     * Last text written to each time view, kept so setText is skipped when the formatted value has
     * not changed.
     */
    private String lastCurrentTimeText = "";

    private String lastDurationTimeText = "";

    private double lastProgressSamplePosition = -1.0;

    private long lastProgressSampleAtMs = 0L;

    private long lastNonUserPlayDispatchAtMs = 0L;

    /**
     * Last progress drawn by updateProgressUi; -1 means there is nothing to compare against, so
     * the next value is accepted as is.
     */
    private int lastRenderedUiProgress = -1;

    /**
     * Target of the latest user seek in seconds, or -1 when none is pending. pendingSeekSetAtMs
     * records when it was set.
     */
    private double pendingSeekPosition = -1.0;

    private long pendingSeekSetAtMs = 0L;

    private int lastDragProgressForLog = -1;

    /**
     * Progress and fraction from the latest user move during a seek-bar drag; -1 when not
     * dragging. The fraction keeps more detail than the integer step.
     */
    private int lastUserDraggingProgress = -1;

    private double lastUserDraggingFraction = -1.0;

    /**
     * Bar value that dispatchUserSeek set. While it is at least 0, programmatic bar updates that
     * stray from it are pulled back.
     */
    private int pendingSeekUiProgress = -1;

    /**
     * Set while this listener moves the bar itself, so the nested progress change it causes is not
     * corrected again.
     */
    private boolean correctingSeekBarProgress = false;

    private long lastSeekBarStopAtMs = 0L;

    private int lastSeekBarStopProgress = -1;

    private long lastProgressBarSeekDispatchAtMs = 0L;

    /**
     * Long-press state. The restore speed is -1 when nothing was saved. The await flag blocks a
     * new backward step until setProgress sees the previous one land.
     */
    private int longPressMode = LONG_PRESS_MODE_NONE;

    private float longPressRestoreSpeed = -1f;

    private boolean longPressBackwardAwaitSeekCompletion = false;

    private long longPressBackwardLastSeekDispatchAtMs = 0L;

    /**
     * When true, the repeating overlay animations stop restarting themselves.
     */
    private boolean stopLongPressAnim = true;

    /**
     * Only stores the views and callback; nothing is wired until init. speedBtn, progressSeek,
     * currentTimeTv and durationTimeTv are used without null checks. The other views are checked
     * before use.
     */
    public HxcControlPresenter(View controlRoot,
                               View topRoot,
                               View bottomRoot,
                               View sideToolsRoot,
                               ImageView sideToggleBtn,
                               ImageView sideDownloadBtn,
                               ImageView sideSubtitleBtn,
                               View backBtn,
                               ImageView lockBtn,
                               ImageView playPauseBtn,
                               ImageView forwardBtn,
                               TextView titleTv,
                               TextView episodeBtn,
                               ImageView subtitleBtn,
                               ImageView snapshotBtn,
                               ImageView audioBtn,
                               ImageView switchBtn,
                               TextView speedBtn,
                               TextView currentTimeTv,
                               TextView durationTimeTv,
                               PointSeekBar progressSeek,
                               View replayLayout,
                               ImageView resumeView,
                               VolumeBrightnessProgressLayout gestureVolumeBrightnessProgressLayout,
                               VideoProgressLayout gestureVideoProgressLayout,
                               View longPressBackwardOverlay,
                               View longPressForwardOverlay,
                               ImageView longPressBackwardAnimView,
                               ImageView longPressForwardAnimView,
                               Callback callback) {
        this.controlRoot = controlRoot;
        this.topRoot = topRoot;
        this.bottomRoot = bottomRoot;
        this.sideToolsRoot = sideToolsRoot;
        this.sideToggleBtn = sideToggleBtn;
        this.sideDownloadBtn = sideDownloadBtn;
        this.sideSubtitleBtn = sideSubtitleBtn;
        this.backBtn = backBtn;
        this.lockBtn = lockBtn;
        this.playPauseBtn = playPauseBtn;
        this.forwardBtn = forwardBtn;
        this.titleTv = titleTv;
        this.episodeBtn = episodeBtn;
        this.subtitleBtn = subtitleBtn;
        this.snapshotBtn = snapshotBtn;
        this.audioBtn = audioBtn;
        this.switchBtn = switchBtn;
        this.speedBtn = speedBtn;
        this.currentTimeTv = currentTimeTv;
        this.durationTimeTv = durationTimeTv;
        this.progressSeek = progressSeek;
        this.replayLayout = replayLayout;
        this.resumeView = resumeView;
        this.gestureVolumeBrightnessProgressLayout = gestureVolumeBrightnessProgressLayout;
        this.gestureVideoProgressLayout = gestureVideoProgressLayout;
        this.longPressBackwardOverlay = longPressBackwardOverlay;
        this.longPressForwardOverlay = longPressForwardOverlay;
        this.longPressBackwardAnimView = longPressBackwardAnimView;
        this.longPressForwardAnimView = longPressForwardAnimView;
        this.callback = callback;
    }

    /**
     * The icons are drawn from the current fields first. The auto-next tip is then created, the
     * replay and progress state reset, and the controls shown. Listeners are attached last, and
     * the gesture detectors are created at the end.
     */
    public void init() {
        playbackCompleted = false;
        pauseActionVisible = false;
        updateSpeedText();
        updatePlayPauseText();
        updateLockIcon();
        updateSideToolsUi();
        updateMuteIcon();
        updateSubtitleIcon();

        // The auto-next tip is optional. When the view is missing, autoNextTip stays null and the
        // start and cancel helpers do nothing.
        View autoNextView = controlRoot == null ? null : controlRoot.findViewById(R.id.hxc_auto_next);
        if (autoNextView != null) {
            autoNextTip = new AutoNextTip(autoNextView);
            autoNextTip.setListener(new AutoNextTip.Listener() {
                @Override
                public void onAutoNext() {
                    if (callback != null) {
                        callback.onRequestPlayNext();
                    }
                }
            });
        }
        updateReplayUi();
        updateProgressUi(0.0, 0.0);
        hideLongPressOverlay();
        showControls();

        // Touches on the overlay itself go through the same handler as the video surface. This
        // listener returns false, so it does not consume events, while interaction is disabled.
        if (controlRoot != null) {
            controlRoot.setOnTouchListener((v, event) -> {
                if (!interactionEnabled) {
                    return false;
                }
                initializeGestureDetectorIfNeed();
                return handleVideoGestureTouchEvent(event);
            });
        }

        if (backBtn != null) {
            backBtn.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onRequestBack();
                }
            });
        }

        if (lockBtn != null) {
            lockBtn.setOnClickListener(v -> {
                // Locking closes host panels, stops pending auto-hide and leaves only the lock
                // button, which then hides itself after AUTO_HIDE_DELAY_MS. Unlocking shows the
                // full controls again with a fresh auto-hide timer.
                locked = !locked;
                updateLockIcon();
                if (locked) {
                    if (callback != null) {
                        callback.onRequestDismissTransientPanel();
                        callback.onRequestLockStateChanged(true);
                    }
                    cancelAutoHide();
                    applyLockStateUi(true);
                } else {
                    if (callback != null) {
                        callback.onRequestLockStateChanged(false);
                    }
                    showControlsTemporarily();
                }
            });
        }

        if (playPauseBtn != null) {
            playPauseBtn.setOnClickListener(v -> {
                if (callback == null) {
                    return;
                }
                onUserInteraction();
                togglePlayState();
            });
        }

        if (replayLayout != null) {
            // Replay counts as a user play request, so it is never dropped by the non-user dedup
            // window. It also cancels the auto-next countdown started when the replay view
            // appeared.
            replayLayout.setOnClickListener(v -> {
                if (callback == null) {
                    return;
                }
                cancelAutoNextTip();
                dispatchPlayRequest(true, "replay_click");
            });
        }

        if (resumeView != null) {
            // Unlike the play/pause button, the centre resume view toggles play without calling
            // onUserInteraction, but it shows the controls the same way through
            // showControlsTemporarily.
            resumeView.setOnClickListener(v -> {
                if (callback == null) {
                    return;
                }
                togglePlayState();
                showControlsTemporarily();
            });
        }

        if (forwardBtn != null) {
            forwardBtn.setOnClickListener(v -> {
                if (callback == null) {
                    return;
                }
                onUserInteraction();
                cancelAutoNextTip();
                callback.onRequestPlayNext();
            });
        }

        // The step buttons and their container are looked up by id under controlRoot. The
        // container's visibility then follows the controls through setSeekStepVisible.
        seekStepRoot = controlRoot == null ? null : controlRoot.findViewById(R.id.hxc_seek_steps);
        View rewindBtn = controlRoot == null ? null : controlRoot.findViewById(R.id.hxc_btn_rewind);
        View forwardBtn15 = controlRoot == null ? null : controlRoot.findViewById(R.id.hxc_btn_forward_15);

        if (rewindBtn != null) {
            rewindBtn.setOnClickListener(v -> seekBySeconds(-SEEK_STEP_SEC));
        }
        if (forwardBtn15 != null) {
            forwardBtn15.setOnClickListener(v -> seekBySeconds(SEEK_STEP_SEC));
        }

        // No null check is made here, so init needs a speed button.
        speedBtn.setOnClickListener(v -> {
            if (callback == null) {
                return;
            }
            onUserInteraction();
            callback.onRequestShowSpeedPanel();
        });

        if (episodeBtn != null) {
            episodeBtn.setOnClickListener(v -> {
                onUserInteraction();
                if (callback != null) {
                    callback.onRequestShowEpisodeList();
                }
            });
        }

        if (subtitleBtn != null) {
            subtitleBtn.setOnClickListener(v -> {
                onUserInteraction();
                if (callback != null) {
                    callback.onRequestToggleSubtitle();
                }
            });
        }

        if (snapshotBtn != null) {
            snapshotBtn.setOnClickListener(v -> {
                onUserInteraction();
                if (callback != null) {
                    callback.onRequestSnapshot();
                }
            });
        }

        if (audioBtn != null) {
            audioBtn.setOnClickListener(v -> {
                onUserInteraction();
                if (callback != null) {
                    callback.onRequestToggleMute();
                }
            });
        }

        if (switchBtn != null) {
            switchBtn.setOnClickListener(v -> {
                onUserInteraction();
                if (callback != null) {
                    callback.onRequestSwitchPictureInPicture();
                }
            });
        }

        if (sideToggleBtn != null) {
            // Ignored while locked. It toggles only when two videos are present; smallWindowShown
            // is flipped before the host is told, so the icon and the request agree.
            sideToggleBtn.setOnClickListener(v -> {
                if (locked) {
                    return;
                }
                if (hasTwoVideo && callback != null) {
                    smallWindowShown = !smallWindowShown;
                    updateSmallToggleIcon();
                    callback.onRequestToggleSmallWindow(smallWindowShown);

                    onUserInteraction();
                }
            });
        }
        if (sideDownloadBtn != null) {
            sideDownloadBtn.setOnClickListener(v -> {
                if (locked) {
                    return;
                }
                if (callback != null) {
                    callback.onRequestShowDownloadList();
                    onUserInteraction();
                }
            });
        }
        if (sideSubtitleBtn != null) {
            sideSubtitleBtn.setOnClickListener(v -> {
                if (locked) {
                    return;
                }
                if (callback != null) {
                    callback.onRequestShowSubtitleTextPanel();
                    onUserInteraction();
                }
            });
        }

        // The bar range must match PROGRESS_MAX, because every conversion between time and bar
        // value divides or multiplies by it.
        progressSeek.setMax(PROGRESS_MAX);
        progressSeek.setOnSeekBarChangeListener(new PointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(PointSeekBar seekBar, int progress, boolean fromUser) {
                // Three cases are handled. When no drag is active, only drift away from a pending
                // seek target is corrected. During a drag, programmatic changes are pinned back to
                // the finger's value. User moves are recorded and previewed. Corrections need a
                // gap of more than 2 steps, so small rounding moves are left alone.
                if (!isSeekBarDragging) {
                    // Keep the bar at the pending seek target while programmatic updates lag behind
                    if (!fromUser
                            && pendingSeekUiProgress >= 0
                            && !correctingSeekBarProgress
                            && Math.abs(progress - pendingSeekUiProgress) > 2) {
                        // setProgress is wrapped in the flag so that, if the bar reports the
                        // change back through this listener, that nested call skips the correction
                        // instead of repeating it.
                        correctingSeekBarProgress = true;
                        seekBar.setProgress(pendingSeekUiProgress);
                        correctingSeekBarProgress = false;
                    }
                    return;
                }
                if (!fromUser) {
                    // Ignore programmatic jumps while the user is dragging
                    if (!correctingSeekBarProgress
                            && lastUserDraggingProgress >= 0
                            && Math.abs(progress - lastUserDraggingProgress) > 2) {
                        correctingSeekBarProgress = true;
                        seekBar.setProgress(lastUserDraggingProgress);
                        correctingSeekBarProgress = false;
                    }
                    return;
                }
                // Both the integer step and the bar's finer fraction are kept. The stop handler
                // prefers these over the bar's own value, which other code may have moved.
                lastUserDraggingProgress = progress;
                lastUserDraggingFraction = clampFraction(seekBar != null
                        ? seekBar.getProgressFraction()
                        : progress * 1.0 / PROGRESS_MAX);
                // With no known duration there is nothing to preview, so both time labels show
                // zero.
                if (currentDuration <= 0) {
                    updateProgressUi(0, 0);
                    return;
                }
                // The preview time is fraction × duration. For example, a fraction of 0.375 on a
                // 600 s video gives 225 s, shown as 03:45 / 10:00 in the gesture overlay.
                double previewPosition = (lastUserDraggingFraction >= 0
                        ? lastUserDraggingFraction
                        : progress * 1.0 / PROGRESS_MAX) * currentDuration;
                updateTimeText(previewPosition, currentDuration);
                if (gestureVideoProgressLayout != null) {
                    gestureVideoProgressLayout.setProgress(clampProgress(progress));
                    gestureVideoProgressLayout.setTimeText(formatPlaybackTime((long) previewPosition)
                            + " / " + formatPlaybackTime((long) currentDuration));
                    gestureVideoProgressLayout.show();
                }
            }

            @Override
            public void onStartTrackingTouch(PointSeekBar seekBar) {
                // Both drag flags are set so setProgress and hiding hold off. Clearing
                // pendingSeekUiProgress stops the pending-target correction from fighting the new
                // drag.
                isSeekBarDragging = true;
                isDraggingProgress = true;
                lastDragProgressForLog = seekBar != null ? seekBar.getProgress() : -1;
                lastUserDraggingProgress = lastDragProgressForLog;
                lastUserDraggingFraction = clampFraction(seekBar != null
                        ? seekBar.getProgressFraction()
                        : lastDragProgressForLog * 1.0 / PROGRESS_MAX);
                pendingSeekUiProgress = -1;
                cancelAutoHide();
                onUserInteraction();
            }

            @Override
            public void onStopTrackingTouch(PointSeekBar seekBar) {
                // The stop value is picked in order: the last user step if there is one, otherwise
                // the bar's value. Anything outside 0..100 is clamped.
                int rawStopProgress = seekBar != null ? seekBar.getProgress() : -1;
                int stopProgressInt = lastUserDraggingProgress >= 0 ? lastUserDraggingProgress : rawStopProgress;
                if (stopProgressInt < 0 || stopProgressInt > PROGRESS_MAX) {
                    stopProgressInt = clampProgress(rawStopProgress);
                }
                int clampedStopProgress = clampProgress(stopProgressInt);
                double stopFraction = clampFraction(lastUserDraggingFraction >= 0
                        ? lastUserDraggingFraction
                        : clampedStopProgress * 1.0 / PROGRESS_MAX);
                // Example of a repeat: a stop at progress 40, then another 150 ms later at 41, is
                // within 220 ms and 1 step. The second stop clears the drag state but sends no
                // seek.
                long stopAtMs = SystemClock.elapsedRealtime();
                // Drop a duplicate stop event delivered right after the previous one
                if (stopAtMs - lastSeekBarStopAtMs <= SEEK_STOP_DEDUP_WINDOW_MS
                        && Math.abs(clampedStopProgress - lastSeekBarStopProgress) <= 1) {
                    isSeekBarDragging = false;
                    isDraggingProgress = false;
                    lastUserDraggingProgress = -1;
                    lastUserDraggingFraction = -1.0;
                    onUserInteraction();
                    return;
                }
                lastSeekBarStopAtMs = stopAtMs;
                lastSeekBarStopProgress = clampedStopProgress;
                // With no duration the drag simply ends without seeking. Otherwise the seek time
                // is stored so that swipe seeks are blocked for SEEK_GESTURE_BLOCK_AFTER_BAR_MS.
                if (currentDuration > 0) {
                    double targetPosition = stopFraction * currentDuration;
                    lastProgressBarSeekDispatchAtMs = stopAtMs;
                    dispatchUserSeek(targetPosition, SeekSource.PROGRESS_BAR, clampedStopProgress);
                }
                // The drag flags are cleared after dispatchUserSeek, so its bar update and pending
                // target are in place before normal progress updates resume.
                isSeekBarDragging = false;
                isDraggingProgress = false;
                lastUserDraggingProgress = -1;
                lastUserDraggingFraction = -1.0;
                onUserInteraction();
            }
        });
        initializeGestureDetectorIfNeed();
    }

    public void setPlaying(boolean playing) {
        // Any playing report clears the completed and resume states. A pause keeps the resume
        // button only if it was already requested and playback is not completed. The controls
        // flash only when the state really changed and picture-in-picture is off.
        boolean changed = this.isPlaying != playing;
        this.isPlaying = playing;
        if (playing) {
            playbackCompleted = false;
            pauseActionVisible = false;
        } else {
            pauseActionVisible = pauseActionVisible && !playbackCompleted;
        }
        updatePlayPauseText();
        updateReplayUi();
        if (changed && !pictureInPictureUi) {
            showControlsTemporarily();
        }
    }

    /**
     * Same state update as setPlaying, but it never shows the controls or restarts auto-hide.
     */
    public void syncPlayingStateQuietly(boolean playing) {
        this.isPlaying = playing;
        if (playing) {
            playbackCompleted = false;
            pauseActionVisible = false;
        } else {
            pauseActionVisible = pauseActionVisible && !playbackCompleted;
        }
        updatePlayPauseText();
        updateReplayUi();
    }

    public void setPlaybackCompleted(boolean completed) {
        // Completion forces the paused state and hides the resume button. If the controls are
        // visible, they stay at full alpha and the auto-hide later collapses them to the
        // replay-only view through hideControls. If they are hidden, that view is shown at once.
        playbackCompleted = completed;
        if (completed) {
            isPlaying = false;
            pauseActionVisible = false;
        }
        updatePlayPauseText();
        updateReplayUi();
        if (pictureInPictureUi) {
            return;
        }
        if (completed) {
            if (controlsVisible) {
                if (controlRoot != null) {
                    controlRoot.animate().cancel();
                    controlRoot.setAlpha(1f);
                    controlRoot.setVisibility(View.VISIBLE);
                }
                scheduleAutoHide();
            } else {
                showReplayOnlyState();
            }
        } else {
            showControlsTemporarily();
        }
    }

    public boolean isPlaybackCompleted() {
        return playbackCompleted;
    }

    public boolean isReplayVisible() {
        return replayLayout != null && replayLayout.getVisibility() == View.VISIBLE;
    }

    public void setPauseActionVisible(boolean visible) {
        // The resume button is refused while completed. Turning it on while the controls are
        // hidden shows just the centre action, so a hidden overlay still offers the resume button.
        pauseActionVisible = visible && !playbackCompleted;
        updatePlayPauseText();
        updateReplayUi();
        if (pauseActionVisible && !controlsVisible) {
            showCenterActionOnlyState();
        }
    }

    public void setProgress(double position, double duration) {
        // The duration is stored even while a drag or stale-seek filter drops the position, so
        // previews always scale by the newest duration.
        this.currentDuration = duration;
        if (isDraggingProgress) {
            return;
        }
        // Reports that arrive within SEEK_SYNC_WINDOW_MS of a user seek and are more than 1 s from
        // its target are dropped. The first report that agrees, or any report after the window,
        // clears the pending seek.
        if (isSeekSyncPending(position)) {
            return;
        }
        clearPendingSeek();
        this.currentPosition = position;
        long nowMs = SystemClock.elapsedRealtime();
        lastProgressSamplePosition = position;
        lastProgressSampleAtMs = nowMs;
        // A position report means the last backward step has landed, so the next step is scheduled
        // one interval after the previous dispatch. For example, a report 400 ms after the
        // dispatch schedules the next step in 600 ms; a report 1500 ms after runs it at once.
        if (longPressMode == LONG_PRESS_MODE_BACKWARD && longPressBackwardAwaitSeekCompletion) {
            longPressBackwardAwaitSeekCompletion = false;
            uiHandler.removeCallbacks(longPressBackwardSeekRunnable);
            long realNow = SystemClock.elapsedRealtime();
            long elapsedSinceDispatch = longPressBackwardLastSeekDispatchAtMs > 0
                    ? realNow - longPressBackwardLastSeekDispatchAtMs
                    : LONG_PRESS_BACKWARD_SEEK_INTERVAL_MS;
            long delayMs = Math.max(0L, LONG_PRESS_BACKWARD_SEEK_INTERVAL_MS - elapsedSinceDispatch);
            uiHandler.postDelayed(longPressBackwardSeekRunnable, delayMs);
        }
        updateProgressUi(position, duration);
    }

    public void updateTitle(String title) {
        if (titleTv == null) {
            return;
        }
        titleTv.setText(title == null ? "" : title);
    }

    public void reset() {
        // resetState clears playback, lock, mute, subtitle and seek state. Then, if interaction is
        // allowed, the controls are shown with no auto-hide; otherwise they are hidden at once.
        resetState();
        if (interactionEnabled) {
            showControls();
            cancelAutoHide();
        } else {
            hideControlsImmediately();
        }
    }

    public void resetState() {
        // Stopping the long press first restores any raised forward rate before the speed and
        // positions are left as they are. Speed level, zoom, snapshot and two-video settings are
        // not reset here.
        stopLongPressSeek();
        currentPosition = 0.0;
        currentDuration = 0.0;
        lastProgressSamplePosition = -1.0;
        lastProgressSampleAtMs = 0L;
        lastNonUserPlayDispatchAtMs = 0L;
        clearPendingSeek();
        isPlaying = false;
        playbackCompleted = false;
        locked = false;
        sideToolsExpanded = true;
        muted = false;
        subtitleVisible = true;
        pauseActionVisible = false;
        updatePlayPauseText();
        updateReplayUi();
        updateLockIcon();
        updateSideToolsUi();
        updateMuteIcon();
        updateSubtitleIcon();
        updateProgressUi(0.0, 0.0);
        dismissGestureOverlays();
        cancelAutoHide();
    }

    public void dismissGestureOverlays() {
        if (gestureVolumeBrightnessProgressLayout != null) {
            gestureVolumeBrightnessProgressLayout.setVisibility(View.GONE);
        }
        if (gestureVideoProgressLayout != null) {
            gestureVideoProgressLayout.setVisibility(View.GONE);
        }
    }

    public void setInteractionEnabled(boolean enabled) {
        // Disabling again still hides everything, so a repeated call re-applies the hidden state.
        // Disabling also ends a long press, disables the bar and detaches the surface listeners.
        // The overlay's own listener stays attached and declines events by checking the flag.
        if (interactionEnabled == enabled) {
            if (!enabled) {
                hideControlsImmediately();
                dismissGestureOverlays();
            }
            return;
        }
        interactionEnabled = enabled;
        if (!enabled) {
            stopLongPressSeek();
            cancelAutoHide();
            hideControlsImmediately();
            dismissGestureOverlays();
            if (progressSeek != null) {
                progressSeek.setEnabled(false);
            }
            if (boundVideoSurfaceView != null) {
                boundVideoSurfaceView.setOnTouchListener(null);
                boundVideoSurfaceView.setOnClickListener(null);
            }
        } else {
            if (progressSeek != null) {
                progressSeek.setEnabled(true);
            }
            // Enabling re-attaches the surface touch handler, but the controls are not shown until
            // something calls showControls.
            rebindSurfaceGestureIfNeeded();
            dismissGestureOverlays();
        }
    }

    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    /**
     * Unlike hideControls, there is no fade and no replay-only or centre-action fallback: every
     * part goes to GONE and the host is told at once.
     */
    private void hideControlsImmediately() {
        controlsVisible = false;
        cancelAutoHide();
        if (controlRoot != null) {
            controlRoot.animate().cancel();
            controlRoot.setAlpha(0f);
            controlRoot.setVisibility(View.GONE);
        }
        if (topRoot != null) {
            topRoot.setVisibility(View.GONE);
        }
        if (bottomRoot != null) {
            bottomRoot.setVisibility(View.GONE);
        }
        if (lockBtn != null) {
            lockBtn.setVisibility(View.GONE);
        }
        if (sideToolsRoot != null) {
            sideToolsRoot.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.onControlsVisibilityChanged(false);
        }
    }

    public float getSpeedLevel() {
        return speedLevel;
    }

    public void setSpeedLevel(float speedLevel) {
        // Non-positive speeds are ignored, so the shown speed and the long-press restore value
        // stay positive.
        if (speedLevel <= 0) {
            return;
        }
        this.speedLevel = speedLevel;
        updateSpeedText();
    }

    public double getCurrentPosition() {
        return currentPosition;
    }

    public double getCurrentDuration() {
        return currentDuration;
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    public void setSnapshotEnabled(boolean enabled) {
        snapshotEnabled = enabled;
        applySnapshotVisibility();
    }

    private void applySnapshotVisibility() {
        if (snapshotBtn != null) {
            snapshotBtn.setVisibility(snapshotEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        updateMuteIcon();
    }

    public void setSubtitleVisible(boolean visible) {
        this.subtitleVisible = visible;
        updateSubtitleIcon();
    }

    public void setSubtitleFeatureEnabled(boolean enabled) {
        // The subtitle button's visibility follows the feature flag, while its icon follows
        // subtitleVisible.
        this.subtitleFeatureEnabled = enabled;
        if (subtitleBtn != null) {
            subtitleBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        updateSubtitleIcon();
    }

    public void bindVideoSurface(View surfaceView) {
        // Listeners are removed from a previously bound, different view before switching. The new
        // view starts unzoomed, because resetVideoTransform runs after the swap and so acts on it.
        if (surfaceView == null) {
            return;
        }
        initializeGestureDetectorIfNeed();
        if (boundVideoSurfaceView != null && boundVideoSurfaceView != surfaceView) {
            boundVideoSurfaceView.setOnTouchListener(null);
            boundVideoSurfaceView.setOnClickListener(null);
        }
        boundVideoSurfaceView = surfaceView;
        resetVideoTransform();
        rebindSurfaceGestureIfNeeded();
    }

    private void rebindSurfaceGestureIfNeeded() {
        View surfaceView = boundVideoSurfaceView;
        if (surfaceView == null) {
            return;
        }
        // Every event goes straight to handleVideoGestureTouchEvent, which consumes all non-null
        // events; that is how the surface receives whole gestures.
        surfaceView.setOnTouchListener((v, event) -> handleVideoGestureTouchEvent(event));
    }

    private String describeView(View view) {
        if (view == null) {
            return "null";
        }
        return view.getClass().getSimpleName()
                + "@" + Integer.toHexString(System.identityHashCode(view))
                + "{visibility=" + view.getVisibility()
                + ", size=" + view.getWidth() + "x" + view.getHeight() + "}";
    }

    private void initializeGestureDetectorIfNeed() {
        // This runs once, guarded by gestureDetector being non-null. It builds the volume,
        // brightness and seek swipe detector, then the tap, scroll and long-press detector that
        // feeds it.
        if (gestureDetector != null || controlRoot == null) {
            return;
        }
        videoGestureDetector = new VideoGestureDetector(controlRoot.getContext());
        videoGestureDetector.setVideoGestureListener(new VideoGestureDetector.VideoGestureListener() {
            @Override
            public void onBrightnessGesture(float newBrightnessPercentage) {
                if (gestureVolumeBrightnessProgressLayout != null) {
                    // Brightness is multiplied by 100 for the progress layout, while volume is
                    // passed through unchanged.
                    gestureVolumeBrightnessProgressLayout.setProgress((int) (newBrightnessPercentage * 100));
                    gestureVolumeBrightnessProgressLayout.setImageResource(R.drawable.superplayer_ic_light_max);
                    gestureVolumeBrightnessProgressLayout.show();
                }
            }

            @Override
            public void onVolumeGesture(float volumePercentage) {
                if (gestureVolumeBrightnessProgressLayout != null) {
                    gestureVolumeBrightnessProgressLayout.setImageResource(R.drawable.superplayer_ic_volume_max);
                    gestureVolumeBrightnessProgressLayout.setProgress((int) volumePercentage);
                    gestureVolumeBrightnessProgressLayout.show();
                }
            }

            @Override
            public void onSeekGestureS(int newProgressPercentage, float videoCurrent) {
                // The preview is taken from the detector's own video time, not the percentage
                // argument. That time is turned into a bar value, and isDraggingProgress is set so
                // incoming reports do not overwrite the preview until the finger lifts.
                double previewPosition = videoGestureDetector != null ? videoGestureDetector.getVideoTime() : 0;
                if (previewPosition < 0) {
                    previewPosition = 0;
                }
                int progressValue = resolveProgressByTime(previewPosition);
                if (gestureVideoProgressLayout != null) {
                    gestureVideoProgressLayout.setProgress(progressValue);
                    gestureVideoProgressLayout.setTimeText(
                            formatPlaybackTime((long) previewPosition)
                                    + " / " + formatPlaybackTime((long) currentDuration));
                    gestureVideoProgressLayout.show();
                }
                if (progressSeek != null) {
                    isDraggingProgress = true;
                    progressSeek.setProgress(progressValue);
                }
            }

            @Override
            public void onSeekGesture(int skipTime) {
            }
        });
        gestureDetector = new GestureDetector(controlRoot.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isVideoZoomed()) {
                    animateVideoTransform(1f, 0f, 0f);
                    return true;
                }
                handleSurfaceDoubleTap();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                handleSurfaceSingleTap();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (locked) {
                    return false;
                }
                if (videoScaling || pinchActive || blockSingleFingerAfterPinch || isVideoZoomed()) {
                    return true;
                }
                if (longPressMode != LONG_PRESS_MODE_NONE) {
                    return true;
                }
                if (e1 == null || e2 == null) {
                    return false;
                }
                if (videoGestureDetector != null && gestureVolumeBrightnessProgressLayout != null) {
                    // The height used for volume and brightness swipes falls back from the overlay
                    // layout to controlRoot and then to the surface when a view has not been laid
                    // out.
                    int surfaceHeight = gestureVolumeBrightnessProgressLayout.getHeight();
                    if (surfaceHeight <= 0 && controlRoot != null) {
                        surfaceHeight = controlRoot.getHeight();
                    }
                    if (surfaceHeight <= 0 && boundVideoSurfaceView != null) {
                        surfaceHeight = boundVideoSurfaceView.getHeight();
                    }
                    videoGestureDetector.check(surfaceHeight, e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Each new touch ends any running long press. The swipe detector then starts from
                // the current width, bar value, position and duration, so its later video time is
                // relative to this touch.
                stopLongPressSeek();
                if (locked) {
                    return true;
                }
                if (videoGestureDetector != null) {
                    int startX = controlRoot.getWidth();
                    if (startX <= 0 && boundVideoSurfaceView != null) {
                        startX = boundVideoSurfaceView.getWidth();
                    }
                    videoGestureDetector.reset(
                            startX,
                            progressSeek != null ? progressSeek.getProgress() : 0,
                            (long) currentPosition,
                            (long) currentDuration
                    );
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long press is refused while locked, during a pinch or when zoomed beyond 1.01x,
                // and also when the global config turns finger fast-play off.
                if (locked || callback == null || e == null || videoScaling || videoScale > 1.01f) {
                    return;
                }
                if (!SuperPlayerGlobalConfig.getInstance().enableFingerTapFastPlay) {
                    return;
                }
                startLongPressSeek(e.getX());
            }
        });
    }

    private boolean handleVideoGestureTouchEvent(MotionEvent event) {
        // Pinch and pan are handled here before the tap detector sees the event, then the long
        // press is stopped on release, and finally a finished swipe seek is sent. Every non-null
        // event returns true.
        if (event == null) {
            return false;
        }
        int action = event.getActionMasked();
        // A fresh touch clears the pinch flags. Panning is armed only when the video is already
        // zoomed at the moment of touch.
        if (action == MotionEvent.ACTION_DOWN) {
            gestureConsumedByPinch = false;
            blockSingleFingerAfterPinch = false;
            panTracking = isVideoZoomed();
            panLastRawX = event.getRawX();
            panLastRawY = event.getRawY();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger starts a pinch, except while locked or in picture-in-picture. The
            // detector gets a synthetic cancel so the two-finger touch does not also fire taps or
            // a long press.
            if (!pinchActive && !locked && !pictureInPictureUi) {
                beginPinch(event);
            }
            cancelGestureDetector(event);
            return true;
        } else if (action == MotionEvent.ACTION_MOVE && pinchActive) {
            // updatePinch returns false once a tracked pointer is missing. The zoom is then
            // settled and the remaining finger is kept from panning.
            if (!updatePinch(event)) {
                settleZoom();
                blockSingleFingerAfterPinch = true;
            }
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_UP && pinchActive) {
            int upIndex = event.getActionIndex();
            int upPointerId = event.getPointerId(upIndex);
            // getPointerCount still counts the finger being lifted, so a count of 2 or less means
            // one finger will remain and the pinch ends.
            if (upPointerId == pinchPointerId0 || upPointerId == pinchPointerId1
                    || event.getPointerCount() <= 2) {
                settleZoom();
                blockSingleFingerAfterPinch = true;
            }
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL && pinchActive) {
            settleZoom();
            blockSingleFingerAfterPinch = false;
        }

        // Multi-finger events stop here and never reach the tap detector or the swipe-seek commit
        // below.
        if (event.getPointerCount() > 1) {
            return true;
        }

        // A single-finger move pans the zoomed video by the change in raw screen position since
        // the last event. applyVideoTransform then clamps the result.
        if (action == MotionEvent.ACTION_MOVE && panTracking && !blockSingleFingerAfterPinch
                && !locked && isVideoZoomed()) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            videoTransX += rawX - panLastRawX;
            videoTransY += rawY - panLastRawY;
            panLastRawX = rawX;
            panLastRawY = rawY;
            applyVideoTransform();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The last position is tracked even when not panning, so a pan that starts later
            // begins from the current point instead of jumping.
            panLastRawX = event.getRawX();
            panLastRawY = event.getRawY();
        } else if (action == MotionEvent.ACTION_UP) {
            panTracking = false;
            blockSingleFingerAfterPinch = false;
        }

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // getAction is compared here, so only the first pointer's up or cancel, which ends the
        // touch, stops the long press.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopLongPressSeek();
        }

        // A released swipe in progress mode commits a seek, unless a pinch happened, a user seek
        // is still pending, or a bar seek was sent within 1200 ms. In those cases the preview
        // simply ends.
        if (!locked
                && event.getAction() == MotionEvent.ACTION_UP
                && !gestureConsumedByPinch
                && videoGestureDetector != null
                && videoGestureDetector.isVideoProgressModel()) {
            if (isSeekPendingActive()) {
                isDraggingProgress = false;
                return true;
            }
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgressBarSeekDispatchAtMs <= SEEK_GESTURE_BLOCK_AFTER_BAR_MS) {
                isDraggingProgress = false;
                return true;
            }
            // The detector's time is clamped to 0..duration, then the bar is set to it before
            // dispatching, so the bar matches the new pending target.
            double swipeTarget = videoGestureDetector.getVideoTime();
            if (swipeTarget < 0) {
                swipeTarget = 0;
            }
            if (currentDuration > 0 && swipeTarget > currentDuration) {
                swipeTarget = currentDuration;
            }
            int targetProgress = resolveProgressByTime(swipeTarget);
            if (progressSeek != null) {
                progressSeek.setProgress(targetProgress);
            }
            isDraggingProgress = false;
            dispatchUserSeek(swipeTarget, SeekSource.GESTURE, targetProgress);
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isDraggingProgress = false;
        }
        return true;
    }

    private void startLongPressSeek(float touchX) {
        // A long press while paused resumes playback first as a non-user request, so it is subject
        // to the play dedup window.
        if (pauseActionVisible && callback != null) {
            pauseActionVisible = false;
            dispatchPlayRequest(false, "long_press_auto_resume");
            updateReplayUi();
        }
        int width = resolveGestureTouchWidth();
        if (width <= 0) {
            return;
        }
        int mode;
        // Example: with a width of 900, a press at x below 300 goes backward, above 600 goes
        // forward, and in between does nothing and leaves no mode set.
        if (touchX < width / 3f) {
            mode = LONG_PRESS_MODE_BACKWARD;
        } else if (touchX > width * 2f / 3f) {
            mode = LONG_PRESS_MODE_FORWARD;
        } else {
            mode = LONG_PRESS_MODE_NONE;
        }
        if (mode == LONG_PRESS_MODE_NONE) {
            return;
        }
        longPressMode = mode;
        callback.onLongPressSeekStateChanged(true);
        showLongPressOverlay(mode);
        startLongPressOverlayAnim();
        // Backward state from any earlier press is cleared, so the first step is sent at once
        // instead of waiting out an old interval.
        uiHandler.removeCallbacks(longPressBackwardSeekRunnable);
        longPressBackwardAwaitSeekCompletion = false;
        longPressBackwardLastSeekDispatchAtMs = 0L;
        if (mode == LONG_PRESS_MODE_BACKWARD) {
            if (gestureVideoProgressLayout != null) {
                gestureVideoProgressLayout.setVisibility(View.GONE);
            }
            // The first backward step runs immediately. Further steps come from setProgress and
            // the runnable. If even the first step cannot be sent, the press ends at once.
            if (!dispatchLongPressBackwardSeekStep()) {
                stopLongPressSeek();
            }
            return;
        }
        applyLongPressForwardSpeed();
    }

    private int resolveGestureTouchWidth() {
        // The surface width is used first; controlRoot's width is the fallback when the surface is
        // missing or not laid out.
        if (boundVideoSurfaceView != null && boundVideoSurfaceView.getWidth() > 0) {
            return boundVideoSurfaceView.getWidth();
        }
        return controlRoot != null ? controlRoot.getWidth() : 0;
    }

    private final Runnable longPressBackwardSeekRunnable = new Runnable() {
        // Runs one backward step. It does nothing once the mode has changed, and it ends the press
        // when no step can be sent.
        @Override
        public void run() {
            if (longPressMode != LONG_PRESS_MODE_BACKWARD) {
                return;
            }
            if (!dispatchLongPressBackwardSeekStep()) {
                stopLongPressSeek();
            }
        }
    };

    private boolean dispatchLongPressBackwardSeekStep() {
        // Steps are refused without a callback or duration, while locked, and while the previous
        // step is still awaiting its progress report.
        if (callback == null || locked || currentDuration <= 0 || longPressBackwardAwaitSeekCompletion) {
            return false;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // A step asked for too early is not dropped. It is rescheduled for the rest of the
        // interval and counts as success.
        if (longPressBackwardLastSeekDispatchAtMs > 0) {
            long elapsed = nowMs - longPressBackwardLastSeekDispatchAtMs;
            if (elapsed < LONG_PRESS_BACKWARD_SEEK_INTERVAL_MS) {
                uiHandler.removeCallbacks(longPressBackwardSeekRunnable);
                uiHandler.postDelayed(longPressBackwardSeekRunnable, LONG_PRESS_BACKWARD_SEEK_INTERVAL_MS - elapsed);
                return true;
            }
        }
        // Steps build on the pending target when there is one, so quick steps add up instead of
        // all starting from a stale position. For example, a pending target of 30 s gives a target
        // of 25 s, and a position of 3 s gives 0.
        double sourcePosition = pendingSeekPosition >= 0 ? pendingSeekPosition : currentPosition;
        if (Double.isNaN(sourcePosition) || Double.isInfinite(sourcePosition)) {
            sourcePosition = currentPosition;
        }
        double targetPosition = sourcePosition - LONG_PRESS_BACKWARD_SEEK_STEP_SECONDS;
        if (targetPosition < 0) {
            targetPosition = 0;
        }
        // At 0 s there is nothing left to rewind, so false is returned, which ends the long press.
        if (Math.abs(targetPosition - sourcePosition) < 0.001) {
            return false;
        }
        int targetProgress = resolveProgressByTime(targetPosition);
        longPressBackwardAwaitSeekCompletion = true;
        longPressBackwardLastSeekDispatchAtMs = nowMs;
        dispatchUserSeek(targetPosition, SeekSource.LONG_PRESS, targetProgress);
        return true;
    }

    private void applyLongPressForwardSpeed() {
        if (callback == null || locked) {
            return;
        }
        // The rate before the first forward press is saved once; a later press does not overwrite
        // it. If the speed is already 3x, no new rate request is sent.
        if (longPressRestoreSpeed <= 0) {
            longPressRestoreSpeed = speedLevel > 0 ? speedLevel : 1.0f;
        }
        if (Math.abs(speedLevel - LONG_PRESS_FORWARD_RATE) < 0.001f) {
            return;
        }
        setSpeedLevel(LONG_PRESS_FORWARD_RATE);
        callback.onRequestSetPlaybackRate(LONG_PRESS_FORWARD_RATE);
    }

    private void restoreSpeedAfterLongPressIfNeed() {
        // The saved rate is cleared in every case, then re-applied only when it differs from the
        // current speed.
        float restoreSpeed = longPressRestoreSpeed;
        if (restoreSpeed <= 0 || callback == null) {
            longPressRestoreSpeed = -1f;
            return;
        }
        longPressRestoreSpeed = -1f;
        if (Math.abs(speedLevel - restoreSpeed) < 0.001f) {
            return;
        }
        setSpeedLevel(restoreSpeed);
        callback.onRequestSetPlaybackRate(restoreSpeed);
    }

    private void stopLongPressSeek() {
        // Every path that ends a long press goes through here. The host is told only if a mode was
        // active, and the speed is restored only after a forward press.
        int previousMode = longPressMode;
        longPressMode = LONG_PRESS_MODE_NONE;
        longPressBackwardAwaitSeekCompletion = false;
        longPressBackwardLastSeekDispatchAtMs = 0L;
        if (previousMode != LONG_PRESS_MODE_NONE && callback != null) {
            callback.onLongPressSeekStateChanged(false);
        }
        uiHandler.removeCallbacks(longPressBackwardSeekRunnable);
        stopLongPressOverlayAnim();
        hideLongPressOverlay();
        if (previousMode == LONG_PRESS_MODE_FORWARD) {
            restoreSpeedAfterLongPressIfNeed();
        }
    }

    private void showLongPressOverlay(int mode) {
        // Both overlays must exist; otherwise neither is changed.
        if (longPressBackwardOverlay == null || longPressForwardOverlay == null) {
            return;
        }
        if (mode == LONG_PRESS_MODE_BACKWARD) {
            longPressBackwardOverlay.setVisibility(View.VISIBLE);
            longPressForwardOverlay.setVisibility(View.GONE);
        } else if (mode == LONG_PRESS_MODE_FORWARD) {
            longPressBackwardOverlay.setVisibility(View.GONE);
            longPressForwardOverlay.setVisibility(View.VISIBLE);
        } else {
            longPressBackwardOverlay.setVisibility(View.GONE);
            longPressForwardOverlay.setVisibility(View.GONE);
        }
    }

    private void hideLongPressOverlay() {
        if (longPressBackwardOverlay != null) {
            longPressBackwardOverlay.setVisibility(View.GONE);
        }
        if (longPressForwardOverlay != null) {
            longPressForwardOverlay.setVisibility(View.GONE);
        }
    }

    private void startLongPressOverlayAnim() {
        // Each animation restarts itself from its end listener until stopLongPressOverlayAnim sets
        // the stop flag, which makes a loop that ends without a repeat count.
        if (longPressBackwardAnimView == null || longPressForwardAnimView == null) {
            return;
        }
        stopLongPressAnim = false;
        Animation leftAnim = AnimationUtils.loadAnimation(controlRoot.getContext(), R.anim.fade_left);
        Animation rightAnim = AnimationUtils.loadAnimation(controlRoot.getContext(), R.anim.fade_right);
        leftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopLongPressAnim) {
                    longPressBackwardAnimView.startAnimation(leftAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopLongPressAnim) {
                    longPressForwardAnimView.startAnimation(rightAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        longPressBackwardAnimView.startAnimation(leftAnim);
        longPressForwardAnimView.startAnimation(rightAnim);
    }

    private void stopLongPressOverlayAnim() {
        // The flag is set before clearAnimation, so an end callback fired by clearing does not
        // start the loop again.
        stopLongPressAnim = true;
        if (longPressBackwardAnimView != null) {
            longPressBackwardAnimView.clearAnimation();
        }
        if (longPressForwardAnimView != null) {
            longPressForwardAnimView.clearAnimation();
        }
    }

    private void handleSurfaceSingleTap() {
        // While locked, a tap only brings back the lock button. When the host has a panel open,
        // the tap closes it and leaves the controls as they are. Otherwise the controls are
        // toggled.
        if (locked) {
            applyLockStateUi(true);
            return;
        }
        if (callback != null && callback.isOverlayPanelVisible()) {
            callback.onRequestDismissTransientPanel();
            return;
        }
        if (callback != null) {
            callback.onRequestDismissTransientPanel();
        }
        if (controlsVisible) {
            hideControls();
        } else {
            showControlsTemporarily();
        }
    }

    private void handleSurfaceDoubleTap() {
        // Ignored while locked, so a locked screen cannot pause or resume by double tap.
        if (locked || callback == null) {
            return;
        }
        togglePlayState();
        showControlsTemporarily();
    }

    private void togglePlayState() {
        // Pausing marks the centre resume button for display; resuming clears it. The play request
        // counts as a user request, so it is never deduplicated.
        if (callback == null) {
            return;
        }
        if (isPlaying) {
            pauseActionVisible = true;
            callback.onRequestPause();
        } else {
            pauseActionVisible = false;
            dispatchPlayRequest(true, "toggle_play");
        }
        updateReplayUi();
    }

    private void dispatchPlayRequest(boolean fromUser, String reason) {
        // Example: non-user requests at 0 ms and 1000 ms send only the first; one at 1300 ms is
        // sent, since it is over 1200 ms after the last one sent.
        if (callback == null) {
            return;
        }
        if (!fromUser) {
            long now = SystemClock.elapsedRealtime();
            if (lastNonUserPlayDispatchAtMs > 0
                    && now - lastNonUserPlayDispatchAtMs <= NON_USER_PLAY_DEDUP_WINDOW_MS) {
                return;
            }
            lastNonUserPlayDispatchAtMs = now;
        }
        callback.onRequestPlay();
    }

    private int clampProgress(int progress) {
        if (progress < 0) {
            return 0;
        }
        return Math.min(progress, PROGRESS_MAX);
    }

    private double clampFraction(double fraction) {
        // NaN and infinite fractions become 0, so a bad reading from the bar seeks to the start
        // instead of spreading NaN into positions.
        if (Double.isNaN(fraction) || Double.isInfinite(fraction)) {
            return 0.0;
        }
        if (fraction < 0) {
            return 0.0;
        }
        if (fraction > 1) {
            return 1.0;
        }
        return fraction;
    }

    private int resolveProgressByTime(double targetPosition) {
        // Example: 45 s of 600 s gives 45 / 600 × 100 = 7.5, which rounds to 8. An unknown
        // duration gives 0, and times past the end give 100.
        if (currentDuration <= 0) {
            return 0;
        }
        return clampProgress(Math.round((float) (targetPosition / currentDuration * PROGRESS_MAX)));
    }

    private void seekBySeconds(double deltaSec) {
        // The target is not clamped here; dispatchUserSeek clamps it. Only the preview in the
        // gesture layout is clamped, and it appears only when the duration is known.
        if (locked || callback == null) {
            return;
        }
        onUserInteraction();
        cancelAutoNextTip();
        double target = currentPosition + deltaSec;
        int targetProgress = resolveProgressByTime(target);
        if (gestureVideoProgressLayout != null && currentDuration > 0) {
            double clamped = target < 0 ? 0 : (target > currentDuration ? currentDuration : target);
            gestureVideoProgressLayout.setProgress(resolveProgressByTime(clamped));
            gestureVideoProgressLayout.setTimeText(formatPlaybackTime((long) clamped)
                    + " / " + formatPlaybackTime((long) currentDuration));
            gestureVideoProgressLayout.show();
        }
        dispatchUserSeek(target, SeekSource.GESTURE, targetProgress);
    }

    private boolean isVideoZoomed() {
        // Small leftover shifts of up to 1 px and scales up to the 1.02x settle threshold count as
        // not zoomed.
        return videoScale > VIDEO_SETTLE_SCALE
                || Math.abs(videoTransX) > 1f
                || Math.abs(videoTransY) > 1f;
    }

    private void cancelGestureDetector(MotionEvent event) {
        if (gestureDetector == null || event == null) {
            return;
        }
        // A copy of the event is sent as ACTION_CANCEL, so the detector drops any pending tap or
        // long press, and the copy is recycled.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        gestureDetector.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void beginPinch(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return;
        }
        cancelZoomAnimator();
        // The new finger is at the action index, and the other finger of the first pair is picked
        // as the partner. For a third finger, index 0 is paired with it. Spans under 1 px are
        // raised to 1 to avoid dividing by almost nothing.
        int i0 = 0;
        int actionIndex = event.getActionIndex();
        if (actionIndex == 0) {
            i0 = 1;
        } else if (actionIndex == 1) {
            i0 = 0;
        }
        pinchPointerId0 = event.getPointerId(i0);
        pinchPointerId1 = event.getPointerId(actionIndex);
        pinchLastSpan = pointerSpan(event, i0, actionIndex);
        if (pinchLastSpan < 1f) {
            pinchLastSpan = 1f;
        }
        pointerFocusInParent(event, i0, actionIndex);
        pinchLastFocusX = zoomFocus[0];
        pinchLastFocusY = zoomFocus[1];
        pinchActive = true;
        videoScaling = true;
        gestureConsumedByPinch = true;
        panTracking = false;
        // A pinch ends any long press, so the rate or rewind stepping does not run on under the
        // zoom.
        stopLongPressSeek();
    }

    private boolean updatePinch(MotionEvent event) {
        // Pointers are found again by id each move because their indices can change as fingers are
        // added or removed.
        int index0 = event.findPointerIndex(pinchPointerId0);
        int index1 = event.findPointerIndex(pinchPointerId1);
        if (index0 < 0 || index1 < 0) {
            return false;
        }
        float span = pointerSpan(event, index0, index1);
        // A span under 1 px only refreshes the baseline and skips this frame, which avoids huge
        // scale jumps.
        if (span < 1f || pinchLastSpan < 1f) {
            pinchLastSpan = Math.max(span, 1f);
            return true;
        }
        pointerFocusInParent(event, index0, index1);
        float fx = zoomFocus[0];
        float fy = zoomFocus[1];
        View target = resolveZoomTarget();
        float oldScale = videoScale;
        float scaleFactor = span / pinchLastSpan;
        float newScale = softenScale(oldScale * scaleFactor);
        // The focus point is anchored. For example, at 1x zooming to 2x with the focus 100 px
        // right of centre and no move, the translation becomes 0 × 2 + 100 × (1 − 2) = −100. The
        // content point at the focus goes from 100 to 100 × 2 − 100 = 100, so it stays under the
        // fingers.
        if (target != null && oldScale > 0) {
            // Scale around the pinch focus while following its movement
            float cx = target.getLeft() + target.getWidth() / 2f;
            float cy = target.getTop() + target.getHeight() / 2f;
            float moveX = videoTransX + (fx - pinchLastFocusX);
            float moveY = videoTransY + (fy - pinchLastFocusY);
            float f = newScale / oldScale;
            float anchorX = fx - cx;
            float anchorY = fy - cy;
            videoTransX = moveX * f + anchorX * (1f - f);
            videoTransY = moveY * f + anchorY * (1f - f);
        }
        videoScale = newScale;
        pinchLastSpan = span;
        pinchLastFocusX = fx;
        pinchLastFocusY = fy;
        applyVideoTransform();
        return true;
    }

    private void settleZoom() {
        // Pinch tracking is cleared first. Then a scale at or below 1.02 animates to plain 1x, a
        // scale above 3x animates back to 3x keeping the pan, and anything between is just
        // re-clamped.
        pinchActive = false;
        videoScaling = false;
        pinchPointerId0 = -1;
        pinchPointerId1 = -1;
        pinchLastSpan = -1f;
        if (videoScale <= VIDEO_SETTLE_SCALE) {
            animateVideoTransform(1f, 0f, 0f);
        } else if (videoScale > VIDEO_MAX_SCALE) {
            animateVideoTransform(VIDEO_MAX_SCALE, videoTransX, videoTransY);
        } else {
            applyVideoTransform();
        }
    }

    private float softenScale(float scale) {
        // Stretch past the limits is damped. For example, 0.5 becomes 1 − 0.5 × 0.35 = 0.825,
        // which is capped to 0.85; 3.4 becomes 3 + 0.4 × 0.25 = 3.1; and 4 becomes 3.25, which is
        // capped to 3.2.
        if (scale < VIDEO_MIN_SCALE) {
            return Math.max(VIDEO_RUBBER_MIN_SCALE,
                    VIDEO_MIN_SCALE - (VIDEO_MIN_SCALE - scale) * 0.35f);
        }
        if (scale > VIDEO_MAX_SCALE) {
            return Math.min(VIDEO_RUBBER_MAX_SCALE,
                    VIDEO_MAX_SCALE + (scale - VIDEO_MAX_SCALE) * 0.25f);
        }
        return scale;
    }

    private float pointerSpan(MotionEvent event, int index0, int index1) {
        // The distance between the two fingers in screen pixels, so the scale factor is the ratio
        // of successive spans.
        float x0 = pointerRawX(event, index0);
        float y0 = pointerRawY(event, index0);
        float x1 = pointerRawX(event, index1);
        float y1 = pointerRawY(event, index1);
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private void pointerFocusInParent(MotionEvent event, int index0, int index1) {
        // The midpoint is shifted into the parent's coordinates, the same space as the target's
        // getLeft and getTop, which updatePinch compares it against.
        float fx = (pointerRawX(event, index0) + pointerRawX(event, index1)) / 2f;
        float fy = (pointerRawY(event, index0) + pointerRawY(event, index1)) / 2f;
        View target = resolveZoomTarget();
        if (target != null && target.getParent() instanceof View) {
            View parent = (View) target.getParent();
            parent.getLocationOnScreen(zoomParentLocation);
            fx -= zoomParentLocation[0];
            fy -= zoomParentLocation[1];
        }
        zoomFocus[0] = fx;
        zoomFocus[1] = fy;
    }

    private static float pointerRawX(MotionEvent event, int index) {
        // getRawX minus getX gives the view's screen offset for the primary pointer. Adding it to
        // any pointer's local x gives that pointer's screen x.
        return event.getX(index) + (event.getRawX() - event.getX());
    }

    private static float pointerRawY(MotionEvent event, int index) {
        return event.getY(index) + (event.getRawY() - event.getY());
    }

    private View resolveZoomTarget() {
        return boundVideoSurfaceView;
    }

    private void applyVideoTransform() {
        // The parent is set to clip so the scaled video is cut at its bounds. Pan is limited so
        // the edges never come inside the view. For example, a width of 1000 at 2x allows 1000 ×
        // (2 − 1) / 2 = 500 px either way. At 1x or below, the pan is zeroed.
        View target = resolveZoomTarget();
        if (target == null) {
            return;
        }
        if (target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            parent.setClipChildren(true);
            parent.setClipToPadding(true);
        }
        int w = target.getWidth();
        int h = target.getHeight();
        if (w > 0 && h > 0) {
            target.setPivotX(w / 2f);
            target.setPivotY(h / 2f);
            if (videoScale <= 1f) {
                videoTransX = 0f;
                videoTransY = 0f;
            } else {
                float maxX = w * (videoScale - 1f) / 2f;
                float maxY = h * (videoScale - 1f) / 2f;
                if (videoTransX > maxX) {
                    videoTransX = maxX;
                } else if (videoTransX < -maxX) {
                    videoTransX = -maxX;
                }
                if (videoTransY > maxY) {
                    videoTransY = maxY;
                } else if (videoTransY < -maxY) {
                    videoTransY = -maxY;
                }
            }
        }
        // The scale is applied even when the size is still zero, but the clamp only runs once the
        // view has been laid out.
        target.setScaleX(videoScale);
        target.setScaleY(videoScale);
        target.setTranslationX(videoTransX);
        target.setTranslationY(videoTransY);
    }

    private void animateVideoTransform(float toScale, float toTx, float toTy) {
        // Tiny differences are applied at once. Otherwise a 180 ms decelerating animation moves
        // scale and pan from their current values. Each frame goes through applyVideoTransform, so
        // the pan stays clamped as the scale shrinks.
        cancelZoomAnimator();
        final float startScale = videoScale;
        final float startTx = videoTransX;
        final float startTy = videoTransY;
        if (Math.abs(startScale - toScale) < 0.001f
                && Math.abs(startTx - toTx) < 0.5f
                && Math.abs(startTy - toTy) < 0.5f) {
            videoScale = toScale;
            videoTransX = toTx;
            videoTransY = toTy;
            applyVideoTransform();
            return;
        }
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        zoomAnimator.setDuration(180);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            videoScale = startScale + (toScale - startScale) * t;
            videoTransX = startTx + (toTx - startTx) * t;
            videoTransY = startTy + (toTy - startTy) * t;
            applyVideoTransform();
        });
        zoomAnimator.start();
    }

    private void cancelZoomAnimator() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
    }

    private void resetVideoTransform() {
        // Used when the surface changes or when entering picture-in-picture. It cancels any
        // running animation and clears the pinch, so no late frame can reapply the old zoom.
        cancelZoomAnimator();
        pinchActive = false;
        videoScaling = false;
        pinchPointerId0 = -1;
        pinchPointerId1 = -1;
        pinchLastSpan = -1f;
        videoScale = 1f;
        videoTransX = 0f;
        videoTransY = 0f;
        View target = resolveZoomTarget();
        if (target == null) {
            return;
        }
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setTranslationX(0f);
        target.setTranslationY(0f);
    }

    private void dispatchUserSeek(double target, SeekSource source, int expectedProgressInt) {
        // Seeking clears the completed state, which hides replay and stops auto-next. The bar is
        // set to the caller's expected value before the pending target is stored and the host is
        // asked. This order is needed so the bar listener's correction compares against the new
        // target.
        clearPlaybackCompletedStateForInteraction();
        double clampedTarget = target;
        if (currentDuration > 0) {
            if (clampedTarget < 0) {
                clampedTarget = 0;
            } else if (clampedTarget > currentDuration) {
                clampedTarget = currentDuration;
            }
        } else {
            clampedTarget = Math.max(0, clampedTarget);
        }
        if (progressSeek != null) {
            int uiProgress = expectedProgressInt >= 0
                    ? clampProgress(expectedProgressInt)
                    : resolveProgressByTime(clampedTarget);
            pendingSeekUiProgress = uiProgress;
            progressSeek.setProgress(uiProgress);
        }
        commitPendingSeek(clampedTarget);
        if (callback != null) {
            callback.onRequestSeekTo(clampedTarget, source);
        }
    }

    public void setPictureInPictureUi(boolean inPip) {
        // Entering picture-in-picture unzooms, stops auto-next and auto-hide, and hides the
        // overlay without a callback. Leaving it only re-enables surface touches; the controls
        // come back on the next show call.
        pictureInPictureUi = inPip;
        if (inPip) {
            resetVideoTransform();
            cancelAutoNextTip();
            cancelAutoHide();
            setSurfaceTouchEnabled(false);
            if (controlRoot != null) {
                controlRoot.animate().cancel();
                controlRoot.setVisibility(View.GONE);
            }
            controlsVisible = false;
        } else {
            setSurfaceTouchEnabled(true);
        }
    }

    public void setSurfaceTouchEnabled(boolean enabled) {
        View surface = boundVideoSurfaceView;
        if (surface == null) {
            return;
        }
        // Surface listeners are re-attached only if interaction is enabled, so this cannot undo
        // setInteractionEnabled(false).
        if (enabled) {
            surface.setClickable(true);
            surface.setLongClickable(true);
            surface.setFocusable(true);
            if (interactionEnabled) {
                rebindSurfaceGestureIfNeeded();
            }
        } else {
            surface.setClickable(false);
            surface.setLongClickable(false);
            surface.setFocusable(false);
            surface.setFocusableInTouchMode(false);
            // A listener that returns false replaces the gesture handler, so the surface ignores
            // touches without losing its binding.
            surface.setOnTouchListener((v, event) -> false);
            surface.setOnClickListener(null);
        }
    }

    public void showControlsTemporarily() {
        // Does nothing while interaction is off or in picture-in-picture. Otherwise the controls
        // are shown and the 7 s hide timer restarts.
        if (!interactionEnabled || pictureInPictureUi) {
            return;
        }
        showControls();
        scheduleAutoHide();
    }

    public void onUserInteraction() {
        if (!interactionEnabled || pictureInPictureUi) {
            return;
        }
        showControls();
        scheduleAutoHide();
    }

    public boolean collapseSideToolsIfExpanded() {
        // Returns whether anything was collapsed, so the caller can tell if the request was
        // handled here.
        if (!sideToolsExpanded) {
            return false;
        }
        sideToolsExpanded = false;
        updateSideToolsUi();
        return true;
    }

    public void setDownloadEntryEnabled(boolean enabled) {
        // The expanded flag is cleared only when both side entries are disabled, and it is then
        // set whichever way the other flag goes.
        downloadEntryEnabled = enabled;
        if (!downloadEntryEnabled && sideToolsExpanded && !subtitleTextEntryEnabled) {
            sideToolsExpanded = false;
        }
        updateSideToolsUi();
    }

    public void setSubtitleTextEntryEnabled(boolean enabled) {
        subtitleTextEntryEnabled = enabled;
        if (!subtitleTextEntryEnabled && sideToolsExpanded && !downloadEntryEnabled) {
            sideToolsExpanded = false;
        }
        updateSideToolsUi();
    }

    public void setHasTwoVideo(boolean hasTwoVideo) {
        // Without a second video, the small-window flag goes back to shown and the toggle is
        // hidden, so a later second video starts shown.
        this.hasTwoVideo = hasTwoVideo;
        if (!hasTwoVideo) {
            smallWindowShown = true;
        }
        if (sideToggleBtn != null) {
            sideToggleBtn.setVisibility(hasTwoVideo ? View.VISIBLE : View.GONE);
        }
        updateSmallToggleIcon();
    }

    public void setSmallWindowShown(boolean shown) {
        smallWindowShown = shown;
        updateSmallToggleIcon();
    }

    public void toggleSmallWindow() {
        // Goes through the button's click listener, so the lock and two-video checks still apply.
        if (sideToggleBtn != null) {
            sideToggleBtn.performClick();
        }
    }

    public void release() {
        // Timers and the long press are stopped and the surface listeners removed. The overlay's
        // own listener and the gesture detectors remain attached.
        cancelAutoHide();
        stopLongPressSeek();
        if (boundVideoSurfaceView != null) {
            boundVideoSurfaceView.setOnTouchListener(null);
            boundVideoSurfaceView.setOnClickListener(null);
            boundVideoSurfaceView = null;
        }
    }

    private void updatePlayPauseText() {
        if (playPauseBtn == null) {
            return;
        }
        playPauseBtn.setImageResource(isPlaying
                ? R.drawable.superplayer_ic_vod_pause_normal
                : R.drawable.superplayer_ic_vod_play_normal);
    }

    private String resolveStateCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String selfPrefix = HxcControlPresenter.class.getName();
        for (StackTraceElement element : stack) {
            if (element == null) {
                continue;
            }
            String className = element.getClassName();
            if (className == null) {
                continue;
            }
            if (className.equals(selfPrefix) || className.equals(Thread.class.getName())) {
                continue;
            }
            return className + "#" + element.getMethodName() + ":" + element.getLineNumber();
        }
        return "unknown";
    }

    private void startAutoNextTip() {
        if (autoNextTip != null) {
            autoNextTip.start();
        }
    }

    private void cancelAutoNextTip() {
        if (autoNextTip != null) {
            autoNextTip.cancel();
        }
    }

    private void updateReplayUi() {
        // Replay shows only after completion and outside picture-in-picture. Showing it starts the
        // auto-next countdown, and any other state cancels it. The resume view is refreshed in the
        // same pass.
        boolean replayVisible = playbackCompleted && !pictureInPictureUi;
        if (replayLayout != null) {
            replayLayout.setVisibility(replayVisible ? View.VISIBLE : View.GONE);
        }
        if (replayVisible) {
            startAutoNextTip();
        } else {
            cancelAutoNextTip();
        }
        if (resumeView != null) {
            resumeView.setVisibility(shouldShowResumeView() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean shouldShowResumeView() {
        return pauseActionVisible && !playbackCompleted;
    }

    private void clearPlaybackCompletedStateForInteraction() {
        // Runs on every user seek but changes nothing unless playback had completed.
        if (!playbackCompleted) {
            return;
        }
        playbackCompleted = false;
        updateReplayUi();
    }

    private void showReplayOnlyState() {
        // Collapses to just the replay view. controlRoot stays visible at full alpha while its
        // bars are hidden, and the host hears the controls as hidden.
        if (controlRoot == null) {
            return;
        }
        controlsVisible = false;
        if (topRoot != null) {
            topRoot.setVisibility(View.GONE);
        }
        if (bottomRoot != null) {
            bottomRoot.setVisibility(View.GONE);
        }
        if (lockBtn != null) {
            lockBtn.setVisibility(View.GONE);
        }
        if (sideToolsRoot != null) {
            sideToolsRoot.setVisibility(View.GONE);
        }
        setSeekStepVisible(false);
        updateReplayUi();
        controlRoot.animate().cancel();
        controlRoot.setAlpha(1f);
        controlRoot.setVisibility(View.VISIBLE);
        if (callback != null) {
            callback.onControlsVisibilityChanged(false);
        }
    }

    private void showCenterActionOnlyState() {
        // The same collapse as the replay-only state, used when paused so the centre resume view
        // stays reachable after the bars hide.
        if (controlRoot == null) {
            return;
        }
        controlsVisible = false;
        if (topRoot != null) {
            topRoot.setVisibility(View.GONE);
        }
        if (bottomRoot != null) {
            bottomRoot.setVisibility(View.GONE);
        }
        if (lockBtn != null) {
            lockBtn.setVisibility(View.GONE);
        }
        if (sideToolsRoot != null) {
            sideToolsRoot.setVisibility(View.GONE);
        }
        setSeekStepVisible(false);
        updateReplayUi();
        controlRoot.animate().cancel();
        controlRoot.setAlpha(1f);
        controlRoot.setVisibility(View.VISIBLE);
        if (callback != null) {
            callback.onControlsVisibilityChanged(false);
        }
    }

    private void updateSpeedText() {
        if (speedBtn == null) {
            return;
        }
        // Trailing zeros and a bare point are removed. For example, 1.50 becomes 1.5x and 2.00
        // becomes 2x, while 1.25 stays 1.25x.
        String text = String.format(Locale.US, "%.2f", speedLevel);
        if (text.contains(".")) {
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        speedBtn.setText(text + "x");
    }

    private void updateLockIcon() {
        if (lockBtn == null) {
            return;
        }
        lockBtn.setImageResource(locked
                ? R.drawable.superplayer_ic_player_lock
                : R.drawable.superplayer_ic_player_unlock);
        lockBtn.setVisibility(View.VISIBLE);
    }

    private void updateSideToolsUi() {
        // Each side entry follows its own flag. The container shows only when unlocked and at
        // least one entry is enabled.
        final boolean hasEntry = downloadEntryEnabled || subtitleTextEntryEnabled;
        if (sideDownloadBtn != null) {
            sideDownloadBtn.setVisibility(downloadEntryEnabled ? View.VISIBLE : View.GONE);
        }
        if (sideSubtitleBtn != null) {
            sideSubtitleBtn.setVisibility(subtitleTextEntryEnabled ? View.VISIBLE : View.GONE);
        }
        if (sideToolsRoot != null) {
            sideToolsRoot.setVisibility(!locked && hasEntry ? View.VISIBLE : View.GONE);
        }
    }

    private void updateMuteIcon() {
        if (audioBtn == null) {
            return;
        }
        audioBtn.setImageResource(muted
                ? R.drawable.superplayer_audio_close
                : R.drawable.superplayer_audio_open);
    }

    private void updateSmallToggleIcon() {
        if (sideToggleBtn == null) {
            return;
        }
        sideToggleBtn.setImageResource(smallWindowShown
                ? R.drawable.superplayer_small_hide
                : R.drawable.superplayer_small_open);
    }

    private void updateSubtitleIcon() {
        if (subtitleBtn == null) {
            return;
        }
        subtitleBtn.setImageResource(subtitleVisible
                ? R.drawable.icon_zimu_show
                : R.drawable.icon_zimu_close);
    }

    private void updateProgressUi(double position, double duration) {
        // Example: 300 s of 600 s gives 50. If 48 arrives after 50 is drawn, the bar holds at 50
        // and the time text shows 300 s, not 288 s. A drop to 46 is beyond the tolerance of 3 and
        // is accepted.
        if (!isDraggingProgress) {
            int progress = 0;
            if (duration > 0) {
                progress = Math.round((float) (position / duration * PROGRESS_MAX));
            }
            if (progress < 0) {
                progress = 0;
            } else if (progress > PROGRESS_MAX) {
                progress = PROGRESS_MAX;
            }
            // Hold the last shown progress when it would step back only slightly
            if (lastRenderedUiProgress >= 0
                    && progress < lastRenderedUiProgress
                    && lastRenderedUiProgress - progress <= HXC_PROGRESS_REGRESSION_TOLERANCE) {
                progress = lastRenderedUiProgress;
                if (duration > 0) {
                    position = lastRenderedUiProgress * 1.0 / PROGRESS_MAX * duration;
                }
            } else {
                lastRenderedUiProgress = progress;
            }
            progressSeek.setProgress(progress);
        }
        updateTimeText(position, duration);
    }

    private void updateTimeText(double position, double duration) {
        // Times are cut to whole seconds before formatting, and a label is only set when its text
        // changes.
        String currentText = formatPlaybackTime((long) position);
        String durationText = formatPlaybackTime((long) duration);
        if (!currentText.equals(lastCurrentTimeText)) {
            lastCurrentTimeText = currentText;
            currentTimeTv.setText(currentText);
        }
        if (!durationText.equals(lastDurationTimeText)) {
            lastDurationTimeText = durationText;
            durationTimeTv.setText(durationText);
        }
    }

    private String formatPlaybackTime(long timeSeconds) {
        // Example: 3725 s gives 1 h, 2 min, 5 s, printed as 01:02:05; 125 s gives 02:05. Negative
        // input is printed as 00:00.
        long safeTime = Math.max(timeSeconds, 0L);
        long hours = safeTime / 3600;
        long minutes = (safeTime % 3600) / 60;
        long seconds = safeTime % 60;
        if (hours > 0) {
            return twoDigit(hours) + ":" + twoDigit(minutes) + ":" + twoDigit(seconds);
        }
        return twoDigit(minutes) + ":" + twoDigit(seconds);
    }

    private String twoDigit(long value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    private void showControls() {
        // Nothing happens while interaction is off, in picture-in-picture, or without controlRoot.
        // While locked, only the lock button is shown instead of the controls.
        if (!interactionEnabled || pictureInPictureUi || controlRoot == null) {
            return;
        }
        if (locked) {
            controlsVisible = false;
            applyLockStateUi(true);
            return;
        }
        if (topRoot != null) {
            topRoot.setVisibility(View.VISIBLE);
        }
        if (bottomRoot != null) {
            bottomRoot.setVisibility(View.VISIBLE);
        }
        if (lockBtn != null) {
            lockBtn.setVisibility(View.VISIBLE);
        }
        setSeekStepVisible(true);
        updateSideToolsUi();
        updateReplayUi();
        applySnapshotVisibility();
        controlRoot.animate().cancel();
        // If the controls are already fully shown, alpha is reset with no fade and no callback, so
        // repeated interactions do not flicker or notify again.
        if (controlsVisible && controlRoot.getVisibility() == View.VISIBLE) {
            controlRoot.setAlpha(1f);
            return;
        }
        controlsVisible = true;
        controlRoot.setAlpha(0f);
        controlRoot.setVisibility(View.VISIBLE);
        controlRoot.animate().alpha(1f).setDuration(CONTROL_FADE_DURATION_MS).start();
        if (callback != null) {
            callback.onControlsVisibilityChanged(true);
        }
    }

    private void hideControls() {
        // Hiding is skipped during a drag or swipe preview. Locked, completed and paused states
        // collapse to their reduced views instead of going fully hidden.
        if (isDraggingProgress || controlRoot == null) {
            return;
        }
        if (locked) {
            applyLockStateUi(true);
            return;
        }
        if (playbackCompleted) {
            showReplayOnlyState();
            return;
        }
        if (shouldShowResumeView()) {
            showCenterActionOnlyState();
            return;
        }
        controlsVisible = false;
        if (topRoot != null) {
            topRoot.setVisibility(View.GONE);
        }
        if (bottomRoot != null) {
            bottomRoot.setVisibility(View.GONE);
        }
        if (lockBtn != null) {
            lockBtn.setVisibility(View.GONE);
        }
        if (sideToolsRoot != null) {
            sideToolsRoot.setVisibility(View.GONE);
        }
        setSeekStepVisible(false);

        // While a host panel is open, the bars are hidden but controlRoot stays visible and
        // opaque, and no visibility change is reported.
        boolean panelVisible = callback != null && callback.isOverlayPanelVisible();
        if (panelVisible) {
            controlRoot.animate().cancel();
            controlRoot.setAlpha(1f);
            controlRoot.setVisibility(View.VISIBLE);
            return;
        }

        controlRoot.animate().cancel();
        // The overlay is removed after the fade only if it has not been shown again meanwhile, so
        // a quick show during the fade keeps it visible.
        controlRoot.animate()
                .alpha(0f)
                .setDuration(CONTROL_FADE_DURATION_MS)
                .withEndAction(() -> {
                    if (!controlsVisible) {
                        controlRoot.setVisibility(View.GONE);
                    }
                })
                .start();

        if (callback != null) {
            callback.onControlsVisibilityChanged(false);
        }
    }

    private void scheduleAutoHide() {
        // Any earlier timer, including the lock-button one, is removed first. No new timer starts
        // during a drag, so the controls stay up until the drag's own interaction call.
        cancelAutoHide();
        if (isDraggingProgress) {
            return;
        }
        uiHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS);
    }

    private void cancelAutoHide() {
        uiHandler.removeCallbacks(autoHideRunnable);
        uiHandler.removeCallbacks(autoHideLockRunnable);
    }

    private void commitPendingSeek(double target) {
        // The position and bar jump to the target at once. The drawn-progress baseline is cleared
        // so a backward seek is not held back by the regression tolerance.
        pendingSeekPosition = target;
        pendingSeekSetAtMs = System.currentTimeMillis();
        currentPosition = pendingSeekPosition;
        lastRenderedUiProgress = -1;
        updateProgressUi(pendingSeekPosition, currentDuration);
    }

    private boolean isSeekSyncPending(double position) {
        // Example: target 120 s set 500 ms ago. A report of 30 s is stale and dropped; 120.4 s is
        // accepted. After 900 ms, any report is accepted.
        if (pendingSeekPosition < 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - pendingSeekSetAtMs > SEEK_SYNC_WINDOW_MS) {
            return false;
        }
        return Math.abs(position - pendingSeekPosition) > 1.0;
    }

    private boolean isSeekPendingActive() {
        // Unlike isSeekSyncPending, this ignores the position and only asks whether a seek was
        // sent within the window.
        if (pendingSeekPosition < 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        return now - pendingSeekSetAtMs <= SEEK_SYNC_WINDOW_MS;
    }

    private void clearPendingSeek() {
        pendingSeekPosition = -1;
        pendingSeekSetAtMs = 0;
        pendingSeekUiProgress = -1;
        lastRenderedUiProgress = -1;
    }

    /**
     * The parameter shadows the field, and the callers here pass true. It keeps the overlay opaque
     * with only the lock button, then starts the lock button's own hide timer.
     */
    private void applyLockStateUi(boolean locked) {
        if (topRoot != null) {
            topRoot.setVisibility(locked ? View.GONE : View.VISIBLE);
        }
        if (bottomRoot != null) {
            bottomRoot.setVisibility(locked ? View.GONE : View.VISIBLE);
        }
        if (lockBtn != null) {
            lockBtn.setVisibility(View.VISIBLE);
        }
        if (sideToolsRoot != null) {
            sideToolsRoot.setVisibility(View.GONE);
        }
        setSeekStepVisible(false);
        if (controlRoot != null) {
            controlRoot.setVisibility(View.VISIBLE);
            controlRoot.setAlpha(1f);
        }
        if (locked) {
            scheduleLockButtonAutoHide();
        }
    }

    private void setSeekStepVisible(boolean visible) {
        if (seekStepRoot != null) {
            seekStepRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void scheduleLockButtonAutoHide() {
        // Restarts the lock button's timer. It does nothing once unlocked or without a lock
        // button.
        if (!locked || lockBtn == null) {
            return;
        }
        uiHandler.removeCallbacks(autoHideLockRunnable);
        uiHandler.postDelayed(autoHideLockRunnable, AUTO_HIDE_DELAY_MS);
    }

    private void hideLockButtonIfNeed() {
        // The unlocked state is checked again at run time, so a timer that fires after unlocking
        // leaves the button visible.
        if (locked && lockBtn != null) {
            lockBtn.setVisibility(View.GONE);
        }
    }
}
