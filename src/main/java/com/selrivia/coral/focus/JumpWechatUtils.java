/*
 * Drives account binding through WeChat. showBindDialog asks the user with a FocusPublicDialog;
 * accepting calls getQrcode, which sends the user token to the getQrcode endpoint and, on a "200"
 * code, passes the returned data.url to jumpWeChat. jumpWeChat opens the release build of a WeChat
 * mini program on its official-account page with that url as a query value. The methods are static
 * and keep no state between calls.
 */
package com.selrivia.coral.focus;

import android.app.Activity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.splash.FocusPublicDialog;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class JumpWechatUtils {

    /**
     * 展示绑定弹框
     */
    public static void showBindDialog(Activity activity) {
        FocusPublicDialog keyBoardDialog = new FocusPublicDialog(activity);
        // Refusing only shows a toast and closes the dialog; no request is sent.
        keyBoardDialog.setOnNegateListener(v -> {
            ToastUtils.showShort("拒绝");
            keyBoardDialog.dismiss();
        });

        keyBoardDialog.setOnPositiveListener(v -> {
            // The request starts before the dialog closes; the reply arrives later through the
            // callback.
            getQrcode(activity);
            keyBoardDialog.dismiss();
        });
        keyBoardDialog.show();
    }

    public static void getQrcode(Activity activity) {
        Map<String, String> map = new HashMap<>();
        map.put("token", UserBean.getInstance().token);

        GetBuilder builder = UrlParams.getNormalHttpUtils().url(UrlParams.ImUrl + "getQrcode");
        builder.params(map).build().execute(new StringCallback() {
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
                        // If the reply has no "data" object this is null, the next line throws,
                        // and the catch below only logs it.
                        JSONObject data = jsonObject.optJSONObject("data");
                        String url = data.optString("url");
                        jumpWeChat(url, activity);
                    } else {
                        // A non-200 reply shows the server's message to the user.
                        ToastUtil.toastShortMessage(jsonObject.optString("message"));
                    }

                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });

    }

    public static void jumpWeChat(String url, Activity activity) {
        String appId = "YOUR_WECHAT_APP_ID";

        // A fresh API instance is created for each jump with the app id above.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        // The url is appended as-is, so url "abc" gives
        // "/pages/officialAccount/officialAccount?path_url=abc".
        req.path = "/pages/officialAccount/officialAccount?path_url=" + url;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // Hands the launch request to the WeChat app, which opens the mini program.
        api.sendReq(req);
    }

}
