/*
 * ViewPager2 adapter that serves fragments from a list given through setFragmentList instead of
 * building them itself. Until that list is set, the pager sees zero pages.
 */
package com.selrivia.coral.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentStateAdapter {

    private static final String TAG = "FragmentAdapter";

    public FragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public FragmentAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    private List<Fragment> fragmentList;

    public void setFragmentList(List<Fragment> fragmentList) {
        this.fragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A null list or a position past the end yields an empty Fragment rather than an
        // exception, because createFragment must return a non-null fragment.
        if (fragmentList == null || fragmentList.size() <= position) {
            return new Fragment();
        }

        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as 0 pages, which is consistent with the fallback in createFragment.
        return fragmentList == null ? 0 : fragmentList.size();
    }
}
