package com.selrivia.phone.tuicore.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selrivia.phone.tuicore.R;

/**
 * A settings row: its name on the left, then a value, a "›" when it opens something and a switch
 * when it is one (attributes lineName, canNav, isSwitch).
 */
public class LineControllerView extends LinearLayout {

    private final TextView content;
    private final TextView navArrow;
    private final Switch switchView;

    public LineControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight(pad * 3);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineControllerView);
        TextView name = text(a.getString(R.styleable.LineControllerView_lineName), 0xFF333333);
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        content = text(null, 0xFF999999);
        addView(content);
        navArrow = text(" ›", 0xFF999999);
        addView(navArrow);
        switchView = new Switch(context);
        addView(switchView);
        setCanNav(a.getBoolean(R.styleable.LineControllerView_canNav, false));
        switchView.setVisibility(a.getBoolean(R.styleable.LineControllerView_isSwitch, false) ? VISIBLE : GONE);
        a.recycle();
    }

    private TextView text(String s, int color) {
        TextView view = new TextView(getContext());
        view.setText(s);
        view.setTextSize(16);
        view.setTextColor(color);
        return view;
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setCanNav(boolean canNav) {
        navArrow.setVisibility(canNav ? VISIBLE : GONE);
    }

    /** Marks the value as news, such as a newer version. */
    public void setContentColor() {
        content.setTextColor(0xFFE53935);
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }
}
