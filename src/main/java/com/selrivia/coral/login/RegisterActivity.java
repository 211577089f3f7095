/*
 * Registers a new account from a phone number, area code, optional nickname and password, signs
 * the new user into IM, and fills in their IM profile before handing RESULT_OK back to the caller.
 * Control runs nextStep, then checkInput, then requestAuthCode (a form POST), then TUILogin.login,
 * then getAndSetInfo. getAndSetInfo either copies the server's nickname and icon into the IM
 * profile, or, when the icon equals a fixed default address, generates a local avatar and sends it
 * through uploadImg (temporary storage credentials) and setUpload (file upload and profile
 * update). The UserBean singleton is the shared state: the registration response fills it and
 * every later step reads from it. Once IM login succeeds, the success and failure branches shown
 * here end in startMain, which closes the screen.
 */
package com.selrivia.coral.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.UrlParams;
import com.galdalor.common.utils.MySessionCredentialProvider;
import com.galdalor.common.utils.NoDoubleClickListener;
import com.selrivia.coral.R;
import com.selrivia.coral.StudyApplication;
import com.selrivia.coral.utils.PasswordHelper;
import com.selrivia.coral.utils.image.AvatarUtil;
import com.selrivia.phone.tuicore.TUILogin;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.interfaces.TUICallback;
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
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class RegisterActivity extends BaseLightActivity {
    private EditText mPhoneNumEdit, mPassEdit, mAuthCodeEdit, nickEdit;
    private TextView tv_prefix;
    /**
     * Area code sent to the server as "area". It defaults to 86, is replaced by the launching
     * intent's extra in onCreate, and is replaced again by the prefix picker's result in
     * onActivityResult.
     */
    private int mobilePrefix = 86;
    private Button mSendAgainBtn;
    private Button mNextStepBtn;
    /**
     * Seconds left on the resend countdown that mReckonHandler drives; it goes back to 60 when the
     * countdown ends.
     */
    private int reckonTime = 60;
    /**
     * Shown only on the avatar upload path. Every dismiss is guarded by isDestroyed, because
     * network and upload callbacks can arrive after the screen has closed.
     */
    public ProgressDialog progressDialog;
    //是否同意隐私协议
    private boolean privacyAgree = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Read before initView, because initView renders the "+prefix" label from this value.
        mobilePrefix = getIntent().getIntExtra("mobilePrefix", 86);
        initActionBar();
        initView();
        initEvent();
    }


    private void initActionBar() {
        TitleBarLayout titleBarLayout = findViewById(R.id.main_title_bar);
        titleBarLayout.setLeftIcon(R.drawable.chat_back);
        titleBarLayout.setTitle("注册", ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        // Touching outside does not cancel the dialog, so it stays up for the whole credential
        // fetch and upload.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登录中...");
        progressDialog.setCanceledOnTouchOutside(false);
        mPhoneNumEdit = findViewById(R.id.phone_numer_edit);
        String phone = getIntent().getStringExtra("phone");
        // Prefills only when the caller passed a number; otherwise the field keeps its layout
        // default. The password extra below works the same way.
        if (!TextUtils.isEmpty(phone)) {
            mPhoneNumEdit.setText(phone);
        }
        tv_prefix = findViewById(R.id.tv_prefix);
        tv_prefix.setText("+" + mobilePrefix);
        mPassEdit = findViewById(R.id.password_edit);
        ToggleButton mTbEye = findViewById(R.id.tbEye);
        PasswordHelper.bindPasswordEye(mPassEdit, mTbEye);
        String password = getIntent().getStringExtra("password");
        if (!TextUtils.isEmpty(password)) {
            mPassEdit.setText(password);
        }
        mAuthCodeEdit = findViewById(R.id.auth_code_edit);
        nickEdit = findViewById(R.id.nick_edit);
        mSendAgainBtn = findViewById(R.id.send_again_btn);
        mNextStepBtn = findViewById(R.id.next_step_btn);
        // Tapping the background hides the soft keyboard. The null check covers getSystemService
        // returning no manager.
        findViewById(R.id.main_content).setOnClickListener(v -> {
            InputMethodManager imm =
                    (InputMethodManager) RegisterActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(findViewById(R.id.main_content).getWindowToken(), 0);
            }
        });
    }


    /**
     * Posts the registration form itself, with the password exactly as given. The nickname is read
     * here rather than passed in, and is only sent when non-empty.
     */
    private void requestAuthCode(String phone, String password) {
        //创建map对象，并传入请求参数
        Map<String, String> param = new HashMap<>();
        Locale.getDefault().getLanguage();
        param.put("phone", phone);
        param.put("area", String.valueOf(mobilePrefix));
        String nick = nickEdit.getText().toString();
        if (!TextUtils.isEmpty(nick)) {
            param.put("nick", nick);
        }
        param.put("password", password);
        // Fixed values sent with every registration request.
        param.put("org_id", "6");
        param.put("terminal_type", "6");
        // The endpoint is relative to UrlParams.BaseUrl, and the map is sent as form fields.
        PostFormBuilder post = UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/register");
        post.params(param).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A network error is logged and a toast is shown. The screen stays as it is.
                LogUtils.d("##### StringCallback =" + e.getMessage());
                ToastUtil.toastShortMessage("注册失败，请检查网络后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // 响应含登录凭证，不记录内容
                    LogUtils.d("##### StringCallback received");
                    // Success is judged by the body's "code" string being "200", not by HTTP
                    // status. Any other code toasts the server's "message". A body that fails to
                    // parse is only logged, and the user stays on this screen.
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    if ("200".equals(code)) {
                        Gson gson = new Gson();
                        // "data" is used twice. Gson builds a local UserBean that supplies fansId
                        // and sign for the IM login, and the raw JSON is loaded into the UserBean
                        // singleton, which getAndSetInfo and the upload steps read later.
                        UserBean userBean = gson.fromJson(jsonObject.optString("data"), UserBean.class);
                        // Application setup runs before TUILogin.login is called.
                        StudyApplication.instance().init(0);
                        UserBean.getInstance().setJsonObject(jsonObject.getJSONObject("data"));
                        TUILogin.login(StudyApplication.instance(), StudyApplication.instance().getSdkAppId(),
                                userBean.fansId, userBean.sign, new TUICallback() {

                                    @Override
                                    public void onError(final int code, final String desc) {
                                        // The failure toast is posted to the UI thread because the
                                        // callback thread is not guaranteed. The screen stays
                                        // open, so the user can try again.
                                        RegisterActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.toastLongMessage(getString(
                                                        com.selrivia.coral.R.string.failed_login_tip) + ", errCode = " + code +
                                                        ", errInfo = " + desc);
                                            }
                                        });
                                        LogUtils.e("imLogin errorCode = " + code + ", errorInfo = " + desc);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Profile setup starts only after IM login has succeeded,
                                        // since it queries and writes the logged-in user's IM
                                        // profile.
                                        getAndSetInfo();
                                    }
                                });

                    } else {
                        ToastUtil.toastShortMessage(jsonObject.optString("message"));
                    }

                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });

    }

    private void getAndSetInfo() {
        // 登录 IM 成功
        List<String> user = new ArrayList<>();
        // Asks only for the current user's profile, so the result list is expected to hold that
        // single entry, which is read as list.get(0).
        user.add(UserBean.getInstance().fansId);
        V2TIMManager.getInstance().getUsersInfo(user, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> list) {
                V2TIMUserFullInfo v2TIMUserFullInfo = list.get(0);
                // A match means the server gave the fixed default icon. A local avatar image is
                // generated from the nickname, saved to a file and uploaded. Otherwise the
                // server's nickname and icon are copied into the IM profile directly.
                if ("https://res-live.example/admin/img/youke_header.png".equals(UserBean.getInstance().icon)) {
                    //没有头像，本地生成一个
                    String savePath = AvatarUtil.displayUrl(RegisterActivity.this, UserBean.getInstance().nick_name);
                    uploadImg(new File(savePath), v2TIMUserFullInfo);
                } else {
                    v2TIMUserFullInfo.setNickname(UserBean.getInstance().nick_name);
                    v2TIMUserFullInfo.setFaceUrl(UserBean.getInstance().icon);
                    // The outcome of the profile write does not change the flow. Both callbacks
                    // call startMain, and only success shows a toast.
                    V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo, new V2TIMCallback() {
                        @Override
                        public void onSuccess() {
                            ToastUtil.toastShortMessage("设置用户信息成功");
                            startMain();
                        }

                        @Override
                        public void onError(int code, String desc) {
                            startMain();
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String desc) {
                // If the profile lookup fails, profile setup is skipped and the screen closes
                // anyway.
                startMain();
            }
        });

    }

    private void uploadImg(File file, V2TIMUserFullInfo v2TIMUserFullInfo) {
        // The dialog covers both the credential request and the later upload, and it is dismissed
        // on whichever path ends the flow.
        progressDialog.show();
        Map<String, String> param = new HashMap<>();
        // The credential endpoint is authorized with the token from the registration response.
        param.put("token", UserBean.getInstance().token);
        GetBuilder get = UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "common/index/getCosSign");
        get.params(param).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.d("##### StringCallback =" + e.getMessage());
                // A network error skips the avatar entirely and closes the screen.
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                }
                startMain();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // 响应含临时密钥，不记录内容
                    LogUtil.d("##### StringCallback received");
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject.optString("status");
                    // If "data" or "credentials" is missing, optJSONObject returns null and the
                    // next dereference throws. The catch below then dismisses the dialog and calls
                    // startMain.
                    JSONObject data = jsonObject.optJSONObject("data");
                    JSONObject credentials = data.optJSONObject("credentials");
                    // Builds a credential provider from the temporary secret id, secret key and
                    // session token, plus the validity window given by startTime and expiredTime.
                    MySessionCredentialProvider myCredentialProvider = new MySessionCredentialProvider(
                            credentials.optString("tmpSecretId"), credentials.optString("tmpSecretKey"),
                            credentials.optString("sessionToken"), data.optLong("expiredTime"),
                            data.optLong("startTime"));
                    setUpload(myCredentialProvider, file, v2TIMUserFullInfo);
                } catch (Exception e) {
                    LogUtil.e("### getUserBalance =" + e.getMessage());
                    if (!isDestroyed()) {
                        progressDialog.dismiss();
                    }
                    startMain();
                }
            }
        });

    }

    /**
     * Builds an object-storage client over HTTPS in the configured region with the fetched
     * credentials, then uploads the avatar file. The object key is the user's org_id, then
     * "/default_avatar/", then the file name. For example, org_id 12 with file a.png gives
     * "12/default_avatar/a.png".
     */
    private void setUpload(QCloudCredentialProvider qCloudCredentialProvider, File file, V2TIMUserFullInfo v2TIMUserFullInfo) {
        //创建 CosXmlServiceConfig 对象，根据需要修改默认的配置参数
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion("ap-guangzhou")
                .isHttps(true) // 使用 HTTPS 请求
                .builder();

        //创建 CosXmlService 对象，实现对象存储服务各类操作
        CosXmlService cosXmlService = new CosXmlService(this, serviceConfig, qCloudCredentialProvider);
//初始化 TransferConfig
        TransferConfig transferConfig = new TransferConfig.Builder().build();

//初始化 TransferManager
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

        String bucket = "live-user-YOUR_APP_ID";

        String cosPath = UserBean.getInstance().org_id + "/default_avatar/" + file.getName(); //对象在存储桶中的位置标识符，即称对象键
        String srcPath = file.getAbsolutePath();//本地文件的完整路径

//        uploadId 传 null，不续传
        String uploadId = null;

        // Starts the transfer; progress and result arrive later through the listeners set below.
        COSXMLUploadTask cosxmlUploadTask = transferManager.upload(bucket, cosPath, srcPath, uploadId);

        //设置上传进度回调
        cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long progress, long max) {
                // Progress is only logged and never shown to the user.
                LogUtil.d("cosxmlUploadTask", "onProgress: " + progress);
            }
        });

