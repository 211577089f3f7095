/*
 * Builds the main screen's three pages and the tab bar under them. The fragment list is both the
 * pager's page list and, by index, the map from tab to page. Tapping a tab marks it selected and
 * jumps the pager without animation. Swiping is turned off, so tabs are the only way to move
 * between pages. The back key is handed to the page on screen, and HomeDialogUtils starts its
 * network load once per creation.
 */
package com.selrivia.coral.main;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.selrivia.coral.R;
import com.selrivia.coral.profile.MainHomeFragment;
import com.selrivia.coral.profile.ProfileFragment;
import com.selrivia.coral.profile.StudyFragment;
import com.selrivia.coral.utils.HomeDialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the tabs in a pager with their bar below, and the announcements at start.
 */
public class MainActivity extends AppCompatActivity {

    private final List<Fragment> fragments = new ArrayList<>();
    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragments.add(new MainHomeFragment());
        fragments.add(new StudyFragment());
        fragments.add(new ProfileFragment());
        FragmentAdapter adapter = new FragmentAdapter(this);
        adapter.setFragmentList(fragments);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(adapter);
        LinearLayout bar = findViewById(R.id.main_tabs);
        // The titles array needs at least one entry per fragment, three here, or the loop reads
        // past its end.
        String[] titles = getResources().getStringArray(R.array.main_tabs);
        for (int i = 0; i < fragments.size(); i++) {
            TextView tab = new TextView(this);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            // The colour state list follows the selected flag, which is how the chosen tab stands
            // out.
            tab.setTextColor(getResources().getColorStateList(R.color.tabs_text, getTheme()));
            tab.setSelected(i == 0);
            int page = i;
            tab.setOnClickListener(v -> {
                for (int j = 0; j < bar.getChildCount(); j++) bar.getChildAt(j).setSelected(j == page);
                viewPager.setCurrentItem(page, false);
            });
            // Width 0, match-parent height and weight 1 give every tab an equal share of the bar.
            bar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
        }
        new HomeDialogUtils(this).initNetData();
    }

    /** Back goes to the tab on screen, which steps back within itself or closes the app. */
    @Override
    public void onBackPressed() {
        // The pager's current item is also the fragment's index, because this list is the
        // adapter's page list.
        Fragment current = fragments.get(viewPager.getCurrentItem());
        if (current instanceof MainHomeFragment) {
            ((MainHomeFragment) current).onBackClick();
        } else if (current instanceof StudyFragment) {
            ((StudyFragment) current).onBackClick();
        } else {
            super.onBackPressed();
        }
    }
}
