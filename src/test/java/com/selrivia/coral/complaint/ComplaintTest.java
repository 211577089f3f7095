/*
 * Robolectric tests that drive the complaint screens from login onward. A shared helper logs in,
 * reaches the main screen and routes to the form or the history. Fixture pictures are written into
 * the shared Pictures folder and chosen through the picker. The tests check the form's image strip
 * and counter, its validation toasts, the record stored in the test server's JSON, the uploaded
 * evidence, the history row's cancel flow and the progress timeline. Asynchronous work is awaited
 * with AppRun.waitFor rather than asserted at once.
 */
package com.selrivia.coral.complaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.LocalHosts;

public class ComplaintTest extends AppTest {

    /** Logs in from the launcher and opens the route the app uses for the given screen. */
    private static Activity open(String route) throws Exception {
        Activity login = AppRun.launchAndAgree();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password_edit)).setText("Study2024");
        // The agreement box iv_check is ticked before next_step_btn is tapped, the order every
        // login in these tests keeps.
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        // Login starts the next screen asynchronously, so the helper waits until an intent is
        // queued before AppRun.follow launches it.
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = AppRun.follow(login);
        // The route is built from the main activity, so follow(main) picks up the screen it
        // starts.
        ARouter.getInstance().build(route).navigation(main);
        return AppRun.follow(main);
    }

    /** Leaves just these files in the shared Pictures folder, each holding its own name. */
    private static void pictures(String... names) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs covers a storage where Pictures does not exist yet; the delete loop then clears
        // earlier tests' files so that only the named ones remain.
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        // Each file's bytes are its own name, so a later download can be compared with the name at
        // the end of its URL.
        for (String name : names) Files.write(new File(dir, name).toPath(), name.getBytes());
    }

    /** Opens the picker from the form, ticks the named pictures and hands the choice back. */
    private static void pick(Activity form, String... names) {
        // The media permission is granted before the tap, so the picker is reached with it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        form.findViewById(R.id.iv_select_img).performClick();
        // The form starts the picker for a result. Its intent is taken from the shadow and
        // launched by hand, and the grid's result is then fed back with receiveResult on that same
        // intent.
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity grid = AppRun.start(intent);
        // Each picture cell is matched by a content description equal to the file name; the text
        // button 完成 then returns the selection.
        for (String name : names) find(grid, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        find(grid, "完成", View.FIND_VIEWS_WITH_TEXT).performClick();
        shadowOf(form).receiveResult(intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
    }

    private static View find(Activity activity, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, flags);
        // Only the first match is used; with no match, get(0) throws and the test fails.
        return found.get(0);
    }

    private static View row(Activity activity, int list, int position) throws Exception {
        RecyclerView rows = activity.findViewById(list);
        // Rows are bound after loading and layout, so the wait covers the time until a holder
        // exists at that position.
        AppRun.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The text of the last toast; the app's toasts show it in their own view. */
    private static String toast() {
        // Returns null before any toast. Otherwise it reads the TextView with the platform id
        // message inside the toast's own view.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private static Activity next() {
        // Launches the intent most recently queued on the application, after a form finishes or a
        // row opens another screen.
        return AppRun.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aComplaintWithTwoImagesIsFiledListedCancelledAndItsProgressShown() throws Exception {
        // Three pictures exist but only two are ticked, so the counter must read 2 of a limit of
        // 9.
        pictures("a.png", "b.jpg", "c.png");
        Activity form = open("/complaint/start");
        pick(form, "a.png", "b.jpg");
        assertEquals("添加图片(2/9)", ((TextView) form.findViewById(R.id.tv_img_count)).getText().toString());
        // The third reason row, position 2, is chosen; the stored record is expected to carry type
        // "3" for it.
        row(form, R.id.rv_report, 2).performClick();
        ((EditText) form.findViewById(R.id.tv_feedback_phone)).setText("13900000009");
        ((EditText) form.findViewById(R.id.et_feedback_text)).setText("直播间里有人辱骂同学。");
        form.findViewById(R.id.tv_feedback_upload).performClick();
        // The form finishes once the complaint is filed, and the store checks below depend on
        // that.
        AppRun.waitFor(form::isFinishing);

        JsonArray list = server.data().getAsJsonArray("appeals");
        // The newest appeal is the last element of the appeals array.
        JsonObject filed = list.get(list.size() - 1).getAsJsonObject();
        assertEquals("3", filed.get("type").getAsString());
        assertEquals("13900000009", filed.get("contact").getAsString());
        // The url field holds a JSON array encoded as a string, so it is parsed a second time to
        // count the two evidence links.
        JsonArray evidence = JsonParser.parseString(filed.get("url").getAsString()).getAsJsonArray();
        assertEquals(2, evidence.size());
        String url = evidence.get(0).getAsString();
        assertTrue(url, url.startsWith("https://your-bucket-appid.cos.ap-guangzhou.myqcloud.com/im/6/fans_10001/"));
        // LocalHosts.apply prepares the client that fetches the stored object. Its body must equal
        // the file name taken from the URL, which pictures() wrote as the content.
        try (Response stored = LocalHosts.apply(new OkHttpClient.Builder()).build()
                .newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(url.substring(url.lastIndexOf('/') + 1).getBytes(), stored.body().bytes());
        }

        // Filing opens the history screen, whose first row is the new complaint.
        Activity history = next();
        View row = row(history, R.id.rv_history, 0);
        assertEquals("侮辱谩骂", text(row, R.id.tv_type));
        assertEquals("受理核实中", text(row, R.id.tv_state));
        row.findViewById(R.id.tv_cancel).performClick();
        // Cancelling asks for confirmation, and the positive button of the latest dialog gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row is looked up again inside the wait because the list rebinds after the state
        // changes, which may leave the earlier view stale.
        AppRun.waitFor(() -> "已撤销".equals(text(((RecyclerView) history.findViewById(R.id.rv_history))
                .findViewHolderForAdapterPosition(0).itemView, R.id.tv_state)));
        row = row(history, R.id.rv_history, 0);
        assertEquals(View.GONE, row.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_has_cancel).getVisibility());
        assertEquals("3", filed.get("status").getAsString());

        // The progress screen also uses the id rv_history for its timeline. Its third step shows
        // the withdrawal.
        row.findViewById(R.id.tv_current).performClick();
        Activity progress = next();
        assertEquals("发起投诉", text(row(progress, R.id.rv_history, 0), R.id.tv_state));
        assertEquals("平台核实中", text(row(progress, R.id.rv_history, 1), R.id.tv_state));
        assertEquals("已撤回", text(row(progress, R.id.rv_history, 2), R.id.tv_state));
        assertEquals("您已撤销本次投诉", text(row(progress, R.id.rv_history, 2), R.id.tv_content));
    }

    @Test
    public void thePickerTakesAtMostNineImagesForTheForm() throws Exception {
        String[] names = new String[10];
        // Ten files, p0.png to p9.png, are one more than the limit of nine.
        for (int i = 0; i < names.length; i++) names[i] = "p" + i + ".png";
        pictures(names);
        Activity form = open("/complaint/start");
        // All ten are tapped, yet both the counter and the strip stop at nine.
        pick(form, names);
        assertEquals("添加图片(9/9)", ((TextView) form.findViewById(R.id.tv_img_count)).getText().toString());
        assertEquals(9, ((RecyclerView) form.findViewById(R.id.rv_show_image)).getAdapter().getItemCount());
    }

    @Test
    public void aClosedImageLeavesTheStripAndTheCount() throws Exception {
        pictures("a.png", "b.jpg");
        Activity form = open("/complaint/start");
        pick(form, "a.png", "b.jpg");
        // Closing the first thumbnail removes it, so the count drops from 2 to 1.
        row(form, R.id.rv_show_image, 0).findViewById(R.id.iv_select_close).performClick();
        assertEquals("添加图片(1/9)", ((TextView) form.findViewById(R.id.tv_img_count)).getText().toString());
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.rv_show_image)).getAdapter().getItemCount());
    }

    @Test
    public void aComplaintWithoutReasonAccountOrTextIsRefusedBeforeAnyRequest() throws Exception {
        // The number of appeals is recorded first, to show afterwards that no request added one.
        int filed = server.data().getAsJsonArray("appeals").size();
        Activity form = open("/complaint/start");
        View submit = form.findViewById(R.id.tv_feedback_upload);
        submit.performClick();
        // Validation goes in order: reason, then account, then text. Each tap stops at the first
        // empty one, so filling one field at a time walks through the three toasts.
        AppRun.waitFor(() -> "请选择原因!".equals(toast()));
        row(form, R.id.rv_report, 0).performClick();
        submit.performClick();
        AppRun.waitFor(() -> "请填写账号!".equals(toast()));
        ((EditText) form.findViewById(R.id.tv_feedback_phone)).setText("13900000009");
        submit.performClick();
        AppRun.waitFor(() -> "请填写内容信息!".equals(toast()));
        assertEquals(filed, server.data().getAsJsonArray("appeals").size());
        // No screen was started either, so the form never moved on.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aHandledComplaintShowsTheReplyAndCannotBeCancelled() throws Exception {
        // The history is opened directly; its first row comes from the server's seeded data, a
        // handled refund complaint.
        Activity history = open("/complaint/history");
        View row = row(history, R.id.rv_history, 0);
        assertEquals("退款问题", text(row, R.id.tv_type));
        assertEquals("处理完成，机构留言", text(row, R.id.tv_state));
        assertEquals(View.GONE, row.findViewById(R.id.tv_cancel).getVisibility());
        // tv_has_cancel may be gone or invisible, so only "not visible" is asserted.
        assertNotEquals(View.VISIBLE, row.findViewById(R.id.tv_has_cancel).getVisibility());

        row.findViewById(R.id.tv_current).performClick();
        Activity progress = next();
        assertEquals("发起投诉", text(row(progress, R.id.rv_history, 0), R.id.tv_state));
        View reply = row(progress, R.id.rv_history, 2);
        // The third timeline step carries the organisation's reply in tv_content.
        assertEquals("处理完成，机构留言：", text(reply, R.id.tv_state));
        assertEquals("已与机构核实，退款已原路退回。", text(reply, R.id.tv_content));
    }
}