//设置上传结果回调
        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(final CosXmlRequest cosXmlRequest, final CosXmlResult cosXmlResult) {
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                }
                final COSXMLUploadTask.COSXMLUploadTaskResult uploadTaskResult =
                        (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                // The uploaded object's access URL becomes the new icon. It is stored in UserBean
                // first, then copied into the IM profile, so both hold the same value.
                final String url = cosXmlResult.accessUrl;
                // The profile updates and the finish happen on the UI thread, because the upload
                // result callback's thread is not guaranteed.
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("setSelfInfo", url);
                        UserBean.getInstance().setIcon(url);
                        v2TIMUserFullInfo.setNickname(UserBean.getInstance().nick_name);
                        v2TIMUserFullInfo.setFaceUrl(UserBean.getInstance().icon);
                        // IconSetUtils.setUserInfo receives the URL. Whether it succeeds or fails,
                        // the IM profile is written and startMain follows, so both branches below
                        // behave the same.
                        IconSetUtils.setUserInfo(url, new IconSetUtils.TextIconListener() {
                            @Override
                            public void onSuccess() {
                                V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo, new V2TIMCallback() {
                                    @Override
                                    public void onSuccess() {
                                        startMain();
                                    }

                                    @Override
                                    public void onError(int code, String desc) {
                                        startMain();
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                                V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo, new V2TIMCallback() {
                                    @Override
                                    public void onSuccess() {
                                        startMain();
                                    }

                                    @Override
                                    public void onError(int code, String desc) {
                                        startMain();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            // Exactly one of the two exceptions is expected to be non-null. startMain is still
            // called, since the account already exists.
            @Override // 如果失败，会回调这个接口：
            public void onFail(CosXmlRequest request, CosXmlClientException cosXmlException,
                               CosXmlServiceException cosXmlServiceException) {
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                }
                if (cosXmlException != null) {
                    cosXmlException.printStackTrace();
                } else {
                    cosXmlServiceException.printStackTrace();
                }
                // finish runs on the UI thread, because this callback's thread is not guaranteed.
                RegisterActivity.this.runOnUiThread(() -> startMain());
            }
        });
    }

    private void startMain() {
        // Hands back the intent that started this screen as the result data, with RESULT_OK, then
        // closes.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Countdown driven by message codes. Message 1 shows the remaining seconds, decrements, and
     * posts itself again after 1000 ms until reckonTime drops below zero. Message 2 then restores
     * the "send" label, re-enables the button and resets the count. Starting from 60, the labels
     * run "60 S" down to "0 S", which is 61 ticks, before message 2 fires.
     */
    private Handler mReckonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mSendAgainBtn.setText(reckonTime + " S");
                --reckonTime;
                if (reckonTime < 0) {
                    mReckonHandler.sendEmptyMessage(2);
                } else {
                    mReckonHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (msg.what == 2) {
                mSendAgainBtn.setText(getString(com.selrivia.coral.R.string.send));
                mSendAgainBtn.setEnabled(true);
                reckonTime = 60;
            }
        }
    };


    private void initEvent() {
        mPhoneNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the phone number empties the verification code field.
                mAuthCodeEdit.setText("");
            }
        });

        tv_prefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择区号
                Intent intent = new Intent(RegisterActivity.this, SelectPrefixActivity.class);
                // The picker's answer is matched in onActivityResult by its result code 110, not
                // by this request code.
                RegisterActivity.this.startActivityForResult(intent, 11123);
            }
        });

        mSendAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = mPhoneNumEdit.getText().toString().trim();
                String authCode = mPassEdit.getText().toString().trim();
                // Runs the same checks as nextStep, which toast the first problem found. The
                // return value is not used here.
                checkInput(phoneNum, authCode);
            }
        });

        mNextStepBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Submission goes only through nextStep, which validates before sending.
                nextStep();
            }
        });
    }


    private void nextStep() {
        String phone = mPhoneNumEdit.getText().toString().trim();
        String pass = mPassEdit.getText().toString().trim();
        // checkInput returns true when input is rejected, so true stops the submission here.
        if (checkInput(phone, pass)) {
            return;
        }
        requestAuthCode(phone, pass);
    }

    /**
     * Returns true (blocked) on the first failure, after its toast. The privacy flag is checked
     * first, then whether the password is empty, then whether it is shorter than 6 characters. The
     * phone argument is not checked. For example, "abc12" (length 5) gives the too-short toast and
     * true, while "abc123" passes and returns false.
     */
    private boolean checkInput(String phone, String pass) {
        if (!privacyAgree) {
            ToastUtil.toastShortMessage(getString(com.selrivia.coral.R.string.tip_privacy_not_agree));
            return true;
        }
        if (TextUtils.isEmpty(pass)) {
            ToastUtil.toastShortMessage(getString(com.selrivia.coral.R.string.tip_password_empty));
            return true;
        } else if (pass.length() < 6) {
            ToastUtil.toastShortMessage(getString(com.selrivia.coral.R.string.tip_password_too_short));
            return true;
        }

        return false;
    }


    /**
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        接收返回值的intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 110 is handled. It carries the chosen prefix under "MOBILE_PREFIX" and
        // falls back to 86 when the extra is missing, and the label is refreshed to match.
        switch (resultCode) {
            case 110:
                mobilePrefix = data.getIntExtra("MOBILE_PREFIX", 86);
                tv_prefix.setText("+" + mobilePrefix);
                break;
            default:
                break;
        }
    }
}
