/*
 * Exercises the settings screen reached from the profile tab after sign-in: the version and cache
 * size rows, clearing the cache, the friend-request rule, the image switch, logout, account
 * cancellation and the rows that open other pages. Tests that change the simulated server's update
 * data do it after sign-in and before the screen opens, so the screen reads the changed values.
 * assertLoggedOut is shared by both ways a session can end.
 */
package com.selrivia.coral.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.log.LogUploadActivity;
import com.selrivia.coral.login.LoginActivity;
import com.selrivia.phone.tuicore.TUIConfig;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.LineControllerView;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AboutIMActivityTest extends AppTest {

    private static Activity settings() throws Exception {
        return SignedIn.fromProfile(SignedIn.main("13800000001", "Study2024"), R.id.profile_settings);
    }

    @Test
    public void showsANewerVersionAndTheCacheSizeAndClearsTheCache() throws Exception {
        // External storage is reported as mounted, so the app's external cache directory is
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = SignedIn.main("13800000001", "Study2024");
        // The server now offers version name 1.1.0, code 2, which the version row shows in
        // brackets as 1.0(1.1.0).
        update().addProperty("lastVersionName", "1.1.0");
        update().addProperty("lastVersionCode", "2");
        File cache = main.getExternalCacheDir();
        // Emptying the cache first makes the size exactly what the test writes: 2048 bytes in the
        // image download folder plus 1024 in the cache, which is 3072 bytes and shows as 3.00KB.
        for (File f : cache.listFiles()) f.delete();
        File image = new File(TUIConfig.getImageDownloadDir(), "a.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[2048]);
        Files.write(new File(cache, "b").toPath(), new byte[1024]);

        // A ProfileLayout built on main supplies the settings row, and its click starts the screen
        // from main.
        new ProfileLayout(main, null).findViewById(R.id.profile_settings).performClick();
        Activity settings = AppRun.follow(main);
        assertEquals("3.00KB", SignedIn.content(settings, R.id.about_sdk_file_clear));
        // The version row fills in asynchronously, so it is polled rather than read once.
        AppRun.waitFor(() -> "1.0(1.1.0)".equals(SignedIn.content(settings, R.id.about_sdk_version_lv)));

        settings.findViewById(R.id.about_sdk_file_clear).performClick();
        // Clearing resets the size to 0.00B and also removes the downloaded image outside the
        // cache folder.
        AppRun.waitFor(() -> "0.00B".equals(SignedIn.content(settings, R.id.about_sdk_file_clear)));
        assertFalse(image.exists());
    }

    private static JsonObject update() {
        return server.data().getAsJsonObject("update");
    }

    @Test
    public void theFriendRequestRuleAndTheImageSwitchAreKept() throws Exception {
        Activity settings = settings();
        // The rule starts as need-confirm. Item 1 of the selection list sets it to deny-any.
        AppRun.waitFor(() -> settings.getString(R.string.allow_type_need_confirm).equals(SignedIn.content(settings, R.id.modify_allow_type)));
        settings.findViewById(R.id.modify_allow_type).performClick();
        Activity selection = AppRun.follow(settings);
        ((ListView) selection.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        AppRun.waitFor(() -> settings.getString(R.string.allow_type_deny_any).equals(SignedIn.content(settings, R.id.modify_allow_type)));

        ((LineControllerView) settings.findViewById(R.id.img_path_set)).getChildAt(3).performClick();
        // Clicking the fourth child of the image row, just above, saves the choice as true under
        // im_save.
        assertTrue(SPUtils.getInstance().getBoolean("im_save"));

        // A fresh settings screen still shows deny-any, so the rule was kept beyond the first
        // screen's view.
        Activity again = AppRun.start(new Intent(settings, AboutIMActivity.class));
        AppRun.waitFor(() -> settings.getString(R.string.allow_type_deny_any).equals(SignedIn.content(again, R.id.modify_allow_type)));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.logout_btn).performClick();
        // Confirms in the dialog the logout button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertLoggedOut();
    }

    @Test
    public void cancellingTheAccountTellsWhenTheDataGoesAndEndsTheSession() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.about_out_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_yes).performClick();
        // The dialog closes, the session ends, and a toast says when the data will be cleared.
        assertFalse(dialog.isShowing());
        assertLoggedOut();
        assertEquals("请求成功, 管理员通过审核后会在2-3天清除相关数据!", ShadowToast.getTextOfLatestToast());
    }

    private static void assertLoggedOut() throws Exception {
        // Both null and empty count as a cleared token, and it is polled because the clearing can
        // come later.
        AppRun.waitFor(() -> UserBean.getInstance().token == null || UserBean.getInstance().token.isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachRowOpensItsPage() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.about_im_privacy_lv).performClick();
        // The privacy row's url extra is read from the application's record of started intents.
        Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://download-app.example/appweb/app/privacy.html", privacy.getStringExtra("url"));
        settings.findViewById(R.id.about_user_agreement_lv).performClick();
        Intent agreement = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("http://download-app.example/appweb/app/userxy.html", agreement.getStringExtra("url"));
        settings.findViewById(R.id.about_change_password).performClick();
        AppRun.assertStarted(settings, ChangePasswordActivity.class);
        // Consumes the password screen's intent, so the next assertion sees the log upload jump.
        shadowOf(settings).getNextStartedActivity();
        // The log upload page opens on a long click of its row, not a plain click.
        settings.findViewById(R.id.about_sdk_clog_upload).performLongClick();
        AppRun.assertStarted(settings, LogUploadActivity.class);
    }
}
