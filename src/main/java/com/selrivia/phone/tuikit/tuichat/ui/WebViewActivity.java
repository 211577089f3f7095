/*
 * Opens a screen with a title bar and a WebView, loaded from the url and title extras. JavaScript
 * is on, and links open inside the view.
 */
package com.selrivia.phone.tuikit.tuichat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuikit.tuichat.R;

/**
 * Shows a web page; with no title given, the page's own title is shown. Route /webview/web, extras
 * "url" and "legal_doc" (an agreement or privacy page).
 */
public class WebViewActivity extends BaseLightActivity {

    public static void start(Context context, String url, String title) {
        start(context, url, title, false);
    }

    public static void start(Context context, String url, String title, boolean legalDoc) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("legal_doc", legalDoc);
        // Starting an activity from a context that is not an Activity requires a new task; without
        // the flag, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        TitleBarLayout titleBar = findViewById(R.id.main_title_bar);
        titleBar.setLeftIcon(R.drawable.chat_back);
        titleBar.setOnLeftClickListener(v -> finish());
        // A missing title extra is null, which counts as empty below.
        String title = getIntent().getStringExtra("title");
        titleBar.setTitle(title, ITitleBarLayout.Position.MIDDLE);
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps link navigation in this view instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Checks the title from the intent, so a given title is never replaced; otherwise
                // each title the page reports replaces the previous one.
                if (TextUtils.isEmpty(title)) {
                    titleBar.setTitle(pageTitle, ITitleBarLayout.Position.MIDDLE);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
