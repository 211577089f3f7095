/*
 * Custom LinearLayout that inflates chat_inputmore_layout into itself in every constructor, so the
 * ViewPager exists before the public init(List) binds it to an ActionsPagerAdapter built from the
 * given actions.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.bean.InputMoreActionUnit;

import java.util.List;

/**
 * 更多功能布局
 */
public class InputMoreLayout extends LinearLayout {

    public InputMoreLayout(Context context) {
        super(context);
        init();
    }

    public InputMoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputMoreLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.chat_inputmore_layout, this);
    }

    /**
     * Call after construction; each call attaches a fresh adapter to the pager.
     */
    public void init(List<InputMoreActionUnit> inputMoreActionList) {
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ActionsPagerAdapter(viewPager, inputMoreActionList));
    }
}
