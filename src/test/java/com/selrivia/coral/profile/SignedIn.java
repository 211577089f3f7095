package com.selrivia.coral.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.component.LineControllerView;

/**
 * Logs in from the launcher with a password to remember, as a user does, and opens the main screen.
 */
public final class SignedIn {

    private SignedIn() {
    }

    public static Activity main(String account, String password) throws Exception {
        Activity login = AppRun.launchAndAgree();
        login.findViewById(R.id.iv_select_psw).performClick();
        type(login, R.id.phone_numer_edit, account);
        type(login, R.id.password_edit, password);
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return AppRun.follow(login);
    }

    /** Opens a screen of the profile header (profile_self or profile_settings) from the main screen. */
    public static Activity fromHeader(Activity main, int row) {
        new ProfileLayout(main, null).findViewById(row).performClick();
        return AppRun.follow(main);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The value a settings row shows. */
    public static String content(Activity activity, int id) {
        View row = activity.findViewById(id);
        return ((TextView) ((LineControllerView) row).getChildAt(1)).getText().toString();
    }
}
