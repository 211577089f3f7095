/*
 * Lets a signed-in user change their password in one of two ways: by confirming the current
 * password, or with an SMS code sent to a phone number. Two tabs swap the panels, and the shared
 * oldPasswordMode flag decides which submit path the single button runs. Both paths check input
 * locally, hash passwords with hashPassword, and post the session token and fields to the
 * changePassword endpoint through postChangePassword. On success, matching remembered logins in
 * shared preferences get the new password, trimmed, and the session is ended through AppSession,
 * or the screen just finishes when no token is left.
 */
package com.selrivia.coral.profile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.coral.utils.AppSession;
import com.selrivia.coral.utils.PasswordHelper;
import com.selrivia.phone.tuicore.AccountInfo;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseLightActivity {
    private static final String TAG = "ChangePassword";
    /**
     * Sent as the "type" form field so the endpoint can tell the old-password request from the SMS
     * request, which carries TYPE_SMS.
     */
    private static final String TYPE_OLD_PASSWORD = "1";
    private static final String TYPE_SMS = "2";
    /**
     * Length in seconds of the resend lockout, and the value both startCountdown and resetSendCode
     * restore countdown to.
     */
    private static final int SMS_COUNTDOWN = 60;

    private LinearLayout panelOld;
    private LinearLayout panelSms;
    private TextView tabOld;
    private TextView tabSms;
    private View indicatorOld;
    private View indicatorSms;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText smsNewPasswordEdit;
    private EditText smsConfirmPasswordEdit;
    private TextView sendCodeView;
    private ProgressDialog progressDialog;

    /**
     * True while the old-password panel is shown; the submit click and the success handler both
     * read it to pick which fields to use.
     */
    private boolean oldPasswordMode = true;
    private int countdown = SMS_COUNTDOWN;
    /**
     * Bound to the main looper so countdownTask runs on the UI thread and can touch sendCodeView
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run decrements and either re-enables the label at zero or shows the remaining seconds
     * and reposts itself. Example: startCountdown shows "60s", the first run one second later
     * shows "59s", and the sixtieth run reaches 0 and calls resetSendCode.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown <= 0) {
                resetSendCode();
                return;
            }
            sendCodeView.setText(countdown + "s");
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        TitleBarLayout titleBar = findViewById(R.id.change_password_title_bar);
        titleBar.setTitle(getString(R.string.demo_about_change_password), ITitleBarLayout.Position.MIDDLE);

        panelOld = findViewById(R.id.panel_old);
        panelSms = findViewById(R.id.panel_sms);
        tabOld = findViewById(R.id.tv_tab_old);
        tabSms = findViewById(R.id.tv_tab_sms);
        indicatorOld = findViewById(R.id.indicator_old);
        indicatorSms = findViewById(R.id.indicator_sms);
        oldPasswordEdit = findViewById(R.id.et_old_password);
        newPasswordEdit = findViewById(R.id.et_new_password);
        confirmPasswordEdit = findViewById(R.id.et_confirm_password);
        phoneEdit = findViewById(R.id.et_phone);
        codeEdit = findViewById(R.id.et_code);
        smsNewPasswordEdit = findViewById(R.id.et_sms_new_password);
        smsConfirmPasswordEdit = findViewById(R.id.et_sms_confirm_password);
        sendCodeView = findViewById(R.id.tv_send_code);

        PasswordHelper.bindPasswordEye(oldPasswordEdit, findViewById(R.id.tb_eye_old));
        PasswordHelper.bindPasswordEye(newPasswordEdit, findViewById(R.id.tb_eye_new));
        PasswordHelper.bindPasswordEye(confirmPasswordEdit, findViewById(R.id.tb_eye_confirm));
        PasswordHelper.bindPasswordEye(smsNewPasswordEdit, findViewById(R.id.tb_eye_sms_new));
        PasswordHelper.bindPasswordEye(smsConfirmPasswordEdit, findViewById(R.id.tb_eye_sms_confirm));

        // Created once and reused by every submission; a touch outside the dialog will not dismiss
        // it while a request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("提交中...");
        progressDialog.setCanceledOnTouchOutside(false);

        findViewById(R.id.tab_old_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOldPasswordTab();
            }
        });
        findViewById(R.id.tab_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSmsTab();
            }
        });
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSmsCode();
            }
        });
        // The single submit button branches on oldPasswordMode, so the fields in the hidden panel
        // are ignored even if they still hold text.
        findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oldPasswordMode) {
                    submitByOldPassword();
                } else {
                    submitBySms();
                }
            }
        });
    }

    /**
     * Switching tabs only flips the flag, the panel visibility and the tab styling; text already
     * typed in either panel is kept.
     */
    private void showOldPasswordTab() {
        oldPasswordMode = true;
        panelOld.setVisibility(View.VISIBLE);
        panelSms.setVisibility(View.GONE);
        tabOld.setTextColor(0xFF101010);
        tabOld.setTypeface(null, android.graphics.Typeface.BOLD);
        tabSms.setTextColor(0xFF999999);
        tabSms.setTypeface(null, android.graphics.Typeface.NORMAL);
        indicatorOld.setVisibility(View.VISIBLE);
        indicatorSms.setVisibility(View.INVISIBLE);
    }

    private void showSmsTab() {
        oldPasswordMode = false;
        panelOld.setVisibility(View.GONE);
        panelSms.setVisibility(View.VISIBLE);
        tabSms.setTextColor(0xFF101010);
        tabSms.setTypeface(null, android.graphics.Typeface.BOLD);
        tabOld.setTextColor(0xFF999999);
        tabOld.setTypeface(null, android.graphics.Typeface.NORMAL);
        indicatorSms.setVisibility(View.VISIBLE);
        indicatorOld.setVisibility(View.INVISIBLE);
    }

    /**
     * The checks run in a fixed order and each stops at its first failure with a toast: current
     * password present, new password rules, then a session token. Only hashed passwords go into
     * the request.
     */
    private void submitByOldPassword() {
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        String newPassword = newPasswordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword)) {
            ToastUtil.toastShortMessage("请输入当前密码");
            return;
        }
        // Passing the current password lets checkNewPassword reject a new password equal to it.
        if (!checkNewPassword(newPassword, confirmPassword, oldPassword)) {
            return;
        }
        // An empty token ends the attempt here, before any network call.
        String token = UserBean.getInstance().token;
        if (TextUtils.isEmpty(token)) {
            ToastUtil.toastShortMessage("登录已失效，请重新登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("type", TYPE_OLD_PASSWORD);
        params.put("token", token);
        params.put("old_password", hashPassword(oldPassword));
        params.put("password", hashPassword(newPassword));
        postChangePassword(params);
    }

    /**
     * Disabled state doubles as a busy flag. The view is disabled before the request is sent, so
     * repeat taps are ignored until a failure branch calls resetSendCode or the countdown ends.
     */
    private void requestSmsCode() {
        if (!sendCodeView.isEnabled()) {
            return;
        }
        String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.toastShortMessage("请输入手机号");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        // The same fixed area value is sent again by submitBySms.
        params.put("area", "86");
        params.put("org_id", UserBean.getInstance().org_id);
        String url = UrlParams.BaseUrl + "common/index/sendSms";
        sendCodeView.setEnabled(false);
        UrlParams.postNormalHttpUtils().url(url).params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d(TAG, "sendSms error=" + (e == null ? "" : e.getMessage()));
                ToastUtil.toastShortMessage(e == null ? "验证码发送失败" : e.getMessage());
                resetSendCode();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.d(TAG, "response url=" + url);
                LogUtils.d(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    // The code is compared as a string; optString turns a numeric 200 into "200"
                    // as well, and a missing code gives "", which falls to the failure branch.
                    if ("200".equals(code)) {
                        ToastUtil.toastShortMessage("验证码已发送");
                        startCountdown();
                    } else {
                        String msg = jsonObject.optString("message");
                        ToastUtil.toastShortMessage(TextUtils.isEmpty(msg) ? "验证码发送失败" : msg);
                        resetSendCode();
                    }
                } catch (Exception e) {
                    LogUtils.d(TAG, "sendSms parse=" + e.getMessage());
                    ToastUtil.toastShortMessage("验证码发送失败");
                    resetSendCode();
                }
            }
        });
    }

    /**
     * Phone and code are only checked for being non-empty. Null is passed as the old password
     * because this path never asks for it, which skips the sameness check.
     */
    private void submitBySms() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        String newPassword = smsNewPasswordEdit.getText().toString().trim();
        String confirmPassword = smsConfirmPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.toastShortMessage("请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.toastShortMessage("请输入验证码");
            return;
        }
        if (!checkNewPassword(newPassword, confirmPassword, null)) {
            return;
        }
        String token = UserBean.getInstance().token;
        if (TextUtils.isEmpty(token)) {
            ToastUtil.toastShortMessage("登录已失效，请重新登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("type", TYPE_SMS);
        params.put("token", token);
        params.put("phone", phone);
        params.put("code", code);
        params.put("area", "86");
        params.put("password", hashPassword(newPassword));
        postChangePassword(params);
    }

    /**
     * Prepends a fixed prefix, takes the MD5 hex digest and lowercases it. Both the old and the
     * new password go through this same transform.
     */
    private String hashPassword(String password) {
        return EncryptUtils.encryptMD5ToString("Example@" + password).toLowerCase();
    }

    /**
     * Returns false after a toast on the first rule broken, in this order: empty, shorter than 6,
     * confirmation mismatch, equal to the current password. Example: "abc12" fails on length, and
     * "abc123" with confirmation "abc124" fails on mismatch.
     */
    private boolean checkNewPassword(String password, String confirmPassword, String oldPassword) {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.toastShortMessage("请输入新密码");
            return false;
        }
        if (password.length() < 6) {
            ToastUtil.toastShortMessage(getString(R.string.tip_password_too_short));
            return false;
        }
        if (!password.equals(confirmPassword)) {
            ToastUtil.toastShortMessage("两次输入的新密码不一致");
            return false;
        }
        if (oldPassword != null && oldPassword.equals(password)) {
            ToastUtil.toastShortMessage("新密码不能与当前密码相同");
            return false;
        }
        return true;
    }

    /**
     * Removing any pending tick before posting keeps a second call from leaving two tasks running,
     * which would make the label count down twice as fast.
     */
    private void startCountdown() {
        countdown = SMS_COUNTDOWN;
        sendCodeView.setEnabled(false);
        sendCodeView.setTextColor(0xFF999999);
        sendCodeView.setText(countdown + "s");
        handler.removeCallbacks(countdownTask);
        handler.postDelayed(countdownTask, 1000);
    }

    /**
     * Shared by every send failure and by the countdown reaching zero; it cancels any pending tick
     * so a stale one cannot disable the label again.
     */
    private void resetSendCode() {
        handler.removeCallbacks(countdownTask);
        countdown = SMS_COUNTDOWN;
        sendCodeView.setEnabled(true);
        sendCodeView.setTextColor(0xFF1872ED);
        sendCodeView.setText("获取验证码");
    }

    /**
     * The dialog is shown only while the activity is alive, and both callbacks check that again
     * before showing feedback.
     */
    private void postChangePassword(Map<String, String> params) {
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.show();
        }
        String url = UrlParams.BaseUrl + "user/app/changePassword";
        UrlParams.postNormalHttpUtils().url(url).params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d(TAG, "changePassword error url=" + url + " " + (e == null ? "" : e.getMessage()));
                dismissProgress();
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.toastShortMessage("修改失败");
                }
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.d(TAG, "response url=" + url);
                LogUtils.d(TAG, response);
                // The dialog is dismissed before the liveness check, so it is closed even when the
                // response arrives while the screen is finishing.
                dismissProgress();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    if ("200".equals(code)) {
                        String message = jsonObject.optString("message");
                        if (TextUtils.isEmpty(message)) {
                            message = "请使用新密码重新登录";
                        }
                        // The field is chosen by the mode flag at the moment the response arrives,
                        // and trimmed to match the value that was hashed and sent.
                        String newPassword = oldPasswordMode
                                ? newPasswordEdit.getText().toString()
                                : smsNewPasswordEdit.getText().toString();
                        updateRememberedPassword(newPassword == null ? "" : newPassword.trim());
                        // The token is read again: if it is empty the screen just finishes,
                        // otherwise AppSession.end receives it with the server message or the
                        // default one.
                        String token = UserBean.getInstance().token;
                        if (TextUtils.isEmpty(token)) {
                            finish();
                        } else {
                            AppSession.end(token, message);
                        }
                    } else {
                        String message = jsonObject.optString("message");
                        ToastUtil.toastShortMessage(TextUtils.isEmpty(message) ? "修改失败" : message);
                    }
                } catch (Exception e) {
                    LogUtils.d(TAG, "parse=" + e.getMessage());
                    ToastUtil.toastShortMessage("修改失败");
                }
            }
        });
    }

    /**
     * Updates the JSON list stored under "save_login_info". Entries without a saved password or
     * account are skipped. Every entry whose account equals the signed-in account or the typed
     * phone is updated, so more than one can change. Example: signed-in account "a", phone empty,
     * entries [b, a]: only the second entry gets the new password. The list is written back only
     * when something changed.
     */
    private void updateRememberedPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        String cache = SPUtils.getInstance().getString("save_login_info");
        if (TextUtils.isEmpty(cache)) {
            return;
        }
        AccountInfo accountInfo;
        try {
            accountInfo = GsonUtils.fromJson(cache, AccountInfo.class);
        } catch (Exception e) {
            LogUtils.d(TAG, "saved login parse=" + e.getMessage());
            return;
        }
        // A cache with no entries leaves nothing to update, and stopping here also keeps the
        // get(0) fallback below from going out of range.
        if (accountInfo == null || accountInfo.data == null || accountInfo.data.isEmpty()) {
            return;
        }
        String currentAccount = UserBean.getInstance().account;
        String inputPhone = phoneEdit.getText().toString().trim();
        boolean changed = false;
        for (AccountInfo.DataDTO item : accountInfo.data) {
            if (item == null || TextUtils.isEmpty(item.password) || TextUtils.isEmpty(item.account)) {
                continue;
            }
            boolean matchCurrent = !TextUtils.isEmpty(currentAccount) && currentAccount.equals(item.account);
            boolean matchPhone = !TextUtils.isEmpty(inputPhone) && inputPhone.equals(item.account);
            if (matchCurrent || matchPhone) {
                item.password = password;
                changed = true;
            }
        }
        // No matching saved account: fall back to the first remembered entry
        if (!changed) {
            // The fallback needs only a non-empty password on the first entry; its account is not
            // checked.
            AccountInfo.DataDTO first = accountInfo.data.get(0);
            if (first != null && !TextUtils.isEmpty(first.password)) {
                first.password = password;
                changed = true;
            }
        }
        if (changed) {
            SPUtils.getInstance().put("save_login_info", GsonUtils.toJson(accountInfo));
        }
    }

    /**
     * Checks isDestroyed first, so a response arriving after teardown does not try to dismiss a
     * dialog whose window is gone.
     */
    private void dismissProgress() {
        if (!isDestroyed() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending ticks are removed so countdownTask never touches views after teardown, and a
        // showing dialog is dismissed so its window is not leaked.
        handler.removeCallbacks(countdownTask);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
