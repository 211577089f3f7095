package com.tencent.liteav.demo.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrivia.coral.AppRun;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HxcLicenseLoaderTest {
    static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void endProcess() {
        AppRun.endProcess();
    }

    @Test
    public void anUnreachableLicenceHostFallsBackToTheBackupOriginAndTheRefusalKeepsOnlinePlayBlocked() throws Exception {
        HxcLicenseLoader.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/license/getMobileLicense/app1", "unlicensed");
        AppRun.waitFor(() -> HxcLicenseState.snapshot().contains("sdk校验失败"));
        assertTrue(HxcLicenseState.snapshot(), HxcLicenseState.snapshot().contains("备用IP请求失败 http=403"));
        assertFalse(HxcLicenseState.isConfigured());
    }
}
