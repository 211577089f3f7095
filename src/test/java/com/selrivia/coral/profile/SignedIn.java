package com.selrivia.coral.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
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

    /** Shows the main screen's profile tab and taps one of its rows, the header's among them. */
    public static void tap(Activity main, int row) throws InterruptedException {
        ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(2).performClick();
        AppRun.waitFor(() -> main.findViewById(row) != null && main.findViewById(row).isShown());
        main.findViewById(row).performClick();
    }

    /** Opens the screen a row of the profile tab starts. */
    public static Activity fromProfile(Activity main, int row) throws InterruptedException {
        tap(main, row);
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
