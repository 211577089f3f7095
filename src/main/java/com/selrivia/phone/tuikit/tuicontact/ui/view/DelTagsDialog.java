/*
 * Builds a TUIKitDialog confirm dialog once, in the constructor, so show() only displays it; the
 * protected constructor lets a subclass supply its own default question.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.view;

import android.content.Context;

import com.selrivia.phone.tuicore.component.dialog.TUIKitDialog;
import com.selrivia.phone.tuicore.component.popupcard.PopupInputCard;
import com.selrivia.phone.tuikit.tuicontact.R;

/**
 * Asks before the picked tags are deleted (message null: the usual question); only the confirm button runs listener.
 */
public class DelTagsDialog {
    private final TUIKitDialog dialog;

    public DelTagsDialog(Context context, String message, PopupInputCard.OnClickListener listener) {
        this(context, message, context.getString(R.string.del_tags_ask), listener);
    }

    protected DelTagsDialog(Context context, String message, String question, PopupInputCard.OnClickListener listener) {
        // The positive button hands message back unchanged, null when the default question was
        // shown; the negative button's action is empty.
        dialog = new TUIKitDialog(context).builder()
                .setTitle(message == null ? question : message)
                .setNegativeButton(context.getString(R.string.cancel), v -> {
                })
                .setPositiveButton(context.getString(R.string.sure), v -> listener.onClick(message));
    }

    public void show() {
        dialog.show();
    }
}
