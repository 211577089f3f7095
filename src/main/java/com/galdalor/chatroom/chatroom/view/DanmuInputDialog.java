/*
 * Shows a full-width dialog at the bottom of the screen with one text field, pre-filled from the
 * constructor. Send passes the field's current text to the listener, clears the field and closes
 * the dialog.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;

import com.galdalor.chatroom.R;

/**
 * Input line for a danmaku in full screen: the send button hands the text on and closes.
 */
public class DanmuInputDialog extends Dialog {

    public interface OnInputListener {
        void onInput(String text);
    }

    private final String text;
    /**
     * Optional; when it is null, the typed text is thrown away on send.
     */
    private OnInputListener listener;

    public DanmuInputDialog(Context context, int themeResId, String text) {
        super(context, themeResId);
        this.text = text;
    }

    public void setOnInputListener(OnInputListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_danmu_input);
        EditText input = findViewById(R.id.et_danmu);
        input.setText(text);
        findViewById(R.id.tv_danmu_send).setOnClickListener(v -> {
            // The text goes out exactly as typed, empty string included; nothing here trims it or
            // checks its length.
            if (listener != null) listener.onInput(input.getText().toString());
            input.setText("");
            dismiss();
        });
        // Applied to the window after the content is set, so the dialog spans the full width and
        // sits at the bottom.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }
}
