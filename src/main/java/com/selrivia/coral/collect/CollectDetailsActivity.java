/*
 * Shows one favourite read from the "bean" extra. The JSON becomes a message object, its sender
 * fills the sender line, and its kind decides the rest: text, file, voice and chat-record
 * favourites are written into the single text view, and every other kind hides that view and shows
 * a picture instead.
 */
package com.selrivia.coral.collect;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivia.coral.R;
import com.selrivia.coral.collect.bean.AudioMessage;
import com.selrivia.coral.collect.bean.BaseMessage;
import com.selrivia.coral.collect.bean.FileMessage;
import com.selrivia.coral.collect.bean.ImageMessage;
import com.selrivia.coral.collect.bean.MultipleMessage;
import com.selrivia.coral.collect.bean.TextMessage;
import com.selrivia.coral.collect.bean.VideoMessage;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.FileUtil;
import com.selrivia.phone.tuikit.tuichat.component.face.FaceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One favourite in full: its sender and its text, file, picture, video cover, voice length or chat
 * record. Extra "bean" is the favourite as JSON.
 */
public class CollectDetailsActivity extends BaseLightActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_details);
        TitleBarLayout titleBar = findViewById(R.id.title_bar);
        titleBar.setOnLeftClickListener(v -> finish());
        titleBar.setTitle(getString(R.string.collect_details), ITitleBarLayout.Position.MIDDLE);

        BaseMessage message;
        try {
            // The extra must hold valid JSON. A parse error is rethrown unchecked, so the screen
            // fails to open instead of showing an empty favourite.
            message = BaseMessage.toMessage(new JSONObject(getIntent().getStringExtra("bean")));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ((TextView) findViewById(R.id.tv_collect_sender)).setText(message.getName());
        TextView text = findViewById(R.id.tv_collect_text);
        ImageView image = findViewById(R.id.tv_collect_image);
        if (message instanceof TextMessage) {
            FaceManager.handlerEmojiText(text, ((TextMessage) message).getText(), false);
        } else if (message instanceof FileMessage) {
            FileMessage file = (FileMessage) message;
            // The size must be a decimal byte count held as text. For example, "2048" is parsed to
            // 2048 and then formatted by FileUtil for display.
            text.setText(file.getFileName() + "\n" + FileUtil.formatFileSize(Long.parseLong(file.getFileSize())));
        } else if (message instanceof AudioMessage) {
            // The duration is whole seconds, so "15" shows as "15s".
            text.setText(((AudioMessage) message).getDuration() + "s");
        } else if (message instanceof MultipleMessage) {
            MultipleMessage record = (MultipleMessage) message;
            // The title comes first, then each recorded line on a line of its own.
            text.setText(record.getTitle() + "\n" + String.join("\n", record.getList()));
        } else {
            // Any kind not matched above is treated as a picture: an image shows its URL, and
            // anything else is read as a video and shows its cover.
            text.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            GlideEngine.loadImage(image, message instanceof ImageMessage ? ((ImageMessage) message).getImgUrl()
                    : ((VideoMessage) message).getImgPath());
        }
    }
}
