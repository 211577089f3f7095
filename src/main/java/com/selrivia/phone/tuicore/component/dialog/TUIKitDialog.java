package com.selrivia.phone.tuicore.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrivia.phone.tuicore.R;

/**
 * A confirmation dialog set up step by step: builder() first, show() last. A button runs its listener and closes
 * the dialog; a button without a listener stays hidden.
 */
public class TUIKitDialog {
    private final Context context;
    private Dialog dialog;
    private float widthRatio;

    public TUIKitDialog(Context context) {
        this.context = context;
    }

    public TUIKitDialog builder() {
        dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_tuikit);
        return this;
    }

    public TUIKitDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public TUIKitDialog setCancelOutside(boolean cancelOutside) {
        dialog.setCanceledOnTouchOutside(cancelOutside);
        return this;
    }

    public TUIKitDialog setTitle(String title) {
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        return this;
    }

    /** The dialog's width as a share of the screen's, e.g. 0.75f. */
    public TUIKitDialog setDialogWidth(float ratio) {
        widthRatio = ratio;
        return this;
    }

    public TUIKitDialog setPositiveButton(String text, View.OnClickListener listener) {
        return button(R.id.tv_yes, text, listener);
    }

    public TUIKitDialog setNegativeButton(String text, View.OnClickListener listener) {
        return button(R.id.tv_no, text, listener);
    }

    private TUIKitDialog button(int id, String text, View.OnClickListener listener) {
        TextView button = dialog.findViewById(id);
        button.setText(text);
        button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        if (listener == null) {
            return this;
        }
        button.setOnClickListener(v -> {
            listener.onClick(v);
            dialog.dismiss();
        });
        return this;
    }

    public void show() {
        dialog.show();
        if (widthRatio > 0) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);
            dialog.getWindow().setAttributes(lp);
        }
    }
}
