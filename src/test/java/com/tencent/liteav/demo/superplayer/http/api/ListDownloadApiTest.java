/*
 * Checks how ListDownloadApi.Bean chooses between the Tencent download engine
 * (convertDownloadInfo) and the HXC downloader (convertHxcDownloadRequest). Every bean starts from
 * video v1 with file f1 and an m3u8 file address, plus the flags each case adds. Tencent-encrypted
 * beans give null from the HXC conversion, and so does an HXC-encrypted bean without hx_sign.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.GsonUtils;
import com.selrivia.coral.AppRun;
import com.tencent.liteav.demo.superplayer.download.DownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListDownloadApiTest {

    @After
    public void endProcess() {
        AppRun.endProcess();
    }

    /**
     * The argument must be JSON members without a leading comma, since they are appended to the
     * fixed base.
     */
    static ListDownloadApi.Bean file(String json) {
        return GsonUtils.fromJson("{\"id\":\"v1\",\"file_id\":\"f1\",\"file_url\":\"https://media.example/v1.m3u8\"," + json + "}",
                ListDownloadApi.Bean.class);
    }

    @Test
    public void onlyTencentEncryptionGoesToTheTencentEngineAndAnHxcEncryptedFileNeedsItsCredential() {
        // Tencent encryption: by the app id and file id when there is an app id, else by the address
        ListDownloadApi.Bean cloud = file("\"encrypt_status\":\"1\",\"encrypt_type\":\"0\",\"appid\":\"1500\",\"sign\":\"ps\",\"cfileid\":\"cf\"");
        assertNull(cloud.convertHxcDownloadRequest("u1"));
        DownloadInfo byId = cloud.convertDownloadInfo();
        // appid "1500" is parsed to the int 1500, and cfileid, not file_id, becomes the file id.
        assertEquals(1500, byId.getAppId());
        assertEquals("cf", byId.getFileId());
        assertEquals(DownloadInfo.OFFLINE_KERNEL_TENCENT, byId.getOfflineKernelType());
        // appid "0" counts as no app id, so the download goes by the file address.
        DownloadInfo byUrl = file("\"encrypt_status\":\"1\",\"encrypt_type\":\"0\",\"appid\":\"0\"").convertDownloadInfo();
        assertEquals("https://media.example/v1.m3u8", byUrl.getUrl());
        assertEquals(0, byUrl.getAppId());

        // everything else goes to the app's own downloader: a clear file by its address
        for (String flags : new String[]{"\"encrypt_status\":\"0\",\"encrypt_type\":\"0\"", "\"encrypt_type\":\"0\""}) {
            ListDownloadApi.Bean clear = file(flags);
            assertTrue(clear.shouldUseHxcDownloader());
            HxcDownloadRequest request = clear.convertHxcDownloadRequest("u1");
            assertEquals("https://media.example/v1.m3u8", request.url);
            assertEquals("u1", request.userId);
        }
        // an HXC-encrypted file by its credential alone, and not at all without one
        HxcDownloadRequest secure = file("\"encrypt_status\":\"1\",\"encrypt_type\":\"1\",\"hx_sign\":\"s\",\"secret_id\":\"k\"")
                .convertHxcDownloadRequest("u1");
        // The encrypted request carries an empty address and relies on its credential instead.
        assertEquals("", secure.url);
        assertTrue(secure.isEncrypted && secure.hasSecureCredential());
        // With secret_id but no hx_sign there is no request at all.
        assertNull(file("\"encrypt_status\":\"1\",\"encrypt_type\":\"1\",\"secret_id\":\"k\"").convertHxcDownloadRequest("u1"));
    }
}
