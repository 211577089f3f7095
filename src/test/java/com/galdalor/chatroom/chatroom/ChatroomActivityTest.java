/*
 * Robolectric tests that drive the chat room screen end to end. Each test signs in through the
 * launcher and joins a room by number in the profile tab's dialog. It then builds ChatroomActivity
 * from the intent that join starts and checks what the room shows and what reaches the server's
 * JSON data. teacherSays() puts teacher messages into the room's IM group and drains the main
 * looper, so the room has handled them before the next assertion. The controller field carries the
 * activity from enter() to tidyUp().
 */
package com.galdalor.chatroom.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdalor.chatroom.R;
import com.galdalor.chatroom.chatroom.bean.ChatRoomMessage;
import com.galdalor.chatroom.chatroom.view.ChatRoomMessageFragment;
import com.galdalor.chatroom.chatroom.view.ImageMsgDialog;
import com.galdalor.common.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selleria.ance.attendance.AttendanceSocketManager;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.profile.SignedIn;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.live2.V2TXLivePlayer;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * server, used throughout, is a static member reached through AppTest. Its data() JSON holds the
 * rooms, classes, comments and answers that the tests read and change.
 */
public class ChatroomActivityTest extends AppTest {

    ActivityController<ChatroomActivity> controller;

    @After
    public void tidyUp() {
        // Tests that destroy the activity themselves clear the field, so it is not destroyed
        // twice.
        if (controller != null) controller.destroy();
    }

    private static JsonObject room(String dsId) {
        // Returns the room object itself under chatroom.rooms, not a copy. Tests can add a sign or
        // drop entries before entering, then read the comments added later.
        return server.data().getAsJsonObject("chatroom").getAsJsonObject("rooms").getAsJsonObject(dsId);
    }

