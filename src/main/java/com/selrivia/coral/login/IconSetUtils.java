/*
 * Pushes the signed-in user's nickname and avatar to the IM user profile, starting from
 * getAndSetInfo. It first fetches the IM profile for UserBean's fansId. If the stored icon is the
 * fixed default guest header URL, it makes a local avatar file from the nickname, gets temporary
 * storage credentials, uploads the file, saves the new URL to the backend and UserBean, and then
 * writes the profile. Otherwise it writes the current nickname and icon straight away. Each stage
 * reports its outcome through the TextIconListener given to the constructor.
 */
package com.selrivia.coral.login;

import android.app.Activity;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.UrlParams;
import com.galdalor.common.utils.MySessionCredentialProvider;
import com.selrivia.coral.utils.image.AvatarUtil;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class IconSetUtils {

    /**
     * The Activity serves as the Context for the storage service and the avatar path, and its UI
     * thread runs the post-upload steps.
     */
    private Activity context;
    /**
     * It may be null, so every callback checks it before calling.
     */
    private TextIconListener textIconListener;

    /**
     * Entry point; the result arrives later through textIconListener, not as a return value.
     */
    public void getAndSetInfo(){
        List<String> userIDList = new ArrayList<>();
        String defUid = UserBean.getInstance().fansId;
        userIDList.add(defUid);
        V2TIMManager.getInstance().getUsersInfo(userIDList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfos) {
                // An empty or null result returns without calling the listener, so the caller
                // hears nothing in that case.
                if(v2TIMUserFullInfos==null||v2TIMUserFullInfos.size()<1){return;}
                V2TIMUserFullInfo v2TIMUserFullInfo=v2TIMUserFullInfos.get(0);
                // Only the default guest header triggers an upload; any other icon, even an empty
                // one, goes to the direct profile update below.
                if("https://res-live.example/admin/img/youke_header.png".equals(UserBean.getInstance().icon)){
                    // The path comes from AvatarUtil for the nickname and is wrapped as a File for
                    // uploadImg.
                    String avatarPath = AvatarUtil.displayUrl(context, UserBean.getInstance().nick_name);
                    File file = new File(avatarPath);
                    uploadImg(file,v2TIMUserFullInfo);
                }else {
                    v2TIMUserFullInfo.setNickname(UserBean.getInstance().nick_name);
                    v2TIMUserFullInfo.setFaceUrl(UserBean.getInstance().icon);
                    V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo,new V2TIMCallback() {
                        @Override
                        public void onSuccess() {
                            // The toast shows before the listener runs, and only on this direct
                            // path; the upload path ends in UpdateIm, which shows none.
                            ToastUtil.toastShortMessage("设置用户信息成功");
                            if (textIconListener != null) {
                                textIconListener.onSuccess();
                            }
                        }

                        @Override
                        public void onError(int code, String desc) {
                            if (textIconListener != null) {
                                textIconListener.onFail();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String desc) {
                // A failed profile fetch ends the flow before any upload or update.
                if (textIconListener != null) {
                    textIconListener.onFail();
                }
            }
        });
    }


    /**
     * Fetches temporary storage credentials with the user's token and then starts the upload. A
     * failed request reports onFail to the listener.
     */
    private void uploadImg(File uploadFile, V2TIMUserFullInfo v2TIMUserFullInfo) {
        Map<String, String> stringMap = new HashMap<>();
        // The token goes to getCosSign as a query parameter.
        stringMap.put("token", UserBean.getInstance().token);
        GetBuilder getBuilder = UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "common/index/getCosSign");
        getBuilder.params(stringMap).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                if (textIconListener != null) {
                    textIconListener.onFail();
                }
            }

            @Override
            public void onResponse(String response, int i) {
                try {
                    // the response carries temporary credentials, so it is not logged
                    LogUtil.d("##### StringCallback received");
                    JSONObject object = new JSONObject(response);
                    String status = object.optString("status");
                    JSONObject data = object.optJSONObject("data");
                    // A missing data or credentials object throws here; the catch logs it, so no
                    // upload starts and the listener gets onFail.
                    JSONObject credentials = data.optJSONObject("credentials");
                    String tmpSecretId = credentials.optString("tmpSecretId");
                    String tmpSecretKey = credentials.optString("tmpSecretKey");
                    String sessionToken = credentials.optString("sessionToken");
                    // Both times are read from data, beside credentials, not from inside
                    // credentials.
                    long expiredTime = data.optLong("expiredTime");
                    long startTime = data.optLong("startTime");
                    // A new provider is built for each upload, so credentials are never reused
                    // across calls.
                    MySessionCredentialProvider cosCredentialProvider = new MySessionCredentialProvider(tmpSecretId, tmpSecretKey, sessionToken, expiredTime, startTime);
                    setUpload(cosCredentialProvider,uploadFile,v2TIMUserFullInfo);
                } catch (Exception e) {
                      LogUtil.e("### getUserBalance =" + e.getMessage());
                      if (textIconListener != null) {
                          textIconListener.onFail();
                      }
                }
            }
        });
    }

    /**
     * Builds a fresh storage service and transfer manager for this one upload and starts it right
     * away.
     */
    private void setUpload(final QCloudCredentialProvider cosCredentialProvider, final File uploadFile,V2TIMUserFullInfo v2TIMUserFullInfo) {
        String region = "ap-guangzhou";
        // The service is fixed to one region and to HTTPS.
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder().setRegion(region).isHttps(true).builder();
        CosXmlService cosXmlService = new CosXmlService(context, serviceConfig, cosCredentialProvider);
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
        // The object key is org_id, then "/default_avatar/", then the file name; org_id "7" and a
        // file named "a.png" give "7/default_avatar/a.png".
        final COSXMLUploadTask cosxmlUploadTask = transferManager.upload("YOUR_COS_BUCKET", UserBean.getInstance().org_id + "/default_avatar/" + uploadFile.getName(), uploadFile.getAbsolutePath(), null);
        cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                // Progress is only logged and never reported to the listener.
                LogUtil.d("cosxmlUploadTask", "onProgress: " + complete);
            }
        });


        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                COSXMLUploadTask.COSXMLUploadTaskResult cosxmlResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                String accessUrl = result.accessUrl;
                // The follow-up steps run on the activity's UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("setSelfInfo",accessUrl);
                        // The profile fields below are read from UserBean after setIcon, so this
                        // order decides which URL the face URL gets.
                        UserBean.getInstance().setIcon(accessUrl);
                        v2TIMUserFullInfo.setNickname(UserBean.getInstance().nick_name);
                        v2TIMUserFullInfo.setFaceUrl(UserBean.getInstance().icon);
                        // The IM profile is written whether the backend update succeeds or fails,
                        // so the listener only sees the IM result.
                        setUserInfo(accessUrl, new TextIconListener() {
                            @Override
                            public void onSuccess() {
                                UpdateIm(v2TIMUserFullInfo);
                            }

                            @Override
                            public void onFail() {
                                UpdateIm(v2TIMUserFullInfo);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // Whichever exception is non-null gets printed; the client one wins if both are
                // present.
                if (clientException != null) {
                    clientException.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }

                if (textIconListener != null) {
                    textIconListener.onFail();
                }
            }
        });
    }

    /**
     * Last step of the upload path; it writes the filled profile to IM and passes the result to
     * the listener.
     */
    private void UpdateIm(V2TIMUserFullInfo v2TIMUserFullInfo){
        //设置头像选项
        V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                if(textIconListener!=null){
                    textIconListener.onSuccess();
                }
            }

            @Override
            public void onError(int code, String desc) {
                if(textIconListener!=null){
                    textIconListener.onFail();
                }
            }
        });
    }


    /**
     * Both values are kept for the whole flow; the listener may be null.
     */
    public IconSetUtils(Activity context, TextIconListener textIconListener) {
        this.context = context;
        this.textIconListener = textIconListener;
    }

    /**
     * One callback interface serves both the whole flow and the backend update inside setUserInfo.
     */
    public interface TextIconListener{
        public void onSuccess();
        public void onFail();
    }

    /**
     * Posts the token and an optional icon to updateUserInfo. It is static, so it can be called
     * without an instance. The listener is called with no null check, so callers must pass one.
     */
    public static void setUserInfo(String icon,TextIconListener textIconListener){
        Map<String,String> params=new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        // A null or empty icon leaves the icon parameter out, so only the token is posted.
        if(!TextUtils.isEmpty(icon)){
            params.put("icon", icon);
        }
        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/index/updateUserInfo");
        postFormBuilder.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                textIconListener.onFail();
            }

            @Override
            public void onResponse(String response, int i) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject object = new JSONObject(response);
                    // optString turns a numeric code into text too, so both 200 and "200" match
                    // the check below.
                    String code = object.optString("code");
                    // A response whose code is not "200" calls onFail.
                    if("200".equals(code)){
                        textIconListener.onSuccess();
                    } else {
                        textIconListener.onFail();
                    }
                } catch (Exception e) {
                    // Bad JSON in the response counts as a failure.
                    textIconListener.onFail();
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });

    }
}
