package com.selrivia.phone.tuikit.tuichat.bean;

import android.view.View;

/**
 * An action of the chat input's "more" panel: its name and what a tap on it does.
 */
public class InputMoreActionUnit {
    public String title;
    public View.OnClickListener onClick;
}
