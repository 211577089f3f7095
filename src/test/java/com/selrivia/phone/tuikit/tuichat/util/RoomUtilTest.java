/*
 * Checks how RoomUtil.goRoomWithUrl routes a link. An .mp4 link starts VideoPlayerActivity. A link
 * on the configured live domain is moved onto the simulated domain with a token added. A lookalike
 * host opens WebViewActivity with the URL unchanged. The second test builds the video screen from
 * the same intent and checks that the player's playWhenReady follows the screen's pause, stop and
 * resume.
 */
package com.selrivia.phone.tuikit.tuichat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.exoplayer2.ExoPlayer;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.noti.CalendarStudyActivityTest;
import com.selrivia.phone.tuicore.VideoPlayerActivity;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class RoomUtilTest extends AppTest {

    private static Intent opened(Activity from, String url) throws InterruptedException {
        RoomUtil.goRoomWithUrl(url, from);
        // The route is started asynchronously, so the wait lasts until an activity has been
        // started.
        AppRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity also removes the intent, so the next call to opened sees only its
        // own start.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void linksPlayVideosOpenSimulatedClassesOnTheConfiguredDomainsOnlyAndOtherPagesAsTheyAre() throws Exception {
        Activity main = CalendarStudyActivityTest.enter();
        Intent video = opened(main, "https://class.example/lesson/01.mp4");
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The started screen stays open for the video link.
        assertFalse(AppRun.start(video).isFinishing());

        String fake = opened(main, "https://m.live.example/f/?ds_id=300102&tid=5102").getStringExtra("url");
        // The path and its ds_id and tid parameters are kept, and a token parameter is added after
        // them.
        assertTrue(fake, fake.startsWith("https://sim-live.example/f/?ds_id=300102&tid=5102&token="));

        // notlive.example contains live.example only as part of a longer host name, and such a
        // link goes to the web page unchanged.
        String lookalike = "https://notlive.example/f/?ds_id=300102&tid=5102";
        Intent page = opened(main, lookalike);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(lookalike, page.getStringExtra("url"));
    }

    @Test
    public void aVideoStopsPlayingWhileItsScreenIsAwayAndGoesOnOnReturn() throws Exception {
        Intent video = opened(CalendarStudyActivityTest.enter(), "https://class.example/lesson/01.mp4");
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup();
        // The player is read from the private simpleExoPlayer field by reflection.
        ExoPlayer player = ReflectionHelpers.getField(screen.get(), "simpleExoPlayer");
        assertTrue(player.getPlayWhenReady());
        // Pausing and stopping the screen clears playWhenReady, and restarting and resuming sets
        // it again.
        screen.pause().stop();
        assertFalse(player.getPlayWhenReady());
        screen.restart().resume();
        assertTrue(player.getPlayWhenReady());
    }
}