    /** Logs in from the launcher, types the room's number in the profile tab's join dialog and returns the screen it starts. */
    private static Intent join(String dsId) throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        // Granted before the room opens, so its camera, picture and microphone features find the
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
        SignedIn.tap(main, com.selrivia.coral.R.id.ll_chatroom);
        // The join dialog is the latest dialog the tap opened, and the room number goes into its
        // edit field.
        Dialog join = ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(com.selrivia.coral.R.id.popup_card_edit)).setText(dsId);
        join.findViewById(com.selrivia.coral.R.id.popup_card_positive_btn).performClick();
        // Polls until the join has started an activity. Peeking leaves it queued, and the next
        // line takes it off the queue.
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Enters the room by its number. */
    private ChatroomActivity enter(String dsId) throws Exception {
        controller = Robolectric.buildActivity(ChatroomActivity.class, join(dsId)).setup();
        ChatroomActivity room = controller.get();
        // A tab adapter and a non-empty person count mark the room's first loads as done. Tests
        // that assert right after entering rely on this.
        AppRun.waitFor(() -> pager(room).getAdapter() != null
                && ((TextView) room.findViewById(R.id.tv_person_num)).getText().length() > 0);
        return room;
    }

    private static ViewPager pager(Activity room) {
        return room.findViewById(R.id.chat_room_viewpager);
    }

    private static RecyclerView messages(Activity room) {
        return room.findViewById(R.id.rv_message);
    }

    private static V2TXLivePlayer player(ChatroomActivity room) {
        return ReflectionHelpers.getField(room, "mLivePlayer");
    }

    /** The teacher's side: a text the IM server puts into the room's group. */
    private static void teacherSays(String dsId, String json) {
        // The group id is group_ plus the room number. Idling the main looper afterwards lets the
        // room's handler run before the caller asserts.
        V2TIMManager.getInstance().sendGroupTextFrom("teacher_1", "group_" + dsId, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The contents the list shows. */
    private static List<String> texts(RecyclerView list) {
        // Unchecked cast: the list's adapter must be a BaseQuickAdapter over ChatRoomMessage, or
        // this throws.
        List<ChatRoomMessage> data = ((BaseQuickAdapter<ChatRoomMessage, ?>) list.getAdapter()).getData();
        return data.stream().map(m -> m.content).collect(Collectors.toList());
    }

    @Test
    public void theNumberOfALiveClassThatIsNotInteractiveEntersItsLiveRoom() throws Exception {
        ChatroomActivity room = enter("300101");
        // The joined number reaches the room in the intent's userBean extra.
        assertEquals("300101", ((User) room.getIntent().getSerializableExtra("userBean")).roomId);
        // Entering leaves the first class without an entered flag.
        assertFalse(server.data().getAsJsonArray("classes").get(0).getAsJsonObject().has("entered"));
        assertShowsClass(room, "300101", "请预习课本第三章", "同学们早上好");
    }

    /** The room plays the class's stream and shows its chat and handout tabs, its notice and its comment. */
    public static void assertShowsClass(ChatroomActivity room, String dsId, String notice, String comment) throws Exception {
        // Waits until the pager and a non-empty notice are present before reading them.
        AppRun.waitFor(() -> pager(room).getAdapter() != null && room.findViewById(R.id.tv_notice) != null
                && ((TextView) room.findViewById(R.id.tv_notice)).getText().length() > 0);
        TextView shown = room.findViewById(R.id.tv_notice);
        // The played URL is the room number's pull address with an .flv ending, and the player
        // reports playing as the int 1.
        assertEquals("http://pull.example/live/" + dsId + ".flv", room.mPlayURL);
        assertEquals(1, player(room).isPlaying());
        // A class room like this has two tabs; room 8801 below has three.
        assertEquals(2, pager(room).getAdapter().getCount());
        assertEquals("公告: " + notice, shown.getText().toString());
        AppRun.waitFor(() -> texts(messages(room)).contains(comment));
    }

    @Test
    public void enteringTheRoomPlaysTheStreamBuildsTheTabsAndFollowsTheStartAndEndMessages() throws Exception {
        ChatroomActivity room = enter("8801");

        assertEquals("http://pull.example/live/8801.flv", room.mPlayURL);
        assertEquals(1, player(room).isPlaying());
        // Room 8801 has one stream, so the second player stays hidden.
        assertEquals(View.GONE, room.findViewById(R.id.player_layout_two).getVisibility());
        assertEquals(3, pager(room).getAdapter().getCount());
        AppRun.waitFor(() -> texts(messages(room)).contains("同学们好"));
        assertEquals("1", ((TextView) room.findViewById(R.id.tv_person_num)).getText().toString());
        List<Fragment> tabs = room.getSupportFragmentManager().getFragments();
        // The web tab loads the room's course page, and the fixed tab loads the handout HTML
        // through loadDataWithBaseURL.
        WebView page = (WebView) tabs.stream().filter(f -> f instanceof ChatRoomWebFragment).findFirst().get().getView();
        assertEquals("https://web.example/course/8801", shadowOf(page).getLastLoadedUrl());
        WebView content = (WebView) tabs.stream().filter(f -> f instanceof ChatRoomFixedFragment).findFirst().get().getView();
        assertEquals("<p>本节讲义</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);

        // ds_end drops the player and shows the play icon.
        teacherSays("8801", "{\"module\":\"ds_end\"}");
        assertNull(player(room));
        assertEquals(View.VISIBLE, room.findViewById(R.id.ic_play).getVisibility());
        // ds_start's pull_url ends in .m3u8. After two seconds of clock the room plays the same
        // path with .flv instead.
        teacherSays("8801", "{\"module\":\"ds_start\",\"pull_url\":\"http://pull.example/live/8801_new.m3u8\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppRun.waitFor(() -> player(room) != null && player(room).isPlaying() == 1);
        assertEquals("http://pull.example/live/8801_new.flv", room.mPlayURL);
    }

    @Test
    public void aSecondStreamRoomDecodesItsSecondUrlAndAMutedRoomSendsNothing() throws Exception {
        ChatroomActivity room = enter("8802");

        // Room 8802 carries a second stream, whose URL the room turns into a teacher .flv address.
        // The second player and its switch button show.
        assertEquals("http://pull.example/live/8802_teacher.flv", room.mPlayURLTwo);
        assertEquals(View.VISIBLE, room.findViewById(R.id.player_layout_two).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_switch_small).getVisibility());
        EditText input = room.findViewById(R.id.editTextMessage);
        // The input hint marks the room as muted, and a send only raises a toast.
        assertEquals("禁言中...", input.getHint().toString());
        input.setText("老师好");
        room.findViewById(R.id.buttonSendMessage).performClick();
        AppRun.waitFor(() -> "全员禁言中".equals(ShadowToast.getTextOfLatestToast()));
        // A short real pause before checking the server, so any comment that was sent would have
        // arrived.
        Thread.sleep(300);
        assertEquals(0, room("8802").getAsJsonArray("comments").size());

        // comment_on_off with status 1 lifts the mute: a toast appears and the normal hint
        // returns.
        teacherSays("8802", "{\"module\":\"comment_on_off\",\"status\":\"1\"}");
        assertEquals("关闭全员禁言", ShadowToast.getTextOfLatestToast());
        assertEquals("说点什么...", input.getHint().toString());
    }

    @Test
    public void switchingTheLineReplaysOverWebrtcOrJoinsTheRtcChannel() throws Exception {
        ChatroomActivity room = enter("8801");
        room.findViewById(R.id.tv_select_link).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv2).performClick();
        assertEquals("webrtc://pull.example/live/8801.flv", room.mPlayURL);
        assertEquals(1, player(room).isPlaying());

        room.findViewById(R.id.tv_select_link).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv3).performClick();
        assertNull(player(room));
        Object engine = ReflectionHelpers.getField(room, "tRtcTzSdkEngine");
        assertNotNull(ReflectionHelpers.getField(engine, "mTRTCCloud"));
        assertEquals(3, (int) ReflectionHelpers.getField(room, "pullType"));
    }

    @Test
    public void theMicLinkStartsWhenTheTeacherInvitesAndEndsOnHangUp() throws Exception {
        ChatroomActivity room = enter("8801");
        TextView tip = room.findViewById(R.id.tv_link_tip);
        room.findViewById(R.id.tv_select_link).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv3).performClick();

        // agreeLink's content 10001 is the signed-in user's id, the same id the socket test below
        // checks. Accepting the dialog starts the link.
        teacherSays("8801", "{\"module\":\"agreeLink\",\"content\":\"10001\"}");
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "连麦中".equals(tip.getText().toString()));
        assertTrue(room.mStartLink);

        // Tapping iv_img ends the link, restores the tip text, and goes back to the webrtc line.
        room.findViewById(R.id.iv_img).performClick();
        assertFalse(room.mStartLink);
        assertEquals("连麦互动", tip.getText().toString());
        assertTrue(room.mPlayURL.startsWith("webrtc://"));
    }

    @Test
    public void fullScreenShowsTheDanmakuAndTheSmallWindowSwapsDragsAndCloses() throws Exception {
        ChatroomActivity room = enter("8801");
        int comments = room("8801").getAsJsonArray("comments").size();
        // Robolectric does not rotate on a requested orientation, so the test switches the
        // qualifiers to landscape and delivers the configuration change itself.
        room.findViewById(R.id.iv_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(View.VISIBLE, room.findViewById(R.id.ll_danmu).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.ll_tab).getVisibility());
        // In landscape the danmaku bar replaces the tabs. A message sent from its dialog reaches
        // the server and shows in the landscape list.
        room.findViewById(R.id.tv_click_send).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_danmu)).setText("看得见");
        input.findViewById(R.id.tv_danmu_send).performClick();
        AppRun.waitFor(() -> room("8801").getAsJsonArray("comments").size() == comments + 1);
        AppRun.waitFor(() -> texts(room.findViewById(R.id.rv_message_land)).contains("看得见"));
        // Back in full screen returns to portrait, which is again delivered by hand.
        room.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(View.VISIBLE, room.findViewById(R.id.ll_tab).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View video = room.findViewById(R.id.trtc_video_view);
        View card = room.findViewById(R.id.card_view);
        // The switch moves the video view into the small card's content.
        room.findViewById(R.id.iv_switch_small).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(R.id.rl_small_content, ((View) video.getParent()).getId());
        int left = ((android.widget.RelativeLayout.LayoutParams) card.getLayoutParams()).leftMargin;
        shadowOf(Looper.getMainLooper()).idle();
        // A drag from x 300 to x 100 must move the card's left margin 300 − 100 = 200 px to the
        // left.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, 10, 0));
        assertEquals(left - 200, ((android.widget.RelativeLayout.LayoutParams) card.getLayoutParams()).leftMargin);
        // iv_switch_two moves the video into the second big container. A second tap swaps it back,
        // and closing the card returns the video to the main container.
        room.findViewById(R.id.iv_switch_two).performClick();
        assertEquals(R.id.rl_big_content_two, ((View) video.getParent()).getId());
        room.findViewById(R.id.iv_switch_two).performClick();
        room.findViewById(R.id.iv_close_small).performClick();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(R.id.rl_big_content, ((View) video.getParent()).getId());
    }

    @Test
    public void theSmallWindowStillDragsWhenTheControlsAreHiddenRightAfterEntering() throws Exception {
        ChatroomActivity room = enter("8801");
        // Tapping the click layout right after entering hides the controls. The drag below must
        // still move the card 200 px.
        room.findViewById(R.id.only_click_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View card = room.findViewById(R.id.card_view);
        room.findViewById(R.id.iv_switch_small).performClick();
        int left = ((android.widget.RelativeLayout.LayoutParams) card.getLayoutParams()).leftMargin;
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, 10, 0));
        assertEquals(left - 200, ((android.widget.RelativeLayout.LayoutParams) card.getLayoutParams()).leftMargin);
    }

    @Test
    public void leavingTheRoomBeforeItsChatGroupIsJoinedClosesItQuietly() throws Exception {
        controller = Robolectric.buildActivity(ChatroomActivity.class, join("8801")).setup();
        ChatroomActivity room = controller.get();
        // one main-thread task at a time, until the chat tab has asked IM to join and the answer is still queued
        long end = System.currentTimeMillis() + 10_000;
        while (room.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ChatRoomMessageFragment && f.getView() != null)) {
            // On an empty queue, sleep so other threads can post the next task. Otherwise run
            // exactly one task, so the join's reply is not handled yet.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // Fails after ten seconds of wall time.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // Destroying while the join reply is still queued, then draining the queue, must end in a
        // destroyed activity and not an exception. The field is cleared so tidyUp() skips it.
        controller.destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(room.isDestroyed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOrganisationAllowsInAppShotsSavedToTheAlbum() throws Exception {
        // Native graphics mode gives real bitmaps, so the shots hold pixel data to save.
        ChatroomActivity room = enter("8801");
        // The window is flagged secure against system screenshots, yet the in-app shot button is
        // shown.
        assertTrue((room.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_shot).getVisibility());
        File dir = new File(room.getFilesDir(), "shot_img");
        room.findViewById(R.id.iv_shot).performClick();
        // tv3 saves one shot and shows a toast, and tv2 saves another after 10 ms of clock.
        // shot_img must then hold two files.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv3).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        room.findViewById(R.id.iv_shot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dir.list().length);
    }

    @Test
    public void signingInFromTheOpenSignAndTheCountdownOfAPushedOne() throws Exception {
        // A sign with an effective value of 30 and an empty signed list is put into the room
        // before entering, so the room finds an open sign on entry.
        JsonObject sign = new JsonObject();
        sign.addProperty("id", "sign1");
        sign.addProperty("title", "第三章 课堂签到");
        sign.addProperty("sign_reminder", "立即签到");
        sign.addProperty("effective", "30");
        sign.add("signed", new JsonArray());
        room("8801").add("sign", sign);
        ChatroomActivity room = enter("8801");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_sign) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("第三章 课堂签到", ((TextView) dialog.findViewById(R.id.tv_sign_name)).getText().toString());
        // Signing closes the dialog, opens the success dialog, and adds the user's fans id to
        // signed.
        dialog.findViewById(R.id.button_sign).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_sign_ok) != null);
        assertFalse(dialog.isShowing());
        assertEquals("fans_10001", sign.getAsJsonArray("signed").get(0).getAsString());

        // A pushed sign with effective 1 shows a dialog that closes by itself once its countdown
        // runs out.
        teacherSays("8801", "{\"module\":\"ds_sign\",\"status\":\"1\",\"id\":\"sign2\",\"title\":\"补签\",\"sign_reminder\":\"签到\",\"effective\":\"1\"}");
        Dialog pushed = ShadowDialog.getLatestDialog();
        assertTrue(pushed.isShowing());
        AppRun.waitFor(() -> !pushed.isShowing());
        // effective -1 opens no new dialog, so the latest dialog is still the old one.
        teacherSays("8801", "{\"module\":\"ds_sign\",\"status\":\"1\",\"id\":\"sign3\",\"effective\":\"-1\"}");
        assertTrue(pushed == ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPublishedQuestionIsAnsweredAndTheEndClosesTheNext() throws Exception {
        ChatroomActivity room = enter("8801");
        // The publish message names the question by lqid and qpid only. The card shows a title the
        // message does not carry.
        teacherSays("8801", "{\"module\":\"live_question_publish\",\"lqid\":\"lq1\",\"qpid\":\"qp1\"}");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.live_answer_card) != null);
        Dialog quiz = ShadowDialog.getLatestDialog();
        assertEquals("1 + 1 = ?", ((TextView) quiz.findViewById(R.id.live_answer_title)).getText().toString());
        ((android.view.ViewGroup) quiz.findViewById(R.id.live_answer_options)).getChildAt(1).performClick();
        // Option index 1 is chosen. The server stores it as answer B with status 1, and the card
        // reports it correct.
        quiz.findViewById(R.id.live_answer_submit).performClick();
        assertEquals("恭喜你，回答正确", ((TextView) quiz.findViewById(R.id.live_answer_result_text)).getText().toString());
        AppRun.waitFor(() -> server.data().getAsJsonObject("chatroom").has("answers"));
        JsonObject answer = server.data().getAsJsonObject("chatroom").getAsJsonArray("answers").get(0).getAsJsonObject();
        assertEquals("B", answer.get("answer").getAsString());
        assertEquals("1", answer.get("status").getAsString());

        teacherSays("8801", "{\"module\":\"live_question_publish\",\"lqid\":\"lq2\",\"qpid\":\"qp2\"}");
        // A new question opens a new dialog, and live_question_end then closes it.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != quiz);
        Dialog next = ShadowDialog.getLatestDialog();
        teacherSays("8801", "{\"module\":\"live_question_end\"}");
        assertFalse(next.isShowing());
    }

    @Test
    public void theChatShowsHistorySendsTextGiftsAndPicturesAndHandlesEachMessageType() throws Exception {
        ChatroomActivity room = enter("8801");
        JsonArray comments = room("8801").getAsJsonArray("comments");
        int before = comments.size();
        TextView notice = room.findViewById(R.id.tv_notice);
        // The notice is shown from the room's data on entry.
        assertEquals("公告: 请同学们准备好笔记本", notice.getText().toString());
        EditText input = room.findViewById(R.id.editTextMessage);
        input.setText("老师好");
        room.findViewById(R.id.buttonSendMessage).performClick();
        AppRun.waitFor(() -> texts(messages(room)).contains("老师好"));
        room.findViewById(R.id.emoji_button).performClick();
        // The gift button sends a comment whose content is HTML starting with a span.
        AppRun.waitFor(() -> texts(messages(room)).stream().anyMatch(t -> t.startsWith("<span>送给老师的鲜花")));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A 4×4 PNG written to the public Pictures folder gives the picker's grid one image.
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "board.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        room.findViewById(R.id.buttonMoreFuntionInText).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        send.findViewById(R.id.cv_img).performClick();
        // The picker is started for a result. The test builds it from that intent, taps the second
        // child of the grid's first container, and hands the result back to the room.
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        Activity grid = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
        android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0);
        ((android.view.ViewGroup) scroll.getChildAt(0)).getChildAt(1).performClick();
        shadowOf(room).receiveResult(pick, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        // Waits until the dialog's url is set before sending the picture with a caption.
        AppRun.waitFor(() -> ((ImageMsgDialog) send).url != null);
        ((EditText) send.findViewById(R.id.et_send_text)).setText("板书");
        send.findViewById(R.id.tvAllow).performClick();
        // Text, gift and picture make three new comments. The picture's pic_url path holds the
        // user's fans id and the file name.
        AppRun.waitFor(() -> comments.size() == before + 3);
        String picUrl = comments.get(before + 2).getAsJsonObject().get("pic_url").getAsString();
        assertTrue(picUrl, picUrl.contains("/im/6/fans_10001/board.png"));

        // t1, then t2 sent twice, then a reply to user 10002: the list must hold t2 once and must
        // not show the reply.
        teacherSays("8801", "{\"module\":\"text_comment\",\"_id\":\"t1\",\"fans_id\":\"20001\",\"nick\":\"张老师\",\"content\":\"第一题\",\"ds_id\":\"8801\"}");
        teacherSays("8801", "{\"module\":\"text_comment\",\"_id\":\"t2\",\"fans_id\":\"20001\",\"nick\":\"张老师\",\"content\":\"第二题\",\"ds_id\":\"8801\"}");
        teacherSays("8801", "{\"module\":\"text_comment\",\"_id\":\"t2\",\"fans_id\":\"20001\",\"nick\":\"张老师\",\"content\":\"第二题\",\"ds_id\":\"8801\"}");
        teacherSays("8801", "{\"module\":\"teacher_reply_comment\",\"_id\":\"t3\",\"to_fans_id\":\"10002\",\"fans_id\":\"20001\",\"content\":\"给别人的\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> shown = texts(messages(room));
        assertEquals(1, shown.stream().filter("第二题"::equals).count());
        assertFalse(shown.contains("给别人的"));
        // delete_comment takes an array of ids and removes both.
        teacherSays("8801", "{\"module\":\"delete_comment\",\"_id\":[\"t1\",\"t2\"]}");
        shown = texts(messages(room));
        assertFalse(shown.contains("第一题") || shown.contains("第二题"));

        // Status no turns features off: the notice hides, the gift button sends nothing (the
        // comment count stays), and the more button hides.
        teacherSays("8801", "{\"module\":\"notice\",\"status\":\"no\"}");
        assertEquals(View.GONE, notice.getVisibility());
        teacherSays("8801", "{\"module\":\"GIFT_CHANGE_STATUS\",\"status\":\"no\"}");
        room.findViewById(R.id.emoji_button).performClick();
        Thread.sleep(300);
        assertEquals(before + 3, comments.size());
        teacherSays("8801", "{\"module\":\"pic_comment\",\"status\":\"no\"}");
        assertEquals(View.GONE, room.findViewById(R.id.buttonMoreFuntionInText).getVisibility());
        // Kicking out another user leaves the room open. A blacklist that includes 10001 finishes
        // it.
        teacherSays("8801", "{\"module\":\"PERSON_KICK_OUT\",\"fans_id\":\"10002\"}");
        assertFalse(room.isFinishing());
        teacherSays("8801", "{\"module\":\"PERSON_IN_BLACK\",\"fans_id_list\":[\"10001\"]}");
        assertTrue(room.isFinishing());
    }

    @Test
    public void watchingSendsTheHeartbeatAndKeepsTheAttendanceSocketWithMarqueeAndWatermark() throws Exception {
        // Removing both entries lets their return prove that this visit sent them.
        room("8801").remove("come_ins");
        room("8801").remove("hearts");
        ChatroomActivity room = enter("8801");
        AppRun.waitFor(() -> room("8801").has("come_ins"));
        // the heart is due 30 s after the room's start, which comes after come_in's answer
        AppRun.waitFor(() -> {
            // Each poll advances the clock one second, so the heart sent 30 s after the start
            // comes due while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return room("8801").has("hearts");
        });
        // The attendance socket connects as user 10001.
        AppRun.waitFor(() -> AttendanceSocketManager.getInstance().isConnected());
        assertEquals("10001", server.data().getAsJsonObject("chatroom").get("socket_user").getAsString());
        TextView marquee = room.findViewById(R.id.marquee_tip);
        AppRun.waitFor(() -> "本课程版权归珊瑚课堂所有".equals(marquee.getText().toString()));
        // The marquee text and the dynamic watermark show while watching.
        AppRun.waitFor(() -> room.findViewById(R.id.superplayer_dynamic_watermark).getVisibility() == View.VISIBLE);

        // Destroying the room disconnects the socket, and the field is cleared so tidyUp() skips
        // it.
        controller.destroy();
        controller = null;
        assertFalse(AttendanceSocketManager.getInstance().isConnected());
    }
}
