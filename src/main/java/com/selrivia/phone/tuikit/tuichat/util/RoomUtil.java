/*
 * Sends a link to the matching room screen. goRoomWithUrl chooses a path from the link text. Links
 * ending in .mp4 open the video player. tcicMiddlePage links pass through the interactIn and
 * dsAuth requests into the TCIC class screen. Links containing channel_id or ds_id go to
 * startNormalRoom, and any other link is first resolved by the analysis request. startNormalRoom
 * checks the host against the domain config saved under the SPUtils key domainConfig. Unknown
 * hosts and most failures open WebViewActivity with the original link. Each network step starts
 * the next one from inside its callback.
 */
package com.selrivia.phone.tuikit.tuichat.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.galdalor.common.UrlParams;
import com.galdalor.common.User;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.VideoPlayerActivity;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.TCICManager;
import com.tencent.tcic.pages.TCICClassActivity;
import com.tencent.tcic.util.Utils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomUtil {

    /**
     * dsAuth sends this id for vod links. When it comes back with an empty tid, dsAuth opens the
     * vod page instead of the live page.
     */
    public static final String defaultDsId = "200093";

    /**
     * Reads fans_id, classid and ds_id from the query. When the link has no fans_id, the logged-in
     * user's fansId is used. If both ds_id and classid are present, ds_id wins:
     * "?fans_id=7&ds_id=5&classid=9" calls goLowRoomWithDsId with ds_id 5. Without a ds_id the
     * call goes through getUserStatus. If either id is missing, or the parse throws, a short toast
     * is shown instead.
     */
    public static void getQueryLowUrlParams(final String url, final Activity activity) {
        try {
            String fans_id = "";
            String classid = "";
            String ds_id = "";
            String[] urlParts = url.split("\\?");  // 分割url，获取参数
            if (urlParts.length > 1) {
                String[] params = urlParts[1].split("&");  // 获取所有参数键值对
                for (String param : params) {
                    // The value is only the text between the first and second "=". For example,
                    // "k=a=b" gives the value "a".
                    String[] keyValue = param.split("=");  // 获取键值对的键和值
                    String key = URLDecoder.decode(keyValue[0], "UTF-8");  // 解码键
                    String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";  // 解码值
                    //判断key是否存在
                    if ("fans_id".equals(key)) {
                        fans_id = value;
                    } else if ("classid".equals(key)) {
                        classid = value;
                    } else if ("ds_id".equals(key)) {
                        ds_id = value;
                    }
                }
            }
            if (!TextUtils.isEmpty(UserBean.getInstance().fansId) && TextUtils.isEmpty(fans_id)) {
                fans_id = UserBean.getInstance().fansId;
            }
            if (!TextUtils.isEmpty(fans_id) && !TextUtils.isEmpty(ds_id)) {
                goLowRoomWithDsId(activity,fans_id,ds_id,"");
            } else if (!TextUtils.isEmpty(fans_id) && !TextUtils.isEmpty(classid)) {
                getUserStatus(activity, fans_id, classid);
            } else {
                ToastUtils.showShort("解析口令异常!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("解析口令异常!");
        }
    }


    /**
     * Uses only the length of the id to decide which request field it fills. For example,
     * "12345678" (8 characters) is sent as interact_id with an empty ds_id, while "1234" is sent
     * as ds_id with an empty interact_id.
     */
    public static void getUserStatus(Activity activity, String fans_id, String interact_id) {
        if (interact_id.length() >= 8) {
            goLowRoomWithDsId(activity, fans_id, "", interact_id);
        } else {
            goLowRoomWithDsId(activity, fans_id, interact_id, "");
        }
    }


    /**
     * Asks the interactIn endpoint for a class token. A network error is only logged, so the user
     * sees nothing.
     */
    public static void goLowRoomWithDsId(Activity activity, String fans_id, String ds_id, String interact_id) {
        Map<String, String> params = new HashMap<>();
        params.put("fans_id", fans_id);
        params.put("ds_id", ds_id);
        params.put("interact_id", interact_id);
        UrlParams.postNormalHttpUtils().url(UrlParams.LiveApi2Url + "customer/ds/interactIn").params(params).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    LogUtils.d("##### StringCallback =" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.optString("code");
                    // A "200" reply with a status other than "0" opens the limit page and stops
                    // there. Only status "0" continues, and then the reply's class_id is passed to
                    // dsAuthLowWithIn as its interact_id. If data is absent, the optString call
                    // throws, and the catch below only logs it.
                    if ("200".equals(code)) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        String token = data.optString("token");
                        String userId = data.optString("user_id");
                        String class_id = data.optString("class_id");
                        String status = data.optString("status");
                        if (!"0".equals(status)) {
                            startLimitPage(status,activity);
                            return;
                        }
                        dsAuthLowWithIn(activity,fans_id, class_id, token, userId);
                    } else {
                        // When the server refuses, a request that carried a ds_id still enters the
                        // chat room by that id. A request without one only shows the server
                        // message.
                        if (!TextUtils.isEmpty(ds_id))
                            dsIdInterRoom(ds_id, activity);
                        else ToastUtil.toastShortMessage(jsonObject.optString("message"));
                    }
                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
    }

    /**
     * Checks class access and then launches TCICClassActivity. The X5 web core is initialised
     * first if it is not installed yet. The class config travels under the bundle key
     * "tcic_init_config". Long.parseLong throws on a non-numeric class_id, and the catch turns
     * that into the long "please log in" toast.
     */
    private static void dsAuthLowWithIn(Activity activity,String fans_id,String interact_id,String token,String user_id) {
        Map<String, String> params = new HashMap<>();
        params.put("fans_id", fans_id);
        params.put("interact_id", interact_id);

        UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "stu/course/dsAuth").params(params).build().execute(
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtils.d("##### StringCallback =" + e.getMessage());
                        ToastUtils.showShort("网络异常: dsAuth");
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.optString("code");
                            if ("200".equals(code)) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String result = data.optString("result");
                                if ("true".equals(result)) {
                                    if (!TCICManager.getInstance().isX5InstallSuccess()) {
                                        TCICManager.getInstance().initX5Core("YOUR_X5_LICENSE_KEY");
                                    }
                                    //启动Activity
                                    Intent intent = new Intent(activity, TCICClassActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    TCICClassConfig config = new TCICClassConfig.Builder()
                                            .classId(Long.parseLong(interact_id))
                                            .userId(user_id)
                                            .camera(0)
                                            .scene("copybtn")
                                            .mic(0)
                                            .token(token)
                                            .build();
                                    // Portrait is preferred on phones; tablets keep their default.
                                    config.setPreferPortrait(!Utils.isTablet(activity));
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("tcic_init_config", config);
                                    intent.putExtras(bundle);
                                    activity.startActivity(intent);
                                } else {
                                    ToastUtils.showLong(jsonObject.optString("message"));
                                }
                            } else {
                                ToastUtils.showLong(jsonObject.optString("message"));
                            }
                        } catch (Exception e) {
                            LogUtils.e("### StringCallback =" + e.getMessage());
                            ToastUtils.showLong("获取权限失败,请登录后重试");
                        }
                    }
                });
    }

    /**
     * The status string is wrapped in its own Bundle. That Bundle is stored under the "status"
     * extra of the /room/limit route, so the target reads it one level down.
     */
    private static void startLimitPage(String status,Activity activity){
        Bundle bundle=new Bundle();
        bundle.putString("status",status);
         ARouter.getInstance().build("/room/limit").withBundle("status",bundle).navigation(activity);
    }


    /**
     * The order of the checks matters. A tcicMiddlePage link that also contains ds_id takes the
     * class path, not the normal room path. A ".mp4" check on the whole string also catches links
     * whose query part ends in .mp4.
     */
    public static void goRoomWithUrl(String url, Activity context) {
        if (url.endsWith(".mp4") || url.endsWith(".MP4")) {
            VideoPlayerActivity.start(context, url);
        } else if (url.contains("/tcicMiddlePage")) {   //获取视频播放参数
            getQueryLowUrlParams(url, context);
        } else if (url.contains("channel_id") || url.contains("ds_id")) {
            startNormalRoom(url, context);
        } else {
            getAnalysis(context, url);
        }
    }

    /**
     * The analysis endpoint sits on BaseUrl with "onlineapi/" removed. When the reply has code
     * "200" and non-empty data, that data is used as the new link. A network error, another code,
     * empty data or a parse error all fall back to startNormalRoom with the original link, so the
     * user is still taken somewhere.
     */
    private static void getAnalysis(Activity activity, String url) {

        Map<String, String> params = new HashMap<>();
        params.put("url", url);   //拼接网络请求路径及参数
        UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl.replace("onlineapi/", "") + "analysis").params(params).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                startNormalRoom(url, activity);
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    LogUtils.d("##### StringCallback =" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.optString("code");
                    String data = jsonObject.optString("data");  // 解析返回数据
                    if ("200".equals(code) && !TextUtils.isEmpty(data)) {
                        if (url.contains("/tcicMiddlePage")) {   //获取视频播放参数
                            getQueryLowUrlParams(url, activity);
                        } else {
                            startNormalRoom(data, activity);
                        }
                    } else {
                        startNormalRoom(url, activity);
                    }
                } catch (
                        Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                    startNormalRoom(url, activity);
                }

            }
        });
    }

    /**
     * A missing or unparsable domainConfig, or a missing main_domain, prepare_domain or whitelist
     * key, throws JSONException. In that case the link opens in the web view. Each whitelist entry
     * is tried before the two fixed domains.
     */
    private static void startNormalRoom(String url, Activity activity) {
        String domainConfig = SPUtils.getInstance().getString("domainConfig");
        try {
            // 解析 JSON 字符串
            JSONObject json = new JSONObject(domainConfig);
            // 取得特定的键对应的值
            String main_domain = json.getString("main_domain");  //主域名
            String prepare_domain = json.getString("prepare_domain");  //备用域名
            boolean isIn = false;
            JSONArray jsonArray= json.getJSONArray("whitelist");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (matchesDomain(url, jsonArray.optString(i))) {
                        isIn = true;
                        break;
                    }
                }
            }
            if (isIn || matchesDomain(url, main_domain) || matchesDomain(url, prepare_domain)) {
                String[] urlParts = url.split("/");
                int length = urlParts.length;
                for (int i = 0; i < length; i++) {
                    String str = urlParts[i];
                    if ("f".equals(str)) {   //是否需要服务器校验
                        getQueryUrlParamsFake(url, activity);
                        return;
                    } else if ("vod".equals(str)) {
                        getQueryUrlParamsVod(url, activity);
                        return;
                    }
                }
                getQueryUrlParams(url, activity);
            } else {
                WebViewActivity.start(activity, url, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            WebViewActivity.start(activity, url, "");
        }
    }

    /**
     * With a scheme, Uri supplies the host, and "" is returned when it has none. Without a scheme,
     * the value is cut at the first '/', ':', '?' or '#'. For example, "b.c:8080/p" gives "b.c".
     */
    private static String hostOf(String value) {
        String v = value.trim();
        if (v.contains("://")) {
            String host = Uri.parse(v).getHost();
            return host == null ? "" : host;
        }
        int end = v.length();
        for (char c : new char[]{'/', ':', '?', '#'}) {
            int idx = v.indexOf(c);
            if (idx >= 0 && idx < end) {
                end = idx;
            }
        }
        return v.substring(0, end);
    }

    /**
     * Compares hosts case-insensitively. The domain matches itself or any subdomain, and one
     * leading dot on the domain is ignored. For example, host a.b.c matches b.c or .b.c, but host
     * xb.c does not match b.c, because it does not end in ".b.c". Empty input on either side never
     * matches.
     */
    private static boolean matchesDomain(String url, String domain) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(domain)) {
            return false;
        }
        String host = hostOf(url).toLowerCase(Locale.ROOT);
        String d = hostOf(domain).toLowerCase(Locale.ROOT);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (host.isEmpty() || d.isEmpty()) {
            return false;
        }
        return host.equals(d) || host.endsWith("." + d);
    }

    /**
     * The fixed id plus an empty tid makes dsAuth choose the vod page.
     */
    private static void getQueryUrlParamsVod(String url, Activity activity) {
        dsAuth(activity, defaultDsId, "", url);
    }

    /**
     * Delegates unchanged, so it can still end in the web view fallbacks of the other paths.
     */
    public static void goRoomWithUrlNoWeb(String url, Activity context) {
        goRoomWithUrl(url, context);
    }

    /**
     * If both ds_id and channel_id are present, ds_id wins and dsAuth is called directly. A
     * channel_id alone first needs a ds_id lookup. If neither is present, nothing happens and no
     * screen opens. Only an exception during parsing falls back to the web view.
     */
    public static void getQueryUrlParamsFake(String url, Activity activity) {
        try {
            String ds_id = "";
            String tid = "";
            String channel_id = "";
            String[] urlParts = url.split("\\?");  // 分割url，获取参数
            if (urlParts.length > 1) {
                String[] params = urlParts[1].split("&");  // 获取所有参数键值对
                for (String param : params) {
                    String[] keyValue = param.split("=");  // 获取键值对的键和值
                    String key = URLDecoder.decode(keyValue[0], "UTF-8");  // 解码键
                    String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";  // 解码值
                    //判断key是否存在
                    if ("ds_id".equals(key)) {
                        ds_id = value;
                    } else if ("channel_id".equals(key)) {
                        channel_id = value;
                    } else if ("tid".equals(key)) {
                        tid = value;
                    }
                }
            }
            if (!TextUtils.isEmpty(ds_id)) {
                dsAuth(activity, ds_id, tid, url);
            } else if (!TextUtils.isEmpty(channel_id)) {
                getDsId(activity, channel_id, tid, url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebViewActivity.start(activity, url, "");
        }
    }

    /**
     * The query's channel_id is sent as channel_code. Whatever the reply code, the ds_id inside
     * data is passed on to dsAuth. A reply without a data object throws, and both that case and a
     * network error open the original link in the web view.
     */
    private static void getDsId(Activity activity, String channel_id, String tid, String url) {

        Map<String, String> params = new HashMap<>();
        params.put("channel_code", channel_id);   //拼接网络请求路径及参数
        UrlParams.getNormalHttpUtils().url(UrlParams.LiveApi2Url + "customer/channel/getDsIdByChannelId").params(params).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                WebViewActivity.start(activity, url, "");
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    LogUtils.d("##### StringCallback =" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    jsonObject.optString("code");
                    JSONObject data = jsonObject.getJSONObject("data");
                    String dsId = data.optString("ds_id");
                    dsAuth(activity, dsId, tid, url);

                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                    WebViewActivity.start(activity, url, "");
                }

            }
        });
    }

    /**
     * The stored user JSON must hold all eight fields, because getString throws on a missing key
     * and the catch shows the parameter toast. The first ds_id or channel_id in query order
     * decides the room. A ds_id is reduced to digits and parentheses first. If the query has
     * neither key, the method returns without navigating.
     */
    public static void getQueryUrlParams(String checkUrl, Activity activity) {
        try {
            String[] urlParts = checkUrl.split("\\?");  // 分割url，获取参数
            String userBeanStr = SPUtils.getInstance().getString("userBean");
            JSONObject userObj = new JSONObject(userBeanStr);
            User userBean = new User();
            userBean.token = userObj.getString("token");
            userBean.fansId = userObj.getString("fansId");
            userBean.icon = userObj.getString("icon");
            userBean.nick_name = userObj.getString("nick_name");
            userBean.account = userObj.getString("account");
            userBean.sign = userObj.getString("sign");
            userBean.org_id = userObj.getString("org_id");
            userBean.imAccount = userObj.getString("imAccount");

            if (urlParts.length > 1) {
                String[] params = urlParts[1].split("&");  // 获取所有参数键值对
                for (String param : params) {
                    String[] keyValue = param.split("=");  // 获取键值对的键和值
                    String key = URLDecoder.decode(keyValue[0], "UTF-8");  // 解码键
                    String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";  // 解码值
                    //判断key是否存在
                    if ("ds_id".equals(key)) {
                        value = stringFilter(value);
                        userBean.roomId = value;
                        userBean.channel_id = "";
                        userBean.checkUrl = checkUrl;
                        ARouter.getInstance().build("/live/chatroom").withSerializable("userBean", userBean).navigation();
                        return;
                    } else if ("channel_id".equals(key)) {
                        userBean.roomId = "";
                        userBean.channel_id = value;
                        userBean.checkUrl = checkUrl;
                        ARouter.getInstance().build("/live/chatroom").withSerializable("userBean", userBean).navigation();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("进房参数异常");
        }
    }


    /**
     * Builds the same user copy as getQueryUrlParams, taken from the stored userBean JSON, but
     * with the room set directly to ds_id and no checkUrl.
     */
    public static void dsIdInterRoom(String ds_id, Activity activity) {
        try {
            String userBeanStr = SPUtils.getInstance().getString("userBean");
            JSONObject userObj = new JSONObject(userBeanStr);
            User userBean = new User();
            userBean.token = userObj.getString("token");
            userBean.fansId = userObj.getString("fansId");
            userBean.icon = userObj.getString("icon");
            userBean.nick_name = userObj.getString("nick_name");
            userBean.account = userObj.getString("account");
            userBean.sign = userObj.getString("sign");
            userBean.org_id = userObj.getString("org_id");
            userBean.imAccount = userObj.getString("imAccount");
            userBean.roomId = ds_id;
            userBean.channel_id = "";
            ARouter.getInstance().build("/live/chatroom").withSerializable("userBean", userBean).navigation();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("进房参数异常");
        }
    }

    /**
     * The character class keeps digits and the two parentheses and drops everything else. For
     * example, "12a(3)" becomes "12(3)".
     */
    public static String stringFilter(String str) {
        String regEx = "[^(0-9)]"; // 只保留数字（及括号）
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * The user's fansId goes in with the ds_id, and tid is sent as room_id. A "200" code with
     * result "true" gives a liveToken. With an empty tid and the default id, that token is used
     * for the vod page; otherwise it goes to the live page. Every other outcome opens the original
     * link in the web view.
     */
    private static void dsAuth(Activity activity, String ds_id, String tid, String url) {
        Map<String, String> params = new HashMap<>();
        params.put("fans_id", UserBean.getInstance().fansId);
        params.put("ds_id", ds_id);
        params.put("room_id", tid);

        UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "stu/course/dsAuth").params(params).build().execute(
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtils.d("##### StringCallback =" + e.getMessage());
                        WebViewActivity.start(activity, url, "");
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.optString("code");
                            if ("200".equals(code)) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String result = data.optString("result");
                                if ("true".equals(result)) {
                                    String token = data.optString("liveToken");
                                    if (tid.isEmpty() && defaultDsId.equals(ds_id)) {
                                        startJumpVod(activity, token, url);
                                    } else {
                                        startJumpLive(activity, token, ds_id, tid, url);
                                    }
                                } else {
                                    WebViewActivity.start(activity, url, "");
                                }
                            } else {
                                WebViewActivity.start(activity, url, "");
                            }
                        } catch (Exception e) {
                            LogUtils.e("### StringCallback =" + e.getMessage());
                            WebViewActivity.start(activity, url, "");
                        }
                    }
                });
    }

    /**
     * The token, the fixed other=1 flag and the user's token as shool_token are appended with "&"
     * after the rebuilt link. A link without a host, or any exception, opens the link unchanged.
     * Uri.getPort returns -1 when no port is given, and then the port part is omitted.
     */
    private static void startJumpVod(Activity activity, String token, String url) {
        try {
            Uri parsed = Uri.parse(url);
            String host = parsed.getHost();
            if (host == null) {
                WebViewActivity.start(activity, url, "");
                return;
            }
            // The link is rebuilt from the checked host so the page opens on that same host.
            String authority = parsed.getPort() == -1 ? host : host + ":" + parsed.getPort();
            String safeUrl = parsed.buildUpon().encodedAuthority(authority).build().toString();
            WebViewActivity.start(activity, safeUrl + "&token=" + token + "&other=1&shool_token=" + UserBean.getInstance().token, "");
        } catch (Exception e) {
            WebViewActivity.start(activity, url, "");
            e.printStackTrace();
        }
    }

    /**
     * The base host comes from fakeLiveHost in domainConfig. A non-empty fakeDomainConfig string
     * replaces it. That override is only read after domainConfig parses, so a broken domainConfig
     * falls back to the original link even when fakeDomainConfig is set.
     */
    private static void startJumpLive(Activity activity, String token, String ds_id, String tid, String url) {
        String urlStr = "";
        String domainConfig = SPUtils.getInstance().getString("domainConfig");
        try {
            // 解析 JSON 字符串
            JSONObject json = new JSONObject(domainConfig);
            // 取得特定的键对应的值
            urlStr = json.getString("fakeLiveHost");
            String fakeLive = SPUtils.getInstance().getString("fakeDomainConfig");
            if (!TextUtils.isEmpty(fakeLive)) {
                urlStr = fakeLive;
            }
            WebViewActivity.start(activity, urlStr + "/f/?ds_id=" + ds_id + "&tid=" + tid + "&token=" + token + "&other=1" + "&shool_token=" + UserBean.getInstance().token, "");
        } catch (Exception e) {
            WebViewActivity.start(activity, url, "");
            e.printStackTrace();
        }
    }

    /**
     * Copies the user fields from the UserBean singleton rather than from the stored JSON. If
     * domainConfig cannot be read, checkUrl stays unset, but the chat room is still opened.
     */
    public static void jumpRoom(String room_id) {
        User userBean = new User();
        userBean.token = UserBean.getInstance().token;
        userBean.fansId = UserBean.getInstance().fansId;
        userBean.icon = UserBean.getInstance().icon;
        userBean.nick_name = UserBean.getInstance().nick_name;
        userBean.account = UserBean.getInstance().account;
        userBean.sign = UserBean.getInstance().sign;
        userBean.org_id = UserBean.getInstance().org_id;
        userBean.imAccount = UserBean.getInstance().imAccount;
        userBean.roomId = room_id;
        userBean.channel_id = "";
        String urlStr = "";
        String domainConfig = SPUtils.getInstance().getString("domainConfig");
        try {
            // 解析 JSON 字符串
            JSONObject json = new JSONObject(domainConfig);
            // 取得特定的键对应的值
            urlStr = json.getString("fakeLiveHost");
            userBean.checkUrl = urlStr + "/?ds_id=" + room_id;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ARouter.getInstance().build("/live/chatroom").withSerializable("userBean", userBean).navigation();
    }
}
