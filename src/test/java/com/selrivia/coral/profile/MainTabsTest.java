/*
 * Drives the main screen's home and study tabs against the simulated server. Tests change server
 * data, such as watch progress kept per fans id and video, before the screens load, and poll with
 * AppRun.waitFor because lists and pages fill asynchronously. The home page is reached through its
 * JavaScript bridge. The study tab goes from the course list into a course catalog or a package,
 * and in the error mode set in SPUtils it shows a paged list of cached rooms instead. The helpers
 * read only rows the RecyclerView has laid out, which is why list tests run on a tall
 * w360dp-h1200dp screen.
 */
package com.selrivia.coral.profile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.galdalor.chatroom.chatroom.ChatroomActivity;
import com.galdalor.chatroom.chatroom.bean.RoomInfo;
import com.galdalor.common.User;
import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.main.ErrorCourseListAdapter;
import com.selrivia.coral.noti.CalendarStudyActivityTest;
import com.selrivia.coral.profile.annex.AnnexActivity;
import com.selrivia.phone.tuicore.UserBean;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivityTest;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The main screen's home and study tabs, from the launcher after a login. */
public class MainTabsTest extends AppTest {

    /** Logs in, reads the start announcement (which saves the room domains) and opens the study tab. */
    private static Activity study() throws Exception {
        Activity main = CalendarStudyActivityTest.enter();
        ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(1).performClick();
        // The second tab button opens the study tab, and the tab is ready once study_list appears.
        AppRun.waitFor(() -> main.findViewById(R.id.study_list) != null);
        return main;
    }

