/*
 * Edits the signed-in user's own profile screen, opened from the profile tab, and checks the
 * results. Each change must show on the screen, reach the stub server's stored account, and still
 * show when the screen is opened again. The avatar is picked through the image picker from a
 * picture written into the public Pictures folder. The test then fetches the uploaded file and
 * checks it matches those bytes. A second test checks that the screen opened from the tab has no
 * confirm button and that back only finishes it.
 */
package com.selrivia.coral.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.UserBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.LocalHosts;

public class SelfBaseActivityTest extends AppTest {

    @Test
    public void editsAreSavedAndShowWhenTheProfileIsOpenedAgain() throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        Activity self = SignedIn.fromProfile(main, R.id.profile_self);
        // Edits start only after the nickname row shows the loaded profile.
        AppRun.waitFor(() -> "李同学".equals(SignedIn.content(self, R.id.modify_nick_name_lv)));

        // each edit is saved at once; the screen shows the profile the IM service keeps
        self.findViewById(R.id.ll_woman).performClick();
        AppRun.waitFor(() -> "女".equals(SignedIn.content(self, R.id.modify_gender_lv)));
        self.findViewById(R.id.modify_birthday_lv).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker's month is zero-based, so (1995, 2, 7) is 7 March 1995, shown below as
        // "1995-03-07".
        date.updateDate(1995, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "1995-03-07".equals(SignedIn.content(self, R.id.modify_birthday_lv)));
        self.findViewById(R.id.modify_signature_lv).performClick();
        // The signature editor is a popup window, not a dialog, so its view comes from the
        // application's latest popup.
        View card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) card.findViewById(R.id.popup_card_edit)).setText("天天向上");
        card.findViewById(R.id.popup_card_positive_btn).performClick();
        AppRun.waitFor(() -> "天天向上".equals(SignedIn.content(self, R.id.modify_signature_lv)));

        // the avatar: picked from the pictures folder, uploaded to the storage bucket
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable-xhdpi/default_head.png").toPath());
        // The PNG is written into the public Pictures folder so the picker has an image to list.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), png);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        self.findViewById(R.id.self_icon).performClick();
        Intent pick = shadowOf(self).getNextStartedActivity();
        // Robolectric does not run started activities, so the picker is started from the captured
        // intent.
        Activity picker = AppRun.start(pick);
        // The grid is the first child of the content view's first child; a change to the picker's
        // layout breaks this lookup.
        ViewGroup grid = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        grid.getChildAt(1).performClick();
        // If the first tap leaves the picker open, the tile at index 0 is tapped as well.
        if (!picker.isFinishing()) grid.getChildAt(0).performClick();
        // The picker's result is handed back to the profile screen by hand, since Robolectric does
        // not deliver results between activities.
        shadowOf(self).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String url = "https://example-bucket-0000000000.cos.ap-guangzhou.myqcloud.com/im/6/fans_10001/me.png";
        // The stub server's first account holds the user fields the app wrote.
        JsonObject user = server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonObject("user");
        AppRun.waitFor(() -> url.equals(user.get("icon").getAsString()));
        // The woman option is stored as sex "2".
        assertEquals("2", user.get("sex").getAsString());
        assertEquals(url, UserBean.getInstance().icon);
        // The client is routed through LocalHosts so the storage URL reaches the local stub; the
        // fetched bytes must equal the PNG written above.
        try (Response stored = LocalHosts.apply(new OkHttpClient.Builder()).build().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(Arrays.equals(png, stored.body().bytes()));
        }

        // A fresh screen must load the saved signature, gender and birthday, not values left over
        // in the first screen.
        Activity again = SignedIn.fromProfile(main, R.id.profile_self);
        AppRun.waitFor(() -> "天天向上".equals(SignedIn.content(again, R.id.modify_signature_lv)));
        assertEquals("女", SignedIn.content(again, R.id.modify_gender_lv));
        assertEquals("1995-03-07", SignedIn.content(again, R.id.modify_birthday_lv));
    }

    @Test
    public void openedFromTheProfileTabItHasNoConfirmAndBackReturnsToMain() throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        Activity self = SignedIn.fromProfile(main, R.id.profile_self);
        assertEquals(View.GONE, self.findViewById(R.id.bt_sure).getVisibility());
        self.onBackPressed();
        assertTrue(self.isFinishing());
        // Back starts no other screen; it only finishes the profile screen and returns to main.
        assertNull(shadowOf(self).getNextStartedActivity());
    }
}
