package com.selrivia.phone.tuicore.component.fragments;

import androidx.fragment.app.Fragment;

/**
 * The base of the main screen's tab fragments.
 */
public class BaseFragment extends Fragment {
}
