/*
 * Plays one video from a URL passed in the launching Intent, shows it in a container view, and
 * wires the buttons and seek bars to an HXCPlayerControl. onCreate builds the views, creates the
 * player, attaches the listeners, reads the Intent extras and then opens the URL with auto-play.
 * The player reports back through the PlayerCallback methods, and each one posts its UI updates
 * with runOnUiThread. The state callback keeps the isPlaying flag in sync, and the play/pause
 * button and onPause rely on that flag. The player is released in onDestroy.
 */
package com.selrivia.coral.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hxcplayer.HXCPlayerControl;
import com.selrivia.coral.R;

/**
 * HXC 播放器示例 Activity
 */
public class HXCPlayerActivity extends AppCompatActivity implements HXCPlayerControl.PlayerCallback {
    
    private HXCPlayerControl player;
    private FrameLayout videoContainer;
    
    // 控制按钮
    private Button playPauseButton;
    private Button stopButton;
    private Button speedButton;
    private SeekBar progressBar;
    private SeekBar volumeBar;
    
    // 状态显示
    private TextView statusText;
    private TextView timeText;
    private TextView speedText;
    private TextView titleText;
    
    // 播放器状态
    private boolean isPlaying = false;
    /**
     * Playback rates cycled by the speed button; currentSpeedIndex points into this array,
     * starting at 1.0.
     */
    private float[] speedOptions = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private int currentSpeedIndex = 2; // 默认1.0倍速
    
