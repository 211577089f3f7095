/*
 * Adds a third notice to the stub server's notices, then logs in and follows the
 * SystemNoticeDialog queue. The first notice closes on submit. The added one keeps its submit
 * button disabled with a countdown for about five seconds. The app then saves its domain configs.
 * After a process restart, only the added notice comes back. The notice is removed again in
 * finally, so the shared server data is left as the test found it.
 */
package com.selrivia.coral.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.splash.SystemNoticeDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeDialogUtilsTest extends AppTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog nextNotice(Dialog after) throws InterruptedException {
        // A new notice counts only when it is the latest dialog, differs from the one passed in
        // and is showing. Passing null accepts the first notice.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SystemNoticeDialog && ShadowDialog.getLatestDialog() != after
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void noticesShowInTurnTheLockedOneWaitsFiveSecondsAndATypeOneNoticeShowsOnce() throws Exception {
        JsonObject locked = new JsonObject();
        locked.addProperty("id", "2");
        locked.addProperty("title", "系统维护通知");
        locked.addProperty("content", "今晚22点至23点系统维护。");
        locked.addProperty("flag", "2");
        locked.addProperty("type", "2");
        locked.addProperty("create_time", "2024-01-02 09:00:00");
        JsonArray notices = server.data().getAsJsonArray("notices");
        // The added notice has id 2, flag 2 and type 2, and is shown second, after the one already
        // on the server.
        notices.add(locked);
        try {
            AppRun.logInToMain("13800000001", "Study2024");
            Dialog first = nextNotice(null);
            assertEquals("温馨提示", text(first, R.id.tv_title));
            assertEquals("课程安排调整", text(first, R.id.tv_sub_title));
            first.findViewById(R.id.tv_submit).performClick();

            Dialog second = nextNotice(first);
            assertEquals("公告", text(second, R.id.tv_title));
            TextView submit = second.findViewById(R.id.tv_submit);
            assertFalse(submit.isEnabled());
            // The button starts disabled, and its label carries a 5S countdown.
            assertEquals("我已知晓（5S）", submit.getText().toString());
            long shown = System.currentTimeMillis();
            AppRun.waitFor(submit::isEnabled);
            // The wall clock must show at least 4000 ms, a looser bound than the five seconds on
            // the label.
            assertTrue(System.currentTimeMillis() - shown >= 4000);
            // Once enabled, the label drops the countdown.
            assertEquals("我已知晓", submit.getText().toString());
            submit.performClick();
            // with the queue done, the domain configs that room jumps read are saved
            AppRun.waitFor(() -> "https://sim-live.example".equals(SPUtils.getInstance().getString("fakeDomainConfig"))
                    && SPUtils.getInstance().getString("domainConfig").contains("\"fakeLiveHost\":\"https://sim.example\""));

            AppRun.endProcess();
            // After the process ends, the app is launched and followed again as a fresh start.
            AppRun.follow(AppRun.launch());
            // Passing the old dialog as the one to skip works because any notice in the new
            // process is a different object.
            Dialog again = nextNotice(second);
            // the type-1 notice, shown once, is skipped on the next start
            assertEquals("系统维护通知", text(again, R.id.tv_sub_title));
        } finally {
            notices.remove(locked);
        }
    }
}
