package com.selrivia.phone.tuicore.component.interfaces;

import android.view.View;

public interface ITitleBarLayout {

    void setLeftIcon(int resId);

    void setTitle(String title, Position position);

    void setOnLeftClickListener(View.OnClickListener listener);

    enum Position {
        MIDDLE,
        RIGHT
    }
}
