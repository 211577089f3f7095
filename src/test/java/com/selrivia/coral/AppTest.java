package com.selrivia.coral;

import com.google.gson.JsonObject;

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
    private static JsonObject data;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
        data = server.data().deepCopy();
    }

    /** Ends the app's process and puts back the stand-in's data as the test found it. */
    @After
    public void endProcess() {
        AppRun.endProcess();
        data.entrySet().forEach(e -> server.data().add(e.getKey(), e.getValue().deepCopy()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
