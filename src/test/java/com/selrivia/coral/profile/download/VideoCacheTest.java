/*
 * Runs the video cache end to end under Robolectric. A signed-in user picks two videos in the
 * player's download panel. The tests then compare the files each engine wrote with what the stub
 * server serves, and check the cache screen's downloading and downloaded pages, offline playback
 * and deleting. The MP4 is tracked in DownloadHelp's list and the HLS video in
 * HxcDownloadGateway's list, and bothFinished reads the two lists together. The stub server's
 * download section is shared state: rate sets its speed, so a test can hold downloads part-way to
 * see progress, pausing and clearing, then let them finish.
 */
package com.selrivia.coral.profile.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.profile.SignedIn;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.download.DownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.DownloadApi;

public class VideoCacheTest extends AppTest {

    /** Waits as AppRun does while the screens' delayed refreshes come due: the main looper's clock moves on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AppRun.waitFor(() -> {
            // The clock moves 100 ms on each poll, so work posted to the main thread with a delay
            // gets a chance to run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Only downloads that run after the call see the new speed. Tests set 60,000 before queuing,
     * so both videos are still running when the screen is checked. They set 4,000,000 just before
     * resuming, so the rest finishes in a few polls.
     */
    static void rate(int bytesPerSecond) {
        server.data().getAsJsonObject("download").addProperty("bytes_per_second", bytesPerSecond);
    }

    /** Signs in, opens the course's first video and chooses the first two (an MP4 and an HLS video) in the download panel. */
    static SuperPlayerActivity downloadTwo(Activity main) throws Exception {
        // The bean takes its token and fans id from UserBean, so a login must come before this
        // call. Course c100 and video v1 also make up the served paths compared later, such as
        // /c100/download/v1.mp4.
        InterVideoPlayBean bean = new InterVideoPlayBean();
        bean.token = UserBean.getInstance().token;
        bean.fans_id = UserBean.getInstance().fansId;
        bean.course_id = "c100";
        bean.class_id = "k1";
        bean.chapterId = "ch1";
        bean.video_Id = "v1";
        SuperPlayerActivity.start(main, bean);
        // follow returns the activity that main started, here the player.
        SuperPlayerActivity player = (SuperPlayerActivity) AppRun.follow(main);
        // the online video stops at the licence gate first, so that its tip does not cover the download's
        AppRun.waitFor(() -> "播放器授权未就绪，暂时无法在线播放".equals(text(player, R.id.player_tip))
                && player.findViewById(R.id.hxc_iv_show_download).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.hxc_iv_show_download).performClick();
        View panel = player.findViewById(R.id.hxc_download_list);
        RecyclerView rows = panel.findViewById(R.id.rv_list);
        // Both rows clicked next need bound view holders, and waiting for position 3 covers
        // position 2 as well.
        AppRun.waitFor(() -> rows.findViewHolderForAdapterPosition(3) != null);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Each row click adds one to the batch label, so two clicks read 批量操作(2). The bottom bar
        // then queues both selected videos.
        assertEquals("批量操作(2)", text(panel, R.id.tv_select_download_count));
        panel.findViewById(R.id.ll_download_bottom_bar).performClick();
        // Waiting for the queued tip means both records exist before a test goes on to the cache
        // screen.
        AppRun.waitFor(() -> text(player, R.id.player_tip).startsWith("已加入缓存列表"));
        return player;
    }

    /** Opens the video cache from the profile's row. */
    static VideoCacheActivity openCache(Activity main) throws InterruptedException {
        SignedIn.tap(main, R.id.ll_download);
        return (VideoCacheActivity) AppRun.follow(main);
    }

    /**
     * Searches the fragments attached to the cache screen's support fragment manager and returns
     * the root view of the first one of the given class. It fails the test if no such fragment is
     * attached.
     */
    static View page(VideoCacheActivity cache, Class<?> fragment) {
        for (Fragment f : cache.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + fragment);
    }

