/*
 * Drives the favourites screen against the backend server's data for the user who logs in as
 * 13800000001, whose favourites the server keeps under collects.fans_10001. The tests check tab
 * and search filters, a failed reload, deletion from the long-press menu and from multi-select,
 * opening a detail, and forwarding into IM conversations. The open helper waits for all seven
 * favourites. row waits for a laid-out row. menu clicks an entry in the popup. forwardTo drives
 * the forward picker and hands its result back to the screen. Deletions and forwards are checked
 * at their destination, by reading the server's data or the C2C history.
 */
package com.selrivia.coral.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.profile.SignedIn;
import com.selrivia.coral.collect.adapter.CollectAdapter;
import com.selrivia.coral.collect.bean.BaseMessage;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuikit.tuiconversation.ui.page.TUIForwardSelectActivity;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectActivityTest extends AppTest {

    /**
     * The texts of favourites c1 and c2; the forward tests expect these exact strings to arrive in
     * the chosen conversations.
     */
    static final String C1 = "明天上午九点复习第三章，请提前预习。";
    static final String C2 = "第三章的习题答案整理好了，在群文件里。";

    /** Signs in and opens the favourites from the profile's row, or with the given extras as a chat does. */
    private static Activity open(Intent extras) throws Exception {
        Activity main = AppRun.logInToMain("13800000001", "Study2024");
        // A bare new Intent() has no extras, so the screen is opened from the profile row;
        // otherwise the extras are copied into an explicit intent, as a chat would send them.
        Activity collect = extras.getExtras() == null ? SignedIn.fromProfile(main, R.id.ll_collection)
                : AppRun.start(new Intent(extras).setClass(main, CollectActivity.class));
        // Loading is asynchronous, so the main looper runs until all seven server favourites are
        // in the adapter.
        AppRun.waitFor(() -> shown(collect).size() == 7);
        return collect;
    }

    private static List<String> shown(Activity collect) {
        List<String> ids = new ArrayList<>();
        // Reads the adapter's data, not the views, so the ids follow the current tab and search
        // even for rows not yet laid out.
        for (BaseMessage m : ((CollectAdapter) list(collect).getAdapter()).getData()) ids.add(m.getId());
        return ids;
    }

    private static RecyclerView list(Activity collect) {
        return collect.findViewById(R.id.rcy_collect);
    }

    private static View row(Activity collect, String id) throws Exception {
        int position = shown(collect).indexOf(id);
        // A row's view holder exists only after layout has run on the main looper, so this waits
        // for it before the view is returned.
        AppRun.waitFor(() -> list(collect).findViewHolderForAdapterPosition(position) != null);
        return list(collect).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> saved() {
        List<String> ids = new ArrayList<>();
        // Reads the server's stored list directly, so a deletion counts only once it has reached
        // the backend.
        server.data().getAsJsonObject("collects").getAsJsonArray("fans_10001").forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    /** Long-presses the favourite and taps the menu's action of that name. */
    private static void menu(Activity collect, String id, String action) throws Exception {
        row(collect, id).performLongClick();
        // The menu is the application's latest popup; each child is a TextView whose text is the
        // action's label, and every child whose label matches is clicked.
        ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (action.equals(((TextView) actions.getChildAt(i)).getText().toString())) actions.getChildAt(i).performClick();
        }
    }

    /** Turns on multi-select from the menu and waits for the rows' checkboxes. */
    private static void multiSelect(Activity collect) throws Exception {
        menu(collect, "c1", "多选");
        // Checks the first visible row's checkbox, which appears only after the list has been
        // redrawn in selection mode.
        AppRun.waitFor(() -> list(collect).getChildAt(0).findViewById(R.id.cb_select).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, collect.findViewById(R.id.forward_layout).getVisibility());
    }

    /** fans_10002 and fans_10003 have each written to fans_10001, so both are in the user's conversations. */
    private static void friendsWrote() {
        for (String friend : new String[]{"fans_10002", "fans_10003"}) {
            // Logs in to IM as each friend in turn and sends fans_10001 a greeting, so both show
            // up in the user's conversations; the callbacks ignore the outcome.
            V2TIMManager.getInstance().login(friend, "sig_" + friend, new V2TIMCallback() {
                public void onSuccess() {
                }

                public void onError(int code, String desc) {
                }
            });
            V2TIMManager.getMessageManager().sendMessage(V2TIMManager.getMessageManager().createTextMessage("你好"),
                    "fans_10001", null, 0, false, null, new V2TIMSendCallback<V2TIMMessage>() {
                        public void onProgress(int progress) {
                        }

                        public void onSuccess(V2TIMMessage message) {
                        }

                        public void onError(int code, String desc) {
                        }
                    });
        }
    }

    /** The texts of the newest count messages between the signed-in user and friend. */
    private static Set<String> newest(String friend, int count) throws Exception {
        Set<String> texts = new HashSet<>();
        List<V2TIMMessage> page = new ArrayList<>();
        // The callback fills page on the IM side, and waitFor keeps the main looper running until
        // messages arrive; an empty history would time out.
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(friend, count, null, new V2TIMValueCallback<List<V2TIMMessage>>() {
            public void onSuccess(List<V2TIMMessage> messages) {
                page.addAll(messages);
            }

            public void onError(int code, String desc) {
            }
        });
        AppRun.waitFor(() -> !page.isEmpty());
        // Non-text messages count as empty text; a set is returned, so order and repeats don't
        // matter to the asserts.
        page.forEach(m -> texts.add(m.getTextElem() == null ? "" : m.getTextElem().getText()));
        return texts;
    }

    /** Picks the conversations (by the names they show) in the forward picker the activity opened, confirms with a note, and hands back the result. */
    private static void forwardTo(Activity collect, String note, String... friends) throws Exception {
        // the activities started before (the main screen, by the login) are passed over
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each call takes one recorded intent off the queue, and only the one with request code
        // 101 is the forward picker.
        AppRun.waitFor(() -> (started[0] = shadowOf(collect).getNextStartedActivityForResult()) != null && started[0].requestCode == 101);
        ShadowActivity.IntentForResult pick = started[0];
        assertEquals(TUIForwardSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity select = AppRun.start(pick.intent);
        ListView conversations = select.findViewById(R.id.forward_conversation_list);
        AppRun.waitFor(() -> conversations.getAdapter() != null);
        for (int i = 0; i < conversations.getCount(); i++) {
            // Conversations are matched by the name the list shows, for example 小王 for fans_10002.
            if (List.of(friends).contains(conversations.getItemAtPosition(i))) conversations.performItemClick(null, i, i);
        }
        ((TitleBarLayout) select.findViewById(R.id.title_bar)).getRightGroup().performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.et_send_text)).setText(note);
        confirm.findViewById(R.id.tv_yes).performClick();
        assertTrue(select.isFinishing());
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are passed back to the favourites screen here.
        shadowOf(collect).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The forward is done once the success toast appears, which comes after the sends finish.
        AppRun.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tabsAndSearchFilterTheServersFavourites() throws Exception {
        Activity collect = open(new Intent());
        collect.findViewById(R.id.tv_collect_pic).performClick();
        // Each tab shows only its kind; c7 appears under none of these four tabs, only under all.
        assertEquals(List.of("c4", "c5"), shown(collect));
        collect.findViewById(R.id.tv_collect_doc).performClick();
        assertEquals(List.of("c3"), shown(collect));
        collect.findViewById(R.id.tv_collect_audio).performClick();
        assertEquals(List.of("c6"), shown(collect));
        collect.findViewById(R.id.tv_collect_rec).performClick();
        assertEquals(List.of("c1", "c2"), shown(collect));

        EditText search = collect.findViewById(R.id.tag_contact_search);
        // Switching back to all first matters, because the search filters within the current tab.
        collect.findViewById(R.id.tv_collect_all).performClick();
        search.setText("第三章");
        // c1 and c2 contain 第三章 in their text, and c3 in its file name.
        assertEquals(List.of("c1", "c2", "c3"), shown(collect));
        search.setText("函数");
        assertEquals(List.of("c7"), shown(collect));
        search.setText("张老师");
        // The search also matches the sender's name, as shown by c3, whose sender is 张老师.
        assertEquals(List.of("c1", "c3", "c5", "c7"), shown(collect));
        collect.findViewById(R.id.tv_collect_pic).performClick();
        // With the picture tab, the result is the overlap of the sender match {c1, c3, c5, c7} and
        // the pictures {c4, c5}.
        assertEquals(List.of("c5"), shown(collect));
    }

    @Test
    public void aFailedReloadShowsItsToastAndTheNextOneLoadsAgain() throws Exception {
        Activity collect = open(new Intent());
        EditText search = collect.findViewById(R.id.tag_contact_search);
        // the network is down: nothing listens on the port the requests now go to
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves that port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        System.setProperty("coral.backend", "http://127.0.0.1:" + closed);
        try {
            search.setText("第三章");
            // Typing and then clearing the search starts a reload, which now fails.
            search.setText("");
            AppRun.waitFor(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally, so a timeout above does not leave later requests pointed at the
            // dead port.
            System.setProperty("coral.backend", server.origin());
        }
        // The same edits reload again, now from the server, and all seven favourites return.
        search.setText("第三章");
        search.setText("");
        AppRun.waitFor(() -> shown(collect).size() == 7);
    }

    @Test
    public void theMenuDeletesAFavouriteOnTheServer() throws Exception {
        Activity collect = open(new Intent());
        menu(collect, "c3", "删除");
        AppRun.waitFor(() -> shown(collect).size() == 6);
        // c3 is gone from the server's list, not only from the screen.
        assertEquals(List.of("c1", "c2", "c4", "c5", "c6", "c7"), saved());
    }

    @Test
    public void selectionDecidesWhatIsDeleted() throws Exception {
        Activity collect = open(new Intent());
        multiSelect(collect);
        // With nothing selected, both actions only toast and change nothing.
        collect.findViewById(R.id.delete_button).performClick();
        AppRun.waitFor(() -> "请选中需要删除的消息".equals(ShadowToast.getTextOfLatestToast()));
        collect.findViewById(R.id.forward_one_by_one_button).performClick();
        AppRun.waitFor(() -> "请选中需要转发的消息".equals(ShadowToast.getTextOfLatestToast()));

        row(collect, "c1").performClick();
        row(collect, "c2").performClick();
        // A second tap deselects c2, so only c1 is deleted.
        row(collect, "c2").performClick();
        collect.findViewById(R.id.delete_button).performClick();
        AppRun.waitFor(() -> shown(collect).size() == 6);
        assertEquals(List.of("c2", "c3", "c4", "c5", "c6", "c7"), saved());
        // After deleting, selection mode ends and the bottom bar is hidden.
        assertEquals(View.GONE, collect.findViewById(R.id.forward_layout).getVisibility());
    }

    @Test
    public void aTappedFavouriteOpensItsDetail() throws Exception {
        Activity collect = open(new Intent());
        row(collect, "c3").performClick();
        Activity detail = AppRun.follow(collect);
        assertEquals("张老师", ((TextView) detail.findViewById(R.id.tv_collect_sender)).getText().toString());
        // The detail shows a file favourite as its name and size on two lines.
        assertEquals("第三章讲义.pdf\n1.50MB", ((TextView) detail.findViewById(R.id.tv_collect_text)).getText().toString());
    }

    @Test
    public void theMenuForwardsAFavouriteWithANote() throws Exception {
        // Runs before the screen opens, so both conversations exist when the picker loads.
        friendsWrote();
        Activity collect = open(new Intent());
        menu(collect, "c1", "转发");
        forwardTo(collect, "请看", "小王");
        // fans_10002 received the favourite's text and the note as two messages, while fans_10003,
        // which was not picked, still has only the greeting.
        assertEquals(Set.of(C1, "请看"), newest("fans_10002", 2));
        assertEquals(Set.of("你好"), newest("fans_10003", 1));
    }

    @Test
    public void severalSelectedAreForwardedOneByOneToSeveralConversations() throws Exception {
        friendsWrote();
        Activity collect = open(new Intent());
        multiSelect(collect);
        row(collect, "c1").performClick();
        row(collect, "c2").performClick();
        collect.findViewById(R.id.forward_one_by_one_button).performClick();
        forwardTo(collect, "", "小王", "张同学");
        assertEquals(Set.of(C1, C2), newest("fans_10002", 2));
        // Each picked conversation gets both selected favourites.
        assertEquals(Set.of(C1, C2), newest("fans_10003", 2));
        AppRun.waitFor(() -> collect.findViewById(R.id.forward_layout).getVisibility() == View.GONE);
    }

    @Test
    public void withAContactATapForwardsStraightToThatConversation() throws Exception {
        friendsWrote();
        // The contact id names a user with no conversation, so a tap looks for it, fails, and
        // toasts instead of opening the detail.
        Activity unknown = open(new Intent().putExtra("contactId", "c2c_fans_10009"));
        row(unknown, "c2").performClick();
        AppRun.waitFor(() -> "未找到会话".equals(ShadowToast.getTextOfLatestToast()));

        // With a contact that has a conversation, a tap asks for confirmation, and confirming
        // sends the favourite and closes the screen.
        Activity collect = AppRun.start(new Intent(unknown, CollectActivity.class).putExtra("contactId", "c2c_fans_10002"));
        AppRun.waitFor(() -> shown(collect).size() == 7);
        row(collect, "c2").performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        AppRun.waitFor(collect::isFinishing);
        // The newest message with fans_10002 is c2's text.
        assertEquals(Set.of(C2), newest("fans_10002", 1));
    }
}
