/*
 * Shows a small loading dialog. onCreate inflates the loading layout, then narrows the window to a
 * fixed width and swaps its background for a transparent colour, so only the layout's own content
 * appears.
 */
package com.selrivia.coral.collect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.blankj.utilcode.util.SizeUtils;
import com.selrivia.coral.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();//获取对话框当前的参数值

        // 80dp converted to pixels for this screen's density, so the dialog keeps the same
        // physical width on every device.
        p.width = SizeUtils.dp2px(80);
        getWindow().setAttributes(p);     //设置生效
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }
}
