package com.selrivia.coral.profile.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.UserBean;
import com.tencent.liteav.demo.player.TFVideoSdkUtil;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.download.DownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.BackendServer;
import stubs.DownloadApi;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    static BackendServer server;
    static JsonObject download;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
        download = server.data().getAsJsonObject("download").deepCopy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void endProcess() {
        AppRun.endProcess();
        server.data().add("download", download.deepCopy());
    }

    static void rate(int bytesPerSecond) {
        server.data().getAsJsonObject("download").addProperty("bytes_per_second", bytesPerSecond);
    }

    /** Signs in, opens the course's first video and chooses the first two (an MP4 and an HLS video) in the download panel. */
    static SuperPlayerActivity downloadTwo(Activity main) throws Exception {
        InterVideoPlayBean bean = new InterVideoPlayBean();
        bean.token = UserBean.getInstance().token;
        bean.fans_id = UserBean.getInstance().fansId;
        bean.course_id = "c100";
        bean.class_id = "k1";
        bean.chapterId = "ch1";
        bean.video_Id = "v1";
        SuperPlayerActivity.start(main, bean);
        SuperPlayerActivity player = (SuperPlayerActivity) AppRun.follow(main);
        AppRun.waitFor(() -> player.findViewById(R.id.hxc_iv_show_download).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.hxc_iv_show_download).performClick();
        View panel = player.findViewById(R.id.hxc_download_list);
        RecyclerView rows = panel.findViewById(R.id.rv_list);
        AppRun.waitFor(() -> rows.findViewHolderForAdapterPosition(3) != null);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("批量操作(2)", text(panel, R.id.tv_select_download_count));
        panel.findViewById(R.id.ll_download_bottom_bar).performClick();
        AppRun.waitFor(() -> text(player, R.id.player_tip).startsWith("已加入缓存列表"));
        return player;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static byte[] served(String path) {
        return DownloadApi.body(server.data().getAsJsonObject("download").getAsJsonObject("media").getAsJsonObject(path));
    }

    static boolean bothFinished() {
        List<DownloadInfo> tencent = DownloadHelp.getDownloadInfoList();
        List<HxcDownloadInfo> hxc = HxcDownloadGateway.getAllDownloads();
        return tencent.size() == 1 && tencent.get(0).getDownloadStatus() == 4 && hxc.size() == 1 && hxc.get(0).status == 4;
    }

    @Test
    public void twoVideosChosenInThePlayersPanelDownloadEachByItsEngineAndTheListMarksThem() throws Exception {
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        SuperPlayerActivity player = downloadTwo(main);
        AppRun.waitFor(VideoCacheTest::bothFinished);
        // the MP4 went to the Tencent engine, whole; the HLS video to the app's own downloader, segment by segment
        DownloadInfo mp4 = DownloadHelp.getDownloadInfoList().get(0);
        assertEquals("v1", mp4.getVideoId());
        assertArrayEquals(served("/c100/download/v1.mp4"), Files.readAllBytes(new File(mp4.getPlayPath()).toPath()));
        HxcDownloadInfo hls = HxcDownloadGateway.getAllDownloads().get(0);
        assertEquals("v2", hls.videoId);
        List<String> local = Files.readAllLines(new File(hls.localPath).toPath());
        assertEquals(17, local.size());
        assertArrayEquals(served("/c100/download/v2/sd/seg5.ts"), Files.readAllBytes(new File(local.get(15).substring(7)).toPath()));
        // the panel marks both as cached, in the player's own catalog
        RecyclerView rows = player.findViewById(R.id.hxc_download_list).findViewById(R.id.rv_list);
        rows.getAdapter().notifyDataSetChanged();
        AppRun.waitFor(() -> rows.findViewHolderForAdapterPosition(3) != null);
        for (int row : new int[]{2, 3}) {
            ImageView mark = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_check_download);
            assertEquals(R.drawable.donwload_end, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
    }
}
