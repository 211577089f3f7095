/*
 * Drives the main screen's profile tab under Robolectric after a fresh password login through
 * SignedIn.main, checking what the tab shows from the stub server's data and what each of its rows
 * starts. The tab fills in asynchronously, so every check that depends on loaded data first waits
 * with AppRun.waitFor. Started intents are read with getNextStartedActivity, which removes each
 * one as it reads it. The next read therefore sees only the intent started after that. The private
 * helpers read the latest toast's message and the text of a TextView.
 */
package com.selrivia.coral.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.collect.CollectActivity;
import com.selrivia.coral.focus.AccountBindActivity;
import com.selrivia.coral.group.GroupSendActivity;
import com.selrivia.coral.profile.annex.AnnexCourseActivity;
import com.selrivia.coral.profile.download.VideoCacheActivity;
import com.selrivia.coral.web.WorkActivity;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's profile tab, from the launcher after a login. */
public class ProfileFragmentTest extends AppTest {

    /** The latest toast's text; the utilcode toasts show it in their own view. */
    private static String toast() {
        // getLatestToast is null until some toast has shown, so the helper returns null then; the
        // wait in the QR test relies on that null.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The id must name a TextView in this activity, otherwise the cast or the call on null throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabShowsTheUserAndTheServersCountsAndEachRowOpensItsScreen() throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        // the organisation's config shows the viewing-data row
        SignedIn.tap(main, R.id.ll_call_data);
        // The url extra ends with the session token, which differs per login, so only the part up
        // to "token=" is compared.
        String data = shadowOf(main).getNextStartedActivity().getStringExtra("url");
        assertTrue(data, data.startsWith("https://h5.example/insertmoblie/#/viewDataCon?insertmoblie=1&token="));
        // The homework badge and the binding label appear only once the server's answers arrive,
        // so the text checks below wait until both are shown.
        AppRun.waitFor(() -> main.findViewById(R.id.tv_zuoye_red).isShown() && main.findViewById(R.id.tv_bind_wechat).isShown());
        assertEquals("李同学", text(main, R.id.profile_name));
        assertEquals("2", text(main, R.id.tv_zuoye_red));
        assertEquals("已开通服务号通知", text(main, R.id.tv_bind_wechat_label));
        assertEquals("已绑定公众号", text(main, R.id.bt_focus_public));

        // rows and screens are parallel arrays: row i must start the activity at index i, so a new
        // row needs its class at the same position.
        int[] rows = {R.id.ll_hetong, R.id.ll_zuoye, R.id.ll_collection, R.id.group_send, R.id.ll_download, R.id.ll_annex, R.id.ll_focus_public};
        Class<?>[] screens = {WebViewActivity.class, WorkActivity.class, CollectActivity.class, GroupSendActivity.class,
                VideoCacheActivity.class, AnnexCourseActivity.class, AccountBindActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each click's intent is taken from the application shadow and consumed, so every loop
            // round sees only the intent its own click started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void chatHistoryDaysAreKeptOnlyWhenANumberIsTyped() throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        // "7" is accepted; the second entry is not a number and is rejected, so the stored value
        // must still be 7 afterwards.
        for (String typed : new String[]{"7", "七天"}) {
            SignedIn.tap(main, R.id.ll_chat_time);
            // Each round taps the row first, so the latest dialog is the one that tap just opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.popup_card_edit)).setText(typed);
            dialog.findViewById(R.id.popup_card_positive_btn).performClick();
        }
        // Waiting for the error toast ensures the second entry has been handled before the
        // preference is read.
        AppRun.waitFor(() -> "请输入正确的天数".equals(toast()));
        assertEquals(7, SPUtils.getInstance().getInt("GET_TIME_PERIOD"));
    }

    @Test
    public void theCustomerServiceNumberIsDialled() throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        // The permission is granted before the tap so that CALL_PHONE checks pass and no request
        // is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        SignedIn.tap(main, R.id.ll_call_phone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title puts the label and the number on separate lines.
        assertEquals("客服电话\n400-800-1234", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.tv_yes).performClick();
        // Confirming starts ACTION_DIAL with a tel: URI, which opens the dialler rather than
        // placing the call.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
    }

    @Test
    public void theServiceAccountsQrCodeCarriesTheFollowLinkAndIsSavedToTheAlbum() throws Exception {
        Activity main = SignedIn.main("13800000001", "Study2024");
        SignedIn.tap(main, R.id.tv_bind_wechat);
        // The dialog may show before its QR image is set, so the test waits for the image view.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_wechat_qrcode) != null);
        ImageView qrcode = ShadowDialog.getLatestDialog().findViewById(R.id.iv_wechat_qrcode);
        Bitmap bitmap = ((BitmapDrawable) qrcode.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills the array row by row with a stride of the bitmap width, giving the ARGB
        // layout RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white for the reader; decode throws
        // if no code is found, which fails the test.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("https://service.example/officialAccount/follow?org_id=6&fans_id=fans_10001", link);
        // A long press saves the image to the album, and the toast below confirms it.
        qrcode.performLongClick();
        AppRun.waitFor(() -> toast() != null);
        assertEquals("二维码已保存到相册", toast());
    }
}
