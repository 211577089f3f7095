/*
 * Shows a confirmation dialog for deleting an annex download. Its width is the screen width minus
 * 48dp on each side. The right button runs the caller's listener and then dismisses the dialog,
 * and the left button only dismisses it.
 */
package com.selrivia.coral.profile.annex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.blankj.utilcode.util.SizeUtils;
import com.selrivia.coral.R;

public class DeleteAnnexDownloadDialog extends Dialog {

    /**
     * Invoked only by the right button, before dismiss, and it receives that button's view.
     */
    private final View.OnClickListener clickListener;

    public DeleteAnnexDownloadDialog(Context context, View.OnClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_delete_annex_download_dialog);
        Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值
        p.width = d.getWidth() - SizeUtils.dp2px(48 * 2); // 宽度为屏幕宽度减去两侧各48dp
        getWindow().setAttributes(p);     //设置生效
        // Replaces the default window background with a transparent color, so only the inflated
        // layout is drawn.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            dismiss();
        });
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            clickListener.onClick(v);
            dismiss();
        });
    }
}
