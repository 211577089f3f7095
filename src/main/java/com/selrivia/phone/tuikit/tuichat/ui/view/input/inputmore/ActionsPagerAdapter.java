/*
 * Splits the action list into pages of four for a ViewPager. Each page is built on demand as a row
 * of equal-width text items whose taps run the action's listener, and it is removed when the pager
 * lets it go.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrivia.phone.tuikit.tuichat.bean.InputMoreActionUnit;

import java.util.List;

/**
 * The pages of the "more" panel: a row of up to four actions each.
 */
public class ActionsPagerAdapter extends PagerAdapter {
    private static final int PER_PAGE = 4;
    private final List<InputMoreActionUnit> actions;

    public ActionsPagerAdapter(ViewPager viewPager, List<InputMoreActionUnit> actions) {
        this.actions = actions;
    }

    @Override
    public int getCount() {
        // Rounds up: 5 actions give 2 pages, 4 give 1, and none give 0.
        return (actions.size() + PER_PAGE - 1) / PER_PAGE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(container.getContext());
        // With 5 actions, page 1 takes subList(4, 5), which holds only the fifth action.
        for (InputMoreActionUnit action : actions.subList(position * PER_PAGE, Math.min(actions.size(), (position + 1) * PER_PAGE))) {
            TextView view = new TextView(container.getContext());
            view.setText(action.title);
            view.setOnClickListener(action.onClick);
            // Width 0 with weight 1 shares the row equally among the page's items, so a lone item
            // fills the whole row.
            page.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
