// Stand-in for AgentWeb (com.just.agentweb, not served): the members this app calls, handing on to Android's WebView.
package com.just.agentweb;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentWeb {
    private final FrameLayout frame;
    private final WebView webView;
    private final int errorLayout;
    private final int errorClickId;
    private View errorView;

    private AgentWeb(CommonBuilder b) {
        frame = new FrameLayout(b.parent.getContext());
        // The WebView keeps Android's default settings, so JavaScript stays off unless the caller
        // turns it on, unlike AgentWeb, whose default settings enable it.
        webView = new WebView(b.parent.getContext());
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        errorLayout = b.errorLayout;
        errorClickId = b.errorClickId;
        if (b.client != null) {
            b.client.agentWeb = this;
            webView.setWebViewClient(b.client);
        }
        for (Map.Entry<String, Object> e : b.interfaces.entrySet()) webView.addJavascriptInterface(e.getValue(), e.getKey());
        if (b.indicatorHeight > 0) {
            ProgressBar bar = new ProgressBar(frame.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            if (b.indicatorColor != 0) bar.setProgressTintList(ColorStateList.valueOf(b.indicatorColor));
            float density = frame.getResources().getDisplayMetrics().density;
            frame.addView(bar, new FrameLayout.LayoutParams(-1, (int) (b.indicatorHeight * density + 0.5f)));
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    bar.setProgress(progress);
                    bar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                }
            });
        }
        b.parent.addView(frame, b.layoutParams);
    }

    /**
     * The fragment argument is ignored, whereas AgentWeb keeps the fragment it is built with.
     */
    public static CommonBuilder with(Fragment fragment) {
        return new CommonBuilder();
    }

    /**
     * This returns the same AgentWeb, as do getAgentWebSettings and getWebLifeCycle below, whereas
     * in AgentWeb each of these returns its own separate interface type.
     */
    public AgentWeb getWebCreator() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebParentLayout() {
        return frame;
    }

    public AgentWeb getAgentWebSettings() {
        return this;
    }

    public WebSettings getWebSettings() {
        return webView.getSettings();
    }

    public AgentWeb getWebLifeCycle() {
        return this;
    }

    /** Goes back in the page history; false when there is none. */
    public boolean back() {
        if (!webView.canGoBack()) return false;
        webView.goBack();
        return true;
    }

    public void onDestroy() {
        if (frame.getParent() instanceof ViewGroup) ((ViewGroup) frame.getParent()).removeView(frame);
        webView.destroy();
    }

    /** A main-frame error covers the page with the error layout; a click on it loads the page again. */
    void showError() {
        if (errorLayout <= 0 || errorView != null) return;
        errorView = LayoutInflater.from(frame.getContext()).inflate(errorLayout, frame, false);
        View click = errorClickId == -1 ? errorView : errorView.findViewById(errorClickId);
        click.setOnClickListener(v -> {
            frame.removeView(errorView);
            errorView = null;
            webView.reload();
        });
        frame.addView(errorView);
    }

    public static class CommonBuilder {
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private int indicatorColor;
        private int indicatorHeight;
        private WebViewClient client;
        private int errorLayout;
        private int errorClickId;
        private final Map<String, Object> interfaces = new LinkedHashMap<>();

        public CommonBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public CommonBuilder useDefaultIndicator() {
            return useDefaultIndicator(0, 2);
        }

        public CommonBuilder useDefaultIndicator(int color, int heightDp) {
            indicatorColor = color;
            indicatorHeight = heightDp;
            return this;
        }

        public CommonBuilder setWebViewClient(WebViewClient client) {
            this.client = client;
            return this;
        }

        public CommonBuilder addJavascriptInterface(String name, Object object) {
            interfaces.put(name, object);
            return this;
        }

        public CommonBuilder setMainFrameErrorView(int layout, int clickId) {
            errorLayout = layout;
            errorClickId = clickId;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    public static class PreAgentWeb {
        private final AgentWeb agentWeb;

        PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb get() {
            return agentWeb;
        }

        public AgentWeb go(String url) {
            agentWeb.webView.loadUrl(url);
            return agentWeb;
        }
    }
}
