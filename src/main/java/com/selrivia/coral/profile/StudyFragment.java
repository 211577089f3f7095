/*
 * Hosts a study screen that attaches a native study page to a content frame and can instead load
 * an organisation's study URL in an AgentWeb browser, whose page script calls back through a
 * bridge to open rooms, videos and attachments. The study URL comes from the stored web address,
 * or from a user-info request followed by an organisation-list request that picks the entry
 * matching the current org id and saves the user JSON for later. When a stored error-mode flag is
 * set on resume, a second list is made visible. For that list, a file of room ids is downloaded
 * into a cache directory, room details are fetched ten ids per page, and entering a room rebuilds
 * a user from the saved JSON. initData must run before these downloads because it sets the cache
 * directory they write into and read back from.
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
import android.os.Environment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdalor.chatroom.chatroom.bean.RoomInfo;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.UrlParams;
import com.galdalor.common.User;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.OrgInfo;
import com.selrivia.coral.main.ErrorCourseListAdapter;
import com.selrivia.coral.profile.annex.AnnexActivity;
import com.selrivia.coral.utils.AppSession;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.fragments.BaseFragment;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.selrivia.phone.tuikit.tuichat.util.RoomUtil;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudyFragment extends BaseFragment {
    private View mBaseView;
    private FrameLayout mWebContent;
    private AgentWeb mAgentWeb;
    /**
     * Current study URL. Its query carries the user token, it is rebuilt by initData and
     * getWxUrlData, and refresh, copy and open-in-browser all act on it.
     */
    private String mNowUrl;
    private TextView mTvNo;
    private ImageView pageTitleRefresh;
    private ImageView pageTitleShare;
    private ImageView pageTitleLeftIcon;
    /**
     * Cleared by initShareButton when the share-off list names this org; other code reads it only
     * through isShareEnabled.
     */
    private boolean shareEnabled = true;
    /**
     * Native study view attached to mWebContent; once set, it takes precedence over the web view
     * for refresh and back handling.
     */
    private StudyNativePage studyNativePage;

    private long mClickTime;
    /**
     * Time of the last accepted video or attachment call from the page script. It starts at zero,
     * so the first such call always passes the two-second check.
     */
    private long mDoubleTime;

    /**
     * Lets onResume set up and fetch the error-mode list only once per fragment instance, even
     * though the flag is reread on every resume.
     */
    private boolean errorModelShown;
    
    public void setErrorModel(boolean isError) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBaseView = inflater.inflate(R.layout.study_fragment, container, false);
        initView();
        return mBaseView;
    }

    private void initView() {
        mWebContent = mBaseView.findViewById(R.id.web_content);
        mTvNo = mBaseView.findViewById(R.id.tv_no);
        pageTitleRefresh = mBaseView.findViewById(R.id.page_title_refresh);
        pageTitleShare = mBaseView.findViewById(R.id.page_title_share);
        pageTitleLeftIcon = mBaseView.findViewById(R.id.page_title_left_icon);
        llPagedList = mBaseView.findViewById(R.id.ll_paged_list);
        rvPagedList = mBaseView.findViewById(R.id.rv_paged_list);
        mTvNo.setOnClickListener(v -> initData());
        pageTitleLeftIcon.setOnClickListener(v -> onBackClick());
        // Runs only after all views are bound, because initData attaches the native page to
        // mWebContent; tapping the no-content text reruns it.
        initData();
        initShareButton();
        // Both title buttons start hidden whatever shareEnabled holds.
        pageTitleRefresh.setVisibility(View.GONE);
        pageTitleShare.setVisibility(View.GONE);
    }
    
    private void initShareButton() {
        // Stored as a JSON array of org id strings; an absent or empty value leaves sharing on.
        String offShareListStr = SPUtils.getInstance().getString("Off_Share_List");
        if (TextUtils.isEmpty(offShareListStr)) {
            return;
        }
        List<String> offShareList = GsonUtils.fromJson(offShareListStr, new TypeToken<List<String>>() {}.getType());
        // Sharing turns off when the user has an org id and either that id or the entry "101" is
        // in the list; an empty org id keeps it on.
        if (!TextUtils.isEmpty(UserBean.getInstance().org_id) && (offShareList.contains(UserBean.getInstance().org_id) || offShareList.contains("101"))) {
            shareEnabled = false;
        }
    }

    public void refreshStudy() {
        // Once the native page is attached, it handles refresh and the web view is left untouched.
        if (studyNativePage != null) {
            studyNativePage.refresh();
            return;
        }
        if (mAgentWeb != null && !TextUtils.isEmpty(mNowUrl)) {
            WebView webView = mAgentWeb.getWebCreator().getWebView();
            // Clearing cache and history makes the reload fetch mNowUrl from the network and keeps
            // back navigation from returning to earlier pages.
            webView.clearCache(true);
            webView.clearHistory();
            webView.loadUrl(mNowUrl);
        }
    }

    public void openInOther() {
        if (!TextUtils.isEmpty(mNowUrl)) {
            try {
                // The mobile marker parameter is removed before handing the URL to an external
                // viewer; a missing handler surfaces as an exception and becomes a toast.
                String cleanUrl = mNowUrl.replace("&moblie=android", "");
                Uri uri = Uri.parse(cleanUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.showShort("跳转浏览器失败: " + e.getMessage());
            }
        } else {
            ToastUtils.showShort("URL为空");
        }
    }

    /**
     * Builds a new AgentWeb inside mWebContent and loads uriString with a timestamp appended;
     * empty input does nothing. Each call creates a fresh instance, and when the URL matches the
     * stored one, the old instance's cache, history, web storage and lifecycle are torn down
     * first.
     */
    public void init(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return;
        }
        // Reloading the same page: drop the previous web view state first
        if (uriString.equals(mNowUrl) && mAgentWeb != null) {
            WebView webView = mAgentWeb.getWebCreator().getWebView();
            webView.clearCache(true);
            webView.clearHistory();
            WebStorage.getInstance().deleteAllData();
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        mNowUrl = appendRandomParams(uriString);
        AgentWeb.CommonBuilder commonBuilder =
                AgentWeb.with(this)
                        .setAgentWebParent(mWebContent, new LinearLayout.LayoutParams(-1, -1))
                        .useDefaultIndicator()
                        .setWebViewClient(new MyWebViewClient()).addJavascriptInterface("androids", new JSInterface());

        AgentWeb.PreAgentWeb mPreAgentWeb = commonBuilder.
                setMainFrameErrorView(R.layout.layout_study_error, -1).createAgentWeb()
                .ready();
        mAgentWeb = mPreAgentWeb.get();
        // No-cache mode, the cache clear and the timestamp parameter together make each load go to
        // the network.
        mAgentWeb.getAgentWebSettings().getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mAgentWeb.getWebCreator().getWebView().clearCache(true);
        mAgentWeb.getAgentWebSettings().getWebSettings().setJavaScriptEnabled(true);
        mAgentWeb.getAgentWebSettings().getWebSettings().setDomStorageEnabled(true);
        mAgentWeb.getAgentWebSettings().getWebSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Removes these three named JavaScript interfaces from the web view, leaving androids as
        // the bridge this code adds.
        mAgentWeb.getWebCreator().getWebView().removeJavascriptInterface("searchBoxJavaBridge_");
        mAgentWeb.getWebCreator().getWebView().removeJavascriptInterface("accessibility");
        mAgentWeb.getWebCreator().getWebView().removeJavascriptInterface("accessibilityTraversal");
        // Mixed content mode exists from API 21, hence the version check; this setting lets an
        // HTTPS page load HTTP resources.
        if (Build.VERSION.SDK_INT >= 21) {
            mAgentWeb.getAgentWebSettings().getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The token value is masked up to the next & or # before logging.
        LogUtils.d("目标URL: " + mNowUrl.replaceAll("token=[^&#]*", "token=***"));
        mPreAgentWeb.go(mNowUrl);
    }

    private ErrorCourseListAdapter errorCourseListAdapter;
    private boolean isError;
    private List<RoomInfo> errorCourseBeans = new ArrayList();
    private JSONArray jsonArray;
    /**
     * Directory for downloaded JSON files, set by initData; every download writes into it and is
     * then read back from it.
     */
    String cachePath = "";
    private LinearLayout llPagedList;
    private RecyclerView rvPagedList;
    /**
     * Zero-based page index into jsonArray; each load-more raises it by one.
     */
    private int mCurrentPage = 0;

    // Adds a timestamp to the query of the url and, for hash routes, also to the fragment's query
    public static String appendRandomParams(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        
        // Both added parameters share this one millisecond timestamp.
        String randomParam = String.valueOf(System.currentTimeMillis());
        
        int hashIndex = url.indexOf('#');
        String baseUrl;
        String hashPart = "";
        String questionMark = "?";
        
        // Worked case at time T: host/p#/myStudy gets base host/p?random=T and hash #/myStudy?r=T.
        // A hash that already has a query, such as #/a?x=1, becomes #/a?x=1&r=T.
        if (hashIndex != -1) {
            baseUrl = url.substring(0, hashIndex);
            hashPart = url.substring(hashIndex);
            
            if (baseUrl.contains("?")) {
                baseUrl = baseUrl + "&random=" + randomParam;
            } else {
                baseUrl = baseUrl + "?random=" + randomParam;
            }
            
            if (hashPart.contains("?")) {
                hashPart = hashPart + "&r=" + randomParam;
            } else {
                if (hashPart.indexOf(63) != -1) {
                    hashPart = hashPart + "&r=" + randomParam;
                } else {
                    // Looks for a slash after the #. For #/myStudy it finds index 1, so the route
                    // stays whole and ?r=T follows it. For #home none is found, and the else
                    // branch yields #home?r=T.
                    int routeEnd = hashPart.indexOf('/', 1);
                    if (routeEnd != -1) {
                        hashPart = hashPart.substring(0, routeEnd + 1) + 
                                  hashPart.substring(routeEnd + 1).replace("?", "?") + 
                                  (hashPart.contains("?") ? "&" : questionMark) + 
                                  "r=" + randomParam;
                    } else {
                        hashPart = hashPart + "?r=" + randomParam;
                    }
                }
            }
            
            return baseUrl + hashPart;
        } else {
            // Without a hash, random and r both go into the one query, so host/p becomes
            // host/p?random=T&r=T.
            if (url.contains("?")) {
                return url + "&random=" + randomParam + "&r=" + randomParam;
            } else {
                return url + "?random=" + randomParam + "&r=" + randomParam;
            }
        }
    }

    public void putTextIntoClip(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the full current URL, query and token included.
        ClipData clipData = ClipData.newPlainText("simple text copy", mNowUrl);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Finds this process by pid among the running app processes and returns an empty string when
     * none matches.
     */
    private String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Error mode is reread from shared preferences on each resume.
        isError = SPUtils.getInstance().getBoolean("Is_Error_Model", false);
        if (isError && !errorModelShown) {
            errorModelShown = true;
            llPagedList.setVisibility(View.VISIBLE);
            // Adapter, layout manager and listeners are created once; the null check keeps them
            // from being rebuilt.
            if (errorCourseListAdapter == null) {
                errorCourseListAdapter = new ErrorCourseListAdapter(getActivity(), errorCourseBeans);
                rvPagedList.setLayoutManager(new LinearLayoutManager(getActivity()));
                rvPagedList.setAdapter(errorCourseListAdapter);
                errorCourseListAdapter.addChildClickViewIds(R.id.btn_enter_room);
                errorCourseListAdapter.setOnItemChildClickListener((adapter, view, position) -> {
                    if (view.getId() == R.id.btn_enter_room) {
                        errorInterRoom(position);
                    }
                });
                errorCourseListAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // The page advances before loading, and startCourseInfo then signals
                        // either complete or end.
                        mCurrentPage++;
                        startCourseInfo();
                    }
                });
                errorCourseListAdapter.getLoadMoreModule().setEnableLoadMore(true);
                errorCourseListAdapter.getLoadMoreModule().setAutoLoadMore(true);
            }
            getErrorData();
        }
    }

    private void getErrorData() {
        getErrorRoomsList();
    }

    private void getErrorRoomsList() {
        Map<String, String> params = new HashMap<>();
        params.put("time", String.valueOf(System.currentTimeMillis()));
        // The file lists room ids for the current org; a timestamp query parameter goes with the
        // request.
        String url = "https://live-cache.example/ds/ds_cache/uid_" + UserBean.getInstance().org_id + ".json";
        GetBuilder getBuilder = UrlParams.getNormalHttpUtils().url(url);
        getBuilder.params(params).build().execute(new FileCallBack(cachePath, "ds_cache.json") {
            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure, only the load-more spinner is stopped.
                errorCourseListAdapter.getLoadMoreModule().loadMoreComplete();
            }

            @Override
            public void onResponse(File response, int id) {
                // Reads the file back from cachePath rather than using the callback's File. An
                // empty read skips parsing, and a parse failure is only printed.
                File file = new File(cachePath + "/ds_cache.json");
                String json = getJson(file);
                try {
                    if (!TextUtils.isEmpty(json)) {
                        // Replaces any earlier id list; mCurrentPage is not reset here, so paging
                        // continues from its current value.
                        jsonArray = new JSONArray(json);
                        startCourseInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Loads the next page of ten rooms from the cached id list
    private void startCourseInfo() {
        // Example with 25 ids: page 2 gives start 20 and end 25, loads five rooms and calls
        // loadMoreEnd. Page 3 clamps start to 25 and loads none.
        int start = Math.min(mCurrentPage * 10, jsonArray.length());
        int end = Math.min(start + 10, jsonArray.length());
        for (int i = start; i < end; i++) {
            // Each id starts its own download, so rooms are added in the order their responses
            // arrive, not in id order.
            getErrorRoomInfo(jsonArray.optString(i));
        }
        // Ids remain past end, so load-more stays open for the next page.
        if (end < jsonArray.length()) {
            errorCourseListAdapter.getLoadMoreModule().loadMoreComplete();
        } else {
            errorCourseListAdapter.getLoadMoreModule().loadMoreEnd();
        }
    }

    private void getErrorRoomInfo(String ds_id) {
        String fileName = "dsCache_" + ds_id + ".json";
        // Skips any id that would give the file name a directory part, so the download lands
        // directly in cachePath.
        if (!fileName.equals(new File(fileName).getName())) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("time", String.valueOf(System.currentTimeMillis()));
        String url = "https://live-cache.example/ds/larave_cache/dsCache_" + ds_id + ".json";
        GetBuilder getBuilder = UrlParams.getNormalHttpUtils().url(url);
        // A failed download for one room is ignored and simply leaves that room out of the list.
        getBuilder.params(params).build().execute(new FileCallBack(cachePath, fileName) {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(File response, int id) {
                File file = new File(cachePath + "/" + fileName);
                String json = getJson(file);
                try {
                    if (!TextUtils.isEmpty(json)) {
                        LogUtils.d("### getErrorRoomInfo =" + json);
                        // Empty-string values for pull_url and box_info are rewritten as empty
                        // objects before Gson maps the JSON onto RoomInfo, so Gson reads both
                        // fields as objects.
                        json = json.replace("\"pull_url\":\"\"", "\"pull_url\":{}").replace("\"box_info\":\"\"", "\"box_info\":{}");
                        RoomInfo roomInfo = GsonUtils.fromJson(json, RoomInfo.class);
                        errorCourseBeans.add(roomInfo);
                        // The whole accumulated list is handed to the adapter each time a room
                        // arrives.
                        errorCourseListAdapter.setList(errorCourseBeans);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String getJson(File file) {
        // Lines are joined without separators. If reading fails partway, the text read so far is
        // returned, which may be empty.
        StringBuffer stringBuffer = new StringBuffer();
        try (BufferedReader bf = new BufferedReader(new FileReader(file))) {
            String s = null;
            while ((s = bf.readLine()) != null) {
                stringBuffer.append(s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }


    private void errorInterRoom(int position) {
        try {
            // The room comes from the adapter's current data at the clicked position.
            RoomInfo roomInfo = errorCourseListAdapter.getData().get(position);
            // This is the user JSON saved by getWxUrlData. getString throws on any missing key,
            // which lands in the catch and shows a toast instead of navigating.
            String userJson = SPUtils.getInstance().getString("userBean");
            JSONObject jsonObject = new JSONObject(userJson);
            User user = new User();
            user.token = jsonObject.getString("token");
            user.fansId = jsonObject.getString("fansId");
            // user_id is filled from fansId as well.
            user.user_id = jsonObject.getString("fansId");
            user.icon = jsonObject.getString("icon");
            user.nick_name = jsonObject.getString("nick_name");
            user.account = jsonObject.getString("account");
            user.sign = jsonObject.getString("sign");
            user.org_id = jsonObject.getString("org_id");
            user.imAccount = jsonObject.getString("imAccount");
            // The room id comes from direct_seeding.ds_id, and isError carries the current
            // error-mode flag.
            user.roomId = roomInfo.direct_seeding.ds_id;
            user.isError = isError;
            user.channel_id = "";
            // Opens the chat room route through ARouter, passing both objects as Serializable
            // extras.
            ARouter.getInstance()
                    .build("/live/chatroom")
                    .withSerializable("userBean", user)
                    .withSerializable("roomInfo", roomInfo)
                    .navigation();
        } catch (Exception e) {
            ToastUtil.toastShortMessage("进入直播间失败 : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void initData() {
        try {
            // Uses the external cache directory when storage is mounted or not removable and that
            // directory exists, and internal files otherwise. On an exception, cachePath keeps its
            // previous value.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
                if (getActivity().getExternalCacheDir() != null) {
                    cachePath = getActivity().getExternalCacheDir().getPath();
                } else {
                    cachePath = getActivity().getFilesDir().getAbsolutePath();
                }
            } else {
                cachePath = getActivity().getFilesDir().getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String wxUrl = UserBean.getInstance().wxUrl;

        // The native page is attached or refreshed before the study URL is known.
        showNativeStudy();

        // A stored http web address builds the study URL directly. Otherwise the org id decides
        // whether user info must be fetched before the org list.
        if (!TextUtils.isEmpty(wxUrl) && wxUrl.startsWith("http")) {
            // This branch only stores the URL, with the token in its query, and loads nothing.
            mNowUrl = wxUrl + "/insertmoblie/#/myStudy?insertmoblie=1&isupdate=1&token=" + UserBean.getInstance().token + "&moblie=android";
        } else {
            if (TextUtils.isEmpty(UserBean.getInstance().org_id)) {
                getUserInfo(false);
            } else {
                getWxUrlData(false);
            }
        }
    }

    /**
     * isWebOpen passes through to getWxUrlData, which uses it to choose between opening a web
     * activity and refreshing the native page.
     */
    private void getUserInfo(boolean isWebOpen) {
        Map<String, String> param = new HashMap<>();
        param.put("token", UserBean.getInstance().token);
        String url = UrlParams.BaseUrl + "user/index/getUserInfo";
        UrlParams.postNormalHttpUtils()
                .url(url)
                .params(param)
                .build()
                .execute(new StringCallback() {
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
                            // Success is the code string 200. The org id from data is stored
                            // before the org list is requested, because the matching step needs
                            // it.
                            if ("200".equals(code)) {
                                UserBean userBean = new Gson().fromJson(jsonObject.optString("data"), UserBean.class);
                                UserBean.getInstance().setOrgId(userBean.org_id);
                                getWxUrlData(isWebOpen);
                            } else {
                                ToastUtil.toastShortMessage(jsonObject.optString("message"));
                            }
                        } catch (Exception e) {
                            LogUtils.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    private void getWxUrlData(boolean isWebOpen) {
        // The current UserBean is saved as JSON under userBean before the request; errorInterRoom
        // reads it back later.
        String userBean = GsonUtils.toJson(UserBean.getInstance());
        SPUtils.getInstance().put("userBean", userBean);
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        GetBuilder getBuilder = UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/myOrgList");
        getBuilder.params(params).build().execute(new StringCallback() {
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
                        List<OrgInfo> orgInfoList = new Gson().fromJson(jsonObject.optString("data"), new TypeToken<ArrayList<OrgInfo>>() {
                        }.getType());
                        boolean urlFound = false;
                        String urlId = UserBean.getInstance().org_id;
                        // The first org whose org_id equals the current one wins. With no match, a
                        // toast is shown and mNowUrl stays unchanged.
                        for (OrgInfo orgInfo : orgInfoList) {
                            if (urlId.equals(orgInfo.org_id)) {
                                mNowUrl = orgInfo.wxUrl + "/insertmoblie/#/myStudy?insertmoblie=1&isupdate=1&token=" + UserBean.getInstance().token + "&moblie=android";
                                // With isWebOpen, the page opens in WebViewActivity without the
                                // mobile marker; otherwise the native page refreshes.
                                if (isWebOpen) {
                                    String url = mNowUrl.replace("&moblie=android", "");
                                    WebViewActivity.start(getActivity(), url, "学习");
                                } else {
                                    showNativeStudy();
                                }
                                urlFound = true;
                                break;
                            }
                        }
                        if (!urlFound) {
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

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures with a known error code raise the network toast;
            // subresource errors produce no message.
            if (request.isForMainFrame() && error.getErrorCode() != ERROR_UNKNOWN) {
                try {
                    ToastUtils.showShort("网络异常");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load rather than proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d("shouldOverrideUrlLoading 1");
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
     * Page script calls these methods through androids, and WebView runs them on a thread other
     * than the UI thread.
     */
    private class JSInterface {
        @JavascriptInterface
        public void goNativeChatroom(String roomId) {
            LogUtil.d("", "JavascriptInterface goNativeChatroom" + roomId);
            RoomUtil.goRoomWithUrlNoWeb(roomId, getActivity());
        }

        @JavascriptInterface
        public void goNativeFakeChatroom(String url) {
            LogUtil.d("", "JavascriptInterface goNativeFakeChatroom" + url);
            // Both native room entry points pass their argument unchanged to
            // RoomUtil.goRoomWithUrlNoWeb.
            RoomUtil.goRoomWithUrlNoWeb(url, getActivity());
        }

        @JavascriptInterface
        public void goInteractionChatroom(String roomId) {
            LogUtil.d("", "JavascriptInterface goInteractionChatroom" + roomId);
            // Sends the current user's fansId together with the room id.
            RoomUtil.getUserStatus(getActivity(), UserBean.getInstance().fansId, roomId);
        }

        @JavascriptInterface
        public void goNativeLogout() {
            setLoginOut();
        }

        @JavascriptInterface
        public void goNativeVideoPlayer(String bean) {
            // Calls within two seconds of the last accepted video or attachment call are dropped.
            // For example, after one accepted at 1000 ms, a call at 2500 ms is ignored and one at
            // 3100 ms passes.
            if (System.currentTimeMillis() - mDoubleTime > 2000) {
                mDoubleTime = System.currentTimeMillis();
                InterVideoPlayBean interVideoPlayBean = GsonUtils.fromJson(bean, InterVideoPlayBean.class);
                // The page JSON supplies the video fields, while org, token, identity and note are
                // overwritten from UserBean.
                interVideoPlayBean.orgId = UserBean.getInstance().org_id;
                interVideoPlayBean.token = UserBean.getInstance().token;
                interVideoPlayBean.fans_id = UserBean.getInstance().fansId;
                interVideoPlayBean.nick_name = UserBean.getInstance().nick_name;
                interVideoPlayBean.stu_note = UserBean.getInstance().stu_note;
                SuperPlayerActivity.start(getActivity(), interVideoPlayBean);
            }
        }

        @JavascriptInterface
        public void goDownloadAttachment(String url) {
            // Empty urls are rejected before the debounce check, so they never update mDoubleTime.
            if (TextUtils.isEmpty(url)) {
                ToastUtil.toastShortMessage("参数不能为空!");
                return;
            }
            if (System.currentTimeMillis() - mDoubleTime > 2000) {
                mDoubleTime = System.currentTimeMillis();
                AnnexActivity.Companion.toActivity(getActivity(), 0, url);
            }
        }
    }

    private void setLoginOut() {
        // Ends the session with a re-login message.
        AppSession.end(null, "身份验证已失效,请重新登录");
    }

    private void showNativeStudy() {
        // Does nothing before the views are bound or while the fragment is detached.
        if (mWebContent == null || getActivity() == null) return;
        if (studyNativePage == null) {
            studyNativePage = new StudyNativePage(this);
            // The first call creates and attaches the page; later calls only refresh it.
            studyNativePage.attach(mWebContent);
        } else {
            studyNativePage.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Web storage is cleared and the AgentWeb lifecycle ended only when init has built an
        // instance.
        if (mAgentWeb != null) {
            WebStorage.getInstance().deleteAllData();
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
    }

    public void onBackClick() {
        // The native page gets the first chance to consume back; otherwise the hosting activity
        // finishes.
        if (studyNativePage != null && studyNativePage.onBack()) {
            return;
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void setPackageChrome(boolean selected) {
        if (mBaseView == null || mWebContent == null) return;

        View titleLayout = mBaseView.findViewById(R.id.title_layout);
        if (titleLayout == null) return;

        // The params are cast to RelativeLayout's, so mWebContent's parent must be a
        // RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebContent.getLayoutParams();
        if (selected) {
            titleLayout.setVisibility(View.GONE);
            // A 0 anchor removes a rule, so selected mode drops BELOW and pins the content to the
            // top, while unselected mode does the reverse.
            lp.addRule(RelativeLayout.BELOW, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.BELOW, R.id.title_layout);
        }
        // Setting the params again makes the changed rules take effect.
        mWebContent.setLayoutParams(lp);
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }
    
}
