package com.selrivia.phone.tuikit.tuicontact.ui.view;

import android.content.Context;

import com.selrivia.phone.tuicore.component.popupcard.PopupInputCard;
import com.selrivia.phone.tuikit.tuicontact.R;

/**
 * Asks before the picked friends leave the tag (message null: the usual question).
 */
public class DelTagFriendDialog extends DelTagsDialog {

    public DelTagFriendDialog(Context context, String message, PopupInputCard.OnClickListener listener) {
        super(context, message, context.getString(R.string.del_tag_friends_ask), listener);
    }
}
