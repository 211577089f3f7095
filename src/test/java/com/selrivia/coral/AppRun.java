package com.selrivia.coral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.galdalor.common.UrlParams;
import com.hjq.http.EasyConfig;
import com.selrivia.coral.bean.GroupSendBean;
import com.selrivia.coral.profile.annex.util.AnnexDownloadProperties;
import com.selrivia.coral.utils.AppSession;
import com.selrivia.phone.tuicore.UserBean;
import com.selleria.ance.attendance.AttendanceSocketManager;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.rtmp.downloader.TXVodDownloadManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.liteav.demo.player.TFVideoSdkUtil;
import com.tencent.liteav.demo.player.TencentLicenseManager;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadManager;
import com.tencent.liteav.demo.superplayer.http.server.PlayerServerConfigManager;
import com.zhy.http.okhttp.OkHttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

/**
 * Runs the app as a user does, from the launcher activity the manifest names.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes, so what the app keeps in
     * static fields for the life of its process is dropped after each test, as a new process would.
     */
    public static void endProcess() {
        // the requests still running, the app's and the player's, answer within this test, not in the next one
        Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        Dispatcher player = EasyConfig.getInstance() == null ? calls : EasyConfig.getInstance().getClient().dispatcher();
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; LockSupport.parkNanos(10_000_000)) {
            shadowOf(Looper.getMainLooper()).idle();
            // an answer handed to the main looper may start another request
            if (calls.runningCallsCount() + player.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SPUtils.class, "SP_UTILS_MAP")).clear();
        ReflectionHelpers.setStaticField(UserBean.class, "sUserBean", null);
        ReflectionHelpers.setStaticField(ARouter.class, "hasInit", false);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppRun.class.getClassLoader(),
                "com.alibaba.android.arouter.launcher._ARouter"), "hasInit", false);
        ReflectionHelpers.setStaticField(AppSession.class, "sessionToken", null);
        ReflectionHelpers.setStaticField(AppSession.class, "imReady", false);
        ReflectionHelpers.setStaticField(GroupSendBean.class, "sGroupSendBean", null);
        UrlParams.BaseUrl = "https://api.example/onlineapi/";
        // the live room: the IM groups and friend groups as the data file has them, the listeners, the RTC session and the attendance socket
        V2TIMManager fresh = ReflectionHelpers.callConstructor(V2TIMManager.class);
        for (String field : new String[]{"groups", "friendGroups"}) {
            Map<Object, Object> kept = ReflectionHelpers.getField(V2TIMManager.getInstance(), field);
            kept.clear();
            kept.putAll(ReflectionHelpers.getField(fresh, field));
        }
        ((List<?>) ReflectionHelpers.getField(V2TIMManager.getInstance(), "simpleListeners")).clear();
        ReflectionHelpers.setStaticField(TRTCCloud.class, "instance", null);
        AttendanceSocketManager.getInstance().disconnect();
        ReflectionHelpers.setStaticField(AttendanceSocketManager.class, "sInstance", null);
        ((java.util.List<?>) ReflectionHelpers.getField(com.tencent.imsdk.v2.V2TIMManager.getInstance(), "listeners")).clear();
        ReflectionHelpers.setStaticField(SuperPlayerActivity.class, "currentPlayingVideoId", "");
        ReflectionHelpers.setStaticField(TencentLicenseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EasyConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerServerConfigManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(PlayerServerConfigManager.class, "cosBaseUrl", null);
        ReflectionHelpers.setStaticField(PlayerServerConfigManager.class, "fetchClient", null);
        ReflectionHelpers.setStaticField(HxcDownloadGateway.class, "legacyInitialized", false);
        ReflectionHelpers.setStaticField(HxcDownloadGateway.class, "currentUserId", null);
        ReflectionHelpers.setStaticField(HxcDownloadGateway.class, "cachedListener", null);
        ReflectionHelpers.setStaticField(HxcDownloadManager.class, "instance", null);
        // the video downloads: the Tencent engine's tasks and queue, and the user whose records are open
        ((Map<?, ?>) ReflectionHelpers.getField(TXVodDownloadManager.getInstance(), "tasks")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(DownloadHelp.class, "currentDownloadInfoList")).clear();
        ReflectionHelpers.setStaticField(DownloadHelp.class, "properties", null);
        ReflectionHelpers.setStaticField(DownloadHelp.class, "muid", null);
        ReflectionHelpers.setField(TFVideoSdkUtil.getInstance(), "downloadUserId", null);
        ReflectionHelpers.setStaticField(AnnexDownloadProperties.class, "downloadProperties", new AnnexDownloadProperties());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // the event bus and the subscribers of screens that were never destroyed
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
    }

    /** Starts the launcher activity and returns it; on a first start it shows the agreement. */
    public static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selrivia.coral");
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
    }

    /** From the launcher, accepts the agreement and returns the screen the restarted launcher opens. */
    public static Activity launchAndAgree() throws Exception {
        Activity splash = launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.tv_agree).performClick();
        Activity again = Robolectric.buildActivity(SplashActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        return follow(again);
    }

    /** From the launcher, logs in with a password and returns the main screen. */
    public static Activity logInToMain(String account, String password) throws Exception {
        Activity login = launchAndAgree();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(account);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login);
    }

    /** Creates the activity that the given one started last. */
    public static Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    public static Activity start(Intent intent) {
        assertTrue("no activity was started", intent != null);
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void assertStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertTrue("nothing started from " + from, next != null);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** Runs the main looper until the condition holds, while the stand-ins answer on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
