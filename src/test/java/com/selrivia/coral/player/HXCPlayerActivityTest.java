/*
 * Opens the video player entry screen without the sign-in base class and taps its first test
 * video. It then checks that the player shows that video's title with the open-failed status.
 */
package com.selrivia.coral.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HXCPlayerActivityTest {

    @After
    public void endProcess() {
        // Called after each test, whether it passed or not.
        AppRun.endProcess();
    }

    @Test
    public void theTestScreenOpensAnAddressThatTheUnlicensedPlayerRefuses() {
        Activity entry = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerEntryActivity.class));
        entry.findViewById(R.id.btnTestVideo1).performClick();
        Activity player = AppRun.follow(entry);
        assertEquals("Big Buck Bunny", ((TextView) player.findViewById(R.id.titleText)).getText().toString());
        assertEquals("打开失败", ((TextView) player.findViewById(R.id.statusText)).getText().toString());
    }
}
