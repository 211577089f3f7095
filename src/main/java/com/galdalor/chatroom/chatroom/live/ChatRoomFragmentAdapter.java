/*
 * Serves a caller-owned list of fragments as ViewPager pages, where position n gives
 * fragments.get(n). Only the page on screen is moved to the resumed state.
 */
package com.galdalor.chatroom.chatroom.live;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the given fragments, in order.
 */
public class ChatRoomFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public ChatRoomFragmentAdapter(FragmentManager fm, Context context, List<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The list is kept by reference, so getCount and getItem read whatever the caller's list
        // holds at that time.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
