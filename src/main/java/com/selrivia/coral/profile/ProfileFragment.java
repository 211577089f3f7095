/*
 * Builds the profile tab: it inflates the layout, wires each menu row to a web page, activity,
 * router path or dialog, and refreshes server-driven rows on every resume once a token exists.
 * Four token-only requests run on each such resume, and each callback changes only its own views:
 * the phone row, the unread badge, the viewing-data row and the notification-binding row. A
 * separate flow requests a link, encodes it locally with ZXing into a bitmap, and shows it in a
 * dialog. A long press on that bitmap saves it to Pictures through MediaStore, or on older Android
 * versions through a direct file write after a storage permission request. The loading dialog
 * field is shared by that request and onDestroyView, which dismisses it and drops it.
 */
package com.selrivia.coral.profile;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galdalor.chatroom.utls.GlideImageLoader;
import com.galdalor.common.UrlParams;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.view.CropImageView;
import com.selrivia.coral.R;
import com.selrivia.coral.collect.CollectActivity;
import com.selrivia.coral.collect.LoadingDialog;
import com.selrivia.coral.focus.JumpWechatUtils;
import com.selrivia.coral.profile.annex.AnnexCourseActivity;
import com.selrivia.coral.splash.JoinRoomDialog;
import com.selrivia.coral.utils.Utils;
import com.selrivia.coral.web.WorkActivity;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.UnreadCountTextView;
import com.selrivia.phone.tuicore.component.dialog.TUIKitDialog;
import com.selrivia.phone.tuicore.component.fragments.BaseFragment;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.selrivia.phone.tuikit.tuichat.util.RoomUtil;
import com.tencent.liteav.demo.player.TFVideoSdkUtil;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    private View mBaseView;
    private ProfileLayout mProfileLayout;

    /**
     * Looked up once in initView; llCallPhone and llCallData start with the layout's visibility
     * and are then shown or hidden by the phone and config responses.
     */
    private LinearLayout llCallData, llChatroom, llAnnex, llCallPhone;
    /**
     * Filled by the getUserNumberValue response and read later by the call dialog for both its
     * title and the dial URI; it stays null until a response with code "200" arrives.
     */
    private String webContactNumber;//联系电话
    private String web_contact_number;
    private LinearLayout llFocusPublic, ll_zuoye, groupSend;
    private LinearLayout tv_bind_wechat;
    private TextView tv_bind_wechat_text;
    private UnreadCountTextView tvZuoyeRed;
    private TextView focusButton;
    /**
     * Created lazily by showQrcodeLoading, reused for later requests, and set back to null in
     * onDestroyView so the next view builds a new one.
     */
    private LoadingDialog qrcodeLoadingDialog;
    /**
     * Read from UserBean.is_bind only in initView, where "1" means bound; it picks both the button
     * label and what a tap on the follow row opens.
     */
    private boolean isBind = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; initView
        // has to run after this line since every lookup goes through mBaseView.
        mBaseView = inflater.inflate(R.layout.profile_fragment, container, false);
        initView();
        initPicSet();
        return mBaseView;
    }


    /**
     * Configures the shared ImagePicker singleton, so these settings also apply to any picker
     * screen opened later; it allows one image with a camera entry, and cropping is off even
     * though crop frame and output sizes are set.
     */
    private void initPicSet() {
        //初始化图片选择器
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(false);//裁剪
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);//最大选择图片数量
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);//裁剪框的形状 矩形
        imagePicker.setFocusWidth(800);//裁剪框的宽度 单位像素
        imagePicker.setFocusHeight(800);//裁剪框的高度 单位像素
        imagePicker.setOutPutX(1000);//保存文件的宽度 单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度 单位像素
    }

    /**
     * 拨打电话获取电话数据
     */
    private void initPhoneData() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", UserBean.getInstance().token);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "user/app/getUserNumberValue");
        getBuilder.params(paramsMap).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    // A non-"200" code leaves the phone row as it was; the server can send the
                    // literal text "null" as data, so both that and an empty value hide the row.
                    if ("200".equals(responseObj.optString("code"))) {
                        webContactNumber = responseObj.optString("data");
                        if (TextUtils.isEmpty(webContactNumber) || "null".equals(webContactNumber)) {
                            llCallPhone.setVisibility(View.GONE);
                        } else {
                            llCallPhone.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.e("### StringCallback =" + ex.getMessage());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only ever hides the group-send and assignment rows and never shows them again, so
        // once isUpdate is set they stay hidden for this view.
        if (UserBean.getInstance().isUpdate && groupSend != null) {
            groupSend.setVisibility(View.GONE);
            ll_zuoye.setVisibility(View.GONE);
        }
        // With no token no request is made, and every server-driven row keeps the visibility it
        // had from the layout or from the last refresh.
        if (TextUtils.isEmpty(UserBean.getInstance().token)) {
            return;
        }
        // The four requests are started together and may finish in any order, which works because
        // each callback only touches its own views.
        initPhoneData();
        getCourseRead();
        getIndexConfig();
        getUserInfo();
    }

    private void getCourseRead() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", UserBean.getInstance().token);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "user/index/getCourseRead");
        getBuilder.params(paramsMap).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                // A failed request hides the unread badge, unlike the phone request, which keeps
                // the row as it was.
                tvZuoyeRed.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    if ("200".equals(responseObj.optString("code"))) {
                        // optInt gives 0 when data is missing or not a number, so such responses
                        // hide the badge; for example, data 3 shows the text "3".
                        int data = responseObj.optInt("data");
                        if (data > 0) {
                            tvZuoyeRed.setText(String.valueOf(data));
                            tvZuoyeRed.setVisibility(View.VISIBLE);
                        } else {
                            tvZuoyeRed.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    tvZuoyeRed.setVisibility(View.GONE);
                    LogUtils.e("### StringCallback =" + ex.getMessage());
                }
            }
        });
    }

    private void getIndexConfig() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", UserBean.getInstance().token);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "user/index/config");
        getBuilder.params(paramsMap).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                llCallData.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    if ("200".equals(responseObj.optString("code"))) {
                        // The row is shown only if some entry has key courseReplayData and the
                        // string value "true"; a JSON boolean true also matches, because optString
                        // turns it into "true". Values such as "1" do not match, and a missing
                        // array hides the row.
                        JSONArray jsonArray = responseObj.optJSONArray("data");
                        boolean showCallData = false;
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String key = jsonObject.optString("key");
                                String value = jsonObject.optString("value");
                                if ("courseReplayData".equals(key) && "true".equals(value)) {
                                    showCallData = true;
                                    break;
                                }
                            }
                        }
                        if (showCallData) {
                            llCallData.setVisibility(View.VISIBLE);
                        } else {
                            llCallData.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    // A body that cannot be parsed hides the row, which matches the network-error
                    // path.
                    llCallData.setVisibility(View.GONE);
                    LogUtils.e("### StringCallback =" + ex.getMessage());
                }
            }
        });
    }

    private void initView() {
        mProfileLayout = mBaseView.findViewById(R.id.profile_view);
        mProfileLayout = mProfileLayout.findViewById(R.id.profile_view);
        llCallData = mBaseView.findViewById(R.id.ll_call_data);
        // The avatar red dot appears only when the icon path contains "/default_avatar/" and the
        // stored first_bind_red flag is true; otherwise it is hidden.
        boolean firstBindRed = SPUtils.getInstance().getBoolean("first_bind_red", false);
        if (UserBean.getInstance().icon.contains("/default_avatar/") && firstBindRed) {
            mProfileLayout.setRedVisible(View.VISIBLE);//默认头像显示小红点 修改过后隐藏
        } else {
            mProfileLayout.setRedVisible(View.GONE);//默认头像显示小红点 修改过后隐藏
        }
        llCallPhone = mBaseView.findViewById(R.id.ll_call_phone);
        // The contract page is opened in the in-app web view, with a URL built from wxUrl, a hash
        // route, and token and orgId query parameters.
        mBaseView.findViewById(R.id.ll_hetong).setOnClickListener(view -> {
            //合同管理
            String url = UserBean.getInstance().wxUrl + "/insertmoblie/#/contractmanagement?insertmoblie=1&token=" + UserBean.getInstance()
                    .token + "&orgId=" + UserBean.getInstance().org_id;
            WebViewActivity.start(getActivity(), url, "合同管理");
        });
        // Uses the same URL scheme as the contract page but a different hash route, and this row's
        // visibility is set by getIndexConfig.
        llCallData.setOnClickListener(view -> {
            String demoUrl = UserBean.getInstance().wxUrl + "/insertmoblie/#/viewDataCon?insertmoblie=1&token=" + UserBean.getInstance()
                    .token + "&orgId=" + UserBean.getInstance().org_id;
            WebViewActivity.start(getActivity(), demoUrl, "观看数据");

        });
        llChatroom = mBaseView.findViewById(R.id.ll_chatroom);
        llChatroom.setOnClickListener(view -> showLiveDialog());


        llAnnex = mBaseView.findViewById(R.id.ll_annex);
        llAnnex.setOnClickListener(view -> {
            Intent intent = new Intent(ProfileFragment.this.getActivity(), AnnexCourseActivity.class);
            startActivity(intent);
        });

        //设置回看天数
        mBaseView.findViewById(R.id.ll_chat_time).setOnClickListener(v -> {
            showTimeDialog();
        });

        //我的收藏
        mBaseView.findViewById(R.id.ll_collection).setOnClickListener(v -> {
            startActivity(new Intent(ProfileFragment.this.getActivity(), CollectActivity.class));
        });


        llCallPhone.setOnClickListener(view -> showCallDialog());

        ll_zuoye = mBaseView.findViewById(R.id.ll_zuoye);
        tvZuoyeRed = mBaseView.findViewById(R.id.tv_zuoye_red);
        // The assignment row opens the work screen, and its badge tvZuoyeRed is filled by
        // getCourseRead.
        ll_zuoye.setOnClickListener(view -> WorkActivity.start(getActivity()));

        groupSend = mBaseView.findViewById(R.id.group_send);
        // Navigates by ARouter path string, so the target is resolved at runtime rather than by
        // class reference.
        groupSend.setOnClickListener(view -> ARouter.getInstance().build("/group/send").navigation());

        //视频缓存页面
        mBaseView.findViewById(R.id.ll_download).setOnClickListener(v -> {
            // getActivity returns null once the fragment is detached, so the cache screen is
            // launched only while attached.
            if (getActivity()!=null) {
                TFVideoSdkUtil.getInstance().startVideoCacheActivity(getActivity());
            }
        });

        focusButton = mBaseView.findViewById(R.id.bt_focus_public);
        llFocusPublic = mBaseView.findViewById(R.id.ll_focus_public);
        // isBind is computed only here, when the view is created, so a later change to is_bind
        // shows up only after the view is recreated.
        isBind = "1".equals(UserBean.getInstance().is_bind);
        focusButton.setText(isBind ? "已绑定公众号" : "绑定微信公众号");

        // Bound users go to the /focus/focus route; unbound users get the binding dialog, but only
        // while the host activity is not finishing.
        llFocusPublic.setOnClickListener(v -> {
            if (isBind) {
                ARouter.getInstance()
                        .build("/focus/focus")
                        .navigation(getContext());
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                JumpWechatUtils.showBindDialog(getActivity());
            }
        });

        tv_bind_wechat = mBaseView.findViewById(R.id.tv_bind_wechat);
        // The label is looked up inside the row and may be null, which is why getUserInfo checks
        // it before changing the text.
        tv_bind_wechat_text = tv_bind_wechat.findViewById(R.id.tv_bind_wechat_label);
        tv_bind_wechat.setOnClickListener(v -> showBindWechatDialog());
    }

    /**
     * 获取用户个人信息
     */
    private void getUserInfo() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", UserBean.getInstance().token);
        PostFormBuilder postFormBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils()
                .url(UrlParams.BaseUrl + "user/index/getUserInfo");
        postFormBuilder.params(paramsMap).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    if ("200".equals(responseObj.optString("code"))) {
                        Gson gson = new Gson();
                        // The data field is parsed into a separate UserBean object that is only
                        // read for openid; the shared UserBean instance is not changed here.
                        UserBean userBean = gson.fromJson(responseObj.optString("data"), UserBean.class);
                        // A non-empty openid switches the row to the enabled background and label;
                        // in every "200" response the row is made visible either way.
                        if (!TextUtils.isEmpty(userBean.openid)) {
                            tv_bind_wechat.setBackgroundResource(R.drawable.bg_bind_wx);
                            if (tv_bind_wechat_text != null) {
                                tv_bind_wechat_text.setText("已开通服务号通知");
                            }
                        }
                        tv_bind_wechat.setVisibility(View.VISIBLE);
                    } else {
                        // Any non-"200" code shows the server's message text as a toast.
                        ToastUtil.toastShortMessage(responseObj.optString("message"));
                    }
                } catch (Exception ex) {
                    LogUtils.e("### StringCallback =" + ex.getMessage());
                }
            }
        });
    }

    private void showBindWechatDialog() {
        // Every dialog in this flow needs a live activity, so a detached fragment or a finishing
        // activity stops the flow before any request is made.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // While the non-cancelable loading dialog is showing, further taps are ignored, so this
        // row starts at most one request at a time.
        if (qrcodeLoadingDialog != null && qrcodeLoadingDialog.isShowing()) {
            return;
        }
        showQrcodeLoading();
        Map<String, String> paramsMap = new HashMap<>();
        // The request sends flag "1" together with the user's org_id and token.
        paramsMap.put("flag", "1");
        paramsMap.put("org_id", UserBean.getInstance().org_id);
        paramsMap.put("token", UserBean.getInstance().token);
        PostFormBuilder postFormBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils()
                .url("https://service.example/getQrcode");
        postFormBuilder.params(paramsMap).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Every outcome dismisses the spinner first, so error paths, early returns and
                // parse failures never leave it on screen.
                dismissQrcodeLoading();
                LogUtils.d("##### getQrcode error =" + e.getMessage());
                ToastUtils.showShort("获取二维码失败，请稍后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                // The dialog is dismissed before parsing, so even the returns below and the catch
                // block leave no spinner behind.
                dismissQrcodeLoading();
                try {
                    LogUtils.d("##### getQrcode response =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    if ("200".equals(responseObj.optString("code"))) {
                        // The data object must hold a url field; a missing object and an empty url
                        // each get their own toast and show no QR dialog.
                        JSONObject data = responseObj.optJSONObject("data");
                        if (data == null) {
                            ToastUtils.showShort("二维码数据为空");
                            return;
                        }
                        String qrcodeUrl = data.optString("url");
                        if (TextUtils.isEmpty(qrcodeUrl)) {
                            ToastUtils.showShort("二维码链接为空");
                            return;
                        }
                        showWechatQrcodeDialog(qrcodeUrl);
                    } else {
                        // The two-argument optString supplies a fallback text when the response
                        // has no message field.
                        ToastUtil.toastShortMessage(responseObj.optString("message", "获取二维码失败"));
                    }
                } catch (Exception ex) {
                    LogUtils.e("### getQrcode parse error =" + ex.getMessage());
                    ToastUtils.showShort("解析二维码失败，请稍后重试");
                }
            }
        });
    }

    private void showQrcodeLoading() {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The dialog is made non-cancelable so that only the request callbacks or onDestroyView
        // can close it.
        if (qrcodeLoadingDialog == null) {
            qrcodeLoadingDialog = new LoadingDialog(getActivity());
            qrcodeLoadingDialog.setCanceledOnTouchOutside(false);
            qrcodeLoadingDialog.setCancelable(false);
        }
        if (!qrcodeLoadingDialog.isShowing()) {
            qrcodeLoadingDialog.show();
        }
    }

    private void dismissQrcodeLoading() {
        if (qrcodeLoadingDialog != null && qrcodeLoadingDialog.isShowing()) {
            qrcodeLoadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed before the field is nulled, so its window does not stay attached
        // to the activity after the view is gone.
        dismissQrcodeLoading();
        qrcodeLoadingDialog = null;
        super.onDestroyView();
    }

    private void showWechatQrcodeDialog(String qrcodeUrl) {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A new dialog is built on every call and no field refers to it, so the close button or an
        // outside tap are the only ways to dismiss it.
        Dialog qrcodeDialog = new Dialog(getActivity(), R.style.CustomDialog);
        qrcodeDialog.setContentView(R.layout.dialog_bind_wechat_qrcode);
        qrcodeDialog.setCanceledOnTouchOutside(true);
        ImageView ivQrcode = qrcodeDialog.findViewById(R.id.iv_wechat_qrcode);
        View tvClose = qrcodeDialog.findViewById(R.id.tv_close_wechat_dialog);
        // 180 dp is turned into a square pixel size; at a density of 3.0 that gives a 540 by 540
        // bitmap.
        Bitmap qrcodeBitmap = createQrcodeBitmap(qrcodeUrl, dp2px(180));
        if (qrcodeBitmap != null) {
            ivQrcode.setImageBitmap(qrcodeBitmap);
            // A long press saves the same bitmap that is on screen, and returning true consumes
            // the event.
            ivQrcode.setOnLongClickListener(v -> {
                saveQrcodeToAlbum(qrcodeBitmap);
                return true;
            });
            tvClose.setOnClickListener(v -> qrcodeDialog.dismiss());
            // A transparent window background lets the layout's own shape show; the size wraps the
            // content and the area behind is dimmed to 0.6.
            Window window = qrcodeDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.dimAmount = 0.6f;
                window.setAttributes(params);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            qrcodeDialog.show();
        } else {
            // The bitmap is null only when ZXing encoding failed, and in that case no dialog
            // appears.
            ToastUtils.showShort("生成二维码失败");
        }
    }

    private void saveQrcodeToAlbum(Bitmap qrcodeBitmap) {
        if (qrcodeBitmap == null) {
            ToastUtils.showShort("二维码为空，无法保存");
            return;
        }
        // From API 29 a MediaStore insert needs no storage permission; older versions write the
        // file directly and first ask for WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean saveResult = saveBitmapWithMediaStore(qrcodeBitmap);
            ToastUtils.showShort(saveResult ? "二维码已保存到相册" : "保存失败，请重试");
            return;
        }
        Utils.handlePermission(getActivity(), "保存二维码需要存储权限，请允许后重试。", grant -> {
            // If permission is denied, the method returns with no toast and no file is written.
            if (!grant) {
                return;
            }
            boolean saveResult = saveBitmapToExternalStorage(qrcodeBitmap);
            ToastUtils.showShort(saveResult ? "二维码已保存到相册" : "保存失败，请重试");
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean saveBitmapWithMediaStore(Bitmap qrcodeBitmap) {
        OutputStream outputStream = null;
        try {
            // The millisecond timestamp in the name keeps repeated saves from using the same
            // display name.
            String fileName = "wechat_qrcode_" + System.currentTimeMillis() + ".png";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // RELATIVE_PATH places the image under Pictures/ImChat; this column exists only from
            // API 29, which the caller's version check ensures.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ImChat");
            Uri uri = requireContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider cannot create the row, and that is reported as
            // a failed save.
            if (uri == null) {
                return false;
            }
            outputStream = requireContext().getContentResolver().openOutputStream(uri);
            if (outputStream == null) {
                return false;
            }
            // PNG is lossless, so the quality argument of 100 has no effect; the result of
            // compress becomes the save result, and the finally block closes the stream.
            return qrcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            LogUtils.e("### saveBitmapWithMediaStore error =" + e.getMessage());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean saveBitmapToExternalStorage(Bitmap qrcodeBitmap) {
        OutputStream outputStream = null;
        try {
            // Writes into the same Pictures/ImChat folder as the MediaStore branch, so both
            // branches put saved codes in one place.
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File appDir = new File(picturesDir, "ImChat");
            // The folder is created if missing; if mkdirs fails, the method gives up before
            // opening any stream.
            if (!appDir.exists() && !appDir.mkdirs()) {
                return false;
            }
            String fileName = "wechat_qrcode_" + System.currentTimeMillis() + ".png";
            File targetFile = new File(appDir, fileName);
            outputStream = new FileOutputStream(targetFile);
            // The compression result is kept before the scan broadcast, so the return value
            // reflects the write rather than the scan request.
            boolean saved = qrcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            // The media scanner broadcast asks the system to index the new file so that gallery
            // apps can list it.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(targetFile));
            requireContext().sendBroadcast(scanIntent);
            return saved;
        } catch (Exception e) {
            LogUtils.e("### saveBitmapToExternalStorage error =" + e.getMessage());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * UTF-8 is set so that non-ASCII content encodes correctly, and a margin of 1 keeps a
     * one-module quiet zone around the code.
     */
    private Bitmap createQrcodeBitmap(String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // The matrix is size by size, so pixels holds one int per pixel in row-major order at
            // y*size+x; a 540 pixel code needs 291,600 entries.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Set modules become opaque black and unset modules opaque white, which keeps
                    // the code readable on the transparent dialog background.
                    pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            LogUtils.e("### createQrcodeBitmap error =" + e.getMessage());
            return null;
        }
    }

    private int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 180 dp at a
        // density of 1.5 is 270.0, which becomes 270.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 拨打电话弹窗
     */
    private void showCallDialog() {
        // The title puts the service number on a second line, using whatever webContactNumber held
        // when the row was tapped.
        new TUIKitDialog(getContext())
                .builder()
                .setCancelable(true)
                .setCancelOutside(true)
                .setTitle("客服电话\n" + webContactNumber)
                .setDialogWidth(0.75f)
                .setPositiveButton(getString(R.string.sure_call), v -> {
                    // ACTION_DIAL opens the dialer with the number filled in, from inside the
                    // permission callback.
                    Utils.handlePermission(getActivity(), "为了让用户能够顺利联系到客服，需要申请拨打电话。", grant -> {
                        //确定拨打电话
                        String phoneNumber = webContactNumber;
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + phoneNumber));
                        startActivity(intent);
                    }, Manifest.permission.CALL_PHONE);


                })
                .setNegativeButton(getString(R.string.cancel), v -> {

                })
                .show();
    }

    /**
     * 用户输入直播间地址，跳转进入直播间
     */
    private void showLiveDialog() {
        // Input that starts with "http" (which includes "https") is treated as a link; links
        // containing "/tcicMiddlePage" go through query-parameter parsing, other links join the
        // room directly, and anything else is looked up as a room number with the user's fansId.
        JoinRoomDialog joinRoomDialog = new JoinRoomDialog(getActivity());
        joinRoomDialog.setOnPositive(text -> {
            if (text.startsWith("http")) {
                //通过链接进入直播房间
                if (text.contains("/tcicMiddlePage")) {
                    //跳转TCIC
                    RoomUtil.getQueryLowUrlParams(text, getActivity());
                } else {
                    RoomUtil.goRoomWithUrlNoWeb(text, getActivity());
                }
            } else {
                //普通房间号
                RoomUtil.getUserStatus(getActivity(), UserBean.getInstance().fansId, text);
            }
        });
        joinRoomDialog.show();
    }

    private void showTimeDialog() {
        JoinRoomDialog joinRoomDialog = new JoinRoomDialog(getActivity());
        // setInputTime switches the shared input dialog to day entry.
        joinRoomDialog.setInputTime();
        joinRoomDialog.setOnPositive(text -> {
            try {
                // Non-integer input shows a toast and stores nothing; any parsed int, including
                // zero or a negative number, is stored as entered under GET_TIME_PERIOD.
                int i = Integer.parseInt(text);
                SPUtils.getInstance().put("GET_TIME_PERIOD", i);
            } catch (Exception e) {
                ToastUtils.showShort("请输入正确的天数");
                e.printStackTrace();
            }

        });
        joinRoomDialog.show();
    }

    /**
     * Lets a host change the avatar red dot with a View visibility constant; mProfileLayout is
     * assigned in initView, so this works only after onCreateView.
     */
    public void setRedHideOr(int redHide) {
        mProfileLayout.setRedVisible(redHide);
    }

}
