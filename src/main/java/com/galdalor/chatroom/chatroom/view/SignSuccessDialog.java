/*
 * Shows the dialog_sign_success layout on a transparent window, and its tv_sign_ok button only
 * closes it.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.galdalor.chatroom.R;

/**
 * Tells the student the sign-in went through.
 */
public class SignSuccessDialog extends Dialog {

    public SignSuccessDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sign_success);
        // Replaces the default dialog background so only the layout itself is visible.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        findViewById(R.id.tv_sign_ok).setOnClickListener(v -> dismiss());
    }
}
