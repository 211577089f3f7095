/*
 * Checks FileCacheClear.setAppCache, which adds up the bytes of files in several download and
 * cache folders and formats the total with two decimals in the largest unit reached. The sizes
 * trace as follows: 1000 bytes gives 1000.00B; 24 more reach 1024, which gives 1.00KB; 1,048,576 +
 * 523,264 more bring the total to exactly 1.5 × 1,048,576, which gives 1.50MB. The last 600 bytes
 * are only about 0.0006 MB, so the text stays 1.50MB.
 */
package com.selrivia.coral.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import com.selrivia.phone.tuicore.TUIConfig;

import com.selrivia.coral.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileCacheClearTest {

    @After
    public void endProcess() {
        // Ends the app process after each test, so the next test starts from a fresh one.
        AppRun.endProcess();
    }


    private static void write(String dir, String name, int size) throws Exception {
        // Creates missing parent folders, then writes a file of size zero bytes, so only its
        // length counts.
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    @Test
    public void theCacheSizeAddsUpTheDownloadAndCacheFoldersInTheLargestFittingUnit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileCacheClear cache = new FileCacheClear(activity);
        assertEquals("0.00B", cache.setAppCache());
        write(TUIConfig.getImageDownloadDir(), "a.jpg", 1000);
        assertEquals("1000.00B", cache.setAppCache());
        write(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath(), "b.pdf", 24);
        assertEquals("1.00KB", cache.setAppCache());
        write(TUIConfig.getVideoDownloadDir(), "c.mp4", 1024 * 1024);
        write(TUIConfig.getRecordDownloadDir(), "d.m4a", 512 * 1024 - 1024);
        assertEquals("1.50MB", cache.setAppCache());
        write(TUIConfig.getFileDownloadDir(), "e.zip", 300);
        write(activity.getExternalCacheDir().getPath(), "f", 300);
        assertEquals("1.50MB", cache.setAppCache());
    }
}
