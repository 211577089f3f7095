/*
 * Lets the signed-in user view and edit their own profile (avatar, gender, birthday, signature)
 * and pushes each edit to both the IM SDK and the app server. On start it loads the profile
 * through V2TIMManager and registers a listener, so later SDK updates refresh the views through
 * setUserInfo(V2TIMUserFullInfo). Avatar changes go picker → onActivityResult → uploadImg (fetch
 * temporary cloud storage credentials) → setUpload (upload to object storage) → updateProfile with
 * the new URL. Every edit ends in updateProfile, which calls the no-argument setUserInfo before
 * sending the same values to the SDK. The fields faceUrl, nickName, gender, birthday and signature
 * are the shared state all paths read and write.
 */
package com.selrivia.coral.profile;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.LogUtils;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.chatroom.utls.ToastUtil;
import com.galdalor.common.UrlParams;
import com.galdalor.common.utils.MySessionCredentialProvider;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.util.Utils;
import com.selrivia.coral.R;
import com.selrivia.coral.main.MainActivity;
import com.selrivia.coral.utils.DemoLog;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.LineControllerView;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.activities.SelectionActivity;
import com.selrivia.phone.tuicore.component.gatherimage.ShadeImageView;
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.component.popupcard.PopupInputCard;
import com.selrivia.phone.tuicore.util.ErrorMessageConverter;
import com.selrivia.phone.tuikit.tuichat.util.PermissionHelper;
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
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class SelfBaseActivity extends BaseLightActivity implements View.OnClickListener {
    private static final String TAG = SelfBaseActivity.class.getSimpleName();
    private TitleBarLayout titleBarLayout;
    private View faceArea;
    private ShadeImageView selfIcon;
    private LineControllerView nickNameLv;
    private LineControllerView genderLv;
    private LineControllerView birthdayLv;
    private LineControllerView signatureLv;
    private Button btSure;
    /**
     * Read once from the launching intent. It decides whether the confirm button shows, which
     * title is used and whether leaving opens MainActivity.
     */
    private boolean isFirstStart;
    private ImageView ivMan;
    private ImageView ivWoman;
    private String faceUrl;
    private String nickName;
    /**
     * 1 means male and 2 female; any other value is shown as unknown by
     * setUserInfo(V2TIMUserFullInfo).
     */
    private int gender;
    /**
     * Stored as a yyyyMMdd number, the same form setBirthday builds and
     * setUserInfo(V2TIMUserFullInfo) formats.
     */
    private long birthday;
    private String signature;
    public static final String FIRST_START_TAG = "first_start_tag";
    public static final int REQUEST_CODE_PICK_PHOTO = 101;
    private LinearLayout llMan;
    private LinearLayout llWoman;
    /**
     * Kept in a field so onDestroy can remove the same instance it added.
     */
    private V2TIMSDKListener selfInfoListener;

    /**
     * Shown while an avatar upload is in progress and dismissed on every failure or success path
     * of that upload.
     */
    public ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_self_base);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在同步...");
        progressDialog.setCanceledOnTouchOutside(false);

        // Defaults to false, so an intent without the extra opens the plain edit mode.
        isFirstStart = getIntent().getBooleanExtra(FIRST_START_TAG, false);
        this.titleBarLayout = findViewById(R.id.self_detail_title_bar);
        this.faceArea = findViewById(R.id.face_url_area);
        this.selfIcon = findViewById(R.id.self_icon);
        this.nickNameLv = findViewById(R.id.modify_nick_name_lv);
        this.genderLv = findViewById(R.id.modify_gender_lv);
        this.birthdayLv = findViewById(R.id.modify_birthday_lv);
        this.signatureLv = findViewById(R.id.modify_signature_lv);
        this.llMan = findViewById(R.id.ll_man);
        this.ivMan = findViewById(R.id.iv_man);
        this.llWoman = findViewById(R.id.ll_woman);
        this.ivWoman = findViewById(R.id.iv_woman);
        this.btSure = findViewById(R.id.bt_sure);
        this.btSure.setVisibility(isFirstStart ? View.VISIBLE : View.GONE);

        this.setupViews();
    }

    private void setupViews() {
        titleBarLayout.getRightIcon().setVisibility(View.GONE);
        titleBarLayout.setTitle(getString(isFirstStart ? R.string.user_base_detail : R.string.demo_profile_detail), ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setOnLeftClickListener(this);
        selfIcon.setRadius(Utils.dp2px(this, 34));
        selfIcon.setOnClickListener(this);
        faceArea.setOnClickListener(this);
        nickNameLv.setOnClickListener(this);
        genderLv.setOnClickListener(this);
        birthdayLv.setOnClickListener(this);
        signatureLv.setOnClickListener(this);
        btSure.setOnClickListener(this);
        llMan.setOnClickListener(this);
        llWoman.setOnClickListener(this);

        // Only the logged-in user's ID is queried, so a successful callback carries a one-element
        // list, and get(0) is that user. On error nothing is filled, leaving nickName and
        // signature null and birthday 0 until the listener delivers data.
        String userId = V2TIMManager.getInstance().getLoginUser();
        List<String> userIDList = new ArrayList<>();
        userIDList.add(userId);
        V2TIMManager.getInstance().getUsersInfo(userIDList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> v2ServiceInfos) {
                V2TIMUserFullInfo info = v2ServiceInfos.get(0);
                setUserInfo(info);
            }

            @Override
            public void onError(int code, String desc) {
                //ignore
            }
        });
        // Registered after the query so later self-profile changes, including those caused by
        // updateProfile, refresh the screen.
        setUserInfoListener();
    }

    /**
     * Copies the SDK profile into both the fields and the rows, so later edits resend the current
     * values of the untouched fields.
     */
    private void setUserInfo(V2TIMUserFullInfo v2TIMUserFullInfo) {
        faceUrl = v2TIMUserFullInfo.getFaceUrl();
        int radius = getResources().getDimensionPixelSize(R.dimen.demo_profile_face_radius);
        GlideEngine.loadUserIcon(selfIcon, faceUrl, radius);
        nickName = v2TIMUserFullInfo.getNickName();
        nickNameLv.setContent(nickName);

        birthday = v2TIMUserFullInfo.getBirthday();
        // Turns the numeric birthday into its digits, for example 19900512 gives "19900512".
        // Values shorter than 8 characters, such as 0, fall back to "19700101".
        String bir = v2TIMUserFullInfo.getBirthday()+"";
        if (TextUtils.isEmpty(bir)||bir.length()<8){
            bir="19700101";
        }
        StringBuilder stringBuilder1 = new StringBuilder(bir);
        // Inserting at 4 gives "1990-0512"; the second insert lands at 7 because the string has
        // grown by one, giving "1990-05-12".
        stringBuilder1.insert(4, "-");
        stringBuilder1.insert(7, "-");
        String timeStr = stringBuilder1.toString();

        birthdayLv.setContent(timeStr);
        signature = v2TIMUserFullInfo.getSelfSignature();
        signatureLv.setContent(signature);

        gender = v2TIMUserFullInfo.getGender();
        String genderStr = getString(R.string.demo_self_detail_gender_unknown);
        if (v2TIMUserFullInfo.getGender() == 1) {
            genderStr = getString(R.string.demo_self_detail_gender_male);
        } else if (v2TIMUserFullInfo.getGender() == 2) {
            genderStr = getString(R.string.demo_self_detail_gender_female);
        }
        genderLv.setContent(genderStr);
    }

    private void setUserInfoListener() {
        selfInfoListener = new V2TIMSDKListener() {
            @Override
            public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
                setUserInfo(info);
            }
        };
        V2TIMManager.getInstance().addIMSDKListener(selfInfoListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes 1001 through 1007 are handled, whatever the request code; anything
        // else, such as a cancelled picker, returns here without a toast.
        if (resultCode < 1001 || resultCode > 1007)
            return;
        if (data != null) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            // Only the first picked image is uploaded, and an empty selection does nothing.
            if (images.size() > 0) {
                uploadImg(new File(images.get(0).path));
            }
        } else {
            ToastUtil.showToast(this, R.string.c_photo_album_failed);
        }

    }

    /**
     * Fetches temporary storage credentials from the app server with the user's token, then hands
     * them to setUpload. The progress dialog opened here is closed on a request error or parse
     * failure. Otherwise it stays open until the upload result arrives.
     */
    private void uploadImg(File imgFile) {
        progressDialog.show();
        Map<String, String> map = new HashMap<>();
        map.put("token", UserBean.getInstance().token);

        UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "common/index/getCosSign")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        // The callback may arrive after the activity is gone, so the dialog is
                        // only dismissed while the activity still exists.
                        if (!isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            // the response carries temporary credentials, so its body is not logged
                            LogUtil.d("##### StringCallback received");
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.optString("status");
                            // A response without a data or credentials object makes the next lines
                            // throw, which the catch below turns into closing the dialog.
                            jsonObject = jsonObject.optJSONObject("data");
                            JSONObject credentials = jsonObject.optJSONObject("credentials");

                            // The credentials object supplies the secret pair and session token,
                            // and the outer data object supplies the validity window as
                            // expiredTime and startTime.
                            QCloudCredentialProvider myCredentialProvider = new MySessionCredentialProvider(
                                    credentials.optString("tmpSecretId"), credentials.optString("tmpSecretKey"),
                                    credentials.optString("sessionToken"),
                                    jsonObject.optLong("expiredTime"), jsonObject.optLong("startTime")
                            );

                            setUpload(myCredentialProvider, imgFile);
                        } catch (Exception e) {
                            LogUtil.e("### getUserBalance =" + e.getMessage());
                            if (!isDestroyed()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Builds a new storage client and transfer manager for each upload from the temporary
     * credentials, then uploads the local file under a per-user key. On success the returned
     * access URL becomes the new avatar.
     */
    private void setUpload(QCloudCredentialProvider myCredentialProvider, File file) {
        String bucket = "example-bucket-0000000000";
        String region = "ap-guangzhou";
        // Objects are keyed by org, user and file name, so only the same user's file of the same
        // name reuses that key.
        String cosPath = "im/" + UserBean.getInstance().org_id + "/" + UserBean.getInstance().fansId + "/" + file.getName();
        String srcPath = file.getAbsolutePath();
        //创建 CosXmlServiceConfig 对象
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                .isHttps(true) // 使用 HTTPS 请求
                .builder();
        CosXmlService cosXmlService = new CosXmlService(this, serviceConfig, myCredentialProvider);
        // Default transfer settings; the manager decides how the file is sent.
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

        // The null last argument passes no upload ID, so this call does not name an earlier upload
        // to resume.
        COSXMLUploadTask cosxmlUploadTask = transferManager.upload(bucket, cosPath, srcPath, null);
        //设置进度监听
        cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                LogUtil.d("cosxmlUploadTask", "onProgress: " + complete);
            }
        });
        //设置返回结果回调
        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                }
                COSXMLUploadTask.COSXMLUploadTaskResult cOSXMLUploadTaskResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                // accessUrl is the public address of the uploaded object, and it is stored as the
                // new face URL.
                String accessUrl = result.accessUrl;
                // The field write and profile update are posted to the main thread, because
                // updateProfile touches views and shows toasts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        faceUrl = accessUrl;
                        updateProfile();
                    }
                });
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                }
                // Prints the client-side exception when one is given and otherwise the
                // service-side one.
                if (exception != null) {
                    exception.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }
            }
        });
        // 设置任务状态回调, 可以查看任务过程
        cosxmlUploadTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == selfIcon || v == faceArea) {
            // Both outcomes of the permission request open the image picker; its result comes back
            // through onActivityResult.
            PermissionHelper.requestPermission(3, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    Intent intent = new Intent(SelfBaseActivity.this, ImageGridActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
                }

                @Override
                public void onDenied() {
                    Intent intent = new Intent(SelfBaseActivity.this, ImageGridActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
                }
            });
        } else if (v == nickNameLv) {
            // The nickname row does not edit the nickname here; it navigates to the route instead.
            ARouter.getInstance().build("/complaint/start").navigation();
        }

        else if (v == genderLv) {

            setGender();
        } else if (v == birthdayLv) {

            setBirthday();
        } else if (v == btSure) {

            startMainOrClose();
        } else if (v == llMan) {
            // Picking a gender option saves it at once and then marks only the chosen icon as
            // selected.
            gender = 1;
            updateProfile();

            ivMan.setSelected(true);
            ivWoman.setSelected(false);

        } else if (v == llWoman) {

            gender = 2;
            updateProfile();

            ivWoman.setSelected(true);
            ivMan.setSelected(false);
        } else if (v == signatureLv) {
            PopupInputCard popupInputCard = new PopupInputCard(this);
            popupInputCard.setContent(signature);
            popupInputCard.setTitle(getString(R.string.demo_self_detail_modify_signature));
            popupInputCard.setDescription("");
            // Only the positive action stores the new signature and saves it; closing the card any
            // other way keeps the old value.
            popupInputCard.setOnPositive(s -> {
                signature = s;
                updateProfile();
            });
            popupInputCard.show(findViewById(android.R.id.content), 1);
        } else if (v == titleBarLayout.getLeftGroup()) {
            startMainOrClose();
        }
    }

    @Override
    public void onBackPressed() {
        startMainOrClose();
    }

    private void startMainOrClose() {
        // In the first-start flow the main screen is opened before this one finishes; otherwise it
        // just closes.
        if (isFirstStart) {
            // 如果是第一次启动, 就启动首页, 然后finish
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private void setGender() {
        Bundle bundle = new Bundle();
        List<String> arrays = new ArrayList<>();
        arrays.add(getString(R.string.demo_self_detail_gender_male));
        arrays.add(getString(R.string.demo_self_detail_gender_female));
        bundle.putString("title", getString(R.string.modify_gender));
        bundle.putStringArrayList("list", (ArrayList<String>) arrays);
        // The list holds male then female, so gender 1 maps to index 0 and 2 to index 1; an
        // unknown gender 0 gives index -1.
        bundle.putInt("default_select_item_index", gender - 1);
        SelectionActivity.startListSelection(SelfBaseActivity.this, bundle, new SelectionActivity.OnResultReturnListener() {
            @Override
            public void onReturn(Object text) {
                int selected = (Integer) text;
                // Turns the returned index back into a gender code: 0 becomes 1 (male) and 1
                // becomes 2 (female).
                gender = selected + 1;
                updateProfile();
            }
        });
    }

    public void setBirthday() {
        // The picker opens on today's date, not on the stored birthday.
        final Calendar sCalendar;
        sCalendar = Calendar.getInstance();
        int year = sCalendar.get(Calendar.YEAR);
        int month = sCalendar.get(Calendar.MONTH);
        int day = sCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dateDialog = new DatePickerDialog(SelfBaseActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's month is zero-based, hence +1. For example, 1990, month 4
                        // and day 12 give 19900000 + 500 + 12 = 19900512.
                        birthday = year * 10000 + (month + 1) * 100 + dayOfMonth;
                        updateProfile();

                    }
                }, year, month, day);
        dateDialog.show();

    }

    /**
     * Sends every edited field on each change. The face URL and birthday are left unset when empty
     * or 0, so a missing value does not overwrite the stored one. Nickname and signature are left
     * unset while not yet loaded (null); gender is always sent.
     */
    private void updateProfile() {
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        if (!TextUtils.isEmpty(faceUrl)) {
            info.setFaceUrl(faceUrl);
        }
        if (nickName != null) {
            info.setNickname(nickName);
        }
        if (birthday != 0) {
            info.setBirthday(birthday);
        }
        if (signature != null) {
            info.setSelfSignature(signature);
        }
        info.setGender(gender);

        // The app server copy and the cached UserBean are updated before the SDK call. They are
        // written even if the SDK call later fails.
        setUserInfo();

        V2TIMManager.getInstance().setSelfInfo(info, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                // The failure is logged and shown as a toast; the fields keep the edited values,
                // so the next edit sends them again.
                DemoLog.e(TAG, "modifySelfProfile err code = " + code + ", desc = " + ErrorMessageConverter.convertIMError(code, desc));
                com.selrivia.phone.tuicore.util.ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + ErrorMessageConverter.convertIMError(code, desc));
            }

            @Override
            public void onSuccess() {
                DemoLog.i(TAG, "modifySelfProfile success");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still open from an unfinished upload when the activity ends.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Removes the listener added in setUserInfoListener so the SDK stops calling into this
        // activity.
        V2TIMManager.getInstance().removeIMSDKListener(selfInfoListener);
    }

    /**
     * Sends gender, face URL and nickname to the app server with the user's token, after first
     * writing the face URL and nickname into the shared UserBean. Birthday and signature are not
     * part of this request.
     */
    private void setUserInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("token", UserBean.getInstance().token);
        map.put("sex", String.valueOf(gender));
        map.put("icon", faceUrl);
        map.put("nick_name", nickName);

        // The local cache is updated whether or not the server request succeeds.
        UserBean userBean = UserBean.getInstance();
        userBean.icon = faceUrl;
        userBean.nick_name = nickName;
        UserBean.getInstance().setUserBean(userBean);

        UrlParams.postNormalHttpUtils()
                .url(UrlParams.BaseUrl + "user/index/updateUserInfo")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtils.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            LogUtils.d("##### StringCallback =" + s);
                            // The reply is only parsed, so a body that is not JSON lands in the
                            // catch and is logged; its content is not otherwise used.
                            new JSONObject(s);
                        } catch (Exception e) {
                            LogUtils.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });

    }
}
