/*
 * Runs the log upload screen end to end. A signed-in user opens it from settings. SDK and player
 * logs are written where the screen reads them, and after the upload each object is fetched back
 * from the storage bucket. Only the logs of the configured days may be stored.
 */
package com.selrivia.coral.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.profile.SignedIn;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.LocalHosts;

public class LogUploadActivityTest extends AppTest {

    /**
     * Creates any missing parent folders, writes the text as UTF-8 and sets the modification time,
     * then returns the same file.
     */
    private static File write(File file, String text, long modified) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    /** The stored object of the user's log folder, or null. */
    private static String stored(String name) throws Exception {
        // Object keys are log/6/fans_10001/<name>, the folder of the account signed in below; any
        // failed GET, such as one for a missing object, yields null.
        String url = "https://example-bucket-0000000000.cos.ap-guangzhou.myqcloud.com/log/6/fans_10001/" + name;
        try (Response r = LocalHosts.apply(new OkHttpClient.Builder()).build().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.isSuccessful() ? r.body().string() : null;
        }
    }

    @Test
    public void theLogsOfTheConfiguredDaysAreStoredInTheUsersFolder() throws Exception {
        // A long click on the SDK log item opens the upload screen, which AppRun.follow then
        // brings up.
        Activity settings = SignedIn.fromProfile(SignedIn.main("13800000001", "Study2024"), R.id.profile_settings);
        settings.findViewById(R.id.about_sdk_clog_upload).performLongClick();
        Activity upload = AppRun.follow(settings);

        long now = System.currentTimeMillis();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        File liteav = new File(Environment.getExternalStorageDirectory(), "Android/data/com.selrivia.coral/files/log/liteav");
        // Both SDK logs are changed now, so only the date in the name separates today's log from
        // the 2020 one.
        write(new File(liteav, "LiteAV_C_" + today + ".clog"), "sdk log of today", now);
        write(new File(liteav, "LiteAV_C_20200101.clog"), "old sdk log", now);
        // Player log names hold no date, so the ten-day-old change time is what keeps earlier.log
        // out.
        File player = new File(upload.getExternalFilesDir(null), "HXCPlayerLogs");
        write(new File(player, "player.log"), "player log", now);
        write(new File(player, "earlier.log"), "old player log", now - 10L * 24 * 3600 * 1000);

        upload.findViewById(R.id.upload_btn).performClick();
        TextView status = upload.findViewById(R.id.status_text);
        // Waits until the status text holds the success line of both files before storage is read.
        AppRun.waitFor(() -> status.getText().toString().contains("✓ player.log 上传成功")
                && status.getText().toString().contains("✓ LiteAV_C_" + today + ".clog 上传成功"));
        assertEquals("sdk log of today", stored("LiteAV_C_" + today + ".clog"));
        assertEquals("player log", stored("player.log"));
        // Logs outside the configured days never reach storage, so their reads give null.
        assertEquals(null, stored("LiteAV_C_20200101.clog"));
        assertEquals(null, stored("earlier.log"));
        // The status ends with the completion line once every chosen file is sent.
        assertTrue(status.getText().toString().contains("所有文件上传完成"));
    }
}
