/*
 * Starts the app from its launcher entry against the backend server that AppTest runs, and checks
 * the first-start agreement. Accepting it stores first_start as false, finishes the splash and
 * starts SplashActivity again, which then starts LoginActivity. Refusing finishes the splash and
 * leaves the flag unset. Screenshots of the agreement and the login screen are written through
 * AppRun.screenshot.
 */
package com.selrivia.coral;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.blankj.utilcode.util.SPUtils;
import com.selrivia.coral.login.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a launcher would, with the backend stand-in running, and writes what is on
 * screen to target/screens/. The README's start command runs this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTest {

    @Test
    public void firstStartAsksForTheAgreementThenOpensLogin() throws Exception {
        Activity splash = AppRun.launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // The dialog's decor view is drawn, since the agreement lives in its own window, not in
        // the activity's.
        AppRun.screenshot(agreement.getWindow().getDecorView(), "1-agreement");

        agreement.findViewById(R.id.tv_agree).performClick();
        // getBoolean falls back to true when the key is missing, so false here means accepting
        // really stored the flag.
        assertFalse(SPUtils.getInstance().getBoolean("first_start", true));
        assertTrue(splash.isFinishing());
        AppRun.assertStarted(splash, SplashActivity.class);
        Activity again = AppRun.follow(splash);
        AppRun.assertStarted(again, LoginActivity.class);
        Activity login = AppRun.follow(again);
        // A condition that holds at once still idles the main looper one time, so work the login
        // screen posted runs before its screenshot.
        AppRun.waitFor(() -> true);
        AppRun.screenshot(login.getWindow().getDecorView(), "2-login");
    }

    @Test
    public void refusingTheAgreementLeavesTheApp() throws Exception {
        Activity splash = AppRun.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
        assertTrue(splash.isFinishing());
        // The flag still reads as true, so the next launch asks for the agreement again.
        assertTrue(SPUtils.getInstance().getBoolean("first_start", true));
    }
}
