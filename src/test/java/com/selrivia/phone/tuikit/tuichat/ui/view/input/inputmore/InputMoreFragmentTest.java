/*
 * Reaches the group send's compose screen for one picked contact through the launcher, the send
 * history and the contact picker, using GroupSendTest helpers, then works the quick-reply panel
 * under the more button. The first test checks the panel's count footer, adding a phrase, opening
 * the manage screen, filling the input from a row or from the search dialog, and sending the text.
 * The second logs in as an account with no phrases, where search is refused with a toast.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.group.GroupSendTest;
import com.selrivia.coral.profile.SignedIn;
import com.selrivia.coral.reply.QuickReplyActivity;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuikit.tuichat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The quick-reply panel, opened by the more button of the group send's compose screen.
 */
public class InputMoreFragmentTest extends AppTest {

    /** From the launcher, the group send's compose screen to 张同学, with its more panel shown. */
    private static Activity compose(String account, String password) throws Exception {
        SignedIn.tap(AppRun.logInToMain(account, password), R.id.group_send);
        // started returns the most recently started activity, here the send history screen.
        Activity history = GroupSendTest.started();
        history.findViewById(R.id.tv_new_send).performClick();
        Activity select = AppRun.follow(history);
        GroupSendTest.click(select, "张同学");
        // The confirm button shows the number picked, so 确定(1) means only 张同学 was chosen.
        GroupSendTest.click(select, "确定(1)");
        Activity send = GroupSendTest.started();
        send.findViewById(R.id.more_btn).performClick();
        // The panel is built after the click, so the wait covers both the view existing and its
        // adapter being set.
        AppRun.waitFor(() -> send.findViewById(R.id.rv_reply) != null && ((RecyclerView) send.findViewById(R.id.rv_reply)).getAdapter() != null);
        return send;
    }

    @Test
    public void aPhrasePickedInTheListOrTheSearchIsSentAndTheListIsAddedToAndManaged() throws Exception {
        Activity send = compose("13800000001", "Study2024");
        RecyclerView list = send.findViewById(R.id.rv_reply);
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // The count lives in the adapter's footer, so it is read from getFooterLayout, not from a
        // row.
        TextView count = ((ReplyTextAdapter) list.getAdapter()).getFooterLayout().findViewById(R.id.tv_count);
        assertEquals("共3条", count.getText().toString());
        // getGlobalVisibleRect is true only if part of the list is actually visible on screen.
        assertTrue(list.getGlobalVisibleRect(new Rect()));

        send.findViewById(R.id.ll_add).performClick();
        // The add control opens the phrase form directly from the panel.
        Activity add = GroupSendTest.started();
        ((EditText) add.findViewById(R.id.tv_text_content)).setText("作业已提交");
        ((TitleBarLayout) add.findViewById(R.id.title_bar)).getRightGroup().performClick();
        // Saving the form brings the panel's footer count from 3 to 4 while the compose screen
        // stays open.
        AppRun.waitFor(() -> "共4条".equals(count.getText().toString()));
        send.findViewById(R.id.ll_change).performClick();
        // The change control opens QuickReplyActivity for managing the list.
        assertEquals(QuickReplyActivity.class, GroupSendTest.started().getClass());

        EditText input = send.findViewById(R.id.chat_message_input);
        // Tapping a row's content copies its text into the message input without sending it.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_content).performClick();
        assertEquals("收到，谢谢老师。", input.getText().toString());
        send.findViewById(R.id.iv_reply_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        RecyclerView results = search.findViewById(R.id.rc_search);
        ((EditText) search.findViewById(R.id.edt_search)).setText("请假");
        AppRun.waitFor(() -> results.findViewHolderForAdapterPosition(0) != null);
        // The query 请假 matches exactly one stored phrase.
        assertEquals(1, results.getAdapter().getItemCount());
        // Tapping the result replaces the input text with that phrase.
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_text).performClick();
        assertEquals("老师，我今天身体不舒服，想请假一天。", input.getText().toString());

        send.findViewById(R.id.more_btn).performClick();
        // The more button toggles the panel off, and the wait lasts until the list is no longer
        // shown.
        AppRun.waitFor(() -> !list.isShown());
        send.findViewById(R.id.send_btn).performClick();
        AppRun.waitFor(send::isFinishing);
        // The one text message read back through GroupSendTest.received must be the phrase picked
        // in the search.
        assertEquals("老师，我今天身体不舒服，想请假一天。",
                GroupSendTest.received("fans_10003", "fans_10001", false, 1).get(0).getTextElem().getText());
    }

    @Test
    public void withNoPhrasesTheSearchIsRefused() throws Exception {
        Activity send = compose("13800000002", "Coral#5678");
        send.findViewById(R.id.iv_reply_search).performClick();
        // The toast's text is read from the android.R.id.message view inside the toast's own view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("请添加常用语!", toast.getText().toString());
    }
}
