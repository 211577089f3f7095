package com.selrivia.phone.tuikit.tuichat.ui.view.input;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galdalor.chatroom.utls.AfterTextChanged;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.util.ChatMessageBuilder;

import java.util.ArrayList;

/**
 * The chat's input bar: a text box and a send button, and the picture picker. It offers no file or video action,
 * so turning those off changes nothing.
 */
public class InputView extends LinearLayout {
    private final EditText input;
    private final Button sendButton;
    private MessageHandler handler;
    /** Sending many: with pictures picked, the send button also works without text. */
    private boolean moreSend;
    private int pictureCount;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.chat_input_view, this);
        input = findViewById(R.id.chat_message_input);
        sendButton = findViewById(R.id.send_btn);
        input.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void TextChanged(Editable s) {
                updateSendView();
            }
        });
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && handler != null) handler.scrollToEnd();
        });
        sendButton.setOnClickListener(v -> send());
        updateSendView();
    }

    public void disableSendFileAction(boolean disable) {
    }

    public void disableVideoRecordAction(boolean disable) {
    }

    /** The number of pictures picked for the send. */
    public void setSendView(int pictureCount) {
        this.pictureCount = pictureCount;
        updateSendView();
    }

    /** Opens the picker with the pictures picked so far; the handler gets the new selection. */
    public void startSelect(boolean imageOnly, ArrayList<LocalMedia> selected) {
        PictureSelector.create(getContext())
                .openGallery(imageOnly ? SelectMimeType.ofImage() : SelectMimeType.ofAll())
                .setSelectedData(selected)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (handler != null) handler.selectImageMessage(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public void setMessageHandler(MessageHandler handler, boolean moreSend) {
        this.handler = handler;
        this.moreSend = moreSend;
        updateSendView();
    }

    private boolean hasText() {
        return input.getText().toString().trim().length() > 0;
    }

    private void updateSendView() {
        sendButton.setEnabled(hasText() || moreSend && pictureCount > 0);
    }

    /** Sends the text, or with no text (when sending many) null for the picked pictures alone. */
    private void send() {
        if (handler == null) return;
        if (hasText()) {
            TUIMessageBean message = ChatMessageBuilder.buildTextMessage(input.getText().toString().trim());
            input.setText("");
            handler.sendMessage(message);
        } else if (moreSend && pictureCount > 0) {
            handler.sendMessage(null);
        }
    }

    public interface MessageHandler {
        void sendMessage(TUIMessageBean messageInfo);

        void selectImageMessage(ArrayList<LocalMedia> result);

        void scrollToEnd();
    }
}
