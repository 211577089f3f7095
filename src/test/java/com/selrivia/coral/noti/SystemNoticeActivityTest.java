/*
 * Checks the class-begin notice list. Three notices are delivered through the simulated IM message
 * manager before sign-in, the notice screen is opened by its ARouter path, and each row must lead
 * to its kind of room. With these notices, type 4 opens the web view, type 1 with play style 1
 * jumps to the live room, and play style 4 with an interact id opens the interactive class. The
 * live room route is swapped for a bare activity so that jump is only recorded, and tidyUp
 * restores it.
 */
package com.selrivia.coral.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.pages.TCICClassActivity;

import org.junit.After;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class SystemNoticeActivityTest extends AppTest {

    @After
    public void tidyUp() {
        // Restores the live room route that the test swapped through catchLiveRoom.
        CalendarStudyActivityTest.releaseLiveRoom();
    }

    /** The backend's class-begin notice, sent from its notice account through IM. */
    private static void notice(String msg, String type, String playStyle, String dsId, String roomId, String interactId) {
        // Every field is a string inside the message's body object. Notices whose room needs no
        // interact id send it empty.
        JsonObject body = new JsonObject();
        body.addProperty("msg", msg);
        body.addProperty("type", type);
        body.addProperty("play_style", playStyle);
        body.addProperty("ds_id", dsId);
        body.addProperty("room_id", roomId);
        body.addProperty("interact_id", interactId);
        JsonObject message = new JsonObject();
        message.add("body", body);
        // The first argument matches the chatId the notice screen is opened with below, which ties
        // these messages to the list that screen shows.
        V2TIMManager.getMessageManager().deliverCustomMessage("class_notice", "fans_10001",
                message.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        // It only waits for the holder to be bound and does no scrolling, so it suits positions
        // that are already laid out.
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void noticesListOldestFirstAndEachOpensItsRoom() throws Exception {
        notice("英语阅读 长难句精讲 开始上课了", "4", "1", "300102", "5102", "");
        notice("化学 实验探究 开始上课了", "1", "1", "300104", "5104", "");
        notice("物理 互动小班课 开始上课了", "1", "4", "300103", "5103", "20240103");
        CalendarStudyActivityTest.catchLiveRoom();
        Activity main = CalendarStudyActivityTest.enter();
        // The screen reads a Bundle under NoticeParam, and its chatId chooses which conversation's
        // notices are listed.
        Bundle param = new Bundle();
        param.putString("chatId", "class_notice");
        ARouter.getInstance().build("/class/notice").withBundle("NoticeParam", param).navigation(main);
        Activity notices = AppRun.follow(main);
        RecyclerView list = notices.findViewById(R.id.rv_notice_list);
        AppRun.waitFor(() -> list.getAdapter() != null);
        // Rows keep the order the notices were sent in: the first notice is at position 0 and the
        // third at position 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("英语阅读 长难句精讲 开始上课了", text(list, 0, R.id.tv_class_name));
        assertEquals("物理 互动小班课 开始上课了", text(list, 2, R.id.tv_class_name));
        // The time column holds two digits, a colon and two digits.
        assertTrue(text(list, 0, R.id.tv_notice_time).matches("\\d\\d:\\d\\d"));

        row(list, 0).performClick();
        AppRun.waitFor(() -> shadowOf(notices).peekNextStartedActivity() != null);
        Intent web = shadowOf(notices).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith("https://sim-live.example/f/?ds_id=300102&tid=5102&token="));

        // The live room jump goes through the swapped route, so liveRoomUser reads and consumes
        // the recorded intent and returns its user.
        row(list, 1).performClick();
        assertEquals("300104", CalendarStudyActivityTest.liveRoomUser().roomId);

        row(list, 2).performClick();
        AppRun.waitFor(() -> shadowOf(notices).peekNextStartedActivity() != null);
        Intent tcic = shadowOf(notices).getNextStartedActivity();
        assertEquals(TCICClassActivity.class.getName(), tcic.getComponent().getClassName());
        assertEquals(20240103L, ((TCICClassConfig) tcic.getParcelableExtra("tcic_init_config")).classId);
    }
}
