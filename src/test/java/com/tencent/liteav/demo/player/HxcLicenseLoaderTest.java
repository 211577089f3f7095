/*
 * Starts the licence loader against a loopback port with nothing listening and checks that the
 * loader falls back to the backup origin. It also checks that the backup's 403 is logged in the
 * state snapshot and that the licence stays unconfigured.
 */
package com.tencent.liteav.demo.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HxcLicenseLoaderTest extends AppTest {
    @Test
    public void anUnreachableLicenceHostFallsBackToTheBackupOriginAndTheRefusalKeepsOnlinePlayBlocked() throws Exception {
        HxcLicenseLoader.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/license/getMobileLicense/app1", "unlicensed");
        // The wait ends on the final failure text, so every earlier attempt, the backup request
        // included, has already been logged.
        AppRun.waitFor(() -> HxcLicenseState.snapshot().contains("sdk校验失败"));
        assertTrue(HxcLicenseState.snapshot(), HxcLicenseState.snapshot().contains("备用IP请求失败 http=403"));
        assertFalse(HxcLicenseState.isConfigured());
    }
}