    // 播放参数
    private String videoUrl;
    private String videoTitle;
    /**
     * Start offset read from the Intent and clamped to zero before use; the time display treats
     * player positions as seconds.
     */
    private double startPosition = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_hxc_player);
        
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        initViews();
        initPlayer();
        setupControls();
        // Intent data is read before the URL check below; initViews must run first because
        // initPlayer and setupControls use the views it finds.
        getIntentData();
        
        // 开始播放
        if (videoUrl != null && !videoUrl.isEmpty()) {
            if (videoTitle != null && !videoTitle.isEmpty()) {
                titleText.setText(videoTitle);
                titleText.setVisibility(View.VISIBLE);
            }
            openVideoWithCurrentSdk(videoUrl, startPosition);
        } else {
            Toast.makeText(this, "未提供视频地址", Toast.LENGTH_LONG).show();
        }
    }
    
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            videoUrl = intent.getStringExtra("video_url");
            videoTitle = intent.getStringExtra("video_title");
            // Without a start_position extra the default 0 starts from the beginning; video_url or
            // video_title may come back null, which onCreate checks.
            startPosition = intent.getDoubleExtra("start_position", 0);
        }
    }
    
    private void initViews() {
        videoContainer = findViewById(R.id.videoContainer);
        playPauseButton = findViewById(R.id.playPauseButton);
        stopButton = findViewById(R.id.stopButton);
        speedButton = findViewById(R.id.speedButton);
        progressBar = findViewById(R.id.progressBar);
        volumeBar = findViewById(R.id.volumeBar);
        statusText = findViewById(R.id.statusText);
        timeText = findViewById(R.id.timeText);
        speedText = findViewById(R.id.speedText);
        titleText = findViewById(R.id.titleText);
        
        // 初始隐藏标题
        titleText.setVisibility(View.GONE);
    }
    
    private void initPlayer() {
        // This activity is registered as callback before any URL is opened, so state and position
        // changes reach the methods below.
        player = new HXCPlayerControl(this, HXCPlayerControl.VideoRenderViewType.TEXTURE_VIEW);
        player.setCallback(this);
        
        // 将播放器视图添加到容器
        View videoView = player.getVideoView();
        videoContainer.addView(videoView);
        
        // 设置默认音量
        player.setVolume(0.8f);
        // The seek bar is set to match the 0.8 volume given to the player, on the 0–100 scale that
        // the volume listener divides by 100.
        volumeBar.setProgress(80);
        
        // 初始化界面
        updateSpeedText();
    }
    
    private void setupControls() {
        // 播放/暂停按钮
        playPauseButton.setOnClickListener(v -> {
            // isPlaying is only updated in onPlayerStateChanged, so the toggle follows the last
            // state the player reported.
            if (isPlaying) {
                player.pause();
            } else {
                player.play();
            }
        });
        
        // 停止按钮
        stopButton.setOnClickListener(v -> {
            player.stop();
        });
        
        // 倍速按钮
        speedButton.setOnClickListener(v -> {
            // Wraps around: from index 5 (2.0x) the next press goes back to index 0 (0.5x).
            currentSpeedIndex = (currentSpeedIndex + 1) % speedOptions.length;
            float speed = speedOptions[currentSpeedIndex];
            player.setPlaybackRate(speed);
            updateSpeedText();
        });
        
        // 进度条拖动
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 开始拖动
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, scaling the 0–100 progress by the duration. For
                // example, 25 on a 200-second video seeks to 50.0; with a duration of 0 nothing
                // happens.
                double duration = player.getDuration();
                if (duration > 0) {
                    double seekPosition = (double) seekBar.getProgress() / 100.0 * duration;
                    player.seekToPosition(seekPosition);
                }
            }
        });
        
        // 音量拖动
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume, so setting the bar from code does not call
                // into the player.
                if(fromUser){
                    float volume = (float) progress / 100.0f;
                    player.setVolume(volume);
                }

            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    
    private void updateSpeedText() {
        float speed = speedOptions[currentSpeedIndex];
        // Shows two decimals, e.g. 0.75 as "0.75x" and 1.0 as "1.00x".
        speedText.setText(String.format("%.2fx", speed));
    }
    
    private void openVideoWithCurrentSdk(String url, double position) {
        if (player == null) {
            return;
        }

        try {
            // Negative positions are clamped to 0, and both options are set before playURL opens
            // the URL.
            player.setStartPosition(Math.max(0, position));
            player.setAutoPlayer(true);
            boolean opened = player.playURL(url);
            // A false return and any thrown Throwable both set the open-failure status and show a
            // toast; only the toast text differs.
            if (!opened) {
                statusText.setText("打开失败");
                Toast.makeText(this, "播放器打开失败（playURL 返回 false）", Toast.LENGTH_LONG).show();
            }
        } catch (Throwable e) {
            runOnUiThread(() -> {
                statusText.setText("打开失败");
                Toast.makeText(this, "播放器打开失败（playURL）", Toast.LENGTH_LONG).show();
            });
        }
    }
    
    @Override
    public void onPlayerStateChanged(HXCPlayerControl.PlayerState state) {
        // Each change is posted with runOnUiThread so views are touched only on the UI thread,
        // whatever thread the player calls from.
        runOnUiThread(() -> {
            switch (state) {
                case IDLE:
                    statusText.setText("空闲");
                    isPlaying = false;
                    playPauseButton.setText("播放");
                    break;
                case OPENING:
                    statusText.setText("正在加载...");
                    break;
                case PLAYING:
                    statusText.setText("播放中");
                    isPlaying = true;
                    playPauseButton.setText("暂停");
                    break;
                case PAUSED:
                    statusText.setText("已暂停");
                    isPlaying = false;
                    playPauseButton.setText("播放");
                    break;
                case STOPPED:
                    statusText.setText("已停止");
                    isPlaying = false;
                    playPauseButton.setText("播放");
                    // Only STOPPED resets the progress bar and time text; the other states leave
                    // the last position shown.
                    progressBar.setProgress(0);
                    timeText.setText("00:00 / 00:00");
                    break;
                case ERROR:
                    statusText.setText("播放错误");
                    isPlaying = false;
                    playPauseButton.setText("播放");
                    break;
            }
        });
    }
    
    @Override
    public void onPlayerPositionUpdated(double currentPosition, double duration) {
        runOnUiThread(() -> {
            if (duration > 0) {
                // Progress is the played fraction on a 0–100 scale, e.g. 30 of 120 seconds gives
                // 25. The time is split into minutes and seconds, giving "00:30 / 02:00".
                int progress = (int) ((currentPosition / duration) * 100);
                progressBar.setProgress(progress);
                
                String time = String.format("%02d:%02d / %02d:%02d",
                        (int) (currentPosition / 60.0), (int) (currentPosition % 60.0),
                        (int) (duration / 60.0), (int) (duration % 60.0));
                timeText.setText(time);
            }
        });
    }
    
    @Override
    public void onPlayerError(int error, String message) {
        runOnUiThread(() -> {
            // A null message becomes empty, and the combined text is then searched for known
            // phrases to add a second, more specific toast.
            String msg = "[" + error + "] " + (message == null ? "" : message);
            Toast.makeText(this, "播放错误: " + msg, Toast.LENGTH_LONG).show();
            
            // 根据错误信息提供建议
            if (msg.contains("Protocol not found")) {
                Toast.makeText(this, "不支持的协议", Toast.LENGTH_SHORT).show();
            } else if (msg.contains("Connection")) {
                Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public void onPlayerErrorWithRecoverability(int error, String message, boolean recoverable) {
        runOnUiThread(() -> {
            // Recoverable errors report an attempt to recover, and others ask for a different
            // source; isPlaying is left unchanged here.
            if (recoverable) {
                statusText.setText("网络波动，正在尝试恢复...");
            } else {
                statusText.setText("播放失败，请更换资源");
            }
        });
    }
    
    @Override
    public void onRenderedFirstFrame() {
        // 首帧渲染完成
    }
    
    @Override
    public void onVideoSizeChanged(int width, int height) {
        // 视频尺寸改变
    }
    
    @Override
    public void onSeekCompleted(long seekId, double requestedPositionMs, double actualPositionMs,
                               long latencyMs, boolean success) {
        // 跳转完成
    }
    
    @Override
    public void onPlayerLoadingChanged(boolean isLoading) {
        runOnUiThread(() -> {
            // When buffering ends, the status falls back on isPlaying, showing playing or paused
            // as last reported by onPlayerStateChanged.
            if (isLoading) {
                statusText.setText("缓冲中...");
            } else if (isPlaying) {
                statusText.setText("播放中");
            } else {
                statusText.setText("已暂停");
            }
        });
    }
    
    @Override
    public void onAudioHealthChanged(HXCPlayerControl.AudioHealthEvent event) {
        // 音频健康状态变化
    }
    
    @Override
    public void onNetworkQoEUpdated(long downloadSpeedBps, long bufferLevelMs, int qualityLevel) {
        // 网络质量更新
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // 页面暂停时暂停播放
        if (isPlaying && player != null) {
            player.pause();
        }
    }

}
