package com.selrivia.coral;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendServer;

/**
 * A test of the app under Robolectric: the backend stand-in runs for the class, and the app's
 * process ends after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void endProcess() {
        AppRun.endProcess();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
