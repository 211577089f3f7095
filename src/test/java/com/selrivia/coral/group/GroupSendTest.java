/*
 * Tests group sending end to end: choosing recipients across the friend, tag and group tabs,
 * sending text and pictures, the send history kept by GroupSendBean, and sending a contact card.
 * Each test logs in, navigates with ARouter and launches the next queued intent. It then checks
 * delivery by logging in to the IM layer as each recipient and reading that conversation's
 * history. Pictures are copied from the app's drawables into a temporary folder whose path is
 * passed in the coral.pictures system property, which is cleared after every test. Friend-listener
 * counts and the main looper's queue are read by reflection, to check that screens release
 * listeners and that no send answers stay pending.
 */
package com.selrivia.coral.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.galdalor.common.ShareCarBean;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.profile.SignedIn;
import com.selrivia.coral.bean.GroupSendBean;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GroupSendTest extends AppTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tidyUp() {
        // The property is cleared so that a later test never points the picker at a deleted
        // folder.
        System.clearProperty("coral.pictures");
    }

    /**
     * Returns the login screen so that a caller can follow it to the main screen; tests that route
     * through ARouter without an activity ignore it.
     */
    private static Activity logIn() throws Exception {
        Activity login = AppRun.launchAndAgree();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password_edit)).setText("Study2024");
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** The screen that a route opened without an activity started. */
    public static Activity started() {
        // getNextStartedActivity consumes the queued intent, so successive calls launch screens in
        // the order they were started.
        return AppRun.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The friend-list listeners the IM stand-in holds. */
    private static int friendListeners() {
        // Reads the private listeners list by reflection. Comparing its size before a screen opens
        // with its size after the screen is destroyed shows whether the screen removed what it
        // added.
        return ReflectionHelpers.<List<?>>getField(V2TIMManager.getFriendshipManager(), "listeners").size();
    }

    /** Opens the screen a route started, to be destroyed by the test. */
    private static <T extends Activity> ActivityController<T> opened(Class<T> screen) {
        // Unlike AppRun.start, this keeps the controller, so the test can drive pause, stop and
        // destroy itself.
        return Robolectric.buildActivity(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** Taps the view showing text, or its clickable row. */
    public static void click(Activity activity, String text) throws Exception {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View root, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // Searches repeatedly until a match appears, clearing the list on each pass so that it
        // holds only the latest results.
        AppRun.waitFor(() -> {
            found.clear();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Puts the named pictures in the folder the picker shows. */
    private File[] pictures(String... names) throws Exception {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            // Copies are named by index, for example 0.png and 1.png for two names, whatever the
            // drawable is called.
            files[i] = new File(folder.getRoot(), i + ".png");
            // The source path is relative, so it resolves against the working directory of the
            // test run.
            Files.copy(Paths.get("src/main/res/drawable-xhdpi", names[i]), files[i].toPath());
        }
        // The property is set only after every copy is written, so the picker finds a complete
        // folder.
        System.setProperty("coral.pictures", folder.getRoot().getPath());
        return files;
    }

    /** Picks the pictures, types text and sends. */
    private static void send(Activity send, int pictures, String text) throws Exception {
        // With pictures greater than 0, the image button fills the strip from the folder and the
        // helper waits for that exact count; with 0, the picker is never opened.
        if (pictures > 0) {
            send.findViewById(R.id.iv_select_img).performClick();
            RecyclerView strip = send.findViewById(R.id.rv_show_image);
            AppRun.waitFor(() -> strip.getAdapter().getItemCount() == pictures);
        }
        ((EditText) send.findViewById(R.id.chat_message_input)).setText(text);
        send.findViewById(R.id.send_btn).performClick();
    }

    /** The newest messages of the conversation, as the IM user self lists them, oldest first. */
    public static List<V2TIMMessage> received(String self, String peer, boolean group, int count) throws Exception {
        AtomicReference<List<V2TIMMessage>> list = new AtomicReference<>();
        // Logs in as the recipient, using "sig_" plus its id as the signature, and fetches history
        // in the success callback. Both error callbacks do nothing, so a failure leaves the
        // reference null and the wait keeps waiting.
        V2TIMManager.getInstance().login(self, "sig_" + self, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                V2TIMValueCallback<List<V2TIMMessage>> got = new V2TIMValueCallback<List<V2TIMMessage>>() {
                    @Override
                    public void onSuccess(List<V2TIMMessage> messages) {
                        List<V2TIMMessage> oldestFirst = new ArrayList<>(messages);
                        // The fetched list is reversed so that index 0 holds the oldest of the
                        // count newest messages.
                        Collections.reverse(oldestFirst);
                        list.set(oldestFirst);
                    }

                    @Override
                    public void onError(int code, String desc) {
                    }
                };
                // The group flag chooses group history, where peer is a group id, or one-to-one
                // history, where peer is the other user.
                if (group) V2TIMManager.getMessageManager().getGroupHistoryMessageList(peer, count, null, got);
                else V2TIMManager.getMessageManager().getC2CHistoryMessageList(peer, count, null, got);
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        AppRun.waitFor(() -> list.get() != null);
        return list.get();
    }

    /** The IM stand-in's answers to sends still waiting on the main looper. */
    private static int pendingAnswers() {
        int pending = 0;
        // Walks the main looper's pending messages through the hidden fields mMessages and next.
        // It counts those whose callback class name starts with the V2TIMMessageManager class
        // name, which are the deferred answers to sends.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(V2TIMMessageManager.class.getName())) pending++;
        }
        return pending;
    }

    /** The message's text, or its picture's bytes as the receiver downloads them. */
    private String content(V2TIMMessage message) throws Exception {
        // Text is returned as it is. Any other message is read as an image, and the first entry of
        // its image list is downloaded into a new temporary file.
        if (message.getTextElem() != null) return message.getTextElem().getText();
        File to = folder.newFile();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        message.getImageElem().getImageList().get(0).downloadImage(to.getPath(), new V2TIMDownloadCallback() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
            }

            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        // Only onSuccess sets the flag, so a download error leaves the wait running.
        AppRun.waitFor(done::get);
        return bytes(to);
    }

    private static String bytes(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so picture bytes compare exactly as strings and
        // the string length equals the byte count.
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @Test
    public void recipientsChosenOnEachTabGoToTheSendScreen() throws Exception {
        logIn();
        // The listener count is taken before the selection screen opens, to compare after it is
        // destroyed.
        int listening = friendListeners();
        // Navigating without a context starts the screen from the application, and opened() picks
        // it up.
        ARouter.getInstance().build("/select/send").navigation();
        ActivityController<SelectSendUserActivity> screen = opened(SelectSendUserActivity.class);
        FragmentActivity select = screen.get();
        click(select, "张同学");
        click(select, "我的标签");
        click(select, "同班同学");
        click(select, "我的群聊");
        View groups = null;
        for (Fragment f : select.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupSelectFragment) groups = f.getView();
        }
        ((EditText) groups.findViewById(R.id.edt_search)).setText("英语");
        groups.findViewById(R.id.cancel_button).performClick();
        // The confirm label carries the number of chosen entries: here a friend, a tag and a
        // group.
        click(select, "确定(3)");

        Activity send = started();
        assertEquals("你将发消息给3个朋友", ((TextView) send.findViewById(R.id.tv_semd_count)).getText().toString());
        assertEquals("张同学, 同班同学, 英语角", ((TextView) send.findViewById(R.id.tv_send_names)).getText().toString());
        ArrayList<?> members = (ArrayList<?>) send.getIntent().getSerializableExtra("Members");
        // Members keeps the displayed order; the tag at index 1 holds its members' accounts joined
        // by a comma.
        GroupMemberInfo tag = (GroupMemberInfo) members.get(1);
        assertTrue(tag.isTags());
        assertEquals("fans_10002,fans_10003", tag.getAccount());
        assertEquals("group_english", ((GroupMemberInfo) members.get(2)).getAccount());
        // the closed screen's lists stop listening for friend changes
        screen.pause().stop().destroy();
        assertEquals(listening, friendListeners());
    }

    @Test
    public void textAndPictureReachTwoFriendsAndAGroupAndTheHistoryKeepsThem() throws Exception {
        Activity login = logIn();
        // The pictures are in place before any screen opens, so the picker sees them.
        File[] picture = pictures("chat_back.png");
        // The main screen's group_send entry opens the history, and tv_new_send there opens
        // recipient selection.
        SignedIn.tap(AppRun.follow(login), R.id.group_send);
        Activity history = started();
        history.findViewById(R.id.tv_new_send).performClick();
        Activity select = AppRun.follow(history);
        click(select, "小王(王同学)");
        click(select, "张同学");
        click(select, "我的群聊");
        click(select, "数学学习群");
        click(select, "确定(3)");
        Activity send = started();
        send(send, 1, "明天交作业");
        AppRun.waitFor(send::isFinishing);

        // the history is read again as after a restart, and sends again to the same recipients
        ReflectionHelpers.setStaticField(GroupSendBean.class, "sGroupSendBean", null);
        ARouter.getInstance().build("/group/send").navigation();
        Activity again = started();
        find(again.getWindow().getDecorView(), "明天交作业");
        // The history entry shows the sent text and the recipient count.
        find(again.getWindow().getDecorView(), "3位收件人");
        // Sending again reuses the same three recipients, and this second send is text only.
        click(again, "再发一条");
        Activity resend = started();
        send(resend, 0, "周五考试");
        AppRun.waitFor(resend::isFinishing);

        ARouter.getInstance().build("/group/send").navigation();
        Activity twice = started();
        RecyclerView list = twice.findViewById(R.id.rv_send_list);
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // A long press on the first entry plus the dialog's confirm deletes it. The count then
        // falls from 2 to 1, and a rebuilt singleton also holds 1.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        ReflectionHelpers.setStaticField(GroupSendBean.class, "sGroupSendBean", null);
        assertEquals(1, GroupSendBean.getInstance().mSendHisList.size());

        // Each recipient must see the first text, then the picture, then the second text.
        String[] expected = {"明天交作业", bytes(picture[0]), "周五考试"};
        // Each pair is a receiver and the conversation it reads: two friends read their chat with
        // fans_10001, and a member reads the group.
        for (String[] peer : new String[][]{{"fans_10002", "fans_10001"}, {"fans_10003", "fans_10001"}, {"fans_10002", "group_math"}}) {
            List<V2TIMMessage> got = received(peer[0], peer[1], peer[1].startsWith("group"), 3);
            String[] contents = new String[got.size()];
            for (int i = 0; i < got.size(); i++) contents[i] = content(got.get(i));
            assertArrayEquals(expected, contents);
        }
    }

    @Test
    public void textWithPicturesEndsOnlyWhenEveryMessageIsAnsweredAndGoesFirst() throws Exception {
        logIn();
        File[] pictures = pictures("chat_back.png", "icon_logo.png");
        ArrayList<GroupMemberInfo> members = new ArrayList<>();
        // The tag entry stands for two accounts, so with the friend the send reaches three people.
        GroupMemberInfo tag = new GroupMemberInfo();
        tag.setAccount("fans_10002,fans_10003");
        tag.setNickName("同班同学");
        tag.setTags();
        GroupMemberInfo friend = new GroupMemberInfo();
        friend.setAccount("fans_10004");
        friend.setNickName("陈同学");
        friend.setFriend();
        members.add(tag);
        members.add(friend);
        // Routing with Members set skips the selection screens and opens the send screen directly.
        ARouter.getInstance().build("/group/sending").withSerializable("Members", members).navigation();
        Activity send = started();
        send(send, 2, "今晚复习");
        // the screen closes with the last of the nine answers (three messages to three people)
        for (int i = 0; i < 100 && !send.isFinishing(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(send.isFinishing());
        // Nothing of the send is left on the queue once the screen has finished.
        assertEquals(0, pendingAnswers());

        List<V2TIMMessage> got = received("fans_10004", "fans_10001", false, 3);
        // The text arrives first, followed by the pictures in the order they were picked.
        assertEquals("今晚复习", content(got.get(0)));
        assertEquals(bytes(pictures[0]), content(got.get(1)));
        assertEquals(bytes(pictures[1]), content(got.get(2)));
    }

    @Test
    public void aPictureGoneBeforeTheSendGivesTheSendBack() throws Exception {
        logIn();
        File picture = pictures("chat_back.png")[0];
        // The original bytes are kept so that the file can be restored after the failed tap.
        byte[] png = Files.readAllBytes(picture.toPath());
        GroupMemberInfo friend = new GroupMemberInfo();
        friend.setAccount("fans_10004");
        friend.setNickName("陈同学");
        friend.setFriend();
        ARouter.getInstance().build("/group/sending").withSerializable("Members", new ArrayList<>(Collections.singletonList(friend))).navigation();
        Activity send = started();
        send.findViewById(R.id.iv_select_img).performClick();
        // The strip must already hold the picture before the file is deleted.
        AppRun.waitFor(() -> ((RecyclerView) send.findViewById(R.id.rv_show_image)).getAdapter().getItemCount() == 1);
        // the picture went before the tap: the waiting dialog closes and a second tap sends
        picture.delete();
        send.findViewById(R.id.send_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Restoring the same bytes lets the second tap send successfully.
        Files.write(picture.toPath(), png);
        send.findViewById(R.id.send_btn).performClick();
        AppRun.waitFor(send::isFinishing);
        // The lengths match because content() turns each byte into one char.
        assertEquals(png.length, content(received("fans_10004", "fans_10001", false, 1).get(0)).length());
    }

    @Test
    public void cardGoesToEachPickedFriend() throws Exception {
        logIn();
        ShareCarBean card = new ShareCarBean();
        card.nick = "李同学";
        card.uid = "fans_10001";
        // The listener count is taken before the share screen opens, for comparison once it is
        // destroyed.
        int listening = friendListeners();
        ARouter.getInstance().build("/select/share").withSerializable("ShareCarBean", card).navigation();
        ActivityController<SelectShareUserActivity> screen = opened(SelectShareUserActivity.class);
        Activity share = screen.get();
        click(share, "张同学");
        click(share, "陈同学");
        click(share, "确定");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation dialog lists the chosen names and a summary of the card.
        assertEquals("张同学, 陈同学", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("[个人名片]李同学", ((TextView) dialog.findViewById(R.id.tv_card_info)).getText().toString());
        dialog.findViewById(R.id.tv_yes).performClick();
        AppRun.waitFor(share::isFinishing);
        screen.pause().stop().destroy();
        assertEquals(listening, friendListeners());

        // The two friends tapped are checked by account: each should hold the card as its newest
        // message from fans_10001.
        for (String friend : new String[]{"fans_10003", "fans_10004"}) {
            V2TIMMessage got = received(friend, "fans_10001", false, 1).get(0);
            // The custom element's data is the card serialized as JSON. businessID marks it as a
            // friend card, and the cloud custom data carries the org_id JSON.
            ShareCarBean sent = new com.google.gson.Gson().fromJson(new String(got.getCustomElem().getData()), ShareCarBean.class);
            assertEquals("friend_card", sent.businessID);
            assertEquals("fans_10001", sent.uid);
            assertEquals("{\"org_id\":\"6\"}", got.getCloudCustomData());
        }
    }
}
