/*
 * Drives the sign-in flow and the screens around it under Robolectric against the test server:
 * password and SMS login, input checks, remembered accounts, agreement links, update offers,
 * server config, forced sign-out and registration. Where a test needs a different answer, it edits
 * server.data() before launch. It then acts on views by id and uses AppRun.waitFor to wait for
 * toasts, started activities or server state. Results are read from UserBean, SPUtils keys, the
 * server's account data and the started intents.
 */
package com.selrivia.coral.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.SplashActivity;
import com.selrivia.coral.main.MainActivity;
import com.selrivia.coral.splash.UpdateVersionDialog;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.LocalHosts;

public class LoginActivityTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills both fields, ticks the agreement box and taps next; without the tick the request is
     * refused with a toast. It returns once any activity is started, without checking which one.
     */
    private static void logIn(Activity login, String account, String password) throws Exception {
        type(login, R.id.phone_numer_edit, account);
        type(login, R.id.password_edit, password);
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void passwordLoginKeepsTheUserSyncsTheDefaultAvatarAndOpensMain() throws Exception {
        Activity login = AppRun.launchAndAgree();
        // iv_select_psw picks password login before the fields are filled.
        login.findViewById(R.id.iv_select_psw).performClick();
        logIn(login, "13800000002", "Coral#5678");

        AppRun.assertStarted(login, MainActivity.class);
        UserBean user = UserBean.getInstance();
        // 13800000002 belongs to fans_10002 in the server data.
        assertEquals("fans_10002", user.fansId);
        assertFalse(user.token.isEmpty());
        // the default avatar was replaced by a generated one, uploaded and saved on the server
        assertTrue(user.icon, user.icon.startsWith("https://example-user-bucket-0000000000.cos.ap-guangzhou.myqcloud.com/6/default_avatar/avatar_"));
        // Account index 1 in the server data is this user, so the icon URL the app holds must
        // equal the one the server saved.
        JsonObject saved = server.data().getAsJsonArray("accounts").get(1).getAsJsonObject().getAsJsonObject("user");
        assertEquals(user.icon, saved.get("icon").getAsString());
        assertTrue(SPUtils.getInstance().getBoolean("first_bind_red"));
        // The remembered-login list in SPUtils now holds this account with its password as JSON.
        assertTrue(SPUtils.getInstance().getString("save_login_info").contains("\"account\":\"13800000002\",\"password\":\"Coral#5678\""));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStays() throws Exception {
        Activity login = AppRun.launchAndAgree();
        // Same steps as logIn, but here the wait is for the server's error toast, because no
        // activity should start.
        type(login, R.id.phone_numer_edit, "13800000001");
        type(login, R.id.password_edit, "not-the-password");
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The token may be null or empty when no login succeeded, so either passes.
        assertTrue(UserBean.getInstance().token == null || UserBean.getInstance().token.isEmpty());
    }

    @Test
    public void incompleteInputIsRefusedBeforeAnyRequest() throws Exception {
        Activity login = AppRun.launchAndAgree();
        // Three refusals in turn: unticked agreement, a 5-character password, and an empty code in
        // SMS mode; none of them starts an activity.
        View next = login.findViewById(R.id.next_step_btn);
        type(login, R.id.phone_numer_edit, "13800000001");
        type(login, R.id.password_edit, "Study2024");
        next.performClick();
        AppRun.waitFor(() -> "请阅读并勾选用户协议及隐私政策".equals(ShadowToast.getTextOfLatestToast()));

        login.findViewById(R.id.iv_check).performClick();
        type(login, R.id.password_edit, "12345");
        // The shadow clock moves 2 s between clicks on next, so the clicks are spaced apart in
        // time rather than back to back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        next.performClick();
        AppRun.waitFor(() -> login.getString(R.string.tip_password_too_short).equals(ShadowToast.getTextOfLatestToast()));

        // tv_login_switch changes to code login, so the same next button now checks the code
        // field.
        login.findViewById(R.id.tv_login_switch).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        next.performClick();
        AppRun.waitFor(() -> login.getString(R.string.tip_code_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Picks a prefix from the list the prefix opens. */
    private static void pickPrefix(Activity login, int position) {
        // The prefix list is started by intent and run with AppRun.start. The item click must
        // finish it with result code 110, and that result is then handed back to the login screen
        // as its activity result.
        login.findViewById(R.id.tv_prefix).performClick();
        Intent pick = shadowOf(login).getNextStartedActivity();
        Activity prefixes = AppRun.start(pick);
        ((ListView) prefixes.findViewById(R.id.lv_prefix)).performItemClick(null, position, position);
        assertEquals(110, shadowOf(prefixes).getResultCode());
        shadowOf(login).receiveResult(pick, shadowOf(prefixes).getResultCode(), shadowOf(prefixes).getResultIntent());
    }

    @Test
    public void smsLoginWithAChosenPrefixOpensMain() throws Exception {
        Activity login = AppRun.launchAndAgree();
        login.findViewById(R.id.tv_login_switch).performClick();
        // Position 1 in the list is +852.
        pickPrefix(login, 1);
        assertEquals("+852", ((TextView) login.findViewById(R.id.tv_prefix)).getText().toString());
        type(login, R.id.phone_numer_edit, "13800000001");
        login.findViewById(R.id.iv_check).performClick();
        // the account is registered under +86, not +852
        login.findViewById(R.id.send_again_btn).performClick();
        AppRun.waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        // No code was issued for 852, and the send button stays disabled after the refusal.
        assertNull(server.smsCode("852", "13800000001"));
        assertFalse(login.findViewById(R.id.send_again_btn).isEnabled());

        // Idling the main looper for 62 s gets past the send button's lock so it can be pressed
        // again; position 0 brings back the +86 prefix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        pickPrefix(login, 0);
        login.findViewById(R.id.send_again_btn).performClick();
        AppRun.waitFor(() -> server.smsCode("86", "13800000001") != null);
        // The code the server generated for +86 is read from the server and typed in.
        type(login, R.id.auth_code_edit, server.smsCode("86", "13800000001"));
        login.findViewById(R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        AppRun.assertStarted(login, MainActivity.class);
        assertEquals("fans_10001", UserBean.getInstance().fansId);
    }

    @Test
    public void aRememberedAccountFillsTheFieldsAndCanBeDeleted() throws Exception {
        // Two remembered accounts are stored, the second without a password; launch fills the
        // fields from the first.
        SPUtils.getInstance().put("save_login_info", "{\"data\":[{\"account\":\"13800000001\",\"password\":\"Study2024\"},"
                + "{\"account\":\"13800000002\",\"password\":\"\"}]}");
        Activity login = AppRun.launchAndAgree();
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.phone_numer_edit)).getText().toString());
        assertEquals("Study2024", ((EditText) login.findViewById(R.id.password_edit)).getText().toString());

        login.findViewById(R.id.iv_show_pop).performClick();
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // The popup is read from the application's shadow and its rows sit in rv_list; the wait
        // lets the RecyclerView lay out row 1.
        RecyclerView accounts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_list);
        AppRun.waitFor(() -> accounts.findViewHolderForAdapterPosition(1) != null);
        accounts.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("13800000002", ((EditText) login.findViewById(R.id.phone_numer_edit)).getText().toString());
        // An empty stored password leaves the password field empty.
        assertEquals("", ((EditText) login.findViewById(R.id.password_edit)).getText().toString());

        login.findViewById(R.id.iv_show_pop).performClick();
        RecyclerView again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_list);
        AppRun.waitFor(() -> again.findViewHolderForAdapterPosition(0) != null);
        // iv_close on row 0 deletes the first account, and the stored JSON then keeps only the
        // second.
        again.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_close).performClick();
        assertEquals("{\"data\":[{\"account\":\"13800000002\",\"password\":\"\"}]}", SPUtils.getInstance().getString("save_login_info"));
    }

    @Test
    public void theAgreementLinksAndRouteOpenTheWebPage() throws Exception {
        Activity splash = AppRun.launch();
        // Launching without agreeing leaves the agreement dialog showing; its second link opens
        // the privacy page.
        Dialog agreement = ShadowDialog.getLatestDialog();
        clickLink(agreement.findViewById(R.id.tv_msg), 1);
        assertWebPage(shadowOf(splash).getNextStartedActivity(), "http://download-app.example/appweb/SHKT/privacy.html");

        agreement.findViewById(R.id.tv_agree).performClick();
        // After agreeing, a fresh SplashActivity is built and followed to the login screen, whose
        // first link in tv_xieyi opens the user agreement.
        Activity login = AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        clickLink(login.findViewById(R.id.tv_xieyi), 0);
        assertWebPage(shadowOf(login).getNextStartedActivity(), "http://download-app.example/appweb/SHKT/userxy.html");

        // The /webview/web route, given url and legal_doc, reaches the same web screen.
        ARouter.getInstance().build("/webview/web").withString("url", "http://download-app.example/appweb/app/privacy.html")
                .withBoolean("legal_doc", true).navigation(login);
        assertWebPage(shadowOf(login).getNextStartedActivity(), "http://download-app.example/appweb/app/privacy.html");
    }

    private static void clickLink(TextView text, int index) {
        // Collects every ClickableSpan over the whole text and clicks the one at index; an index
        // past the span count throws.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[index].onClick(text);
    }

    /**
     * Checks that the intent targets WebViewActivity with legal_doc true, then starts it and
     * compares the URL its WebView last loaded.
     */
    private static void assertWebPage(Intent intent, String url) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("legal_doc", false));
        Activity page = AppRun.start(intent);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void anOfferedUpdateShowsItsDialogAndDownloadsTheApk() throws Exception {
        // In this offer canUserVersionCode 1 is below lastVersionCode 2, and the dialog shows its
        // cancel icon.
        byte[] apk = "new version of the app".getBytes();
        String link = "https://example-app-bucket.cos.ap-guangzhou.myqcloud.com/app/coral_v2.apk";
        // The APK is put at the offer's link before launch so the download finds it there.
        store(link, apk);
        offer("2", "1", "2", link);
        // External storage is marked mounted before the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity login = AppRun.launchAndAgree();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // lastVersionName 1.1.0 is shown as -v1.1.0-.
        assertEquals("-v1.1.0-", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_cancle).getVisibility());

        dialog.findViewById(R.id.tv_yes).performClick();
        // The download is saved under the fixed name lkk_v1.0.apk in the external cache dir, not
        // under the offered 1.1.0.
        File file = new File(login.getExternalCacheDir(), "lkk_v1.0.apk");
        AppRun.waitFor(file::exists);
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anUpdateBelowTheUsableVersionIsForcedAndShowsTheDownloadsProgress() throws Exception {
        byte[] apk = new byte[200_000];
        // Seed 7 makes the 200,000 bytes the same on every run.
        new java.util.Random(7).nextBytes(apk);
        String link = "https://example-app-bucket.cos.ap-guangzhou.myqcloud.com/app/coral_v3.apk";
        store(link, apk);
        // Only canUserVersionCode differs from the optional offer, 2 instead of 1, and that alone
        // gives a forced dialog: no cancel icon and no cancelling.
        offer("2", "2", "2", link);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity login = AppRun.launchAndAgree();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_cancle).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        // the dialog stays, and its bar and button follow the download
        dialog.findViewById(R.id.tv_yes).performClick();
        File file = new File(login.getExternalCacheDir(), "lkk_v1.0.apk");
        // The wait needs both the file and the button text at 100%, so the progress checks below
        // run after the download ends.
        AppRun.waitFor(() -> file.exists() && "立即更新(100%)".equals(((TextView) dialog.findViewById(R.id.tv_yes)).getText().toString()));
        assertEquals(100, ((android.widget.ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        assertTrue(dialog.isShowing());
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void theConfigsBaseUrlAndShareListAreKept() throws Exception {
        // Edits to update() change what the server answers, so they must come before launch.
        update().addProperty("baseUrl", "https://api2.example");
        JsonArray offShare = new JsonArray();
        offShare.add("6");
        update().add("offShareList", offShare);
        AppRun.launchAndAgree();
        // The app appends /onlineapi/ to the received baseUrl, while SPUtils keeps it as received.
        AppRun.waitFor(() -> "https://api2.example/onlineapi/".equals(UrlParams.BaseUrl));
        assertEquals("https://api2.example", SPUtils.getInstance().getString("Base_Url_Set"));
        // the organisations whose study page shares nothing, read by the study tab
        assertEquals("[\"6\"]", SPUtils.getInstance().getString("Off_Share_List"));
    }

    /**
     * Each call reads the update object again from server.data().
     */
    private static JsonObject update() {
        return server.data().getAsJsonObject("update");
    }

    /** Puts the APK where the offer's link points, in the object storage stand-in. */
    private static void store(String link, byte[] apk) throws Exception {
        try (Response put = LocalHosts.apply(new OkHttpClient.Builder()).build().newCall(new Request.Builder().url(link)
                .put(RequestBody.create(apk, MediaType.get("application/octet-stream"))).build()).execute()) {
            assertTrue(put.isSuccessful());
        }
    }

    /**
     * Fills the update answer: name 1.1.0, the given codes, update type and link, and a one-line
     * description.
     */
    private static void offer(String lastVersionCode, String canUserVersionCode, String updateType, String link) {
        update().addProperty("lastVersionName", "1.1.0");
        update().addProperty("lastVersionCode", lastVersionCode);
        update().addProperty("canUserVersionCode", canUserVersionCode);
        update().addProperty("updateType", updateType);
        update().addProperty("lastVersionLink", link);
        JsonArray desc = new JsonArray();
        desc.add("更快的直播");
        update().add("desc", desc);
    }

    @Test
    public void aSessionEndedByTheServerReturnsToLoginWithTheTip() throws Exception {
        Activity login = AppRun.launchAndAgree();
        // Logs in. Then a second client signs the same account in through loginHash, using a
        // SHA-256 phone hash and a lower-case MD5 password hash, and the server answers with code
        // 200.
        logIn(login, "13800000001", "Study2024");
        // the same account signs in elsewhere, so the server no longer knows this token
        try (Response other = LocalHosts.apply(new OkHttpClient.Builder()).build().newCall(new Request.Builder()
                .url("https://api.example/onlineapi/user/app/loginHash").post(new okhttp3.FormBody.Builder()
                        .add("phone_hash", com.blankj.utilcode.util.EncryptUtils.encryptSHA256ToString("13800000001:example_salt"))
                        .add("password_hash", com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString("Example@Study2024").toLowerCase())
                        .build()).build()).execute()) {
            assertTrue(other.body().string().contains("\"code\":\"200\""));
        }
        // Following login into main makes requests with the old token. The app then empties the
        // token, shows the tip and starts login from the application.
        AppRun.follow(login);
        AppRun.waitFor(() -> UserBean.getInstance().token.isEmpty());
        AppRun.waitFor(() -> "身份验证已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAccountWhoseStudyAccessEndedReturnsToLoginWithItsTip() throws Exception {
        // Setting study_end of account 0, which is 13800000001, to yesterday ends its study
        // access.
        server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonObject("user")
                .addProperty("study_end", LocalDate.now().minusDays(1).toString());
        Activity login = AppRun.launchAndAgree();
        logIn(login, "13800000001", "Study2024");
        // Following login into main triggers the check that empties the token.
        AppRun.follow(login);
        AppRun.waitFor(() -> UserBean.getInstance().token.isEmpty());
        // later requests of the main screen, now without a token, may toast the server's 100068 message after it
        AppRun.waitFor(() -> ShadowToast.showedToast("学习权限已过期，如有疑问请联系老师"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Nothing in the app starts the registration screen, so it is started by intent. */
    private static Activity register(Activity login, String phone) {
        // Fills phone, password and nickname, then taps next and returns at once, without waiting
        // for the result.
        Activity register = AppRun.start(new Intent(login, RegisterActivity.class));
        type(register, R.id.phone_numer_edit, phone);
        type(register, R.id.password_edit, "Fresh#2024");
        type(register, R.id.nick_edit, "新同学");
        register.findViewById(R.id.next_step_btn).performClick();
        return register;
    }

    @Test
    public void aRegistrationSignsInAndTheSamePhoneIsRefusedTheSecondTime() throws Exception {
        Activity login = AppRun.launchAndAgree();
        // The account count is taken first, so the empty-phone attempt can be shown to add none.
        int accounts = server.data().getAsJsonArray("accounts").size();
        Activity noPhone = register(login, "");
        AppRun.waitFor(() -> "请输入手机号".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(noPhone.isFinishing());
        assertEquals(accounts, server.data().getAsJsonArray("accounts").size());

        // A new phone registers: the screen finishes with RESULT_OK, and the user is signed in
        // with the given nickname and a token.
        Activity first = register(login, "13900000009");
        AppRun.waitFor(first::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals("新同学", UserBean.getInstance().nick_name);
        assertFalse(UserBean.getInstance().token.isEmpty());
        // the server's placeholder avatar was replaced by a generated one, uploaded to the storage
        assertTrue(UserBean.getInstance().icon, UserBean.getInstance().icon.contains("/6/default_avatar/avatar_"));

        // The same phone again is refused with a toast, and the screen stays open.
        Activity second = register(login, "13900000009");
        AppRun.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
    }
}
