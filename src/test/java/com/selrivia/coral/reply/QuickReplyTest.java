/*
 * Tests the quick-reply phrase screens against the stub server's stored phrase array under
 * fans_10001. They cover adding a phrase, editing it from the list, reordering rows by dragging,
 * and deleting a row. Forms open by ARouter route and are picked up with AppRun.follow. Each form
 * is confirmed through done, which clicks the title bar's right group and expects result code 200.
 * saved and savedIds read the server's array directly, so assertions check what the app stored,
 * not what it displays.
 */
package com.selrivia.coral.reply;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.component.TitleBarLayout;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class QuickReplyTest extends AppTest {

    private static JsonArray saved() {
        return server.data().getAsJsonObject("replies").getAsJsonArray("fans_10001");
    }

    private static List<String> savedIds() {
        List<String> ids = new ArrayList<>();
        // Ids come in the array's stored order, which is how the drag test sees the new order.
        saved().forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    private static Activity open(Activity from, String route) {
        ARouter.getInstance().build(route).navigation(from);
        // ARouter starts the activity from the given one, and follow returns that new activity.
        return AppRun.follow(from);
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // Rows appear only after the list has loaded, so the row is awaited before it is used.
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void done(Activity form) throws Exception {
        ((TitleBarLayout) form.findViewById(R.id.title_bar)).getRightGroup().performClick();
        // The form finishes only after it has saved, so the server array can be read right after.
        AppRun.waitFor(form::isFinishing);
        assertEquals(200, shadowOf(form).getResultCode());
    }

    @Test
    public void aPhraseIsAddedThenEditedFromTheList() throws Exception {
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        Activity add = open(main, "/add/reply");
        ((EditText) add.findViewById(R.id.tv_text_tag)).setText("作业");
        ((EditText) add.findViewById(R.id.tv_text_content)).setText("作业已提交");
        // The counter shows the content's length against its limit: 作业已提交 is 5 characters, so it
        // reads 5/300.
        assertEquals("5/300", ((TextView) add.findViewById(R.id.tv_count_set)).getText().toString());
        done(add);
        // The new phrase is appended after the three phrases already stored, at index 3.
        JsonObject added = saved().get(3).getAsJsonObject();
        assertEquals("作业", added.get("label").getAsString());
        assertEquals("作业已提交", added.get("content").getAsString());

        Activity quick = open(main, "/quick/reply");
        RecyclerView list = quick.findViewById(R.id.rv_reply);
        // The change control on row 3 opens the edit form for the phrase just added.
        row(list, 3).findViewById(R.id.ll_change).performClick();
        Activity edit = AppRun.follow(quick);
        EditText content = edit.findViewById(R.id.tv_text_content);
        // The edit form comes filled with the stored content.
        assertEquals("作业已提交", content.getText().toString());
        content.setText("作业已提交，请查收");
        done(edit);
        // The array still holds 4 entries and index 3 keeps the same id, so the phrase was edited
        // in place, not added again.
        assertEquals(4, saved().size());
        assertEquals(added.get("id"), saved().get(3).getAsJsonObject().get("id"));
        assertEquals("作业已提交，请查收", saved().get(3).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void aDraggedRowKeepsItsPlaceAndARowIsDeleted() throws Exception {
        Activity quick = open(AppRun.logInToMain("13800000001", "Study2024"), "/quick/reply");
        RecyclerView list = quick.findViewById(R.id.rv_reply);
        View first = row(list, 0);
        // The gesture is measured in row heights, so it works whatever size the row is laid out
        // at.
        int height = first.getHeight();
        long down = SystemClock.uptimeMillis();
        float x = first.getWidth() / 2f, y = first.getTop() + height / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time with the finger held down passes the long-press delay, which
        // starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 4; step++) {
            // Four moves of 0.4 row height each carry the finger 1.6 rows down, past the middle of
            // the second row.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + height * 0.4f * step, 0));
        }
        // Lifting at 1.6 row heights ends the drag with the first row in second place.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + height * 1.6f, 0));
        // The new order is saved to the server, with r2 now before r1.
        AppRun.waitFor(() -> savedIds().equals(List.of("r2", "r1", "r3")));

        // Waits until the list's first on-screen child has redrawn with that content before
        // deleting through it.
        AppRun.waitFor(() -> "收到，谢谢老师。".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString()));
        // The remove control on row 0 deletes r2, leaving r1 and r3 in the stored array.
        row(list, 0).findViewById(R.id.ll_remove).performClick();
        AppRun.waitFor(() -> savedIds().equals(List.of("r1", "r3")));
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }
}
