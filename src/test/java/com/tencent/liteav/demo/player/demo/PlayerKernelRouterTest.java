/*
 * Checks how decideKernel picks the HXC or Tencent kernel from a video auth reply and a section
 * video, both parsed with Gson. Each case varies only the reply's video object and keeps the
 * section video fixed. The ForceTencent preference is stored last, so it reaches only the final
 * assertion, and the process is ended after each test.
 */
package com.tencent.liteav.demo.player.demo;

import static org.junit.Assert.assertEquals;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.selrivia.coral.AppRun;
import com.tencent.liteav.demo.player.demo.PlayerKernelRouter.Kernel;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.tencent.liteav.demo.superplayer.http.api.VideoAuthApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerKernelRouterTest {

    @After
    public void endProcess() {
        AppRun.endProcess();
    }

    /**
     * Wraps the given JSON as the video of a successful auth reply and pairs it with the same
     * section video, v1 in chapter ch1 with file f1.
     */
    private static Kernel kernel(String video) {
        return PlayerKernelRouter.decideKernel(GsonUtils.fromJson("{\"result\":true,\"video\":" + video + "}", VideoAuthApi.Bean.class),
                GsonUtils.fromJson("{\"id\":\"v1\",\"chapter_id\":\"ch1\",\"file_id\":\"f1\"}", ListSectionsApi.Bean.ChaptersDTO.VideosDTO.class));
    }

    @Test
    public void theKernelFollowsEncryptionThePlayAddressAndTheForceSetting() {
        assertEquals(Kernel.HXC, kernel("{\"playUrl\":\"https://media.example/v1.mp4\"}"));
        // A file id with an app id and no play address goes to Tencent.
        assertEquals(Kernel.TENCENT, kernel("{\"file_id\":\"f1\",\"appid\":\"1\"}"));
        // encrypt_type 0 with encryption on picks Tencent even though a play address is present.
        assertEquals(Kernel.TENCENT, kernel("{\"encrypt_type\":\"0\",\"encrypt_status\":\"1\",\"playUrl\":\"https://media.example/v1.mp4\"}"));
        // An HXC-encrypted video that carries both hx_sign and secret_id stays on HXC.
        assertEquals(Kernel.HXC, kernel("{\"encrypt_type\":\"1\",\"encrypt_status\":\"1\",\"file_id\":\"f1\",\"hx_sign\":\"s\",\"secret_id\":\"k\"}"));
        // encrypted for HXC but without its secret: the play address goes to Tencent, without one it stays HXC
        assertEquals(Kernel.TENCENT, kernel("{\"encrypt_type\":\"1\",\"encrypt_status\":\"1\",\"hx_sign\":\"s\",\"playUrl\":\"https://media.example/v1.m3u8\"}"));
        assertEquals(Kernel.HXC, kernel("{\"encrypt_type\":\"1\",\"encrypt_status\":\"1\",\"hx_sign\":\"s\"}"));
        // With neither a reply nor a video the router falls back to Tencent.
        assertEquals(Kernel.TENCENT, PlayerKernelRouter.decideKernel(null, null));
        // Once this flag is set, even a plain play address that went to HXC in the first case is
        // routed to Tencent.
        SPUtils.getInstance().put(PlayerKernelRouter.ForceTencent, "1");
        assertEquals(Kernel.TENCENT, kernel("{\"playUrl\":\"https://media.example/v1.mp4\"}"));
    }
}
