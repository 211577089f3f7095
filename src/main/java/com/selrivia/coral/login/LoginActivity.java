/*
 * Signs a user in with either an account and password or a phone number and SMS code, then hands
 * off to the main screen. onCreate loads the saved accounts, builds the views and starts an
 * update-config download. A login request posts a form, and on a success code loginSuccess fills
 * the UserBean singleton, saves the account list and logs in to the IM SDK. getAndSetInfo then
 * syncs the nickname and avatar, uploading a generated avatar to object storage first when needed,
 * and every path of that sync ends in startMain. The countdown handler, mIsCode and accountInfo
 * are shared by the click handlers, the mode switch and the save step.
 */
package com.selrivia.coral.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.MessageEvent;
import com.galdalor.common.UrlParams;
import com.galdalor.common.utils.MySessionCredentialProvider;
import com.galdalor.common.utils.NoDoubleClickListener;
import com.selrivia.coral.R;
import com.selrivia.coral.StudyApplication;
import com.selrivia.coral.bean.UpdateBean;
import com.selrivia.coral.main.MainActivity;
import com.selrivia.coral.utils.AppSession;
import com.selrivia.coral.utils.HomeDialogUtils;
import com.selrivia.coral.utils.LoginUtils;
import com.selrivia.coral.utils.PasswordHelper;
import com.selrivia.coral.utils.image.AvatarUtil;
import com.selrivia.phone.tuicore.AccountInfo;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import razerdp.basepopup.BasePopupWindow;

/**
 * The progress dialog stays up from the login request until startMain or an error dismisses it, so
 * the avatar sync runs behind it.
 */
public class LoginActivity extends BaseLightActivity {

    private EditText mPhoneNumEdit;
    private Button mSendAgainBtn;
    private TextView mNextStepBtn;
    /**
     * Seconds left on the resend countdown; 60 is both the start value and the value every reset
     * restores.
     */
    private int reckonTime = 60;
    private boolean mSelectSava;
    private boolean privacyAgree = true;

    private LinearLayout llSavePsw;
    private ImageView ivIcon, ivSelectPsw, ivShowPop, ivClear;
    private TextView tvName;
    private EditText mPassEdit;
    private ImageView mIvCheck;//协议勾选
    private TextView mTvXieyi;
    public ProgressDialog progressDialog;
    private HomeDialogUtils homeDialogUtils;
    /**
     * Saved accounts, kept as JSON under "save_login_info", with the most recently used first; it
     * stays null when nothing is stored or parsing fails.
     */
    private AccountInfo accountInfo;

    private LinearLayout authCodeLayout, passwordLayout;
    private EditText mAuthCodeEdit;
    private TextView tv_prefix;
    private TextView mLoginSwitchBtn;

    /**
     * Dialing prefix sent as "area" in code mode; it comes from the launching intent, defaults to
     * 86 and can be changed by the prefix picker.
     */
    private int mobilePrefix = 86;

