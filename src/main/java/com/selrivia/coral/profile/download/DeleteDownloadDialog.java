/*
 * Shows a delete confirmation dialog with a title supplied by the caller. Its width is the screen
 * width minus 36dp on each side. The title is set once in onCreate, so it is fixed when the dialog
 * is constructed. The right button runs the caller's listener and then dismisses the dialog, and
 * the left button only dismisses it.
 */
package com.selrivia.coral.profile.download;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.selrivia.coral.R;

public class DeleteDownloadDialog extends Dialog {

    private final View.OnClickListener clickListener;
    /**
     * Passed unchanged to setText on tv_delete_title when the dialog is created.
     */
    private final String title;

    public DeleteDownloadDialog(Context context, String title, View.OnClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_delete_download_dialog);
        Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值
        p.width = d.getWidth() - SizeUtils.dp2px(36 * 2); // 宽度为屏幕宽度减去两侧各36dp
        getWindow().setAttributes(p);     //设置生效
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            dismiss();
        });
        ((TextView) findViewById(R.id.tv_delete_title)).setText(title);
        findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the dialog is still showing while the
                // listener runs.
                clickListener.onClick(v);
                dismiss();
            }
        });
    }
}
