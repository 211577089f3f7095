/*
 * Shows four ways of launching playback through HXCPlayerHelper.playVideo: a URL alone, a URL with
 * a title, a URL with a title and a start position in seconds, and the same built from a VideoInfo
 * record. Each button click builds its arguments and hands them straight to the helper.
 */
package com.selrivia.coral.player;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.selrivia.coral.R;

/**
 * HXC 播放器使用示例
 */
public class HXCPlayerDemoActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hxc_player_demo);
        
        // 方式1：最简单的用法
        Button playSimpleButton = findViewById(R.id.playSimpleButton);
        // Each listener passes HXCPlayerDemoActivity.this because this inside the anonymous class
        // is the listener, not a Context.
        playSimpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只需要一句话就可以播放视频
                HXCPlayerHelper.playVideo(HXCPlayerDemoActivity.this, "https://example.com/video.mp4");
            }
        });
        
        // 方式2：带标题的播放
        Button playWithTitleButton = findViewById(R.id.playWithTitleButton);
        playWithTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HXCPlayerHelper.playVideo(
                    HXCPlayerDemoActivity.this,
                    "https://example.com/lesson1.mp4",
                    "第一课：Android 入门"
                );
            }
        });
        
        // 方式3：从指定位置开始播放
        Button playWithPositionButton = findViewById(R.id.playWithPositionButton);
        playWithPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HXCPlayerHelper.playVideo(
                    HXCPlayerDemoActivity.this,
                    "https://example.com/lesson2.mp4",
                    "第二课：Activity 生命周期",
                    120.0  // 从第 2 分钟开始播放
                );
            }
        });
        
        // 方式4：从课程列表播放
        Button playFromListButton = findViewById(R.id.playFromListButton);
        playFromListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 假设从服务器获取的视频信息
                VideoInfo videoInfo = getVideoFromList();
                
                // 一句话播放
                HXCPlayerHelper.playVideo(
                    HXCPlayerDemoActivity.this,
                    videoInfo.url,
                    videoInfo.title,
                    videoInfo.lastPosition
                );
            }
        });
    }
    
    // 模拟从服务器获取视频信息
    private VideoInfo getVideoFromList() {
        // Fills every field, so the caller can pass url, title and lastPosition to playVideo
        // without null checks.
        VideoInfo info = new VideoInfo();
        info.url = "https://example.com/lesson3.mp4";
        info.title = "第三课：布局管理";
        info.lastPosition = 60.0;  // 上次观看到第 60 秒
        return info;
    }
    
    // 视频信息类
    static class VideoInfo {
        /**
         * Plain fields read directly by the click listener; lastPosition is in seconds, matching
         * the position argument in the third example.
         */
        String url;
        String title;
        double lastPosition;
    }
}
