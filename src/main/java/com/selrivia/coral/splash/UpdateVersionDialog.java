/*
 * Presents an app-update prompt with version, size and release notes, and can switch into a forced
 * mode with a progress readout. Values and listeners are stored by setters and applied once in
 * onCreate, so they belong before show(). setProgress and setBtnBackground touch views found in
 * onCreate and therefore need the dialog shown first.
 */
package com.selrivia.coral.splash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdalor.chatroom.utls.DisplayUtil;
import com.selrivia.coral.R;

public class UpdateVersionDialog extends Dialog {
    private String versionCode = "";
    private String versionHitn = "";
    private String size = "";
    private ProgressBar progressBar;
    private View.OnClickListener onPositiveClickListener;
    private View.OnClickListener onNegateClickListener;
    /**
     * When false the dialog becomes forced: the close icon is gone, the back key and outside
     * touches are ignored, and the progress bar is shown.
     */
    private boolean showCancle = true;

    private TextView positive;
    private ImageView negate;

    public UpdateVersionDialog(Context context) {
        super(context);
    }

    public UpdateVersionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_version_dialog2);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (display.getWidth()) - DisplayUtil.dip2px(getContext(), 90); //设置宽度
        getWindow().setAttributes(lp);

        TextView tv_version = findViewById(R.id.tv_version);
        TextView tv_size = findViewById(R.id.tv_size);
        // Release notes use "##" as a line break: "Fix A##Fix B" becomes the heading, then "Fix A"
        // and "Fix B" on separate lines.
        String hint = String.format("更新内容\n%1$s", versionHitn.replace("##", "\n"));
        TextView tv_hitn = findViewById(R.id.tv_hitn);
        // An empty size hides the size line; "12.5" would read "更新大小为: 12.5M".
        if (TextUtils.isEmpty(size)) {
            tv_size.setVisibility(View.GONE);
        } else {
            tv_size.setText("更新大小为: " + size +"M");
        }
        tv_version.setText(versionCode);
        tv_hitn.setText(hint);
        progressBar = findViewById(R.id.progress);

        positive = findViewById(R.id.tv_yes);
        if (onPositiveClickListener != null) {
            positive.setVisibility(View.VISIBLE);
            positive.setOnClickListener(onPositiveClickListener);
        } else {
            positive.setVisibility(View.GONE);
        }
        negate = findViewById(R.id.iv_cancle);
        if (showCancle) {
            negate.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            negate.setVisibility(View.GONE);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            progressBar.setVisibility(View.VISIBLE);
        }
        // Without a negate listener the close icon may still be visible but does nothing when
        // clicked.
        if (onNegateClickListener != null)
            negate.setOnClickListener(onNegateClickListener);
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionHitn(String versionHitn) {
        this.versionHitn = versionHitn;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setBtnBackground() {
        positive.setBackgroundResource(R.drawable.bg_btn_grey);
    }

    public void showCancle(boolean isShow) {
        this.showCancle = isShow;
    }

    public void setOnPositiveListener(View.OnClickListener listener) {
        this.onPositiveClickListener = listener;
    }

    public void setOnNegateListener(View.OnClickListener listener) {
        this.onNegateClickListener = listener;
    }

    /**
     * Expects a whole-number string: "42" sets the bar to 42 and the button to "立即更新(42%)", where
     * %% prints a literal percent sign. Non-numeric input makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void setProgress(String progressStr) {
        int progress = Integer.parseInt(progressStr);
        progressBar.setProgress(progress);
        positive.setText(String.format("立即更新(%d%%)", progress));
    }

}
