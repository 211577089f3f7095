/*
 * Settings screen that shows the app version and cache size and offers friend-request
 * verification, an "im_save" toggle, legal pages, reporting, password change, cache clearing,
 * logout and account cancellation. Most rows send their clicks to one onClick method that compares
 * the clicked view with the stored fields. The verification setting is shared state: a label list,
 * a parallel id list and mJoinTypeIndex, filled by setUserInfo from the IM SDK and written back by
 * updateProfile. Separately, initJsonData downloads an update config and makes the version row
 * clickable only when that config names a newer version code.
 */
package com.selrivia.coral.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.UpdateBean;
import com.selrivia.coral.log.LogUploadActivity;
import com.selrivia.coral.utils.AppSession;
import com.selrivia.coral.utils.DemoLog;
import com.selrivia.coral.utils.FileCacheClear;
import com.selrivia.coral.utils.UpdateHelp;
import com.selrivia.coral.utils.Utils;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.LineControllerView;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.activities.SelectionActivity;
import com.selrivia.phone.tuicore.component.dialog.TUIKitDialog;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ErrorMessageConverter;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class AboutIMActivity extends BaseLightActivity implements View.OnClickListener {

    private static final String TAG = "AboutIMActivity";

    private TitleBarLayout titleBarLayout;
    private LineControllerView sdkVersionLv;
    private LineControllerView aboutSdkClogUpload;
    private LineControllerView sdkFileClear;
    private LineControllerView aboutOutLogin;
    private LineControllerView aboutOutReport;
    private LineControllerView aboutChangePassword;
    private LineControllerView img_path_set;
    private LineControllerView privacyLv;
    private LineControllerView userAgreementLv;
    private ProgressDialog progressDialog;
    private FileCacheClear fileCacheClear;
    private LineControllerView modifyAllowTypeView;
    /**
     * Labels for the verification options. Index i pairs with joinTypeIdList.get(i), so the two
     * lists must be filled in the same order.
     */
    private ArrayList<String> joinTypeTextList = new ArrayList<>();
    private ArrayList<Integer> joinTypeIdList = new ArrayList<>();
    /**
     * Current position in those lists. It starts at 2, which matches the "need confirm" text the
     * row shows before the profile arrives.
     */
    private int mJoinTypeIndex = 2;

    private LineControllerView cancelAccountLv;
    private LineControllerView thirdPartSharedLv;
    private LineControllerView selfInfomationCollectionLv;
    private LineControllerView statementLv;
    private LineControllerView aboutIMLv;
    /**
     * Parsed update config. It stays null until a download succeeds, and showUpdate returns at
     * once while it is null.
     */
    private UpdateBean mUpdateBean;
    /**
     * Kept in a field so onDestroy can unregister the same instance that was added.
     */
    private V2TIMSDKListener mSdkListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_im);
        titleBarLayout = findViewById(R.id.about_im_title_bar);
        sdkVersionLv = findViewById(R.id.about_sdk_version_lv);
        aboutSdkClogUpload = findViewById(R.id.about_sdk_clog_upload);
        sdkFileClear = findViewById(R.id.about_sdk_file_clear);
        img_path_set = findViewById(R.id.img_path_set);
        aboutOutLogin = findViewById(R.id.about_out_login);
        aboutOutReport  = findViewById(R.id.about_out_report);
        aboutChangePassword = findViewById(R.id.about_change_password);

        privacyLv = findViewById(R.id.about_im_privacy_lv);
        userAgreementLv = findViewById(R.id.about_user_agreement_lv);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("清理中...");
        fileCacheClear = new FileCacheClear(this);
        // Shows the cache size text that FileCacheClear works out; the success callback below
        // computes it again after a clear.
        sdkFileClear.setContent(fileCacheClear.setAppCache());

        // A long press opens the log upload screen. Returning false leaves the event unconsumed.
        aboutSdkClogUpload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                LogUploadActivity.start(AboutIMActivity.this);
                return false;
            }
        });
        fileCacheClear.setFileClearCallback(new FileCacheClear.FileClearCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // The size refresh is posted to the UI thread, so the view can be updated even if
                // the callback runs on another thread.
                runOnUiThread(() -> {
                    sdkFileClear.setContent(fileCacheClear.setAppCache());
                });
                ToastUtil.toastShortMessage("清理成功!");
            }

            @Override
            public void onError(String errorMsg) {
                progressDialog.dismiss();
                LogUtils.d(errorMsg);
                ToastUtil.toastShortMessage("清理失败: " + errorMsg);
            }
        });

        modifyAllowTypeView = findViewById(R.id.modify_allow_type);
        modifyAllowTypeView.setCanNav(true);
        modifyAllowTypeView.setOnClickListener(this);
        aboutOutLogin.setOnClickListener(this);
        aboutOutReport.setOnClickListener(this);
        aboutChangePassword.setOnClickListener(this);
        sdkFileClear.setOnClickListener(this);
        sdkVersionLv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        // Placeholder text until the real setting arrives from the SDK.
        modifyAllowTypeView.setContent(getResources().getString(R.string.allow_type_need_confirm));
        joinTypeTextList.add(getResources().getString(R.string.allow_type_allow_any));
        joinTypeTextList.add(getResources().getString(R.string.allow_type_deny_any));
        joinTypeTextList.add(getResources().getString(R.string.allow_type_need_confirm));
        // 与上面文字列表一一对应的加好友验证方式
        joinTypeIdList.add(0);
        joinTypeIdList.add(2);
        joinTypeIdList.add(1);
        // Requests only the logged-in user's own profile and reads element 0 of the one-item
        // result. On error the placeholder text stays.
        String selfId = V2TIMManager.getInstance().getLoginUser();
        List<String> list = new ArrayList<>();
        list.add(selfId);
        V2TIMManager.getInstance().getUsersInfo(list, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfos) {
                setUserInfo(v2TIMUserFullInfos.get(0));
            }

            @Override
            public void onError(int i, String s) {

            }
        });
        // Keeps the row in step with later self-profile changes as well as the one-time fetch
        // above.
        setUserInfoListener();
        setupViews();
        initJsonData();
        // Reads the stored flag, which is false when it was never set, and writes each toggle
        // straight back under the same "im_save" key.
        img_path_set.setChecked(SPUtils.getInstance().getBoolean("im_save"));
        img_path_set.setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SPUtils.getInstance().put("im_save", b);
            }
        });
        findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TUIKitDialog(AboutIMActivity.this)
                        .builder()
                        .setCancelable(true)
                        .setCancelOutside(true)
                        .setTitle(getString(R.string.logout_tip))
                        .setDialogWidth(0.75f)
                        .setPositiveButton(getString(R.string.sure),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Ends the session with no callbacks.
                                        AppSession.end(null,null);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                })
                        .show();
            }
        });

        // When UserBean.isUpdate is set, the save toggle, verification and cache rows are hidden.
        // Their listeners stay attached, but hidden views cannot be tapped.
        if (UserBean.getInstance().isUpdate){
            img_path_set.setVisibility(View.GONE);
            modifyAllowTypeView.setVisibility(View.GONE);
            sdkFileClear.setVisibility(View.GONE);
        }
    }

    private void setUserInfo(V2TIMUserFullInfo info) {
        // Maps the SDK allow type back to a list index (0 → 0, 2 → 1, 1 → 2), the inverse of
        // joinTypeIdList. Any other value blanks the text and leaves mJoinTypeIndex unchanged.
        int status = info.getAllowType();
        if (status == 0) {
            modifyAllowTypeView.setContent(getResources().getString(R.string.allow_type_allow_any));
            mJoinTypeIndex = 0;
        } else if (status == 2) {
            modifyAllowTypeView.setContent(getResources().getString(R.string.allow_type_deny_any));
            mJoinTypeIndex = 1;
        } else if (status == 1) {
            modifyAllowTypeView.setContent(getResources().getString(R.string.allow_type_need_confirm));
            mJoinTypeIndex = 2;
        } else {
            modifyAllowTypeView.setContent("");
        }
    }

    private void setUserInfoListener() {
        mSdkListener = new V2TIMSDKListener() {
            @Override
            public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
                setUserInfo(info);
            }
        };
        V2TIMManager.getInstance().addIMSDKListener(mSdkListener);
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops profile callbacks from reaching this activity and its views
        // after it is destroyed.
        if (mSdkListener != null) {
            V2TIMManager.getInstance().removeIMSDKListener(mSdkListener);
        }
        super.onDestroy();
    }

    private void setupViews() {
        titleBarLayout.getRightIcon().setVisibility(View.GONE);//隐藏右侧按钮
        titleBarLayout.setTitle(getResources().getString(R.string.about_im), ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutIMActivity.this.finish();
            }
        });
        // The version row starts with the installed version name and no click listener;
        // initJsonData may make it clickable later.
        String versionName = AppUtils.getAppVersionName();
        sdkVersionLv.setContent(versionName);

        privacyLv.setOnClickListener(this);
        userAgreementLv.setOnClickListener(this);
    }




    private void initJsonData() {//下载更新配置并检查新版本

        String cachePath;
        // Uses the external cache directory when external storage is mounted or is not removable,
        // and otherwise the internal files directory. If the external cache directory is null, the
        // whole update check is skipped.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {

            if (getExternalCacheDir() == null) {
                return;
            }

            cachePath = getExternalCacheDir().getPath();
        } else {
            cachePath = getFilesDir().getAbsolutePath();
        }
        String finalCachePath = cachePath;
        Map<String, String> params = new HashMap<>();
        // The current time in milliseconds makes each request's query string differ. The response
        // file is written to the chosen directory under a fixed name, and request errors are
        // ignored.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        ((GetBuilder) UrlParams.getNormalHttpUtils().url("https://update-config.example/web/config/AppUpdateConfig_coral.json")).params(params).build().execute(new FileCallBack(cachePath, "AppUpdateConfig_coral.json") {

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(File response, int id) {
                // Reads the saved file back from the same directory and name that were given to
                // FileCallBack, instead of using the File passed in.
                String json = Utils.getJson(new File(finalCachePath + "/AppUpdateConfig_coral.json"));
                try {
                    if (!TextUtils.isEmpty(json)) {
                        mUpdateBean = GsonUtils.fromJson(json, UpdateBean.class);
                        // Example: a remote lastVersionCode of "25" against an installed 24 makes
                        // the row clickable, navigable and highlighted, with content
                        // "name(lastVersionName)". An equal or lower code leaves the row
                        // unchanged. JSON or number-format failures are caught and only printed.
                        if (Integer.parseInt(mUpdateBean.lastVersionCode) > AppUtils.getAppVersionCode()) {
                            sdkVersionLv.setOnClickListener(AboutIMActivity.this);
                            sdkVersionLv.setContent(AppUtils.getAppVersionName() + "(" + mUpdateBean.lastVersionName + ")");
                            sdkVersionLv.setContentColor();
                            sdkVersionLv.setCanNav(true);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    private void showUpdate() {
        try {

            if (mUpdateBean == null) return;
            String desc = "";
            // Each description line is followed by "##", so ["Fix A", "Add B"] becomes "Fix A##Add
            // B##".
            for (String i : mUpdateBean.desc) {
                desc = desc + i + "##";
            }
            // The boolean argument is true when the installed version code is below
            // canUserVersionCode; for example, installed 20 against "22" gives true. Parse
            // failures anywhere here are caught and printed, and no dialog is shown.
            UpdateHelp.INSTANCE.showAlertDialog(mUpdateBean.lastVersionName, "", desc, AppUtils.getAppVersionCode() < Integer.parseInt(mUpdateBean.canUserVersionCode), Integer.parseInt(mUpdateBean.lastVersionCode), mUpdateBean.lastVersionLink,
                    this
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity with the fields. sdkVersionLv only reaches this method
        // after initJsonData has found a newer version.
        if (view == privacyLv) {

            // The privacy page opens through the "/webview/web" route with legal_doc set to true.
            // The user agreement starts WebViewActivity directly with a fixed title.
            ARouter.getInstance().build("/webview/web").withString("url", "http://download-app.example/appweb/app/privacy.html").withBoolean("legal_doc", true).navigation();
        }else if(view == userAgreementLv){
            WebViewActivity.start(this,"http://download-app.example/appweb/app/userxy.html","用户协议",true);
        } else if (view == sdkVersionLv) {
            showUpdate();
        } else if (view == aboutOutLogin) {
            outLogin();
        } else if (view == aboutOutReport) {
            startReport();
        } else if (view == aboutChangePassword) {
            startActivity(new Intent(this,ChangePasswordActivity.class));
        } else if (view == sdkFileClear) {
            // The dialog stays up until FileCacheClear reports success or error, and both paths
            // dismiss it.
            progressDialog.show();
            fileCacheClear.clearAppCache();
        } else if (view == modifyAllowTypeView) {
            Bundle bundle = new Bundle();
            bundle.putString("title", getResources().getString(R.string.add_rule));
            bundle.putStringArrayList("list", joinTypeTextList);
            // The selection screen opens with the current option preselected.
            bundle.putInt("default_select_item_index", mJoinTypeIndex);
            SelectionActivity.startListSelection(this, bundle, new SelectionActivity.OnResultReturnListener() {
                @Override
                public void onReturn(Object text) {
                    // The returned value is the chosen index into joinTypeTextList, not the label.
                    // It must be stored before updateProfile reads it.
                    mJoinTypeIndex = (int) text;
                    updateProfile();
                }
            });
        }
    }

    private void updateProfile() {
        // Only the allow type is set on a fresh info object. The row text is not changed here; it
        // changes only through setUserInfo, for example from the self-info listener. On failure
        // the code and converted message are logged and toasted, and mJoinTypeIndex keeps the new
        // choice.
        V2TIMUserFullInfo userInfo = new V2TIMUserFullInfo();
        userInfo.setAllowType(joinTypeIdList.get(mJoinTypeIndex));
        V2TIMManager.getInstance().setSelfInfo(userInfo, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                DemoLog.e(TAG, "modifySelfProfile err code = " + code + ", desc = " + ErrorMessageConverter.convertIMError(code, desc));
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + ErrorMessageConverter.convertIMError(code, desc));
            }

            @Override
            public void onSuccess() {
                DemoLog.i(TAG, "modifySelfProfile success");
            }
        });
    }

    private void startReport() {
        // Navigates to the complaint route with no extras.
        ARouter.getInstance().build("/complaint/start").navigation();
    }

    private void outLogin() {
        // Confirming shows the review notice and then ends the session in the same way as the
        // logout button. Cancel only closes the dialog.
        new TUIKitDialog(AboutIMActivity.this)
                .builder()
                .setCancelable(true)
                .setCancelOutside(true)
                .setTitle("确定注销该账号?")
                .setDialogWidth(0.75f)
                .setPositiveButton(getString(R.string.sure),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ToastUtil.toastShortMessage("请求成功, 管理员通过审核后会在2-3天清除相关数据!");
                                AppSession.end(null,null);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                .show();
    }

    private void startWebUrl(String url){
        Intent intent = new  Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
