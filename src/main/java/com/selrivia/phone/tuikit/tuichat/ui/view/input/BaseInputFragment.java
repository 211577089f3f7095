/*
 * Fragment base for chat input panels that stores a chat layout reference; setChatLayout returns
 * the fragment itself so the call can be chained after construction.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input;

import com.selrivia.phone.tuicore.component.fragments.BaseFragment;
import com.selrivia.phone.tuikit.tuichat.ui.interfaces.IChatLayout;

public class BaseInputFragment extends BaseFragment {
    private IChatLayout mChatLayout;
    public IChatLayout getChatLayout() {
        return mChatLayout;
    }

    public BaseInputFragment setChatLayout(IChatLayout chatLayout) {
        mChatLayout = chatLayout;
        return this;
    }
}
