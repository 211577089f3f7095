/*
 * Tests the contact tag screens. They cover the tag list with its member counts, creating a tag (a
 * duplicate name is refused and a new name opens the friend picker), deleting tags picked in
 * manage mode, and removing a friend from a tag, after which the tag's picker offers only friends
 * outside it. names turns the adapter's data into one comparable string, for example 同班同学 (2) 学习伙伴
 * (1) with a trailing space. find and toast poll until the text appears.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.phone.tuikit.tuicontact.R;
import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean;
import com.selrivia.phone.tuikit.tuicontact.ui.view.ContactListView;
import com.selrivia.phone.tuikit.tuicontact.ui.view.TagsAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Nothing in the app opens the tag list yet: it starts by its class, after a login from the launcher. */
public class TagsListActivityTest extends AppTest {

    private static Activity tags() throws Exception {
        AppRun.logInToMain("13800000001", "Study2024");
        // The list screen is started by its class with a plain intent on the application context.
        return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), TagsListActivity.class));
    }

    private static String names(Activity tags) {
        StringBuilder names = new StringBuilder();
        for (FriendGroupBean bean : ((TagsAdapter) ((RecyclerView) tags.findViewById(R.id.rcy_tags)).getAdapter()).getData()) {
            names.append(bean.getGroupName()).append(" (").append(bean.getUserCount()).append(") ");
        }
        return names.toString();
    }

    private static View find(Activity activity, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        AppRun.waitFor(() -> {
            // findViewsWithText adds every view under the window whose text contains the given
            // text. Views found on earlier polls stay in the list, and the first match is
            // returned.
            activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void create(Activity tags, String name) {
        tags.findViewById(R.id.tv_add_new_tags).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.popup_card_edit)).setText(name);
        // The positive button submits the name typed into the dialog's edit field.
        dialog.findViewById(R.id.popup_card_positive_btn).performClick();
    }

    private static void toast(String text) throws Exception {
        AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewTagOpensThePickerAndPickedTagsAreDeleted() throws Exception {
        Activity tags = tags();
        AppRun.waitFor(() -> names(tags).equals("同班同学 (2) 学习伙伴 (1) "));
        create(tags, "同班同学");
        // A name already in the list is refused with this toast, and no picker opens.
        toast("标签名称已存在");
        create(tags, "复习小组");
        // A new name starts the friend picker instead, and it is awaited before being followed.
        AppRun.waitFor(() -> shadowOf(tags).peekNextStartedActivity() != null);
        Activity picker = AppRun.follow(tags);
        find(picker, "张同学").performClick();
        // Adding the picked friend closes the picker and confirms with a toast.
        picker.findViewById(R.id.bt_add_friend).performClick();
        AppRun.waitFor(picker::isFinishing);
        toast("添加成功");

        // A new list screen is started so that it loads the tags again, now with the new tag
        // holding one member.
        Activity again = AppRun.start(new Intent(tags, TagsListActivity.class));
        AppRun.waitFor(() -> names(again).equals("同班同学 (2) 学习伙伴 (1) 复习小组 (1) "));
        find(again, "管理").performClick();
        again.findViewById(R.id.bt_del_tag).performClick();
        // Deleting with nothing selected only shows this toast.
        toast("请选择标签");
        RecyclerView list = again.findViewById(R.id.rcy_tags);
        // Position 2 is the tag just created, the third in the list.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cb_tag_select).performClick();
        again.findViewById(R.id.bt_del_tag).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // After confirming, the list is back to its first two tags.
        AppRun.waitFor(() -> names(again).equals("同班同学 (2) 学习伙伴 (1) "));
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_add_new_tags).getVisibility());
    }

    @Test
    public void friendsPickedInATagLeaveIt() throws Exception {
        Activity tags = tags();
        ((View) find(tags, "同班同学 (2)").getParent()).performClick();
        // Clicking the tag's row, the parent of its text, opens the member list for that tag.
        Activity members = AppRun.follow(tags);
        find(members, "同班同学 (2)");
        find(members, "张同学").performClick();
        Button remove = members.findViewById(R.id.bt_del_friend);
        // The remove button counts the selected friends.
        assertEquals("移出 (1)", remove.getText().toString());
        remove.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        toast("删除成功");
        // After removing, the tag's heading count drops from 2 to 1, and the friend still in it
        // remains listed.
        find(members, "同班同学 (1)");
        find(members, "小王(王同学)");

        // the tag's picker offers the friends not in it
        members.findViewById(R.id.bt_add_friend).performClick();
        Activity picker = AppRun.follow(members);
        find(picker, "陈同学");
        ContactListView list = picker.findViewById(R.id.clv_tags_contact);
        // The picker's data source holds 2 friends, those not already in the tag.
        assertEquals(2, list.getAdapter().getDataSource().size());
    }
}
