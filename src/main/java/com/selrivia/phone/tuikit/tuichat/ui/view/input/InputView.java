package com.selrivia.phone.tuikit.tuichat.ui.view.input;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galdalor.chatroom.utls.AfterTextChanged;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.bean.InputMoreActionUnit;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore.InputMoreFragment;
import com.selrivia.phone.tuikit.tuichat.util.ChatMessageBuilder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The chat's input bar: a text box, a more button and a send button, and the picture picker. The more button shows
 * the more panel below the bar: the picture action and the quick replies. It offers no file or video action, so
 * turning those off changes nothing.
 */
public class InputView extends LinearLayout {
    private final EditText input;
    private final Button sendButton;
    private MessageHandler handler;
    /** Sending many: with pictures picked, the send button also works without text. */
    private boolean moreSend;
    private int pictureCount;
    /** The pictures picked last, which the picker starts from. */
    private ArrayList<LocalMedia> picked = new ArrayList<>();
    private InputMoreFragment moreFragment;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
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
        findViewById(R.id.more_btn).setOnClickListener(v -> toggleMore());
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
                        picked = result;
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

    /** Shows the more panel with its reply list, or hides it; a phrase picked there goes into the text box. */
    private void toggleMore() {
        FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        if (moreFragment == null) {
            InputMoreActionUnit photo = new InputMoreActionUnit();
            photo.title = "图片";
            photo.onClick = v -> startSelect(true, picked);
            moreFragment = new InputMoreFragment();
            moreFragment.setActions(Collections.singletonList(photo));
            moreFragment.setIuiReplyCallback(input::setText);
            manager.beginTransaction().add(R.id.more_groups, moreFragment).commit();
        } else if (moreFragment.isHidden()) {
            manager.beginTransaction().show(moreFragment).commit();
            moreFragment.setListVisible(true);
        } else {
            manager.beginTransaction().hide(moreFragment).commit();
        }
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