    /**
     * Drives the resend button: message 1 shows the current value, decrements it and reposts
     * itself after one second, and message 2 restores the button. Starting from 60, the texts
     * shown are 60 down to 0, so 61 ticks pass; after 0 is shown reckonTime becomes -1 and
     * triggers the reset.
     */
    private Handler mReckonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mSendAgainBtn.setText(reckonTime + "s后发送");
                reckonTime--;
                // Checked after the decrement, so the "0s" text is still shown for one full tick
                // before the reset message.
                if (reckonTime < 0) {
                    mReckonHandler.sendEmptyMessage(2);
                } else {
                    mReckonHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (msg.what == 2) {
                mSendAgainBtn.setText("发送验证码");
                mSendAgainBtn.setEnabled(true);
                // Restored here so the next requestAuthCode starts again from 60.
                reckonTime = 60;
            }
        }
    };

    //密码（false）、验证码登录（true）
    private boolean mIsCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initSaveInfo has to run before initView, because initView reads accountInfo to prefill
        // the most recent account.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Paired with the unregister in onDestroy; while registered, onMessageEvent receives
        // events on the main thread.
        EventBus.getDefault().register(this);//注册
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A caller can preselect the dialing prefix; without the extra it stays 86.
        mobilePrefix = getIntent().getIntExtra("mobilePrefix", 86);
        initSaveInfo();
        initActionBar();
        initView();
        initEvent();
        getUpdateInfo();
    }

    /**
     * A corrupt stored string only leaves accountInfo null, which makes the screen behave as if no
     * account was ever saved.
     */
    private void initSaveInfo() {
        String save_info = SPUtils.getInstance().getString("save_login_info");
        if (!TextUtils.isEmpty(save_info)) {
            try {
                accountInfo = GsonUtils.fromJson(save_info, AccountInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initActionBar() {
        TitleBarLayout mTitleBar = findViewById(R.id.main_title_bar);
        mTitleBar.setLeftIcon(R.drawable.chat_back);
        mTitleBar.setTitle("登录", ITitleBarLayout.Position.MIDDLE);
        mTitleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
    }

    /**
     * Wires the views and their listeners, prefills the most recent saved account and ends by
     * applying the current login mode to the layout.
     */
    private void initView() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登录中...");
        progressDialog.setCanceledOnTouchOutside(false);

        mIvCheck = findViewById(R.id.iv_check);
        ivShowPop = findViewById(R.id.iv_show_pop);
        mTvXieyi = findViewById(R.id.tv_xieyi);
        tvName = findViewById(R.id.tv_name);
        llSavePsw = findViewById(R.id.ll_save_psw);
        ivSelectPsw = findViewById(R.id.iv_select_psw);
        ivShowPop.setOnClickListener(v -> showAccountPop());
        // The agreement checkbox keeps its state as the view's selected flag, which checkPrivate
        // reads before any request.
        mIvCheck.setOnClickListener(v -> mIvCheck.setSelected(!mIvCheck.isSelected()));
        // The remember-password toggle is also held as the selected flag; saveLoginInfo reads it
        // only in password mode.
        ivSelectPsw.setOnClickListener(v -> ivSelectPsw.setSelected(!ivSelectPsw.isSelected()));

        tvName.setText("欢迎登录" + AppUtils.getAppName());
        ivIcon = findViewById(R.id.iv);
        // The logo is swapped only when the app name equals that fixed literal; otherwise the
        // layout's image stays.
        if ("珊瑚课堂".equals(AppUtils.getAppName())) {
            ivIcon.setImageResource(R.drawable.icon_logo);
        }
        mPhoneNumEdit = findViewById(R.id.phone_numer_edit);
        authCodeLayout = findViewById(R.id.auth_code_ll);
        passwordLayout = findViewById(R.id.ll_password);
        mLoginSwitchBtn = findViewById(R.id.tv_login_switch);
        mLoginSwitchBtn.setOnClickListener(v -> {
            mIsCode = !mIsCode;
            updateLoginModeView();
        });
        tv_prefix = findViewById(R.id.tv_prefix);
        mPassEdit = findViewById(R.id.password_edit);
        ToggleButton tbEye = findViewById(R.id.tbEye);
        PasswordHelper.bindPasswordEye(mPassEdit, tbEye);

        // A password passed in the intent prefills the field, and initView runs later in this
        // method, so a saved account's password overwrites it.
        String password = getIntent().getStringExtra("password");
        if (!TextUtils.isEmpty(password)) {
            mPassEdit.setText(password);
        }
        ivClear = findViewById(R.id.iv_clear);
        ivClear.setOnClickListener(v -> mPassEdit.setText(""));
        mAuthCodeEdit = findViewById(R.id.auth_code_edit);
        mSendAgainBtn = findViewById(R.id.send_again_btn);
        mNextStepBtn = findViewById(R.id.next_step_btn);

        // Tapping the background hides the soft keyboard; the null check covers getSystemService
        // returning nothing.
        findViewById(R.id.main_content).setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(findViewById(R.id.main_content).getWindowToken(), 0);
            }
        });

        // Index 0 is the account used last, because saveLoginInfo always moves the account of the
        // latest login to the front.
        if (accountInfo != null && accountInfo.data.size() > 0) {
            ivShowPop.setVisibility(View.VISIBLE);
            updateSelect(accountInfo.data.get(0));
        }

        LoginUtils.INSTANCE.setAgreementStyle(mTvXieyi, this);

        // Each field highlights its background container through the selected state while it has
        // focus.
        mPhoneNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                findViewById(R.id.ll_bg_one).setSelected(hasFocus);
            }
        });

        mPassEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                findViewById(R.id.ll_bg_two).setSelected(hasFocus);
            }
        });

        mAuthCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                findViewById(R.id.ll_bg_code).setSelected(hasFocus);
            }
        });

        // Called once here so the initial mode (password, because mIsCode starts false) is applied
        // before the user interacts.
        updateLoginModeView();
    }

    /**
     * Applies mIsCode to every mode-dependent view and is called again on each switch. Code mode
     * shows the prefix and the code row and uses a phone keypad; password mode shows the password
     * row and the saved-account dropdown.
     */
    private void updateLoginModeView() {
        tv_prefix.setText("+" + mobilePrefix);
        tv_prefix.setVisibility(mIsCode ? View.VISIBLE : View.GONE);
        mPhoneNumEdit.setInputType(mIsCode ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        mPhoneNumEdit.setHint(mIsCode ? "请输入手机号" : "请输入账号");
        authCodeLayout.setVisibility(mIsCode ? View.VISIBLE : View.GONE);
        passwordLayout.setVisibility(mIsCode ? View.GONE : View.VISIBLE);
        llSavePsw.setVisibility(View.VISIBLE);
        // The remember-password row is made transparent and disabled instead of hidden, so it
        // keeps its space and the layout does not jump between modes.
        llSavePsw.setAlpha(mIsCode ? 0f : 1f);
        llSavePsw.setEnabled(!mIsCode);
        ivSelectPsw.setEnabled(!mIsCode);
        if (mIsCode) {
            ivShowPop.setVisibility(View.GONE);
        }else{
            // The dropdown arrow returns only when there is at least one saved account to pick.
            if (accountInfo != null && accountInfo.data.size() > 0) {
                ivShowPop.setVisibility(View.VISIBLE);
            }
        }

        mLoginSwitchBtn.setText(mIsCode ? "账号密码登录" : "手机验证码登录");
        // Leaving code mode cancels any running countdown and resets the resend button, so coming
        // back starts fresh; entering code mode leaves a running countdown as it is.
        if (!mIsCode) {
            mSendAgainBtn.setEnabled(true);
            mSendAgainBtn.setText("发送验证码");
            reckonTime = 60;
            mReckonHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Fills the form from a saved account and puts the cursor at the end of the account text. A
     * missing or empty stored password clears the field and unticks remember-password, so no
     * previous entry's password stays behind.
     */
    private void updateSelect(AccountInfo.DataDTO dataDTO) {
        mPhoneNumEdit.setText(dataDTO.account);
        mPhoneNumEdit.setSelection(dataDTO.account.length());
        if (!TextUtils.isEmpty(dataDTO.password)) {
            mPassEdit.setText(dataDTO.password);
            ivSelectPsw.setSelected(true);
        } else {
            mPassEdit.setText("");
            ivSelectPsw.setSelected(false);
        }
    }

    /**
     * Opens the saved-account list under the account field and flips the arrow icon while it is
     * open; dismissing restores the down arrow on the UI thread.
     */
    private void showAccountPop() {
        SelectAccountPop selectAccountPop = new SelectAccountPop(LoginActivity.this);
        selectAccountPop.setPopupGravity(Gravity.BOTTOM).setBackground(0).showPopupWindow(mPhoneNumEdit);
        ivShowPop.setImageResource(R.drawable.icon_up_third);
        selectAccountPop.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LoginActivity.this.runOnUiThread(() -> ivShowPop.setImageResource(R.drawable.icon_down_third));
            }
        });
        // Choosing an entry fills the form and closes the list; removing one hands back the
        // updated account list, which replaces accountInfo so later saves start from it.
        selectAccountPop.setSelectAccountListener(new SelectAccountPop.SelectAccountListener() {
            @Override
            public void onItemSelect(AccountInfo.DataDTO item) {
                updateSelect(item);
                selectAccountPop.dismiss();
            }

            @Override
            public void onItemRemove(AccountInfo info) {
                accountInfo = info;
                LoginActivity.this.runOnUiThread(() -> {
                    if (accountInfo != null && accountInfo.data.size() > 0) {
                        ivShowPop.setVisibility(View.VISIBLE);
                    } else {
                        ivShowPop.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Asks the server to send an SMS code to phone with the current prefix. The countdown starts
     * as soon as the request is queued, whatever the outcome, so the button stays disabled for the
     * full countdown even if the send fails; network errors are only logged.
     */
    private void requestAuthCode(String phone) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("area", String.valueOf(mobilePrefix));
        params.put("org_id", "6");
        String url = UrlParams.BaseUrl + "common/index/sendSms";
        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils().url(url);
        postFormBuilder.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // The server reports status in the "code" field; any value but the string
                    // "200" shows the server's message as a toast.
                    if (!"200".equals(jsonObject.optString("code"))) {
                        ToastUtil.toastShortMessage(jsonObject.optString("message"));
                    }
                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
        mSendAgainBtn.setEnabled(false);
        mReckonHandler.sendEmptyMessage(1);
    }

    /**
     * Returns true when the request must be blocked, that is when the agreement box is not ticked,
     * so callers write "if (checkPrivate()) return".
     */
    private boolean checkPrivate() {
        if (!mIvCheck.isSelected()) {
            ToastUtil.toastShortMessage("请阅读并勾选用户协议及隐私政策");
            return true;
        }
        return false;

    }

    /**
     * Posts the login form for the current mode. Code mode sends phone, area and code in plain
     * form. Password mode sends only two digests: SHA-256 of the account with a fixed suffix, and
     * MD5 of the password with a fixed prefix, that MD5 hex being lowercased. On code "200"
     * loginSuccess continues; every other outcome dismisses the dialog.
     */
    private void requestLogin(String phone, String authCode, String password) {
        // The dialog is only shown or dismissed while the window is alive, so a late callback
        // after the activity closes does not touch a dead window.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.show();
        }
        Map<String, String> params = new HashMap<>();

        String url;
        if (mIsCode) {
            params.put("phone", phone);
            params.put("area", String.valueOf(mobilePrefix));
            params.put("code", authCode);
            url = UrlParams.BaseUrl + "user/app/phoneLogin";
        } else {
            params.put("phone_hash", EncryptUtils.encryptSHA256ToString(phone + ":example_salt"));
            params.put("password_hash", EncryptUtils.encryptMD5ToString("Example@" + password).toLowerCase());
            url = UrlParams.BaseUrl + "user/app/loginHash";
        }
        // Both modes send the same org_id and terminal_type values.
        params.put("org_id", "6");
        params.put("terminal_type", "6");

        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils().url(url);
        postFormBuilder.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                ToastUtil.toastShortMessage(e.getMessage());
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // the response carries the login token, so its body is not logged
                    LogUtils.d("##### StringCallback response received");
                    JSONObject jsonObject = new JSONObject(response);
                    if ("200".equals(jsonObject.optString("code"))) {
                        loginSuccess(jsonObject, phone, password);
                    } else {
                        ToastUtil.toastShortMessage(jsonObject.optString("message"));
                        if (!isFinishing() && !isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    private void requestLoginError(String phone, String password) {
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.show();
        }
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        String url = UrlParams.ScfUrl + "login/login";
        params.put("password", password);
        params.put("org_id", "6");
        params.put("terminal_type", "6");

        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils().url(url);
        postFormBuilder.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                ToastUtil.toastShortMessage(e.getMessage());
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // the response carries the login token, so its body is not logged
                    LogUtils.d("##### StringCallback response received");
                    JSONObject jsonObject = new JSONObject(response);
                    if ("200".equals(jsonObject.optString("code"))) {
                        loginSuccess(jsonObject, phone, password);
                    } else {
                        ToastUtil.toastShortMessage(jsonObject.optString("message"));
                        if (!isFinishing() && !isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Runs in a set order: parse "data" into a UserBean for the IM credentials, mark the session
     * logged in, initialize the application, load the same "data" into the UserBean singleton,
     * bind the token, save the account, then log in to IM through AppSession.replaceImLogin.
     * getJSONObject throws when "data" is missing or not an object, and the caller's catch then
     * closes the dialog.
     */
    private void loginSuccess(JSONObject jsonObject, String phone, String password) throws JSONException {
        Gson gson = new Gson();
        UserBean data = gson.fromJson(jsonObject.optString("data"), UserBean.class);
        AppSession.onLogin();
        StudyApplication.instance().init(0);
        UserBean.getInstance().setJsonObject(jsonObject.getJSONObject("data"));
        AppSession.bindLoginToken();
        saveLoginInfo(phone, password);
        AppSession.replaceImLogin(new Runnable() {
            @Override
            public void run() {
                // The IM login uses fansId as the user ID and sign as its signature, both taken
                // from the login response.
                TUILogin.login(StudyApplication.instance(), StudyApplication.instance().getSdkAppId(), data.fansId,
                        data.sign, new TUICallback() {
                            @Override
                            public void onError(final int code, final String desc) {
                                // The IM callback may arrive off the main thread, so the toast and
                                // the dismiss are posted to the UI thread.
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.toastLongMessage(getString(R.string.failed_login_tip) + ", errCode = " + code + ", errInfo = " + desc);
                                        if (!isFinishing() && !isDestroyed()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                                LogUtils.e("imLogin errorCode = " + code + ", errorInfo = " + desc);
                            }

                            @Override
                            public void onSuccess() {
                                // After IM is ready, the profile sync in getAndSetInfo decides
                                // when to open the main screen.
                                AppSession.onImReady();
                                LoginActivity.this.getAndSetInfo();
                            }
                        });
            }
        });
    }

    /**
     * Keeps the saved accounts in most-recently-used order: an existing account is moved to index
     * 0 and a new one is inserted there. With [A, B, C] and a login as C the list becomes [C, A,
     * B]. Matching is exact string equality on the account text.
     */
    private void saveLoginInfo(String phone, String password) {
        if (accountInfo == null) {
            accountInfo = new AccountInfo();
            accountInfo.data = new ArrayList<>(16);
        }
        boolean have_account = false;
        for (int i = 0; i < accountInfo.data.size(); i++) {
            AccountInfo.DataDTO dataDTO = accountInfo.data.get(i);
            if (dataDTO.account.equals(phone)) {
                // Only password mode touches the stored password: ticked stores the one just used,
                // unticked clears it. Code mode leaves an existing entry's password as it was.
                if (ivSelectPsw.isSelected() && !mIsCode) {
                    dataDTO.password = password;
                } else if (!ivSelectPsw.isSelected() && !mIsCode) {
                    dataDTO.password = "";
                }
                accountInfo.data.remove(i);
                accountInfo.data.add(0, dataDTO);
                have_account = true;
                break;
            }
        }

        // A new entry created in code mode or with remember-password unticked gets no password,
        // which updateSelect treats as empty.
        if (!have_account) {
            AccountInfo.DataDTO dataDTO = new AccountInfo.DataDTO();
            dataDTO.account = phone;
            if (ivSelectPsw.isSelected() && !mIsCode) {
                dataDTO.password = password;
            }
            accountInfo.data.add(0, dataDTO);
        }

        // The whole list is written back as JSON on every login, so the order change and any
        // password update persist together.
        SPUtils.getInstance().put("save_login_info", GsonUtils.toJson(accountInfo));
    }

    /**
     * Syncs the logged-in user's nickname and avatar to the IM profile before the main screen
     * opens. A stored debug flag of 1 skips all of it. When the user's icon equals a fixed
     * placeholder URL, a generated avatar is uploaded first; otherwise the server's nickname and
     * icon are written directly.
     */
    private void getAndSetInfo() {
        int is_debug = SPUtils.getInstance().getInt("debug_or_release", 0);
        if (1 == is_debug) {
            startMain();
            return;
        }
        List<String> list = new ArrayList<>();
        list.add(UserBean.getInstance().fansId);
        V2TIMManager.getInstance().getUsersInfo(list, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfos) {
                if (v2TIMUserFullInfos != null && v2TIMUserFullInfos.size() >= 1) {
                    V2TIMUserFullInfo info = v2TIMUserFullInfos.get(0);
                    if ("https://res-live.example/admin/img/youke_header.png".equals(UserBean.getInstance().icon)) {
                        // This flag is set both when a generated avatar will be uploaded and when
                        // the server icon already points into a default_avatar path.
                        SPUtils.getInstance().put("first_bind_red", true);
                        // The avatar image is produced locally from the nickname and passed on as
                        // a file path for the upload.
                        String displayUrl = AvatarUtil.displayUrl(LoginActivity.this, UserBean.getInstance().nick_name);
                        uploadImg(new File(displayUrl), info);
                    } else {
                        info.setNickname(UserBean.getInstance().nick_name);
                        info.setFaceUrl(UserBean.getInstance().icon);
                        // Generated avatars are stored under a "/default_avatar/" key by
                        // setUpload, so this check recognizes them on later logins.
                        if (UserBean.getInstance().icon.contains("/default_avatar/")) {
                            SPUtils.getInstance().put("first_bind_red", true);
                        }
                        // Either result of the profile write opens the main screen, so a failed
                        // write never blocks login.
                        V2TIMManager.getInstance().setSelfInfo(info, new V2TIMCallback() {
                            @Override
                            public void onSuccess() {
                                startMain();
                            }

                            @Override
                            public void onError(int i, String s) {
                                startMain();
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                startMain();
            }
        });
    }

    /**
     * Closes the login flow: dismisses the dialog if the window is still alive, opens the main
     * screen and finishes this activity so Back does not return here.
     */
    private void startMain() {
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.dismiss();
        }
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Wires the input behaviors: editing the phone clears the code field, the prefix opens the
     * picker, and the two buttons run the agreement check before acting. Both buttons use
     * NoDoubleClickListener so a rapid second tap does not send a second request.
     */
    private void initEvent() {
        mPhoneNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit to the phone or account text empties the code field, so a code
                // requested for one number is not sent with another.
                mAuthCodeEdit.setText("");
            }
        });

        tv_prefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SelectPrefixActivity.class);
                // The picker's reply is read in onActivityResult, which matches on the result code
                // 110, not on this request code.
                startActivityForResult(intent, 11123);
            }
        });

        mSendAgainBtn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                if (checkPrivate()) return;
                String phoneStr = mPhoneNumEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phoneStr)) {
                    ToastUtil.toastShortMessage("请输入账号码");
                    return;
                }
                requestAuthCode(phoneStr);
            }
        });

        mNextStepBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (checkPrivate()) return;
                nextStep();
            }
        });
    }


    /**
     * Inputs are trimmed before validation and sending, so surrounding spaces in the account,
     * password or code are dropped.
     */
    private void nextStep() {
        String phoneStr = mPhoneNumEdit.getText().toString().trim();
        String passwordStr = mPassEdit.getText().toString().trim();
        String authCodeStr = mAuthCodeEdit.getText().toString().trim();

        if (checkInput(phoneStr, passwordStr, authCodeStr)) return;
        requestLogin(phoneStr, authCodeStr, passwordStr);
    }

    /**
     * Returns true when the input is rejected, after showing a toast. Code mode requires only a
     * non-empty code; password mode requires a password of at least six characters after trimming,
     * so "abc12" (five) is refused and "abc123" passes.
     */
    private boolean checkInput(String phoneStr, String passwordStr, String authCodeStr) {
        if (!privacyAgree) {
            ToastUtil.toastShortMessage(getString(R.string.tip_privacy_not_agree));
            return true;
        }

        if (TextUtils.isEmpty(phoneStr)) {
            ToastUtil.toastShortMessage(mIsCode ? "请输入手机号" : "请输入账号");
            return true;
        }

        if (mIsCode) {
            if (TextUtils.isEmpty(authCodeStr)) {
                ToastUtil.toastShortMessage(getString(R.string.tip_code_empty));
                return true;
            }
        } else {
            if (TextUtils.isEmpty(passwordStr)) {
                ToastUtil.toastShortMessage(getString(R.string.tip_password_empty));
                return true;
            }
            if (passwordStr.length() < 6) {
                ToastUtil.toastShortMessage(getString(R.string.tip_password_too_short));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 110 with data carries the chosen prefix; without the extra it falls back to
        // 86. The label is updated here directly, without a full mode refresh.
        if (resultCode == 110 && data != null) {
            mobilePrefix = data.getIntExtra("MOBILE_PREFIX", 86);
            tv_prefix.setText("+" + mobilePrefix);
        }
    }

    /**
     * Gets temporary storage credentials with the user's token and passes them to setUpload. Any
     * failure, including a response without "data" or "credentials", which throws inside the try,
     * goes straight to startMain, so the avatar step cannot block login.
     */
    private void uploadImg(File file, V2TIMUserFullInfo info) {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        String url = UrlParams.BaseUrl + "common/index/getCosSign";
        GetBuilder getBuilder = UrlParams.getNormalHttpUtils().url(url);
        getBuilder.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.d("##### StringCallback =" + e.getMessage());
                startMain();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // the response carries temporary storage credentials, so its body is not logged
                    LogUtil.d("##### StringCallback response received");
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject.optString("status");
                    JSONObject data = jsonObject.optJSONObject("data");
                    JSONObject credentials = data.optJSONObject("credentials");
                    // The provider receives the temporary ID, key and session token plus the start
                    // and expiry times from "data", and the storage client signs the upload with
                    // them.
                    MySessionCredentialProvider qCloudCredentialProvider = new MySessionCredentialProvider(credentials.optString("tmpSecretId"),
                            credentials.optString("tmpSecretKey"), credentials.optString("sessionToken"),
                            data.optLong("expiredTime"), data.optLong("startTime"));
                    setUpload(qCloudCredentialProvider, file, info);
                } catch (Exception e) {
                    LogUtil.e("### getUserBalance =" + e.getMessage());
                    startMain();
                }
            }
        });
    }

    private void setUpload(QCloudCredentialProvider qCloudCredentialProvider, File val, V2TIMUserFullInfo info) {
        String region = "ap-guangzhou";
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                .isHttps(true)
                .builder();
        CosXmlService cosXmlService = new CosXmlService(this, serviceConfig, qCloudCredentialProvider);
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
        String bucket = "example-user-bucket-0000000000";
        // Keeping "/default_avatar/" in the key is what lets getAndSetInfo recognize this avatar
        // on later logins.
        String cosPath =  UserBean.getInstance().org_id + "/default_avatar/" + val.getName();
        String srcPath = val.getAbsolutePath();
        COSXMLUploadTask cosxmlUploadTask = transferManager.upload(bucket, cosPath, srcPath, null);
        cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                LogUtil.d("cosxmlUploadTask", "onProgress: " + complete);
            }
        });
        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
                COSXMLUploadTask.COSXMLUploadTaskResult result = (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                String accessUrl = cosXmlResult.accessUrl;
                // The result listener may run off the main thread, so the profile updates and the
                // move to the main screen are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("setSelfInfo", accessUrl);
                        UserBean.getInstance().setIcon(accessUrl);
                        info.setNickname(UserBean.getInstance().nick_name);
                        info.setFaceUrl(UserBean.getInstance().icon);
                        // The IM profile is written whether or not the server accepts the new
                        // icon, and the main screen opens after that write either way.
                        IconSetUtils.setUserInfo(accessUrl, new IconSetUtils.TextIconListener() {
                            @Override
                            public void onSuccess() {
                                V2TIMManager.getInstance().setSelfInfo(info, new V2TIMCallback() {
                                    @Override
                                    public void onSuccess() {
                                        startMain();
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        startMain();
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                                V2TIMManager.getInstance().setSelfInfo(info, new V2TIMCallback() {
                                    @Override
                                    public void onSuccess() {
                                        startMain();
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        startMain();
                                    }
                                });

                            }
                        });

                    }
                });
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // Moving on is posted first; then whichever of the two exceptions is set is
                // printed.
                runOnUiThread(() -> startMain());
                if (null != clientException) {
                    clientException.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }
            }
        });
    }

    /**
     * Downloads the remote app config into a cache directory, then applies it: update dialog,
     * share-off list and base URL. A changed base URL is stored and applied to UrlParams.BaseUrl
     * right away, so login and SMS requests made after the download use it. A download error only
     * marks that no update is pending.
     */
    private void getUpdateInfo() {
        homeDialogUtils = new HomeDialogUtils(LoginActivity.this);
        String cachePath;
        try {
            // Internal storage is used when external storage is not mounted and is removable, or
            // when there is no external cache directory; if the check itself throws, the config
            // step is skipped entirely.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                cachePath = getFilesDir().getAbsolutePath();
            } else {
                File cacheDir = getExternalCacheDir();
                if (cacheDir != null) {
                    cachePath = cacheDir.getPath();
                } else {
                    cachePath = getFilesDir().getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastShortMessage("获取缓存目录失败!");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The current time is added as a query parameter so every request has a different URL and
        // a cached copy is not reused.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        String finalCachePath = cachePath;
        GetBuilder getBuilder = UrlParams.getNormalHttpUtils().url("https://config.example/web/config/AppUpdateConfig_coral.json");
        getBuilder.params(params).build().execute(new FileCallBack(cachePath, "AppUpdateConfig_coral.json") {
            @Override
            public void onError(Call call, Exception e, int id) {
                UserBean.getInstance().setIsUpdate(false);
            }

            @Override
            public void onResponse(File response, int id) {
                // The downloaded file is read again by its known path instead of through the
                // callback's File argument.
                File file = new File(finalCachePath + "/AppUpdateConfig_coral.json");
                String fileJson = getJson(file);
                try {
                    if (!TextUtils.isEmpty(fileJson)) {
                        homeDialogUtils.startUpdate(fileJson);
                        UpdateBean updateBean = GsonUtils.fromJson(fileJson, UpdateBean.class);
                        if (updateBean.offShareList != null) {
                            SPUtils.getInstance().put("Off_Share_List", GsonUtils.toJson(updateBean.offShareList));
                        }
                        // A base URL value of X turns into X + "/onlineapi/", the prefix that the
                        // requests in this class join their endpoint paths to.
                        if (!TextUtils.isEmpty(updateBean.baseUrl)) {
                            SPUtils.getInstance().put("Base_Url_Set", updateBean.baseUrl);
                            UrlParams.BaseUrl = updateBean.baseUrl + "/onlineapi/";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Events with code "4" pass their value to the update dialog as progress; other codes are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if ("4".equals(event.code)) {
            homeDialogUtils.setProgress(event.value);
        }
    }

    /**
     * Joins the lines without separators, which keeps JSON valid because JSON does not need line
     * breaks between tokens. On a read error it returns whatever was read so far, possibly empty,
     * and an empty result makes the caller skip the config.
     */
    private String getJson(File file) {
        StringBuffer fileContentBuffer = new StringBuffer();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                fileContentBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileContentBuffer.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending countdown messages are dropped so the handler does not update views after the
        // activity is gone, and the EventBus registration from onCreate is released.
        mReckonHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }
}