    /** The rows' status texts, when the list shows the given number of rows. */
    static boolean rows(View page, int count, String... status) {
        RecyclerView list = page.findViewById(R.id.rcy_list);
        // Returns false instead of failing, so it can be used as a polling condition. The adapter
        // count must match exactly.
        if (list.getAdapter().getItemCount() != count) return false;
        // Only the first status.length rows are compared, each against the row bound at that
        // position, and an unbound row counts as not yet. rows(page, 0) with no statuses just
        // checks for an empty list.
        for (int i = 0; i < status.length; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row == null || !status[i].equals(text(row.itemView, R.id.tv_status))) return false;
        }
        return true;
    }

    static boolean shown(View page, int position) {
        // A row exists on screen only once a view holder is bound at that position. Callers check
        // this before using row, which would throw on an unbound position.
        return ((RecyclerView) page.findViewById(R.id.rcy_list)).findViewHolderForAdapterPosition(position) != null;
    }

    static View row(View page, int position) {
        return ((RecyclerView) page.findViewById(R.id.rcy_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    static int progress(View page, int position) {
        // Reads the progress_bar value of a bound row. The tests only compare it with 0 and 1000.
        return ((ProgressBar) row(page, position).findViewById(R.id.progress_bar)).getProgress();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static byte[] served(String path) {
        // Builds the response body for a media path through DownloadApi.body from the stub
        // server's download media entries, so downloaded files can be compared with it byte for
        // byte.
        return DownloadApi.body(server.data().getAsJsonObject("download").getAsJsonObject("media").getAsJsonObject(path));
    }

    static boolean bothFinished() {
        List<DownloadInfo> tencent = DownloadHelp.getDownloadInfoList();
        List<HxcDownloadInfo> hxc = HxcDownloadGateway.getAllDownloads();
        // Needs exactly one record in each store, each with status 4. A second record in either
        // list makes this false, so leftovers from an earlier download keep the wait going.
        return tencent.size() == 1 && tencent.get(0).getDownloadStatus() == 4 && hxc.size() == 1 && hxc.get(0).status == 4;
    }

    @Test
    public void twoVideosChosenInThePlayersPanelDownloadEachByItsEngineAndTheListMarksThem() throws Exception {
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        SuperPlayerActivity player = downloadTwo(main);
        // This test leaves the default rate, so it simply waits for both to finish.
        AppRun.waitFor(VideoCacheTest::bothFinished);
        // the MP4 went to the Tencent engine, whole; the HLS video to the app's own downloader, segment by segment
        DownloadInfo mp4 = DownloadHelp.getDownloadInfoList().get(0);
        assertEquals("v1", mp4.getVideoId());
        // The MP4 on disk must equal the whole served body.
        assertArrayEquals(served("/c100/download/v1.mp4"), Files.readAllBytes(new File(mp4.getPlayPath()).toPath()));
        HxcDownloadInfo hls = HxcDownloadGateway.getAllDownloads().get(0);
        assertEquals("v2", hls.videoId);
        List<String> local = Files.readAllLines(new File(hls.localPath).toPath());
        // The local playlist written for v2 has 17 lines. The line at index 15 is a segment entry:
        // with its first 7 characters dropped, it is a local file path whose bytes must equal the
        // served seg5.ts of the sd rendition.
        assertEquals(17, local.size());
        assertArrayEquals(served("/c100/download/v2/sd/seg5.ts"), Files.readAllBytes(new File(local.get(15).substring(7)).toPath()));
        // the panel marks both as cached, in the player's own catalog
        RecyclerView rows = player.findViewById(R.id.hxc_download_list).findViewById(R.id.rv_list);
        // Rebinding the panel rows makes them read the finished state, which was recorded after
        // the panel was first drawn.
        rows.getAdapter().notifyDataSetChanged();
        AppRun.waitFor(() -> rows.findViewHolderForAdapterPosition(3) != null);
        for (int row : new int[]{2, 3}) {
            ImageView mark = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_check_download);
            // getCreatedFromResId names the resource the drawable came from, so both chosen rows
            // must show donwload_end.
            assertEquals(R.drawable.donwload_end, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void theCacheScreenShowsProgressPausesAndResumesThenGroupsTheFinishedByCourseForDeleting() throws Exception {
        // At 60,000 bytes per second both downloads are still running when the page is first read.
        rate(60_000);
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        downloadTwo(main);
        VideoCacheActivity cache = openCache(main);
        View downloading = page(cache, DownloadingFragment.class);
        // the HLS video (the app's downloader) comes first, the MP4 (Tencent) second, both with progress
        waitFor(() -> rows(downloading, 2, "正在下载", "正在下载") && progress(downloading, 0) > 0 && progress(downloading, 1) > 0);
        // Both values are positive but below 1000, so both are caught mid-download.
        assertTrue(progress(downloading, 0) < 1000 && progress(downloading, 1) < 1000);
        // The icon on row 1 pauses only the MP4, while the HLS row keeps downloading.
        row(downloading, 1).findViewById(R.id.iv_download_icon).performClick();
        waitFor(() -> rows(downloading, 2, "正在下载", "暂停下载"));
        // With one task still running, the all button still offers to pause everything.
        assertEquals("全部暂停", text(downloading, R.id.fl_all_download_text));
        downloading.findViewById(R.id.fl_all_download).performClick();
        // After pause all, both rows read 暂停下载 and the button switches to 全部开始.
        waitFor(() -> rows(downloading, 2, "暂停下载", "暂停下载") && "全部开始".equals(text(downloading, R.id.fl_all_download_text)));
        rate(4_000_000);
        // The same button now resumes both, at the faster rate just set.
        downloading.findViewById(R.id.fl_all_download).performClick();
        View finished = page(cache, DownloadedFragment.class);
        // The downloading list empties, and the finished page holds one row for the course rather
        // than one per video.
        waitFor(() -> rows(downloading, 0) && ((RecyclerView) finished.findViewById(R.id.rcy_list)).getAdapter().getItemCount() == 1);
        waitFor(() -> shown(finished, 0));
        assertEquals("示例课程", text(row(finished, 0), R.id.tv_video_name));
        // The course row counts the two videos it groups.
        assertEquals("2个视频", text(row(finished, 0), R.id.tv_video_count));
        // the paused MP4 went on from where it stopped
        DownloadInfo mp4 = DownloadHelp.getDownloadInfoList().get(0);
        // The full, matching MP4 shows the download resumed after its pause without losing or
        // repeating bytes.
        assertArrayEquals(served("/c100/download/v1.mp4"), Files.readAllBytes(new File(mp4.getPlayPath()).toPath()));
        // The folder path is read now, because deleting removes the record that holds it.
        String hlsFolder = new File(HxcDownloadGateway.getAllDownloads().get(0).localPath).getParent();

        ((TitleBarLayout) cache.findViewById(R.id.group_apply_title_bar)).getRightTitle().performClick();
        // The title bar's right action switches the finished page into select mode, which shows
        // each row's checkbox.
        waitFor(() -> row(finished, 0).findViewById(R.id.cb_select).getVisibility() == View.VISIBLE);
        ((CheckBox) row(finished, 0).findViewById(R.id.cb_select)).performClick();
        // Ticking the course row counts 1 on the delete button.
        assertEquals("删除(1)", text(finished, R.id.tv_delete));
        finished.findViewById(R.id.tv_delete).performClick();
        // The confirm dialog's right button carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        // Deleting the course row removes both videos from both stores and empties the list.
        waitFor(() -> DownloadHelp.getDownloadInfoList().isEmpty() && HxcDownloadGateway.getAllDownloads().isEmpty()
                && ((RecyclerView) finished.findViewById(R.id.rcy_list)).getAdapter().getItemCount() == 0);
        // The MP4 file and the whole HLS folder are gone from disk, not just their records.
        assertTrue(!new File(mp4.getPlayPath()).exists() && !new File(hlsFolder).exists());
    }

    @Test
    public void aCoursesCachedVideosPlayOfflineAndAreDeletedOneByOne() throws Exception {
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        downloadTwo(main);
        // Both downloads are finished before the cache opens, so the finished page already holds
        // the course row.
        waitFor(VideoCacheTest::bothFinished);
        VideoCacheActivity cache = openCache(main);
        View finished = page(cache, DownloadedFragment.class);
        waitFor(() -> shown(finished, 0));
        row(finished, 0).performClick();
        // Tapping the course row opens its own list of cached videos.
        EditDownloadedActivity course = (EditDownloadedActivity) AppRun.follow(cache);
        View list = course.getWindow().getDecorView();
        waitFor(() -> shown(list, 1));
        // Row 0 is the MP4 (v1) and row 1 the HLS video (v2); row 0 shows a duration of 02:00.
        assertEquals("开课导读", text(row(list, 0), R.id.tv_title));
        assertEquals("02:00", text(row(list, 0), R.id.tv_duration));
        assertEquals("学习方法", text(row(list, 1), R.id.tv_title));

        // the HLS copy plays in the HXC player from its local playlist, the MP4 in the Tencent one
        row(list, 1).performClick();
        SuperPlayerActivity hls = (SuperPlayerActivity) AppRun.follow(course);
        // The HLS copy reports 01:30 in the HXC player's duration text.
        waitFor(() -> "01:30".equals(text(hls, R.id.hxc_tv_duration)));
        assertEquals("v2", SuperPlayerActivity.getCurrentPlayingVideoId());
        // The HLS player is closed before the MP4 is opened from the same list.
        hls.finish();
        row(list, 0).performClick();
        SuperPlayerActivity mp4 = (SuperPlayerActivity) AppRun.follow(course);
        waitFor(() -> ((SuperPlayerView) mp4.findViewById(R.id.superplayer_view)).isPlaying());
        assertEquals("v1", SuperPlayerActivity.getCurrentPlayingVideoId());

        ((TitleBarLayout) course.findViewById(R.id.activity_title_bar)).getRightTitle().performClick();
        // The title bar switches the list to select mode. The wait covers both the row being bound
        // and its checkbox being shown.
        waitFor(() -> shown(list, 1) && row(list, 1).findViewById(R.id.cb_select).getVisibility() == View.VISIBLE);
        // In select mode, tapping the row selects it instead of opening the player.
        row(list, 1).performClick();
        course.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        // Only the HLS record goes, and the list keeps one row for the MP4.
        waitFor(() -> HxcDownloadGateway.getAllDownloads().isEmpty() && ((RecyclerView) list.findViewById(R.id.rcy_list)).getAdapter().getItemCount() == 1);
        assertEquals("开课导读", text(row(list, 0), R.id.tv_title));
    }

    @Test
    public void clearingTheRunningDownloadsStopsThemForGood() throws Exception {
        // At the slow rate both tasks are still running when clearing starts.
        rate(60_000);
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        downloadTwo(main);
        View downloading = page(openCache(main), DownloadingFragment.class);
        waitFor(() -> rows(downloading, 2, "正在下载", "正在下载"));
        // The clear-all button asks for confirmation, and the dialog's right button confirms.
        downloading.findViewById(R.id.fl_all_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        // the HLS task ends although three of its segments were still queued, and neither record comes back
        waitFor(() -> rows(downloading, 0) && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("hxc-m3u8-v2")));
        // Two more seconds of main-looper time let any delayed main-thread work run before the
        // stores are checked for records that came back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(HxcDownloadGateway.getAllDownloads().isEmpty() && DownloadHelp.getDownloadInfoList().isEmpty());
    }
}
