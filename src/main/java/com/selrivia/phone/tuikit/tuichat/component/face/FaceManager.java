package com.selrivia.phone.tuikit.tuichat.component.face;

import android.widget.TextView;

/**
 * Shows message text; the app ships no emoji images, so emoji codes stay as written.
 */
public class FaceManager {

    public static void handlerEmojiText(TextView textView, String text, boolean typing) {
        textView.setText(text);
    }
}
