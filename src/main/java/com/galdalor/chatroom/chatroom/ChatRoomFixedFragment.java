/*
 * Creates a WebView as the tab's whole view and loads the HTML string from its arguments into it,
 * with no base URL.
 */
package com.galdalor.chatroom.chatroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Room tab showing the image-text content (HTML) at the argument "WebContent".
 */
public class ChatRoomFixedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        // A missing "WebContent" key gives an empty page, but with no arguments set at all
        // getArguments() returns null here.
        webView.loadDataWithBaseURL(null, getArguments().getString("WebContent", ""), "text/html", "utf-8", null);
        return webView;
    }
}
