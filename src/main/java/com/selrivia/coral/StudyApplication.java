package com.selrivia.coral;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Root$$app;
import com.alibaba.android.arouter.routes.ARouter$$Group$$arouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$live;
import com.alibaba.android.arouter.routes.ARouter$$Group$$webview;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.profile.annex.util.AnnexDownloadHelp;
import com.selrivia.coral.utils.SessionErrorInterceptor;
import com.selrivia.phone.tuicore.TUIConfig;
import com.selrivia.phone.tuicore.UserBean;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class StudyApplication extends Application {

    private static final int SDK_APP_ID = 1400000000;
    private static StudyApplication sInstance;

    public static StudyApplication instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Utils.init(this);
        TUIConfig.setAppContext(this);
        String baseUrl = SPUtils.getInstance().getString("Base_Url_Set");
        if (!TextUtils.isEmpty(baseUrl)) {
            UrlParams.BaseUrl = baseUrl + "/onlineapi/";
        }
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(new SessionErrorInterceptor()).build());
        if (!SPUtils.getInstance().getBoolean("first_start", true)) {
            lazyInit();
        }
    }

    /**
     * Start-up work that waits until the user has accepted the agreement.
     */
    public void lazyInit() {
        // Without ARouter's build plugin no route class is found in the APK, so the generated groups,
        // ARouter's own and those the generated root lacks among them, are added before it starts.
        try {
            Map<String, Class<? extends IRouteGroup>> groups = new HashMap<>();
            new ARouter$$Root$$app().loadInto(groups);
            groups.put("arouter", ARouter$$Group$$arouter.class);
            groups.put("live", ARouter$$Group$$live.class);
            groups.put("webview", ARouter$$Group$$webview.class);
            for (Map.Entry<String, Class<? extends IRouteGroup>> group : groups.entrySet()) {
                LogisticsCenter.addRouteGroupDynamic(group.getKey(), group.getValue().getConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ARouter.init(this);
        AnnexDownloadHelp.init(this, UserBean.getInstance().fansId);
    }

    /**
     * Called after each login; 0 is the release environment, 1 the debug one that skips the IM profile sync.
     */
    public void init(int environment) {
        SPUtils.getInstance().put("debug_or_release", environment);
    }

    public int getSdkAppId() {
        return SDK_APP_ID;
    }
}
