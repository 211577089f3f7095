/*
 * Drives the study timetable screen through a signed-in session against the simulated server. It
 * checks which days carry class marks, the rows listed for a chosen day, how far the month paging
 * goes, and where a click on each class leads. enter signs in and waits for the saved domain
 * configs, open starts the screen and waits for its first rows, and row scrolls a position into
 * view before returning its bound view. catchLiveRoom can swap the live room route for a bare
 * activity so that a jump is only recorded, and tidyUp restores the route after each test; the
 * notice test reuses these static helpers.
 */
package com.selrivia.coral.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.blankj.utilcode.util.SPUtils;
import com.galdalor.chatroom.chatroom.ChatroomActivity;
import com.galdalor.chatroom.chatroom.ChatroomActivityTest;
import com.galdalor.common.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.haibin.calendarview.Calendar;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.profile.RoomLimitActivity;
import com.selrivia.coral.splash.SystemNoticeDialog;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.pages.TCICClassActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CalendarStudyActivityTest extends AppTest {

    /**
     * The route that catchLiveRoom displaced from the live room path, or null if none was
     * registered; releaseLiveRoom puts it back.
     */
    static RouteMeta room;

    @After
    public void tidyUp() {
        // Runs after every test, whether or not it passed or swapped the route.
        releaseLiveRoom();
    }

    /** Logs in from the launcher and reads the start announcement, which saves the domain configs. */
    public static Activity enter() throws Exception {
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        // The notice dialog shows up after the main screen, so the click waits until that dialog
        // is the latest one.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SystemNoticeDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        // Both keys must be non-empty before returning, so later jumps that read the saved domains
        // find them in place.
        AppRun.waitFor(() -> !SPUtils.getInstance().getString("fakeDomainConfig").isEmpty()
                && !SPUtils.getInstance().getString("domainConfig").isEmpty());
        return main;
    }

    private static Map<String, RouteMeta> liveRoutes() {
        // ARouter keeps its path table in the static routes map of Warehouse; the class is loaded
        // through this test's own class loader so the map read is the one the app's navigation
        // uses.
        return ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(CalendarStudyActivityTest.class.getClassLoader(),
                "com.alibaba.android.arouter.core.Warehouse"), "routes");
    }

    /** The live room is another part's: its route leads to a bare activity here, so the jump's intent can be read. */
    static void catchLiveRoom() {
        // Map.put returns the route it replaces, which room keeps for releaseLiveRoom.
        room = liveRoutes().put("/live/chatroom", RouteMeta.build(RouteType.ACTIVITY, Activity.class, "/live/chatroom", "live", null, -1, Integer.MIN_VALUE));
    }

    static void releaseLiveRoom() {
        // Removing first drops the bare route even when there was no original; a saved route is
        // put back only when it is non-null.
        liveRoutes().remove("/live/chatroom");
        if (room != null) liveRoutes().put("/live/chatroom", room);
    }

    static User liveRoomUser() {
        // getNextStartedActivity returns and removes the oldest recorded intent, so a second call
        // gets the next jump, not this one.
        Intent jump = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (User) jump.getSerializableExtra("userBean");
    }

    private static CalendarStudyActivity open(Activity main) throws InterruptedException {
        CalendarStudyActivity page = (CalendarStudyActivity) AppRun.start(new Intent(main, CalendarStudyActivity.class));
        // Rows load asynchronously, and waiting for a non-empty adapter keeps callers from reading
        // an empty list.
        AppRun.waitFor(() -> rows(page).getAdapter() != null && rows(page).getAdapter().getItemCount() > 0);
        return page;
    }

    private static RecyclerView rows(Activity page) {
        return page.findViewById(R.id.rv_live_class);
    }

    private static View row(Activity page, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list
        // scrolls first and then polls until the holder is bound.
        rows(page).scrollToPosition(position);
        AppRun.waitFor(() -> rows(page).findViewHolderForAdapterPosition(position) != null);
        return rows(page).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theTimetableMarksTheServersClassDaysListsTodayAndEntersASimulatedClass() throws Exception {
        CalendarStudyActivity page = open(enter());
        LocalDate today = LocalDate.now();
        Set<String> classDays = new TreeSet<>();
        // Each server class carries a day offset from today, and only days in the current month
        // are expected as marks, keyed as yyyyMMdd by BASIC_ISO_DATE. An offset of 2 from the last
        // day of a month lands in the next month and is skipped, and two classes on one day
        // collapse to a single key in the set.
        for (JsonElement c : server.data().getAsJsonArray("classes")) {
            LocalDate day = today.plusDays(c.getAsJsonObject().get("day").getAsInt());
            if (day.getMonth() == today.getMonth()) classDays.add(day.format(DateTimeFormatter.BASIC_ISO_DATE));
        }
        // calendarHashMap is a private field of the screen that is filled after loading, so it is
        // read by reflection once it is non-empty.
        AppRun.waitFor(() -> !((Map<?, ?>) ReflectionHelpers.getField(page, "calendarHashMap")).isEmpty());
        assertEquals(classDays, new TreeSet<>(((Map<String, ?>) ReflectionHelpers.getField(page, "calendarHashMap")).keySet()));
        // The header joins the unpadded month and day numbers from getMonthValue and
        // getDayOfMonth.
        assertEquals(today.getMonthValue() + "月" + today.getDayOfMonth() + "日直播课", ((TextView) page.findViewById(R.id.tabLayout)).getText().toString());

        // Today has four classes. Row 1 is a web-room class whose click opens the web view with
        // its room ids and two word-character tokens in the query.
        assertEquals(4, rows(page).getAdapter().getItemCount());
        View english = row(page, 1);
        assertEquals("英语阅读 长难句精讲", text(english, R.id.tv_class_name));
        assertEquals("10:00-11:30", text(english, R.id.tv_start_end));
        english.performClick();
        AppRun.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").matches(
                "https://sim-live\\.example/f/\\?ds_id=300102&tid=5102&token=\\w+&other=1&shool_token=\\w+"));
    }

    @Test
    public void aDayShowsItsOwnClassesWithTheirStateAndAnEndedOneIsNotEntered() throws Exception {
        // With the route swapped, a jump from the ended row would only be recorded as an intent
        // instead of opening the real live room.
        catchLiveRoom();
        CalendarStudyActivity page = open(enter());
        View maths = row(page, 0);
        assertEquals("已结束", text(maths, R.id.tv_btn));
        // Row 0 has ended, so its label reads the ended text and its live indicator is gone; row 1
        // is live and row 3 has not started yet.
        assertEquals(View.GONE, maths.findViewById(R.id.ll_living).getVisibility());
        assertEquals("进入直播", text(row(page, 1), R.id.tv_btn));
        assertEquals(View.VISIBLE, row(page, 1).findViewById(R.id.ll_living).getVisibility());
        assertEquals("未开始", text(row(page, 3), R.id.tv_btn));
        maths.performClick();
        // peekNextStartedActivity does not consume anything, and null here shows the ended class
        // started nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The day after today has no classes, so the empty view shows and the adapter is empty;
        // the day after that has a single class.
        page.onCalendarSelect(day(LocalDate.now().plusDays(1)), true);
        AppRun.waitFor(() -> page.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(page).getAdapter().getItemCount());
        page.onCalendarSelect(day(LocalDate.now().plusDays(2)), true);
        AppRun.waitFor(() -> rows(page).getAdapter().getItemCount() == 1);
        assertEquals("生物 细胞的结构", text(row(page, 0), R.id.tv_class_name));
        assertEquals(View.GONE, page.findViewById(R.id.fl_empty).getVisibility());
    }

    @Test
    public void theMonthsEndThreeEitherSideOfToday() throws Exception {
        CalendarStudyActivity page = open(enter());
        LocalDate today = LocalDate.now();
        TextView month = page.findViewById(R.id.tv_top_tip);
        // Four clicks to the right from the current month stop at three months ahead, so the
        // fourth click changes nothing.
        for (int i = 0; i < 4; i++) page.findViewById(R.id.iv_tip_right).performClick();
        LocalDate last = today.plusMonths(3);
        // The label includes the year, and plusMonths carries it across a year boundary.
        assertEquals(last.getYear() + "年" + last.getMonthValue() + "月", month.getText().toString());
        // Seven clicks to the left from three months ahead would reach four months back, but
        // paging stops at three months back.
        for (int i = 0; i < 7; i++) page.findViewById(R.id.iv_tip_left).performClick();
        LocalDate first = today.minusMonths(3);
        assertEquals(first.getYear() + "年" + first.getMonthValue() + "月", month.getText().toString());
    }

    @Test
    public void classesOpenTheInteractiveClassTheLimitPageAndTheLiveRoom() throws Exception {
        CalendarStudyActivity page = open(enter());
        View physics = row(page, 2);
        physics.performClick();
        AppRun.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The interactive class gets a TCICClassConfig parcel with the class id and the signed-in
        // fans id.
        Intent tcic = shadowOf(page).getNextStartedActivity();
        assertEquals(TCICClassActivity.class.getName(), tcic.getComponent().getClassName());
        TCICClassConfig config = tcic.getParcelableExtra("tcic_init_config");
        assertEquals(20240103L, config.classId);
        assertEquals("fans_10001", config.userId);

        // a one-time class, entered once already
        physics.performClick();
        AppRun.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        // A second entry to the one-time class goes to the limit page, whose text opens with the
        // one-time notice.
        Activity limit = AppRun.follow(page);
        assertTrue(limit instanceof RoomLimitActivity);
        assertTrue(text(limit.getWindow().getDecorView(), R.id.tv_txt).startsWith("此直播间为一次性体验"));

        // catchLiveRoom is not called in this test, so row 3 jumps through the real live room
        // route; the intent is read from the application's record.
        row(page, 3).performClick();
        Intent jump = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        User user = (User) jump.getSerializableExtra("userBean");
        assertEquals("300104", user.roomId);
        assertEquals("fans_10001", user.fansId);
        assertEquals("https://sim.example/?ds_id=300104", user.checkUrl);
        // Camera, image and audio permissions are granted up front, so the chat room's setup finds
        // them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
        // The room is built from the recorded jump intent. destroy runs in finally so the activity
        // is torn down even when an assertion fails.
        ActivityController<ChatroomActivity> live = Robolectric.buildActivity(ChatroomActivity.class, jump).setup();
        try {
            ChatroomActivityTest.assertShowsClass(live.get(), "300104", "实验前请阅读安全须知", "今晚做酸碱中和实验");
        } finally {
            live.destroy();
        }
    }

    @Test
    public void aFullRoomOpensTheLimitPage() throws Exception {
        // Adding another fans id to the entered list of the sixth server class, before the screen
        // loads, marks that class as holding someone else. The test then picks the day two ahead
        // and clicks its only class.
        server.data().getAsJsonArray("classes").get(5).getAsJsonObject().add("entered", new JsonArray());
        server.data().getAsJsonArray("classes").get(5).getAsJsonObject().getAsJsonArray("entered").add("fans_10002");
        CalendarStudyActivity page = open(enter());
        page.onCalendarSelect(day(LocalDate.now().plusDays(2)), true);
        AppRun.waitFor(() -> rows(page).getAdapter().getItemCount() == 1);
        row(page, 0).performClick();
        AppRun.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Activity limit = AppRun.follow(page);
        assertEquals("直播间人数上限，稍等空位", text(limit.getWindow().getDecorView(), R.id.tv_txt));
    }

    /**
     * Builds a calendar day for onCalendarSelect from a LocalDate, with months numbered 1 to 12 as
     * getMonthValue gives them.
     */
    private static Calendar day(LocalDate date) {
        Calendar day = new Calendar();
        day.setYear(date.getYear());
        day.setMonth(date.getMonthValue());
        day.setDay(date.getDayOfMonth());
        return day;
    }
}
