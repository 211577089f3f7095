package com.selrivia.coral;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.selrivia.coral.main.MainActivity;
import com.selrivia.coral.splash.UserAgreementDialog;
import com.selrivia.phone.tuicore.UserBean;

/**
 * The launcher: asks for the agreement on the first start, then opens the main screen for a kept
 * login, the login screen otherwise.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SPUtils.getInstance().getBoolean("first_start", true)) {
            UserAgreementDialog dialog = new UserAgreementDialog(this);
            dialog.setCancelable(false);
            dialog.show();
            return;
        }
        if (TextUtils.isEmpty(UserBean.getInstance().token)) {
            ARouter.getInstance().build("/main/login").navigation(this);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
