package com.selrivia.phone.tuicore.component.popupcard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrivia.phone.tuicore.R;

/**
 * A card with a title, a description and one text field; its button hands the text on and closes it.
 */
public class PopupInputCard {

    private final PopupWindow window;
    private final TextView title;
    private final TextView description;
    private final EditText edit;
    private OnClickListener positiveListener;

    public PopupInputCard(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_input_card, null);
        title = view.findViewById(R.id.popup_card_title);
        description = view.findViewById(R.id.popup_card_description);
        edit = view.findViewById(R.id.popup_card_edit);
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        view.findViewById(R.id.popup_card_positive_btn).setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onClick(edit.getText().toString());
            }
            window.dismiss();
        });
    }

    public void setContent(String content) {
        edit.setText(content);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setOnPositive(OnClickListener listener) {
        positiveListener = listener;
    }

    public void show(View parent, int gravity) {
        window.showAtLocation(parent, gravity, 0, 0);
    }

    @FunctionalInterface
    public interface OnClickListener {
        void onClick(String result);
    }
}
