/*
 * Demo screen that starts the video player with either a typed address and title or one of three
 * preset test videos. onCreate inflates the layout, binds the views in initViews and then attaches
 * click handlers in setupListeners. Every play path ends in HXCPlayerHelper.playVideo with a
 * title, and only the typed path is validated first.
 */
package com.selrivia.coral.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrivia.coral.R;

/**
 * 视频播放器入口页面
 * 
 * 用于测试和演示视频播放器功能
 */
public class VideoPlayerEntryActivity extends AppCompatActivity {

    // 测试视频地址
    private static final String TEST_VIDEO_1 = "https://www.w3schools.com/html/mov_bbb.mp4";
    private static final String TEST_VIDEO_2 = "http://vfx.mtime.cn/Video/2019/03/19/mp4/190319222227698228.mp4";
    private static final String TEST_VIDEO_3 = "http://vfx.mtime.cn/Video/2019/03/21/mp4/190321153853126488.mp4";

    private EditText etVideoUrl;
    private EditText etVideoTitle;
    private Button btnPlay;
    private Button btnTestVideo1;
    private Button btnTestVideo2;
    private Button btnTestVideo3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player_entry);

        // initViews must run before setupListeners, because the listeners are attached to the
        // button fields that initViews assigns; in the other order those fields would still be
        // null.
        initViews();
        setupListeners();
    }

    private void initViews() {
        etVideoUrl = findViewById(R.id.etVideoUrl);
        etVideoTitle = findViewById(R.id.etVideoTitle);
        btnPlay = findViewById(R.id.btnPlay);
        btnTestVideo1 = findViewById(R.id.btnTestVideo1);
        btnTestVideo2 = findViewById(R.id.btnTestVideo2);
        btnTestVideo3 = findViewById(R.id.btnTestVideo3);

        // 返回按钮
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    private void setupListeners() {
        // 播放按钮
        btnPlay.setOnClickListener(v -> playVideo());

        // 测试视频1
        btnTestVideo1.setOnClickListener(v -> {
            playTestVideo(TEST_VIDEO_1, "Big Buck Bunny");
        });

        // 测试视频2
        btnTestVideo2.setOnClickListener(v -> {
            playTestVideo(TEST_VIDEO_2, "测试视频 2");
        });

        // 测试视频3
        btnTestVideo3.setOnClickListener(v -> {
            playTestVideo(TEST_VIDEO_3, "测试视频 3");
        });
    }

    /**
     * 播放输入的视频
     */
    private void playVideo() {
        // Both inputs are trimmed, so a field holding only spaces counts as empty in the check
        // below.
        String videoUrl = etVideoUrl.getText().toString().trim();
        String title = etVideoTitle.getText().toString().trim();

        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(this, "请输入视频地址", Toast.LENGTH_SHORT).show();
            etVideoUrl.requestFocus();
            return;
        }

        // 简单校验URL格式
        if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://")) {
            Toast.makeText(this, "请输入正确的视频地址 (以 http:// 或 https:// 开头)", Toast.LENGTH_LONG).show();
            return;
        }

        // An empty title falls back to the fixed default "视频播放", so this path always passes a
        // non-empty title to the player.
        HXCPlayerHelper.playVideo(this, videoUrl, title.isEmpty() ? "视频播放" : title);
    }

    /**
     * 播放测试视频
     */
    private void playTestVideo(String videoUrl, String title) {
        // Presets skip the empty and scheme checks above, because their addresses and titles are
        // fixed constants.
        HXCPlayerHelper.playVideo(this, videoUrl, title);
    }
}
