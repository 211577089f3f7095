/*
 * Builds a confirm dialog from values stored by setters: title, message, and optional positive and
 * negative buttons with custom text and colour. Everything is applied once in onCreate, so the
 * setters must run before show(). A button appears only when its listener is set, and its clicks
 * go straight to that listener without the dialog dismissing itself.
 */
package com.selrivia.coral.splash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrivia.coral.R;

public class SelectBlueDialog extends Dialog {
    private String title;
    private String content;
    private View.OnClickListener onPositiveClickListener;
    private View.OnClickListener onNegateClickListener;
    private TextView mPositive;
    /**
     * Text colour for the negative button; 0 means keep the layout's colour, so an argb value of 0
     * cannot be applied.
     */
    private int mNoButton;
    private String mCancle;
    private String mSure;
    private int mYesButton;
    private boolean isTitleVisible = true;

    public SelectBlueDialog(Context context) {
        super(context);
    }

    public SelectBlueDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_blue_dialog);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Subtracts 160 raw pixels rather than dp, so the side margin looks smaller on denser
        // screens; for example, 1080px becomes 920px.
        lp.width = (int) (display.getWidth()) - 160; //设置宽度
        getWindow().setAttributes(lp);

        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_content = findViewById(R.id.tv_content);

        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }

        // gap_view takes the title's place: it is shown when the title is hidden and hidden when
        // the title is shown.
        if (isTitleVisible == false) {
            tv_title.setVisibility(View.GONE);
            View view = findViewById(R.id.gap_view);
            view.setVisibility(View.VISIBLE);
        } else {
            tv_title.setVisibility(View.VISIBLE);
            View view = findViewById(R.id.gap_view);
            view.setVisibility(View.GONE);
        }

        // Set unconditionally, so a null content leaves the text view empty.
        tv_content.setText(content);

        // Without a negative listener the button is GONE, but its colour and text are still
        // applied below.
        TextView negate = findViewById(R.id.tv_no);
        if (onNegateClickListener != null) {
            negate.setVisibility(View.VISIBLE);
            negate.setOnClickListener(onNegateClickListener);
        } else {
            negate.setVisibility(View.GONE);
        }

        if (mNoButton != 0) {
            negate.setTextColor(mNoButton);
        }

        mPositive = findViewById(R.id.tv_yes);
        if (onPositiveClickListener != null) {
            mPositive.setVisibility(View.VISIBLE);
            mPositive.setOnClickListener(onPositiveClickListener);
        } else {
            mPositive.setVisibility(View.GONE);
        }

        if (mYesButton != 0) {
            mPositive.setTextColor(mYesButton);
        }

        if (!TextUtils.isEmpty(mSure)) {
            mPositive.setText(mSure);
        }

        if (!TextUtils.isEmpty(mCancle)) {
            negate.setText(mCancle);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Acts on the view immediately rather than through a stored flag, so it needs the content view
     * from onCreate to exist, that is, a dialog that has already been shown.
     */
    public void setCancleBottonGone() {
        View view = findViewById(R.id.line_gap);
        view.setVisibility(View.GONE);
    }

    public void setTitleGone() {
        isTitleVisible = false;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Label and colour are stored as a pair; an empty label keeps the layout's text, and colour 0
     * keeps the layout's colour.
     */
    public void setSureText(String sure, int yesButton) {
        mYesButton = yesButton;
        mSure = sure;
    }

    public void setCancleText(String cancle, int noButton) {
        mNoButton = noButton;
        mCancle = cancle;
    }

    public void setOnPositiveListener(View.OnClickListener listener) {
        this.onPositiveClickListener = listener;
    }

    public void setOnNegateListener(View.OnClickListener listener) {
        this.onNegateClickListener = listener;
    }

}
