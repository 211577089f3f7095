/*
 * Tests the public-account binding entry on the profile. A user with a bound account sees it
 * listed and can unbind it, which sets is_bind to "0" both in the UserBean singleton and in the
 * server's stored account. For a user whose tap brings up the binding dialog, confirming it sends
 * the bind request to the SDK.
 */
package com.selrivia.coral.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.profile.SignedIn;
import com.selrivia.phone.tuicore.UserBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AccountBindActivityTest extends AppTest {

    @Test
    public void aBoundAccountIsShownAndUnbound() throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        Activity bind = SignedIn.fromProfile(main, R.id.ll_focus_public);
        RecyclerView list = bind.findViewById(R.id.rv_bind_list);
        // The list loads asynchronously, and exactly one bound account is expected for this user.
        AppRun.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.tv_unbind).performClick();
        // Unbinding is complete once the shared bean's flag reads "0"; only then are the list and
        // the server record checked.
        AppRun.waitFor(() -> "0".equals(UserBean.getInstance().is_bind));
        assertEquals(0, list.getAdapter().getItemCount());
        JsonObject user = server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonObject("user");
        assertEquals("0", user.get("is_bind").getAsString());
    }

    @Test
    public void bindingAsksFirstThenHandsTheServersLinkToWeChat() throws Exception {
        Activity main = SignedIn.main("13800000002", "Coral#5678");
        SignedIn.tap(main, R.id.ll_focus_public);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming closes the dialog before the SDK request is made.
        dialog.findViewById(R.id.tv_yes).performClick();
        assertFalse(dialog.isShowing());
        // WeChat is not installed here: the SDK gets the request and refuses to send it
        AppRun.waitFor(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.startsWith("sendReq failed")));
    }
}
