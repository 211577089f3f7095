/*
 * Plays one video URL passed as an intent extra. start packs the URL into the intent, and onCreate
 * rejects an empty one and builds an ExoPlayer over a progressive source. The lifecycle callbacks
 * pause, resume and release that player. A button toggles the requested orientation, and
 * onConfigurationChanged sets or clears the window's fullscreen flag to match.
 */
package com.selrivia.phone.tuicore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

public class VideoPlayerActivity extends AppCompatActivity {
    public static final String URL = "url";

    protected StyledPlayerView playerView;

    private ExoPlayer simpleExoPlayer;

    /**
     * Starts true so playback runs on the first resume. onPause overwrites it with whether the
     * player was meant to be playing, so a video the user paused stays paused after returning.
     */
    private boolean playWhenResumed = true;


    public static void start(Context context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (simpleExoPlayer != null) {
            // Read before pause(), because pause() sets play-when-ready to false and every resume
            // would then look user-paused.
            playWhenResumed = simpleExoPlayer.getPlayWhenReady();
            simpleExoPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (simpleExoPlayer != null && playWhenResumed) {
            simpleExoPlayer.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the player is never created when the activity finishes early without a url
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_video_player);


        String url = getIntent().getStringExtra(URL);


        // Finishing before the player exists leaves simpleExoPlayer null, and the lifecycle
        // methods' null checks rely on that.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }


        playerView = findViewById(R.id.playerView);


        findViewById(R.id.iv_full_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSwitchScreen();
            }
        });


        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        // The URL is wrapped as a progressive source, meant for single-file media rather than
        // adaptive-stream manifests.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url));
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        simpleExoPlayer = new ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build();
        simpleExoPlayer.addMediaSource(mediaSource);

        simpleExoPlayer.setPlayWhenReady(true);


        playerView.setPlayer(simpleExoPlayer);
        playerView.requestFocus();

        // Starts loading the source added above. Because play-when-ready is already true, playback
        // begins once enough data is buffered.
        simpleExoPlayer.prepare();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attr);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    public void onClickSwitchScreen() {

        // Portrait requests landscape, and any other orientation requests portrait. The fixed
        // request then overrides the sensor until the button is pressed again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }


}
