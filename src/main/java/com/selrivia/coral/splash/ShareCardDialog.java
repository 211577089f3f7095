/*
 * Confirm dialog for sharing a card: the two strings passed to the constructor fill the content
 * and card-info views. Title, button labels, colours and listeners come from setters that onCreate
 * reads once, so they take effect only if called before show(). Each button is visible only when
 * its listener is set, and clicking it only invokes that listener.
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

public class ShareCardDialog extends Dialog {
    private String title;
    private String content;
    private View.OnClickListener onPositiveClickListener;
    private View.OnClickListener onNegateClickListener;
    private TextView mPositive;
    private int mNoButton;
    private String mCancle;
    private String mSure;
    private int mYesButton;
    private boolean isTitleVisible = true;
    /**
     * Passed in at construction and shown as-is in tv_card_info; memberStr likewise fills
     * tv_content.
     */
    private String shareCarBean;
    private String memberStr;

    public ShareCardDialog(Context context, int themeResId, String shareCarBean, String memberStr) {
        super(context, themeResId);
        this.shareCarBean = shareCarBean;
        this.memberStr = memberStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_card);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Screen width minus 160 physical pixels; for example, 1080 becomes 920.
        lp.width = display.getWidth() - 160; //设置宽度
        getWindow().setAttributes(lp);

        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_card_info = findViewById(R.id.tv_card_info);

        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        // No spacer view is toggled here; the title is simply removed when hidden.
        if (!isTitleVisible) {
            tv_title.setVisibility(View.GONE);
        }
        tv_content.setText(memberStr);
        tv_card_info.setText(shareCarBean);

        TextView negate = findViewById(R.id.tv_no);
        if (onNegateClickListener != null) {
            negate.setVisibility(View.VISIBLE);
            negate.setOnClickListener(onNegateClickListener);
        } else {
            negate.setVisibility(View.GONE);
        }

        // A colour of 0 is treated as unset and leaves the layout's colour.
        if (mNoButton != 0) {
            negate.setTextColor(mNoButton);
        }

        mPositive = findViewById(R.id.tv_yes);
        // With no positive listener the confirm button is GONE, leaving only the negative one if
        // that listener was set.
        if (onPositiveClickListener != null) {
            mPositive.setVisibility(View.VISIBLE);
            mPositive.setOnClickListener(onPositiveClickListener);
        } else {
            mPositive.setVisibility(View.GONE);
        }

        if (mYesButton != 0) {
            mPositive.setTextColor(mYesButton);
        }

        // Empty or null label strings keep the layout's default text.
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

    public void setTitleGone() {
        isTitleVisible = false;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSureText(String sure, int yesButton) {
        mYesButton = yesButton;
        mSure = sure;
    }

    /**
     * Colour and label are stored as a pair; pass 0 as the colour to keep the default.
     */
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
