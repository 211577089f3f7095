/*
 * Changes the password on the settings screen, either with the old password or with an SMS code
 * from the simulated server. It then checks that the session ends, that the login screen comes up
 * with the new password filled in, and that signing in reaches the main screen. A table of bad
 * inputs checks that each one is refused with its own toast while the session stays open.
 */
package com.selrivia.coral.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.login.LoginActivity;
import com.selrivia.coral.main.MainActivity;
import com.selrivia.phone.tuicore.UserBean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordActivityTest extends AppTest {

    /** The change password screen as settings opens it, for the user remembered by the login. */
    private static Activity changePassword(String account, String password) throws Exception {
        Activity settings = SignedIn.fromProfile(SignedIn.main(account, password), R.id.profile_settings);
        settings.findViewById(R.id.about_change_password).performClick();
        return AppRun.follow(settings);
    }

    /** After a change the session ends: the login screen comes with the new password filled in. */
    private static void logInAgain(String account, String password) throws Exception {
        // The change clears the token before the login screen starts, and the token is polled
        // because the clearing can come later.
        AppRun.waitFor(() -> UserBean.getInstance().token == null || UserBean.getInstance().token.isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Starting the recorded intent shows the remembered account and the new password in the
        // fields.
        Activity login = AppRun.start(next);
        assertEquals(account, ((EditText) login.findViewById(R.id.phone_numer_edit)).getText().toString());
        assertEquals(password, ((EditText) login.findViewById(R.id.password_edit)).getText().toString());
        // iv_check is ticked before next_step_btn submits the login.
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Reaching MainActivity shows that the new password was accepted.
        AppRun.assertStarted(login, MainActivity.class);
    }

    @Test
    public void theOldPasswordChangesItForTheNextLogin() throws Exception {
        Activity screen = changePassword("13800000001", "Study2024");
        SignedIn.type(screen, R.id.et_old_password, "Study2024");
        SignedIn.type(screen, R.id.et_new_password, "Study2025");
        SignedIn.type(screen, R.id.et_confirm_password, "Study2025");
        screen.findViewById(R.id.btn_change_password).performClick();
        logInAgain("13800000001", "Study2025");
    }

    @Test
    public void anSmsCodeChangesItForTheNextLogin() throws Exception {
        Activity screen = changePassword("13800000002", "Coral#5678");
        // The SMS tab has its own phone, code and password fields, which the steps below fill.
        screen.findViewById(R.id.tab_sms).performClick();
        SignedIn.type(screen, R.id.et_phone, "13800000002");
        screen.findViewById(R.id.tv_send_code).performClick();
        // The code is taken from the server once the server holds one for that number.
        AppRun.waitFor(() -> server.smsCode("86", "13800000002") != null);
        SignedIn.type(screen, R.id.et_code, server.smsCode("86", "13800000002"));
        SignedIn.type(screen, R.id.et_sms_new_password, "Coral#9999");
        SignedIn.type(screen, R.id.et_sms_confirm_password, "Coral#9999");
        screen.findViewById(R.id.btn_change_password).performClick();
        logInAgain("13800000002", "Coral#9999");
    }

    @Test
    public void aBadNewPasswordOrAWrongOldOneIsRefused() throws Exception {
        Activity screen = changePassword("13800000001", "Study2024");
        // Each row holds the old, new and confirm inputs and the expected toast: an empty new
        // password, five characters, a mismatched confirmation, the current password again, and a
        // wrong old password.
        String[][] cases = {
                {"Study2024", "", "", "请输入新密码"},
                {"Study2024", "12345", "12345", screen.getString(R.string.tip_password_too_short)},
                {"Study2024", "Study2025", "Study2026", "两次输入的新密码不一致"},
                {"Study2024", "Study2024", "Study2024", "新密码不能与当前密码相同"},
                {"Wrong2024", "Study2025", "Study2025", "原密码错误"},
        };
        for (String[] c : cases) {
            SignedIn.type(screen, R.id.et_old_password, c[0]);
            SignedIn.type(screen, R.id.et_new_password, c[1]);
            SignedIn.type(screen, R.id.et_confirm_password, c[2]);
            screen.findViewById(R.id.btn_change_password).performClick();
            // Each expected toast differs from the one before it, so a leftover toast from the
            // previous case can't satisfy this wait.
            AppRun.waitFor(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        // The token is still set after every refusal, so none of the cases ended the session.
        assertTrue(UserBean.getInstance().token.length() > 0);
    }
}
