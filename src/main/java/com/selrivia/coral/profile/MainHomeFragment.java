/*
 * Shows the home tab as an embedded web page and links that page to native screens. Loading starts
 * in initView, which calls initData. getOrgInfo then asks the server for the organisation that
 * matches the stored web domain and passes a built page address to init. init tears down any
 * previous AgentWeb, builds a new one in the content frame and registers JSInterface for page
 * scripts. A second path, getUserInfo followed by getWxUrlData, refreshes the organisation id,
 * looks up that organisation's own web address and either loads it here or opens it in
 * WebViewActivity. mNowUrl is shared by all of these and by the refresh, share, clipboard and back
 * actions.
 */
package com.selrivia.coral.profile;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.UrlParams;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.OrgInfo;
import com.selrivia.coral.utils.AppSession;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.fragments.BaseFragment;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.selrivia.phone.tuikit.tuichat.util.RoomUtil;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 首页
 */
public class MainHomeFragment extends BaseFragment {

    /**
     * Frame that hosts the AgentWeb parent layout. init removes the old layout from it before
     * adding a new one, so only one page view is stacked there at a time.
     */
    private FrameLayout mWebContent;
    private ImageView pageTitleRefresh;
    private ImageView pageTitleLeftIcon;
    private ImageView pageTitleShare;
    /**
     * Null until the first init call that gets past the empty-address check. Every action here
     * that touches it checks for null first.
     */
    private AgentWeb mAgentWeb;
    /**
     * Address of the page last loaded or built. init compares new addresses against it to decide
     * whether to wipe the cache, and openInOther and putTextIntoClip read it.
     */
    private String mNowUrl;
    private boolean isFirst = true;
    private TextView mTvNo;
    private View mBaseView;
    /**
     * Time in milliseconds of the last accepted video-player request. It starts at 0, so the first
     * request always passes the 2000 ms gap check.
     */
    private long mDoubleTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired before it is returned, so initData, and with it the first
        // network request, starts during onCreateView.
        mBaseView = inflater.inflate(R.layout.study_fragment, container, false);
        initView();
        return mBaseView;
    }

    private void initView() {
        mWebContent = mBaseView.findViewById(R.id.web_content);
        mTvNo = mBaseView.findViewById(R.id.tv_no);
        TextView pageTitle = mBaseView.findViewById(R.id.page_title);
        pageTitle.setText("首页");
        pageTitleRefresh = mBaseView.findViewById(R.id.page_title_refresh);
        pageTitleShare = mBaseView.findViewById(R.id.page_title_share);
        pageTitleLeftIcon = mBaseView.findViewById(R.id.page_title_left_icon);
        pageTitleShare.setVisibility(View.GONE);
        // Tapping the empty-state text repeats the whole organisation lookup rather than only
        // reloading the current page.
        mTvNo.setOnClickListener(v -> initData());
        pageTitleRefresh.setOnClickListener(v -> refreshStudy());
        // Steps back in the page history. It does nothing before the first page has been built.
        pageTitleLeftIcon.setOnClickListener(v -> {
            if (mAgentWeb != null) {
                mAgentWeb.back();
            }
        });
        /**
         * 新版隐藏刷新按钮
         */
        if (UserBean.getInstance().isUpdate) {
            // When the user flag isUpdate is set, the refresh button is hidden. init also swaps in
            // its fixed portal address in that case.
            pageTitleRefresh.setVisibility(View.GONE);
        }
        pageTitleShare.setOnClickListener(v -> openInOther());
        //初始化数据
        initData();
    }

    /**
     * Rebuilds the web view on the current address. Because that address equals mNowUrl, init
     * clears the cache, history and web storage first, so the page is fetched fresh. If mNowUrl is
     * still null and isUpdate is off, init returns without doing anything.
     */
    public void refreshStudy() {
        init(mNowUrl);
    }

    public void openInOther() {
        if (!TextUtils.isEmpty(mNowUrl)) {
            try {
                // The "&moblie=android" marker is stripped so the external browser gets the plain
                // address. Any failure, such as no activity to handle the intent, shows a toast
                // with the exception message.
                Uri issuedUri = Uri.parse(mNowUrl.replace("&moblie=android", ""));
                Intent in = new Intent(Intent.ACTION_VIEW, issuedUri);
                startActivity(in);
            } catch (Exception e) {
                ToastUtils.showShort("跳转浏览器失败: " + e.getMessage());
            }
        } else {
            ToastUtils.showShort("URL为空");
        }
    }

    /**
     * When isUpdate is set, the address passed in is discarded and a fixed portal address built
     * from the current token and org_id is loaded instead.
     */
    public void init(String wxUrl) {
        if (UserBean.getInstance().isUpdate) {
            wxUrl = "http://portal.example/insertmoblie/#/?insertmoblie=1&isupdate=1&moblie=android&token=" + UserBean.getInstance().token + "&orgId=" + UserBean.getInstance().org_id;
        }

        // Empty or null input leaves the current page and mNowUrl untouched.
        if (TextUtils.isEmpty(wxUrl)) {
            return;
        }
        if (mAgentWeb != null) {
            // Reloading the same address first drops the old WebView's cache, its history and all
            // WebStorage data. A different address keeps them and only replaces the view.
            if (wxUrl.equals(mNowUrl)) {
                WebView webView = mAgentWeb.getWebCreator().getWebView();
                webView.clearCache(true);
                webView.clearHistory();
                WebStorage.getInstance().deleteAllData();
            }
            // The previous page is detached from the frame and its lifecycle destroyed before the
            // replacement is created, so two web views never share mWebContent.
            mWebContent.removeView(mAgentWeb.getWebCreator().getWebParentLayout());
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        mNowUrl = wxUrl;
        // A new AgentWeb is built on every call. It fills the frame, shows a default progress bar,
        // routes callbacks to MyWebViewClient, shows layout_study_error when the main frame fails,
        // and starts loading the address at once.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(mWebContent, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(0, 3) // 使用默认进度条
                .setWebViewClient(new MyWebViewClient()) // 自定义回调
                .setMainFrameErrorView(R.layout.layout_study_error, -1)
                .createAgentWeb()
                .ready()
                .go(mNowUrl);
        WebView webView = mAgentWeb.getWebCreator().getWebView();
        // Exposes a JSInterface instance to page scripts under the name "androids". The page calls
        // the bridge methods below through that name.
        webView.addJavascriptInterface(new JSInterface(), "androids");
        WebSettings webSettings = mAgentWeb.getAgentWebSettings().getWebSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        mAgentWeb.getAgentWebSettings().getWebSettings().setJavaScriptEnabled(true);
        mAgentWeb.getAgentWebSettings().getWebSettings().setDomStorageEnabled(true);
        mAgentWeb.getAgentWebSettings().getWebSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Removes these three named objects from the WebView's script bridge, leaving the
        // "androids" object registered above.
        mAgentWeb.getWebCreator().getWebView().removeJavascriptInterface("searchBoxJavaBridge_");
        mAgentWeb.getWebCreator().getWebView().removeJavascriptInterface("accessibility");
        mAgentWeb.getWebCreator().getWebView().removeJavascriptInterface("accessibilityTraversal");
        // setMixedContentMode exists from API 21 on. This setting lets a page loaded over HTTPS
        // also load HTTP resources.
        if (Build.VERSION.SDK_INT >= 21) {
            mAgentWeb.getAgentWebSettings().getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * Copies the current page address to the system clipboard as plain text, under a fixed label.
     */
    public void putTextIntoClip(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        //创建ClipData对象
        ClipData clipData = ClipData.newPlainText("simple text copy", mNowUrl);
        //添加ClipData对象到剪切板中
        clipboard.setPrimaryClip(clipData);
    }

    /**
     * Scans this app's running processes for the one whose pid matches the current process and
     * returns its name. It returns an empty string when none matches.
     */
    private String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return "";
    }


    /**
     * Only error reporting and certificate handling change behaviour here. The remaining overrides
     * pass straight through to AgentWeb's client.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            int errorCode = error.getErrorCode();
            // Only failures of the top-level document are toasted, and code -1,
            // WebViewClient.ERROR_UNKNOWN, is skipped. Errors in subresources, such as a missing
            // image, stay silent.
            if (request.isForMainFrame() && errorCode != -1) {
                try {
                    ToastUtils.showShort(errorCode + "==" + error.getDescription());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        //HTTPS认证问题
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //取消加载
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Page scripts call these methods through the "androids" name. Each one either opens a native
     * screen through RoomUtil or SuperPlayerActivity, or ends the session.
     */
    private class JSInterface {
        @JavascriptInterface
        public void goNativeChatroom(String path) {
            LogUtil.d("", "JavascriptInterface goNativeChatroom" + path);
            // The regular and the "fake" chatroom entry points both pass the path unchanged to the
            // same RoomUtil call with the host activity.
            RoomUtil.goRoomWithUrlNoWeb(path, MainHomeFragment.this.getActivity());
        }

        @JavascriptInterface
        public void goNativeFakeChatroom(String path) {
            LogUtil.d("", "JavascriptInterface goNativeFakeChatroom" + path);
            RoomUtil.goRoomWithUrlNoWeb(path, MainHomeFragment.this.getActivity());
        }


        @JavascriptInterface
        public void goInteractionChatroom(String username) {
            LogUtil.d("", "JavascriptInterface goInteractionChatroom" + username);
            // Passes the logged-in user's fansId, together with the username from the page, to
            // RoomUtil.getUserStatus.
            RoomUtil.getUserStatus(MainHomeFragment.this.getActivity(), UserBean.getInstance().fansId, username);
        }

        @JavascriptInterface
        public void goNativeLogout() {
            // Lets the page end the native session, which shows the re-login message from
            // setLoginOut.
            setLoginOut();
        }


        /**
         * 原生跳转视频播放页
         * @param text
         */
        @JavascriptInterface
        public void goNativeVideoPlayer(String text) {
            // Requests that come less than 2000 ms after the last accepted one are dropped. With
            // an accepted call at t=10000, a call at 11500 is ignored, while one at 12500 opens
            // the player and becomes the new reference time.
            if (System.currentTimeMillis() - mDoubleTime > 2000) {
                mDoubleTime = System.currentTimeMillis();
                // The page supplies only the video fields as JSON. The organisation, token, fan
                // id, nickname and stu_note are filled in from the logged-in UserBean before the
                // player starts.
                InterVideoPlayBean interVideoPlayBean = GsonUtils.fromJson(text, InterVideoPlayBean.class);
                interVideoPlayBean.orgId = UserBean.getInstance().org_id;
                interVideoPlayBean.token = UserBean.getInstance().token;
                interVideoPlayBean.fans_id = UserBean.getInstance().fansId;
                interVideoPlayBean.nick_name = UserBean.getInstance().nick_name;
                interVideoPlayBean.stu_note = UserBean.getInstance().stu_note;
                SuperPlayerActivity.start(MainHomeFragment.this.getActivity(), interVideoPlayBean);
            }
        }
    }


    /**
     * Refreshes the organisation id on the UserBean singleton from the server, then chains into
     * getWxUrlData with the same isOpen flag. A non-200 code shows the server message and stops
     * the chain.
     */
    private void getUserInfo(boolean isOpen) {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/index/getUserInfo")
                .params(params).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    if ("200".equals(code)) {
                        Gson gson = new Gson();
                        String data = jsonObject.optString("data");
                        UserBean userBean = gson.fromJson(data, UserBean.class);
                        // Only org_id is copied from the parsed response into the singleton. The
                        // other fields of the parsed bean are discarded.
                        UserBean.getInstance().setOrgId(userBean.org_id);
                        getWxUrlData(isOpen);
                    } else {
                        String message = jsonObject.optString("message");
                        ToastUtil.toastShortMessage(message);
                    }

                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
    }

    private void getOrgInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        String wxUrlDomain = UserBean.getInstance().wxUrl;
        if (UserBean.getInstance().wxUrl.contains("https://")) {
            wxUrlDomain = UserBean.getInstance().wxUrl.replace("https://", "");
        }
        params.put("domain", UserBean.getInstance().wxUrl.contains("http://") ? UserBean.getInstance().wxUrl.replace("http://", "") : wxUrlDomain);
        UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "common/index/getOrgInfo")
                .params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                ToastUtils.showShort("获取机构信息失败: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    if ("200".equals(code)) {
                        JSONObject object = jsonObject.optJSONObject("data");
                        String link = object.optString("link");
                        String templateId = "";
                        // optString yields the text "null" for a JSON null, so both that value and
                        // an empty link fall back to the plain home page with orgId.
                        if (!link.isEmpty() && !"null".equals(link)) {
                            // When a link is present, the course-home page opens for the template
                            // id taken from it. An id that cannot be extracted is sent as an empty
                            // templateId.
                            templateId = getTemplateId(link);
                            init(UserBean.getInstance().wxUrl + "/insertmoblie/#/course-home?templateId=" + templateId + "&insertmoblie=1&isupdate=1&moblie=android&token=" + UserBean.getInstance().token);
                        } else {
                            init(UserBean.getInstance().wxUrl + "/insertmoblie/#/?insertmoblie=1&isupdate=1&moblie=android&token=" + UserBean.getInstance().token + "&orgId=" + UserBean.getInstance().org_id);
                        }
                    } else {
                        String message = jsonObject.optString("message");
                        ToastUtil.toastShortMessage(message);
                    }
                } catch (Exception e) {
                    ToastUtil.toastShortMessage("获取机构信息失败 : " + e.getMessage());
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
    }

    /**
     * Takes the part between "<org_id>_" and ".json". With org_id "12" and link "files/12_7.json",
     * the first split leaves "files/12_7" and the second yields "7". If the prefix is absent, the
     * index error is caught and "" is returned.
     */
    private String getTemplateId(String link) {
        String templateId = "";
        try {
            templateId = link.split(".json")[0].split(UserBean.getInstance().org_id + "_")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateId;
    }

    private void initData() {
        getOrgInfo();
    }

    private void getWxUrlData(boolean isOpen) {
        // Saves the whole UserBean, including the org_id just set by getUserInfo, to
        // SharedPreferences under "userBean" before the list request is sent.
        String s = GsonUtils.toJson(UserBean.getInstance());
        SPUtils.getInstance().put("userBean", s);
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/myOrgList")
                .params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                ToastUtils.showShort("获取机构信息失败: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    if ("200".equals(code)) {
                        String data = jsonObject.optString("data");
                        Gson gson = new Gson();
                        List<OrgInfo> responseList = gson.fromJson(data, new TypeToken<ArrayList<OrgInfo>>() {

                        }.getType());
                        String orgId = UserBean.getInstance().org_id;
                        boolean isMathOrgInfo = false;
                        // Picks the first organisation in the list whose org_id equals the user's.
                        // The page address comes from that organisation's own wxUrl, not from the
                        // one on UserBean.
                        for (OrgInfo info : responseList) {
                            if (orgId.equals(info.org_id)) {
                                isMathOrgInfo =  true;
                                mNowUrl = info.wxUrl + "/insertmoblie/#/?insertmoblie=1&isupdate=1&token=" + UserBean.getInstance().token + "&moblie=android&orgId=" + UserBean.getInstance().org_id;
                                if (isOpen) {
                                    // In open mode the "&moblie=android" marker is removed and the
                                    // page opens in a separate WebViewActivity titled 学习.
                                    // Otherwise it replaces the page shown in this fragment.
                                    WebViewActivity.start(getActivity(), mNowUrl.replace("&moblie=android",""), "学习");
                                } else {
                                    init(mNowUrl);
                                }
                                break;
                            }
                        }
                        // An empty list, or one without the user's organisation, leaves the
                        // current page in place and only shows a toast.
                        if (!isMathOrgInfo) {
                            ToastUtil.toastShortMessage("未匹配到机构信息");
                        }
                    } else {
                        ToastUtil.toastShortMessage("获取机构信息失败: " + jsonObject.optString("message"));
                    }
                } catch (Exception e) {
                    ToastUtil.toastShortMessage("获取机构信息失败 : " + e.getMessage());
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
    }

    /**
     * Passes a null first argument and the re-login message to AppSession.end.
     */
    private void setLoginOut() {
        AppSession.end(null, "身份验证已失效,请重新登录");
    }

    /**
     * Back navigation goes through the page history first. The host activity is finished only when
     * AgentWeb reports nothing to go back to. Before the first page is built, the press is
     * ignored.
     */
    public void onBackClick() {
        if (mAgentWeb != null) {
            if (!mAgentWeb.back()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAgentWeb != null) {
            // All WebStorage data for the app is cleared on destroy, so the page's local storage
            // does not carry over to the next time the fragment is created.
            WebStorage.getInstance().deleteAllData();
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
    }
}
