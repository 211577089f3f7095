/*
 * Shows an input dialog whose confirm button hands the typed text to a caller-supplied callback
 * and then closes. Callers configure it through setInputTime and setOnPositive before show(),
 * because onCreate reads those fields once when the window is first built. The close icon just
 * dismisses without calling back.
 */
package com.selrivia.coral.splash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.component.popupcard.PopupInputCard;

public class JoinRoomDialog extends Dialog {

    private TextView cardTitle;
    private EditText editText;
    private Button positiveBtn;
    private PopupInputCard.OnClickListener positiveOnClickListener;

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    boolean isInputType = false;

    public JoinRoomDialog(Context context) {
        super(context);
    }

    public JoinRoomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_join_room);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is the screen width minus 80dp converted to pixels, leaving about 40dp on each
        // side; for example, 1080px at density 3 gives 1080 - 240 = 840px.
        lp.width = (int) (display.getWidth()) - SizeUtils.dp2px(80); //设置宽度
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(R.color.transparent);  //设置对话框透明

        cardTitle = findViewById(R.id.popup_card_title);
        editText = findViewById(R.id.popup_card_edit);
        ImageView close = findViewById(R.id.iv_close);

        positiveBtn = findViewById(R.id.popup_card_positive_btn);

        close.setOnClickListener(v-> dismiss());
        //确定按钮监听
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = editText.getText().toString();
                // The callback gets the text as it stands at click time, which may be empty, and
                // the dialog is dismissed afterwards whether or not a listener is set.
                if (positiveOnClickListener != null)
                    positiveOnClickListener.onClick(editText.getText().toString());
                dismiss();
            }
        });

        // Swaps the layout's default title, hint and button text for the chat-history day-count
        // prompt.
        if (isInputType) {
            cardTitle.setText("聊天记录设置");
            editText.setHint("请输入需要查询的聊天记录天数");
            positiveBtn.setText("确定");
        }
    }

    public void setInputTime() {
        isInputType = true;
    }

    public void setOnPositive(PopupInputCard.OnClickListener listener) {
        this.positiveOnClickListener = listener;
    }

    @FunctionalInterface
    public interface OnClickListener {
        void onClick(String value);
    }

}
