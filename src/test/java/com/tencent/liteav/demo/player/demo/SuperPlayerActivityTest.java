/*
 * Drives SuperPlayerActivity end to end under Robolectric. Each test logs in through the launcher,
 * fills an InterVideoPlayBean the way the study page does, starts the player and then waits on its
 * tip text, view visibility and current video id. Backend replies come from the shared server's
 * JSON data, which a test may edit before opening the player, and reported heartbeats and watch
 * progress are read back from the same data. A cached HXC copy is faked by writing a minimal MP4
 * and a properties record before the gateway is initialised. Time moves only when the main looper
 * is idled, so positions and countdowns can be asserted exactly.
 */
package com.tencent.liteav.demo.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.phone.tuicore.UserBean;
import com.tencent.liteav.demo.player.R;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;
import com.tencent.liteav.demo.superplayer.http.server.PlayerServerConfigManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

public class SuperPlayerActivityTest extends AppTest {

    /** Logs in from the launcher and returns the main screen. */
    static Activity loggedIn(String phone, String password) throws Exception {
        // The agreement box is ticked before next is pressed, and follow is called only once a
        // next activity has actually been started, since until then there is nothing to follow.
        Activity login = AppRun.launchAndAgree();
        ((EditText) login.findViewById(com.selrivia.coral.R.id.phone_numer_edit)).setText(phone);
        ((EditText) login.findViewById(com.selrivia.coral.R.id.password_edit)).setText(password);
        login.findViewById(com.selrivia.coral.R.id.iv_check).performClick();
        login.findViewById(com.selrivia.coral.R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return AppRun.follow(login);
    }

    /** Adds the signed-in user's fields and starts the player, as every caller does. */
    static SuperPlayerActivity open(Activity from, InterVideoPlayBean bean) {
        // The user fields are copied from UserBean, so open is only meaningful after loggedIn has
        // filled it.
        bean.orgId = UserBean.getInstance().org_id;
        bean.token = UserBean.getInstance().token;
        bean.fans_id = UserBean.getInstance().fansId;
        bean.nick_name = UserBean.getInstance().nick_name;
        bean.stu_note = UserBean.getInstance().stu_note;
        SuperPlayerActivity.start(from, bean);
        // Returns the activity that start launched from the caller, cast to the player.
        return (SuperPlayerActivity) AppRun.follow(from);
    }

    /** The bean the study page fills after its own auth call. */
    static SuperPlayerActivity openFromStudy(Activity from, String course, String chapter, String video, String viewTime) {
        InterVideoPlayBean bean = new InterVideoPlayBean();
        // The class id is fixed at k1, and the caller supplies the rest, view_time being seconds
        // as text: "110" starts at 01:50.
        bean.class_id = "k1";
        bean.course_id = course;
        bean.chapterId = chapter;
        bean.video_Id = video;
        bean.view_time = viewTime;
        return open(from, bean);
    }

    /** A finished HXC download of the video as the cache leaves it: its record and a file of the given length. */
    public static void cachedCopy(String uid, String chapter, String video, int seconds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), video + ".mp4");
        // 52 bytes: a 16-byte ftyp box (size, "ftypisom", minor version) and a 36-byte moov
        // holding a 28-byte mvhd whose timescale is 1000 and duration seconds*1000, so 120 gives
        // 120000 ticks, that is 120 s.
        ByteBuffer mp4 = ByteBuffer.allocate(52).putInt(16).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                .putInt(36).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(28).put("mvhd".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        Files.write(file.toPath(), mp4.array());
        HxcDownloadInfo info = new HxcDownloadInfo(video + "_key");
        info.chapterId = chapter;
        info.videoId = video;
        // Status 4 is the finished state, the same value the gateway tests wait for after a
        // download completes.
        info.status = 4;
        info.localPath = file.getPath();
        Properties store = new Properties();
        // The record is stored as JSON under its download key in hxcdownload<uid>.properties, and
        // the gateway is initialised only after the file is written, so init picks the record up
        // for that user.
        store.setProperty(info.downloadKey, GsonUtils.toJson(info));
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "hxcdownload" + uid + ".properties"))) {
            store.store(out, null);
        }
        HxcDownloadGateway.init(app, uid);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String tip(Activity activity) {
        return text(activity, R.id.player_tip);
    }

    static void play(long seconds) {
        // Idles the main looper for the given seconds plus 300 ms so that a tick due exactly on
        // the last second has run: play(31) idles 31.3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 300));
    }

    static String progress(String key) {
        // Reads the saved position for a "fansId|videoId" key from the server data, or null when
        // nothing has been reported for it.
        JsonElement seen = server.data().getAsJsonObject("player").getAsJsonObject("progress").get(key);
        return seen == null ? null : seen.getAsString();
    }

    @Test
    public void aStudyCourseVideoIsAuthorisedWithItsCourseSettingsThenStopsAtTheLicenceGate() throws Exception {
        // The config host will answer with this base URL, and the final wait shows resolveBaseUrl
        // returns it with a trailing slash.
        server.data().getAsJsonObject("player").getAsJsonObject("serverConfig").addProperty("baseUrl", "https://player-api.example");
        SuperPlayerActivity player = openFromStudy(loggedIn("13800000001", "Study2024"), "c100", "ch1", "v1", "0");
        // With no cached copy the player halts at the licence tip, yet it still records v1 as the
        // current video and hides the loading view.
        AppRun.waitFor(() -> SuperPlayerActivity.TIP_LICENCE.equals(tip(player)));
        assertEquals("v1", SuperPlayerActivity.getCurrentPlayingVideoId());
        assertEquals(View.GONE, player.findViewById(R.id.player_loading).getVisibility());
        // the course's captions are loaded into the transcript panel, the organisation blocks screenshots
        AppRun.waitFor(() -> player.findViewById(R.id.hxc_iv_danmuzi).getVisibility() == View.VISIBLE);
        RecyclerView transcript = player.findViewById(R.id.hxc_subtitle_panel).findViewById(R.id.rv_list);
        // The course's caption data fills two rows in the transcript list.
        assertEquals(2, transcript.getAdapter().getItemCount());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // the player's server config came from the config host
        AppRun.waitFor(() -> "https://player-api.example/".equals(PlayerServerConfigManager.resolveBaseUrl()));
    }

    @Test
    public void aHomeBridgeCallIsRefusedWithoutTheCourseOrWithoutTheVideosAppId() throws Exception {
        Activity main = loggedIn("13800000002", "Coral#5678");
        // Course c200 is refused with the no-permission tip, and the loading view is hidden along
        // with it.
        InterVideoPlayBean bean = GsonUtils.fromJson("{\"course_id\":\"c200\",\"class_id\":\"k2\",\"chapterId\":\"ch9\",\"video_Id\":\"v9\",\"view_time\":\"0\"}",
                InterVideoPlayBean.class);
        SuperPlayerActivity player = open(main, bean);
        AppRun.waitFor(() -> "您暂无权限，请联系老师开通...".equals(tip(player)));
        assertEquals(View.GONE, player.findViewById(R.id.player_loading).getVisibility());
        // a Tencent-encrypted video whose reply lacks the app id
        server.data().getAsJsonObject("player").getAsJsonObject("courses").getAsJsonObject("c100").getAsJsonArray("sections").get(0)
                .getAsJsonObject().getAsJsonArray("chapters").get(1).getAsJsonObject().getAsJsonArray("videos").get(0)
                .getAsJsonObject().getAsJsonObject("video").remove("appid");
        // The JSON edit removes appid from the first video of the second chapter in c100's first
        // section, the video this call opens as ch2/v3, and opening it then shows the
        // video-information error tip.
        SuperPlayerActivity second = openFromStudy(main, "c100", "ch2", "v3", "0");
        AppRun.waitFor(() -> "视频信息异常，暂时无法播放".equals(tip(second)));
    }

    @Test
    public void aCachedCopyPlaysFromWhereTheServerSaysAndTheWatchProgressIsReported() throws Exception {
        Activity main = loggedIn("13800000001", "Study2024");
        // A 120-second cached copy of v1 for fans_10001, the key the progress and heartbeat checks
        // use for this account.
        cachedCopy("fans_10001", "ch1", "v1", 120);
        // The server's saved 45 s outranks the bean's view_time of 0, so the player seeks there
        // and the tip reads 00:45.
        server.data().getAsJsonObject("player").getAsJsonObject("progress").addProperty("fans_10001|v1", "45");
        SuperPlayerActivity player = openFromStudy(main, "c100", "ch1", "v1", "0");
        AppRun.waitFor(() -> tip(player).equals("已为您定位到上次观看位置 00:45"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.hxc_player_controls).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_watermark).getVisibility());
        // the captions have arrived before the clock moves on
        AppRun.waitFor(() -> player.findViewById(R.id.hxc_iv_danmuzi).getVisibility() == View.VISIBLE);

        play(31);
        // Playing 31 s from 45 s reaches 76 s, shown as 01:16.
        assertEquals("01:16", text(player, R.id.hxc_tv_current));
        AppRun.waitFor(() -> server.data().getAsJsonObject("player").getAsJsonArray("hearts").size() == 1);
        JsonObject heart = server.data().getAsJsonObject("player").getAsJsonArray("hearts").get(0).getAsJsonObject();
        // The heartbeat carries the video's file id and a progress of about 75 s, and the range
        // allows one second either way for tick timing.
        assertEquals("file_a1", heart.get("file_id").getAsString());
        assertTrue(heart.toString(), heart.get("progress").getAsInt() >= 74 && heart.get("progress").getAsInt() <= 76);
        // the floating transcript follows the position
        assertEquals("先看课程的安排。", text(player, R.id.hxc_fl_subtitle_txt));

        // Forward first saves v1's 76 s to the server, then moves to v2, which has no cached copy
        // and so halts at the licence tip.
        player.findViewById(R.id.hxc_btn_forward).performClick();
        AppRun.waitFor(() -> "76".equals(progress("fans_10001|v1")));
        AppRun.waitFor(() -> "v2".equals(SuperPlayerActivity.getCurrentPlayingVideoId()) && SuperPlayerActivity.TIP_LICENCE.equals(tip(player)));
    }

    @Test
    public void theControlsAndPanelsDriveTheHxcPlayer() throws Exception {
        Activity main = loggedIn("13800000001", "Study2024");
        // 600 s leaves room for every seek and speed run below to stay inside the video.
        cachedCopy("fans_10001", "ch1", "v1", 600);
        SuperPlayerActivity player = openFromStudy(main, "c100", "ch1", "v1", "0");
        // the controls show from onCreate; the loading ends once the cached copy plays
        AppRun.waitFor(() -> player.findViewById(R.id.hxc_player_controls).getVisibility() == View.VISIBLE
                && player.findViewById(R.id.player_loading).getVisibility() == View.GONE);
        play(10);
        // play(10) idles 10.3 s, which still shows as 00:10.
        assertEquals("00:10", text(player, R.id.hxc_tv_current));

        // A paused player does not advance, so five more seconds still show 00:10.
        player.findViewById(R.id.hxc_btn_play_pause).performClick();
        play(5);
        assertEquals("00:10", text(player, R.id.hxc_tv_current));
        player.findViewById(R.id.hxc_btn_play_pause).performClick();
        player.findViewById(R.id.hxc_btn_forward_15).performClick();
        play(1);
        // After resuming, the 15 s jump takes 10 to 25, and one more second of play gives 00:26.
        assertEquals("00:26", text(player, R.id.hxc_tv_current));

        player.findViewById(R.id.hxc_btn_speed).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.hxc_vod_speed).getVisibility());
        player.findViewById(R.id.superplayer_rb_speed200).performClick();
        player.findViewById(R.id.tv_sure).performClick();
        assertEquals("2x", text(player, R.id.hxc_btn_speed));
        // Each play call idles 300 ms past the whole seconds, and at 2x that extra time also
        // counts double.
        play(2);
        // twice as far as two seconds go, within the position's quarter-second updates
        assertTrue(text(player, R.id.hxc_tv_current), text(player, R.id.hxc_tv_current).matches("00:3[01]"));
        // a custom speed above 3x is refused and the panel stays
        player.findViewById(R.id.hxc_btn_speed).performClick();
        ((EditText) player.findViewById(R.id.superplayer_rb_speed300)).setText("3.5");
        // The custom field is given 3.5.
        player.findViewById(R.id.tv_sure).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.hxc_vod_speed).getVisibility());
        assertEquals("2x", text(player, R.id.hxc_btn_speed));
        // Back closes the open speed panel instead of leaving the player.
        player.onBackPressed();
        assertEquals(View.GONE, player.findViewById(R.id.hxc_vod_speed).getVisibility());

        player.findViewById(R.id.hxc_iv_audio).performClick();
        // The audio button now shows the closed-audio icon, and the snapshot button appears
        // afterwards.
        assertEquals(R.drawable.superplayer_audio_close, shadowOf(((ImageView) player.findViewById(R.id.hxc_iv_audio)).getDrawable()).getCreatedFromResId());
        AppRun.waitFor(() -> player.findViewById(R.id.hxc_iv_snapshot).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.hxc_iv_snapshot).performClick();
        assertEquals("截图已保存", tip(player));

        player.findViewById(R.id.hxc_iv_show_subtitle).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.hxc_subtitle_panel).getVisibility());
        // Back closes the transcript panel before the episode list is opened.
        player.onBackPressed();
        player.findViewById(R.id.hxc_btn_episode).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.hxc_vod_list).getVisibility());
        RecyclerView episodes = player.findViewById(R.id.hxc_vod_list).findViewById(R.id.rv_list);
        AppRun.waitFor(() -> episodes.findViewHolderForAdapterPosition(5) != null);
        // The row bound at adapter position 5 is the one that opens v3, and clicking it hides the
        // list before the switch.
        episodes.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(View.GONE, player.findViewById(R.id.hxc_vod_list).getVisibility());
        AppRun.waitFor(() -> "v3".equals(SuperPlayerActivity.getCurrentPlayingVideoId()) && SuperPlayerActivity.TIP_LICENCE.equals(tip(player)));
    }

    @Test
    public void theEndOfAVideoCountsDownToTheNextOne() throws Exception {
        Activity main = loggedIn("13800000001", "Study2024");
        cachedCopy("fans_10001", "ch1", "v1", 120);
        // view_time 110 in a 120 s copy starts at 01:50, as no server progress is saved for v1 in
        // this test.
        SuperPlayerActivity player = openFromStudy(main, "c100", "ch1", "v1", "110");
        AppRun.waitFor(() -> tip(player).equals("已为您定位到上次观看位置 01:50"));
        // 11 s of play passes the end at 120 s, which shows replay and the auto-next countdown and
        // saves progress 120.
        play(11);
        assertEquals(View.VISIBLE, player.findViewById(R.id.hxc_ll_replay).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.hxc_auto_next).getVisibility());
        AppRun.waitFor(() -> "120".equals(progress("fans_10001|v1")));
        // Three more seconds let the countdown run out and switch to v2.
        play(3);
        AppRun.waitFor(() -> "v2".equals(SuperPlayerActivity.getCurrentPlayingVideoId()) && SuperPlayerActivity.TIP_LICENCE.equals(tip(player)));
        // the blocked v2 never played: leaving it reports none of v1's position
        player.onRequestPlayNext();
        AppRun.waitFor(() -> progress("fans_10001|v2") != null);
        assertEquals("0", progress("fans_10001|v2"));
    }

    @Test
    public void nextGoesOnAcrossSectionsAndStopsAfterTheLastVideo() throws Exception {
        SuperPlayerActivity player = openFromStudy(loggedIn("13800000001", "Study2024"), "c100", "ch2", "v3", "0");
        AppRun.waitFor(() -> SuperPlayerActivity.TIP_LICENCE.equals(tip(player)));
        player.onRequestPlayNext();
        AppRun.waitFor(() -> "v4".equals(SuperPlayerActivity.getCurrentPlayingVideoId()) && SuperPlayerActivity.TIP_LICENCE.equals(tip(player)));
        player.onRequestPlayNext();
        // v4 is the last video, so next only shows the last-video tip, keeps v4 current and leaves
        // the activity open.
        assertEquals(SuperPlayerActivity.TIP_LAST, tip(player));
        assertEquals("v4", SuperPlayerActivity.getCurrentPlayingVideoId());
        assertFalse(player.isFinishing());
    }
}
