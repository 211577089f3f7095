/*
 * Exercises the HXC download gateway against the stub server's media. The tests set the server's
 * throughput through bytes_per_second to control how long a download runs. The helpers look up a
 * video's record in the gateway's list and read its status, returning -1 when there is none. The
 * tests wait on status 1 for waiting, 2 for running, 3 for paused and 4 for done. Finished files
 * land under the external files directory at hxcdownload/<user>/<video>/.
 */
package com.tencent.liteav.demo.superplayer.download.hxc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.DownloadApi;

public class HxcDownloadGatewayTest extends AppTest {
    /**
     * Every request uses the same source, and records are told apart by video id.
     */
    static final String MP4 = "https://media.example/c100/download/v1.mp4";

    static void rate(int bytesPerSecond) {
        // Changes the stub server's serving speed, which also applies to requests already
        // underway.
        server.data().getAsJsonObject("download").addProperty("bytes_per_second", bytesPerSecond);
    }

    static HxcDownloadInfo record(String videoId) {
        for (HxcDownloadInfo info : HxcDownloadGateway.getAllDownloads()) {
            if (videoId.equals(info.videoId)) return info;
        }
        return null;
    }

    static int status(String videoId) {
        HxcDownloadInfo info = record(videoId);
        return info == null ? -1 : info.status;
    }

    static byte[] served(String path) {
        // The full body the stub serves for a media path, compared against what ended up on disk.
        return DownloadApi.body(server.data().getAsJsonObject("download").getAsJsonObject("media").getAsJsonObject(path));
    }

    @Test
    public void aPausedDownloadGoesOnFromItsPartialFileByARangeRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HxcDownloadGateway.init(app, "u1");
        rate(100_000);
        HxcDownloadRequest request = new HxcDownloadRequest(MP4, "v1", "u1").chapterId("ch1");
        HxcDownloadGateway.startDownload(request);
        // The partial file is video.mp4.tmp, beside where the finished video.mp4 ends up.
        File partial = new File(app.getExternalFilesDir(null), "hxcdownload/u1/v1/video.mp4.tmp");
        // Waiting for more than 100 000 bytes guarantees there is a part to resume from.
        AppRun.waitFor(() -> partial.length() > 100_000);
        HxcDownloadGateway.pauseDownload(request.buildDownloadKey());
        AppRun.waitFor(() -> status("v1") == 3);
        long kept = partial.length();
        assertTrue(kept < served("/c100/download/v1.mp4").length);

        // The faster rate lets the resumed range finish quickly.
        rate(4_000_000);
        HxcDownloadGateway.resumeDownload(request.buildDownloadKey());
        AppRun.waitFor(() -> status("v1") == 4);
        // a whole body appended to the part would be longer; the range's answer completes it
        assertArrayEquals(served("/c100/download/v1.mp4"), Files.readAllBytes(new File(record("v1").localPath).toPath()));
        // kept > 0 shows the resume had a part to continue from, and the .tmp file is gone once
        // the download is done.
        assertTrue(kept > 0 && !partial.exists());
    }

    @Test
    public void aVideoWithASecondStreamIsHalfDoneWithItsMainFileAndDoneWithBoth() throws Exception {
        HxcDownloadGateway.init(RuntimeEnvironment.getApplication(), "u1");
        List<float[]> seen = new ArrayList<>();
        HxcDownloadGateway.setListener(new HxcDownloadListener() {
            @Override
            public void onProgressUpdate(HxcDownloadInfo info) {
                // Each callback records status, overall progress and the child's status, in
                // arrival order.
                seen.add(new float[]{info.status, info.progress, info.child.status});
            }

            @Override
            public void onStatusChanged(HxcDownloadInfo info) {
                seen.add(new float[]{info.status, info.progress, info.child.status});
            }

            @Override
            public void onDownloadListChanged(List<HxcDownloadInfo> list) {
            }
        });
        HxcDownloadGateway.startDownload(new HxcDownloadRequest(MP4, "v1", "u1").chapterId("ch1")
                .child(new HxcDownloadRequest.ChildRequest("https://media.example/c100/download/v2/master.m3u8", "board")));
        AppRun.waitFor(() -> status("v1") == 4);
        AppRun.waitFor(() -> seen.size() > 0 && seen.get(seen.size() - 1)[0] == 4);
        // the main file counts for one half and the second stream for the other; the whole never goes back
        boolean halfway = false;
        for (int i = 0; i < seen.size(); i++) {
            float[] s = seen.get(i);
            // Progress of exactly 0.5 while running and before the child finishes means the main
            // file is complete and the child is still loading.
            if (s[0] == 2 && s[2] != 4) halfway |= s[1] == 0.5f;
            assertTrue(i == 0 || s[1] >= seen.get(i - 1)[1]);
        }
        assertTrue(halfway);
        // The last callback reports both halves done, so progress is exactly 1.
        assertEquals(1f, seen.get(seen.size() - 1)[1], 0f);
        HxcDownloadInfo done = record("v1");
        // The main file is saved as video.mp4, and the child's playlist is rewritten to
        // child/index.m3u8.
        assertTrue(new File(done.localPath).getName().equals("video.mp4") && done.child.localPath.endsWith("child/index.m3u8"));
    }

    @Test
    public void theNextUserSeesAndFillsOnlyTheirOwnDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HxcDownloadGateway.init(app, "u1");
        HxcDownloadGateway.startDownload(new HxcDownloadRequest(MP4, "v1", "u1").chapterId("ch1"));
        AppRun.waitFor(() -> status("v1") == 4);

        HxcDownloadGateway.init(app, "u2");
        // After init for u2, u1's record is not listed, so status gives -1 for v1 until u2
        // downloads it.
        assertEquals(-1, status("v1"));
        HxcDownloadGateway.startDownload(new HxcDownloadRequest(MP4, "v1", "u2").chapterId("ch1"));
        AppRun.waitFor(() -> status("v1") == 4);
        // u2's copy is written under its own directory, not under u1's.
        assertEquals(new File(app.getExternalFilesDir(null), "hxcdownload/u2/v1/video.mp4").getPath(), record("v1").localPath);
    }

    @Test
    public void pausingOneOfThreeRunningDownloadsStartsTheOneWaiting() throws Exception {
        HxcDownloadGateway.init(RuntimeEnvironment.getApplication(), "u1");
        // At 20 000 bytes per second none of the four finish during the test, so the fourth waits
        // with status 1 while three run.
        rate(20_000);
        for (String videoId : new String[]{"v1", "v2", "v3", "v4"}) {
            HxcDownloadGateway.startDownload(new HxcDownloadRequest(MP4, videoId, "u1").chapterId("ch1"));
        }
        AppRun.waitFor(() -> status("v4") == 1);
        // Pausing v1 frees a running slot, which the waiting v4 takes.
        HxcDownloadGateway.pauseDownload(record("v1").downloadKey);
        AppRun.waitFor(() -> status("v1") == 3);
        AppRun.waitFor(() -> status("v4") == 2);
        HxcDownloadGateway.pauseAll();
        // pauseAll moves every running download to paused.
        AppRun.waitFor(() -> status("v2") == 3 && status("v3") == 3 && status("v4") == 3);
    }
}
