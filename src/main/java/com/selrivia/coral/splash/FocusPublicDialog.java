/*
 * Fills the blue two-button dialog with the binding texts: a title, an explanation, a refuse
 * button in dark text and a bind button in blue. Only texts and colours are set here.
 */
package com.selrivia.coral.splash;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.selrivia.coral.R;

/**
 * Asks whether to bind the WeChat official account, which sends the class notices.
 */
public class FocusPublicDialog extends SelectBlueDialog {

    public FocusPublicDialog(Activity activity) {
        super(activity, R.style.CustomDialog);
        setTitle(activity.getString(R.string.focus_public_title));
        setContent(activity.getString(R.string.focus_public_content));
        setCancleText(activity.getString(R.string.focus_public_refuse), ContextCompat.getColor(activity, R.color.text_dark));
        setSureText(activity.getString(R.string.focus_public_bind), ContextCompat.getColor(activity, R.color.blue));
    }
}
