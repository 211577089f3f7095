package com.selrivia.coral.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh around a page whose list sits beside its loading and empty views: the pull
 * starts only when the given scroll child is at its top.
 */
public class StudyRefreshLayout extends SwipeRefreshLayout {
    private View scrollChild;

    public StudyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChild(View scrollChild) {
        this.scrollChild = scrollChild;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollChild != null && scrollChild.getVisibility() == VISIBLE) return scrollChild.canScrollVertically(-1);
        return super.canChildScrollUp();
    }
}