    /** The texts of the views with this id in the rows the list shows, in order. */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, and hidden text views are skipped, so rows scrolled
        // away or columns hidden in a row don't count.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null && text.isShown()) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, int id, String text) {
        // Returns the first laid-out row whose view with this id shows exactly the text; if no row
        // matches, it fails with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Fragment tab(Activity main, Class<?> type) {
        // Returns the first fragment of the given type that the support manager holds, and fails
        // if there is none.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type);
    }

    private static Intent started() throws InterruptedException {
        // Waits on the application's record of started intents, then consumes the intent.
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theHomeTabLoadsTheOrganisationsPageWhoseBridgeOpensThePlayer() throws Exception {
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        ViewGroup bar = main.findViewById(R.id.main_tabs);
        assertEquals("首页", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("学习", ((TextView) bar.getChildAt(1)).getText().toString());
        FrameLayout content = main.findViewById(R.id.web_content);
        AppRun.waitFor(() -> content.getChildCount() > 0);
        // The WebView is the first child of the content's first child.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The page URL ends with the session token taken from UserBean.
        assertEquals("https://h5.example/insertmoblie/#/course-home?templateId=1024&insertmoblie=1&isupdate=1&moblie=android&token="
                + UserBean.getInstance().token, shadowOf(web).getLastLoadedUrl());

        // The bridge is registered under the name androids. getMethod finds only public methods,
        // and setAccessible lets the call through even if the bridge's class itself is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("androids");
        Method play = bridge.getClass().getMethod("goNativeVideoPlayer", String.class);
        play.setAccessible(true);
        play.invoke(bridge, "{\"course_id\":\"c100\",\"class_id\":\"k1\",\"chapterId\":\"ch1\",\"video_Id\":\"v1\",\"view_time\":\"0\"}");
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(SuperPlayerActivity.class.getName(), player.getComponent().getClassName());
        InterVideoPlayBean bean = (InterVideoPlayBean) player.getSerializableExtra("play_bean");
        // The JSON passed carries no orgId, so the 6 in the bean comes from the app side; the fans
        // id is the signed-in user's.
        assertEquals(asList("v1", "c100", "6", "fans_10001"), asList(bean.video_Id, bean.course_id, bean.orgId, bean.fans_id));
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp")
    public void theStudyTabListsMyCoursesAndOneOpensItsFilesSearchesSwitchesClassAndPlays() throws Exception {
        Activity main = study();
        RecyclerView list = main.findViewById(R.id.study_list);
        AppRun.waitFor(() -> column(list, R.id.tv_name).size() == 4);
        assertEquals(asList("Python 基础", "高考数学冲刺", "名师公开课", "高考冲刺课程包"), column(list, R.id.tv_name));
        // ll_paged_list is the error-mode list and stays hidden in normal mode.
        assertFalse(tab(main, StudyFragment.class).getView().findViewById(R.id.ll_paged_list).isShown());

        list.getChildAt(0).performClick();
        RecyclerView catalog = main.findViewById(R.id.study_detail_list);
        // The files button and the three sections of the first course's catalog appear once its
        // details load.
        AppRun.waitFor(() -> main.findViewById(R.id.tv_files) != null && main.findViewById(R.id.tv_files).isShown()
                && column(catalog, R.id.tv_section).size() == 3);
        assertEquals("Python 基础", text(main, R.id.tv_course_name));
        assertEquals("切换班级: 2024春季班", text(main, R.id.tv_switch_class));
        assertEquals(asList("第一章 入门", "第二章 直播答疑", "第三章 函数"), column(catalog, R.id.tv_section));
        main.findViewById(R.id.tv_files).performClick();
        Intent files = shadowOf(main).getNextStartedActivity();
        assertEquals(AnnexActivity.class.getName(), files.getComponent().getClassName());
        // The annex extra is JSON that carries course id 301, the course name and class id 12.
        assertTrue(files.getStringExtra("annex"), files.getStringExtra("annex").contains("\"course_id\":\"301\",\"course_name\":\"Python 基础\",\"class_id\":\"12\""));

        ((EditText) main.findViewById(R.id.et_search)).setText("函数");
        // The looper is advanced 400 ms, so any delayed search posted by the text change gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppRun.waitFor(() -> column(catalog, R.id.tv_section).equals(asList("第三章 函数")));

        main.findViewById(R.id.tv_switch_class).performClick();
        RecyclerView classes = ShadowDialog.getLatestDialog().findViewById(R.id.class_list);
        // The class dialog lists two classes. Picking the second one hides the files button and
        // loads that class's catalog, which has one video.
        AppRun.waitFor(() -> classes.getChildCount() == 2);
        classes.getChildAt(1).performClick();
        AppRun.waitFor(() -> !main.findViewById(R.id.tv_files).isShown());
        assertEquals("切换班级: 2024秋季班", text(main, R.id.tv_switch_class));
        assertEquals(asList("定义函数"), column(catalog, R.id.tv_video_name));

        row(catalog, R.id.tv_video_name, "定义函数").performClick();
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        InterVideoPlayBean bean = (InterVideoPlayBean) shadowOf(main).getNextStartedActivity().getSerializableExtra("play_bean");
        // The play bean holds course 301, the newly chosen class 13, and the video's chapter and
        // id.
        assertEquals(asList("301", "13", "ch33", "v33"), asList(bean.course_id, bean.class_id, bean.chapterId, bean.video_Id));
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp")
    public void theCatalogMarksTheVideoWatchedLast() throws Exception {
        JsonObject progress = server.data().getAsJsonObject("player").getAsJsonObject("progress");
        // Progress values are seconds, keyed by fans id, a bar and the video id: v31 at 295 and
        // v33 at 60.
        progress.addProperty("fans_10001|v31", "295");
        progress.addProperty("fans_10001|v33", "60");
        Activity main = study();
        RecyclerView list = main.findViewById(R.id.study_list);
        AppRun.waitFor(() -> column(list, R.id.tv_name).size() == 4);
        list.getChildAt(0).performClick();
        RecyclerView catalog = main.findViewById(R.id.study_detail_list);
        AppRun.waitFor(() -> column(catalog, R.id.tv_last).size() == 1);
        // With these values, the last-watched mark is on the 定义函数 row.
        assertTrue(row(catalog, R.id.tv_video_name, "定义函数").findViewById(R.id.tv_last).isShown());

        // the first video is watched to its end from a cached copy
        SuperPlayerActivityTest.cachedCopy("fans_10001", "ch31", "v31", 300);
        // The cached copy runs 300 seconds, and the row for v31 is clicked to play it.
        row(catalog, R.id.tv_video_name, "安装 Python").performClick();
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        TextView tip = AppRun.follow(main).findViewById(com.tencent.liteav.demo.player.R.id.player_tip);
        // 295 seconds reads as 04:55, so the player resumes from the saved position.
        AppRun.waitFor(() -> "已为您定位到上次观看位置 04:55".equals(tip.getText().toString()));
        // Six seconds of looper time cover the last five seconds of the 300-second copy, after
        // which the saved progress becomes 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppRun.waitFor(() -> "300".equals(progress.get("fans_10001|v31").getAsString()));
        // Going back and reopening the first course reloads the catalog, and the mark moves to 安装
        // Python.
        main.onBackPressed();
        list.getChildAt(0).performClick();
        AppRun.waitFor(() -> column(catalog, R.id.tv_last).size() == 1
                && row(catalog, R.id.tv_video_name, "安装 Python").findViewById(R.id.tv_last).isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp")
    public void eachCourseTabShowsItsOwnListAPackageItsCoursesAndBackStepsOut() throws Exception {
        // 150 seconds shows as 02:30, and the 50% displayed makes that half of the video.
        server.data().getAsJsonObject("player").getAsJsonObject("progress").addProperty("fans_10001|v31", "150");
        Activity main = study();
        RecyclerView list = main.findViewById(R.id.study_list);
        ViewGroup tabs = main.findViewById(R.id.study_tabs);
        AppRun.waitFor(() -> column(list, R.id.tv_name).size() == 4);
        // Tab 1 lists three of the four courses and tab 2 the remaining one. Tab 3 shows the watch
        // history, here the only video with progress.
        tabs.getChildAt(1).performClick();
        AppRun.waitFor(() -> column(list, R.id.tv_name).equals(asList("Python 基础", "高考数学冲刺", "高考冲刺课程包")));
        tabs.getChildAt(2).performClick();
        AppRun.waitFor(() -> column(list, R.id.tv_name).equals(asList("名师公开课")));
        tabs.getChildAt(3).performClick();
        AppRun.waitFor(() -> column(list, R.id.tv_percent).equals(asList("50%")));
        assertEquals(asList("安装 Python"), column(list, R.id.tv_name));
        assertEquals(asList("上次观看到 02:30"), column(list, R.id.tv_progress_text));

        tabs.getChildAt(0).performClick();
        AppRun.waitFor(() -> column(list, R.id.tv_name).size() == 4);
        // Opening the package lists its two courses under the package's name.
        row(list, R.id.tv_name, "高考冲刺课程包").performClick();
        RecyclerView pack = main.findViewById(R.id.study_package_list);
        AppRun.waitFor(() -> column(pack, R.id.tv_name).equals(asList("高考数学冲刺", "名师公开课")));
        assertEquals("高考冲刺课程包", text(main, R.id.tv_package_name));
        // The first back closes the package view and shows the list again. The second back has
        // nothing left to close and finishes the activity.
        main.onBackPressed();
        assertTrue(list.isShown());
        assertFalse(pack.isShown());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLiveCourseEntersItsRoomFromItsBadge() throws Exception {
        Activity main = study();
        RecyclerView list = main.findViewById(R.id.study_list);
        // The first course's live badge shows once its data loads, and clicking the badge, not the
        // row, enters room 8801.
        AppRun.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.tv_living).isShown());
        list.getChildAt(0).findViewById(R.id.tv_living).performClick();
        Intent room = started();
        assertEquals(ChatroomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("8801", ((User) room.getSerializableExtra("userBean")).roomId);
    }

    @Test
    public void theErrorModeListsTheOrganisationsCachedRoomsPageByPageToTheEndAndEntersOne() throws Exception {
        Activity main = CalendarStudyActivityTest.enter();
        // The error-mode flag is set before the study tab opens, so the tab shows the paged room
        // list.
        SPUtils.getInstance().put("Is_Error_Model", true);
        ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(1).performClick();
        AppRun.waitFor(() -> tab(main, StudyFragment.class).getView() != null);
        RecyclerView rooms = tab(main, StudyFragment.class).getView().findViewById(R.id.rv_paged_list);
        AppRun.waitFor(() -> rooms.isShown() && rooms.getAdapter() != null);
        ErrorCourseListAdapter adapter = (ErrorCourseListAdapter) rooms.getAdapter();
        // Each poll scrolls to the last row so load-more fetches the next page, until all 12 rooms
        // are in and the status is End.
        AppRun.waitFor(() -> {
            rooms.scrollToPosition(adapter.getItemCount() - 1);
            return adapter.getData().size() == 12 && adapter.getLoadMoreModule().getLoadMoreStatus() == LoadMoreStatus.End;
        });
        HashSet<String> ids = new HashSet<>();
        // The sets are compared without regard to order: the listed room ids must be exactly the
        // server's cached ids under key 6.
        for (RoomInfo room : adapter.getData()) ids.add(room.direct_seeding.ds_id);
        HashSet<String> cached = new HashSet<>();
        server.data().getAsJsonObject("tabs").getAsJsonObject("live_cache").getAsJsonArray("6").forEach(id -> cached.add(id.getAsString()));
        assertEquals(cached, ids);

        rooms.scrollToPosition(0);
        AppRun.waitFor(() -> rooms.findViewHolderForAdapterPosition(0) != null);
        // Clicks the enter button of the first row.
        rooms.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_enter_room).performClick();
        Intent room = started();
        User user = (User) room.getSerializableExtra("userBean");
        assertEquals(adapter.getData().get(0).direct_seeding.ds_id, user.roomId);
        // The jump carries that room's ds_id as the room id and marks the user with isError.
        assertTrue(user.isError);
    }
}
