package com.galdalor.common;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

/**
 * Base addresses of the app's servers, each ending with "/", and the shared request builders.
 * BaseUrl is replaced from the update config or the saved "Base_Url_Set".
 */
public class UrlParams {

    public static String BaseUrl = "https://api.example/onlineapi/";
    public static String ScfUrl = "https://scf.example/";
    public static String LiveApi2Url = "https://api.example/liveapi/";
    /** Course packages of the study tab. */
    public static String SchoolUrl = "https://api.example/schoolapi/";
    public static String UserDataUrl = "https://data.example/userdata/";
    /** Service-account host: getQrcode (also called by its full URL in ProfileFragment) and userUnbind. */
    public static String ImUrl = "https://service.example/";

    public static GetBuilder getNormalHttpUtils() {
        return OkHttpUtils.get();
    }

    public static PostFormBuilder postNormalHttpUtils() {
        return OkHttpUtils.post();
    }
}
