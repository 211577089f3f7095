package com.selrivia.phone.tuicore.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrivia.phone.tuicore.R;

/**
 * A confirm dialog: a title and up to two buttons; each button runs its listener and closes it.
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
        dialog.setContentView(R.layout.tuikit_dialog);
        dialog.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        dialog.findViewById(R.id.dialog_sure).setVisibility(View.GONE);
        return this;
    }

    public TUIKitDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public TUIKitDialog setCancelOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public TUIKitDialog setTitle(String title) {
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        return this;
    }

    /** The dialog's width as a share of the screen's. */
    public TUIKitDialog setDialogWidth(float ratio) {
        widthRatio = ratio;
        return this;
    }

    public TUIKitDialog setPositiveButton(String text, View.OnClickListener listener) {
        return button(R.id.dialog_sure, text, listener);
    }

    public TUIKitDialog setNegativeButton(String text, View.OnClickListener listener) {
        return button(R.id.dialog_cancel, text, listener);
    }

    private TUIKitDialog button(int id, String text, View.OnClickListener listener) {
        TextView button = dialog.findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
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
