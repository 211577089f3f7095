/*
 * Collects a complaint made of one of six reasons, an account, free text and images picked with a
 * limit of nine, and posts it to the server's appeal endpoint. Submit checks the reason, then the
 * account, then the text. With images, it first fetches temporary storage credentials and uploads
 * every image through one transfer manager, gathering access URLs in urls. Only when the URL count
 * reaches the image count does it post the form with those URLs as evidence. The images list is
 * shared by the picker launch, the thumbnail strip adapter and the upload loop, and is swapped
 * whenever the picker returns.
 */
package com.selrivia.coral.complaint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.galdalor.chatroom.utls.AfterTextChanged;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.UrlParams;
import com.galdalor.common.utils.MySessionCredentialProvider;
import com.galdalor.common.utils.UserViewInfo;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.previewlibrary.GPreviewBuilder;
import com.selrivia.coral.R;
import com.selrivia.coral.noti.NoScrollRecyclerView;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuikit.tuichat.util.PermissionHelper;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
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

public class ComplaintStartActivity extends BaseLightActivity {

    private static final String TAG = "ComplaintStartActivity";
    /**
     * Request codes matched in onActivityResult; only REQUEST_CODE_SELECT is sent from this
     * screen.
     */
    public static final int REQUEST_CODE_PREVIEW = 101;
    public static final int REQUEST_CODE_SELECT = 100;
    EditText etFeedbackText;
    TextView tvTextCount;
    EditText tvFeedbackPhone;
    TextView tvFeedbackUpload;
    TextView tvTextTip;
    private TextView tvImgCount;
    TextView tvTitle;
    RecyclerView rvShowImage;
    NoScrollRecyclerView rvReport;
    private ImageView ivSelectImg;
    /**
     * The current selection. The thumbnail adapter is built on this list and it is handed to the
     * picker on each launch; onActivityResult may replace it, after which setList points the
     * adapter at the new list.
     */
    ArrayList<ImageItem> images = new ArrayList<ImageItem>(16);
    /* 直播间token */
    private String liveRoomToken;
    /* 房间ID */
    private String roomId;
    /* 班级ID */
    private String classId;
    /* 课程ID */
    private String courseId;
    /* 对应的被举报人ID */
    private String accusationUid;
    private int mSelectType = -1;
    /**
     * Index into mTempList, -1 until a row is tapped; submit refuses while it is -1, and
     * uploadAppeal reads mTempList at this index.
     */
    private int mSelectReportType = -1; // 举报类型选择

    private ShowFeedbackImageAdapter mShowImageAdapter;
    private LiveReportAdapter mLiveReportAdapter;
    private List<ReportTypeBean> mTempList;
    /**
     * Shown only by uploadImg; dismissed by credential errors, by the last successful upload, by
     * the first failed upload and by the appeal's error paths.
     */
    public ProgressDialog progressDialog;
    /**
     * Access URLs of the current batch, added in completion order; emptied after the appeal is
     * built or after the first failure.
     */
    private List<String> urls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notice);
        initView();
        initData();
    }

    private void initView() {
        TitleBarLayout view = findViewById(R.id.system_notice_bar);
        view.setOnLeftClickListener(view1 -> finish());
        view.setTitle("投诉", ITitleBarLayout.Position.MIDDLE);
        view.setBackgroundColor(Color.WHITE);
        view.getRightTitle().setText("历史进度");
        view.getRightIcon().setVisibility(View.GONE);
        view.setOnRightClickListener(view1 -> ARouter.getInstance().build("/complaint/history").navigation());

        etFeedbackText = findViewById(R.id.et_feedback_text);
        tvTextCount = findViewById(R.id.tv_text_count);
        tvFeedbackPhone = findViewById(R.id.tv_feedback_phone);
        tvFeedbackUpload = findViewById(R.id.tv_feedback_upload);
        tvTextTip = findViewById(R.id.tv_text_tip);
        tvImgCount = findViewById(R.id.tv_img_count);
        tvTitle = findViewById(R.id.tv_title);
        rvShowImage = findViewById(R.id.rv_show_image);
        rvReport = findViewById(R.id.rv_report);
        ivSelectImg = findViewById(R.id.iv_select_img);
        progressDialog = new ProgressDialog(this);
        // One dialog is reused for every submit, and touches outside do not close it, so it stays
        // up until a callback dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);

        /*
         * 添加图片
         */
        ivSelectImg.setOnClickListener(v -> {
            // Both the granted and the denied callback run the same picker setup and launch.
            PermissionHelper.requestPermission(3, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // These settings live on a shared picker instance, so they are set before each
                    // launch: nine images, no cropping, no camera tile.
                    ImagePicker.getInstance().setSelectLimit(9);
                    ImagePicker.getInstance().setCrop(false);
                    ImagePicker.getInstance().setShowCamera(false);
                    Intent intent1 = new Intent(ComplaintStartActivity.this, ImageGridActivity.class);
                    intent1.putExtra("IMAGES", images);
                    startActivityForResult(intent1, REQUEST_CODE_SELECT);
                }

                @Override
                public void onDenied() {
                    ImagePicker.getInstance().setSelectLimit(9);
                    ImagePicker.getInstance().setCrop(false);
                    ImagePicker.getInstance().setShowCamera(false);
                    Intent intent1 = new Intent(ComplaintStartActivity.this, ImageGridActivity.class);
                    intent1.putExtra("IMAGES", images);
                    startActivityForResult(intent1, REQUEST_CODE_SELECT);
                }
            });

        });

        /*
         * 提交投诉
         */
        tvFeedbackUpload.setOnClickListener(v -> {
            // Each check stops at its first failure with its own toast; only the image step is
            // optional.
            if (mSelectReportType == -1) {
                ToastUtils.showShort("请选择原因!");
                return;
            }
            if (TextUtils.isEmpty(tvFeedbackPhone.getText().toString())) {
                ToastUtils.showShort("请填写账号!");
                return;
            }
            if (TextUtils.isEmpty(etFeedbackText.getText().toString())) {
                ToastUtils.showShort("请填写内容信息!");
                return;
            }
            // With images, the appeal is sent from the last upload callback so its evidence holds
            // the URLs; without, it is sent at once with an empty evidence list.
            if (images.size()>0) {
                uploadImg();
            }else {
                uploadAppeal();
            }
        });
    }

    private void uploadImg() {
        // The dialog covers the whole credential and upload sequence; uploadAppeal does not show
        // it again.
        progressDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserBean.getInstance().token);

        // Fetches temporary storage credentials for the current user token.
        GetBuilder post = UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "common/index/getCosSign");
        post.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.d("##### StringCallback =" + e.getMessage());
                // The callback can arrive after the screen has closed, so the dialog is touched
                // only while the activity is alive.
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // 响应中含临时密钥，不写入日志
                    LogUtil.d("##### StringCallback received");
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    JSONObject data = jsonObject.optJSONObject("data");
                    // optJSONObject gives null for a missing key, so a response without data or
                    // credentials throws on the next access and lands in the catch, which
                    // dismisses the dialog.
                    JSONObject credentials = data.optJSONObject("credentials");

                    // The provider carries the temporary id, key and session token plus the
                    // server's expiry and start times, read as longs that default to 0 when
                    // absent.
                    QCloudCredentialProvider provider =
                            new MySessionCredentialProvider(credentials.optString("tmpSecretId"),
                                    credentials.optString("tmpSecretKey"),
                                    credentials.optString("sessionToken"),
                                    data.optLong("expiredTime"),
                                    data.optLong("startTime"));
                    setUpload(provider);
                } catch (Exception e) {
                    LogUtil.e("### getUserBalance =" + e.getMessage());
                    if (!isDestroyed()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    private void setUpload(QCloudCredentialProvider provider) {
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion("ap-guangzhou") //根据存储桶的实际区域进行填写
                .isHttps(true) // 使用 HTTPS 请求
                .builder();

        // A new service and transfer manager are built on each submit, bound to that batch's
        // credentials.
        CosXmlService service = new CosXmlService(ComplaintStartActivity.this, serviceConfig, provider);

        TransferConfig transferConfig = new TransferConfig.Builder().build();

        TransferManager transferManager = new TransferManager(service, transferConfig);
        // Set by the first failure of this batch, so the batch's later callbacks are ignored.
        final boolean[] failed = {false};
        // All uploads start at once and report back independently, so urls may end up in a
        // different order from images.
        for (ImageItem image : images) {
            File file = new File(image.path);
            COSXMLUploadTask cosxmlUploadTask = transferManager.upload("your-bucket-appid", "im/" + UserBean.getInstance().org_id + "/" + UserBean.getInstance().fansId + "/" + file.getName(), file.getAbsolutePath(), null);
            cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                    if (failed[0]) {
                        return;
                    }
                    String url = result.accessUrl;
                    urls.add(url);
                    // The batch is done once every image has succeeded; with three images the
                    // appeal goes out on the third success.
                    if (urls.size() == images.size()) {
                        if (!isDestroyed()) {
                            progressDialog.dismiss();
                        }
                        // uploadAppeal turns urls into a JSON string while building its form, so
                        // clearing right after does not empty the evidence that was sent.
                        uploadAppeal();
                        urls.clear();
                    }
                }

                @Override
                public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                    if (failed[0]) {
                        return;
                    }
                    // Only the first failure gets here: it shows one toast, drops any URLs
                    // gathered so far, and no appeal is sent for this batch.
                    failed[0] = true;
                    if (!isDestroyed()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showShort("上传失败");
                    urls.clear();
                    // The client exception is printed when present, otherwise the service one.
                    if (clientException != null) {
                        clientException.printStackTrace();
                    } else {
                        serviceException.printStackTrace();
                    }
                }
            });
        }
    }

    private void initData() {

        rvShowImage.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mShowImageAdapter = new ShowFeedbackImageAdapter(images);
        rvShowImage.setAdapter(mShowImageAdapter);

        // The six reasons are built in this order and the report adapter shares this same list; a
        // tapped position maps to a type code, so position 2 sends type "3".
        mTempList = new ArrayList<>();
        mTempList.add(new ReportTypeBean("不实信息", "1"));
        mTempList.add(new ReportTypeBean("退款问题", "2"));
        mTempList.add(new ReportTypeBean("侮辱谩骂", "3"));
        mTempList.add(new ReportTypeBean("存在侵权行为", "4"));
        mTempList.add(new ReportTypeBean("发布不适当内容对我造成骚扰", "5"));
        mTempList.add(new ReportTypeBean("以上没有我想举报的类型", "6"));


        mLiveReportAdapter = new LiveReportAdapter(this, mTempList);
        mLiveReportAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Walks every row so exactly one stays checked and records the tapped index;
                // setList then redraws the rows from the updated flags.
                for (int i = 0; i < mTempList.size(); i++) {
                    if (i == position) {
                        mTempList.get(i).itemChecked = true;
                        mSelectReportType = i;
                    } else {
                        mTempList.get(i).itemChecked = false;
                    }
                }
                mLiveReportAdapter.setList(mTempList);
            }
        });

        rvReport.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvReport.setAdapter(mLiveReportAdapter);

        etFeedbackText.setFocusable(true);
        etFeedbackText.setFocusableInTouchMode(true);
        tvFeedbackPhone.setFocusable(true);
        tvFeedbackPhone.setFocusableInTouchMode(true);

        mShowImageAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // The preview shows only the tapped image, as a one-item list opened at index 0.
                List<UserViewInfo> userViewInfos = new ArrayList<>(1);
                userViewInfos.add(new UserViewInfo(images.get(position).path));
                GPreviewBuilder.from(ComplaintStartActivity.this)
                        .setData(userViewInfos)
                        .setCurrentIndex(0)
                        .setSingleFling(false)
                        .setDrag(false)
                        .setType(GPreviewBuilder.IndicatorType.Dot)
                        .setSingleShowType(false)
                        .start();//启动
            }
        });

        mShowImageAdapter.setOnPicClose(position -> {
            // Removes by position from the shared list, then refreshes the counter and strip;
            // removing one of four images shows 添加图片(3/9).
            images.remove(position);
            tvImgCount.setText("添加图片(" + images.size() + "/9)");
            mShowImageAdapter.setList(images);
        });

        etFeedbackText.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void TextChanged(Editable editable) {
                int length = editable.length();
                // For example, 45 characters show 45/200.
                tvTextCount.setText(length + "/200");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1006 is handled the same as the picker's item result.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS || resultCode == 1006) {
            //添加图片返回
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                // The returned list replaces images outright rather than being merged into it.
                images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {
            //预览图片返回
            if (data != null && requestCode == REQUEST_CODE_PREVIEW) {
                images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
            }

        } else if (resultCode == 1007) {

            //举报图片返回
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                ArrayList<ImageItem> temp = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                if(temp.size()>1)
                {
                    images = temp;
                }else{
                    ToastUtils.showShort("最多选择9张图片!");
                }
            }

        }

        // Any non-empty result is filtered first by extension, then by size. If either filter
        // leaves nothing, the counter and the strip are cleared.
        if (images != null && images.size() != 0) {
            // filter returns true when no image survives the extension check; the size check runs
            // only when some remain.
            if (!filter(images)) {
                tipImageSize();
            }

            tvImgCount.setText("添加图片(" + images.size() + "/9)");
            mShowImageAdapter.setList(images);
        }

    }

    /**
     * 过滤未支持的图片
     */
    private boolean filter(ArrayList<ImageItem> tempImages) {
        // Collects items whose lowercased path ends in none of jpg, jpeg, png or gif; IMG_1.PNG
        // passes and clip.mp4 is collected. It reads images but removes from tempImages, and its
        // one caller passes images, so both name the same list.
        List<ImageItem> filterImages = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            String path = images.get(i).path.toLowerCase();
            if (!path.endsWith("jpg") && !path.endsWith("jpeg") && !path.endsWith("png") && !path.endsWith("gif")) {
                filterImages.add(images.get(i));
            }
        }

        if (filterImages.size() > 0) {
            ToastUtils.showShort("图片目前只支持jpg/jpeg/png/gif格式");
            tempImages.removeAll(filterImages);
        }
        // True when nothing is left, meaning every image had an unsupported extension.
        return tempImages.size() == 0;
    }

    /**
     * 检查图片大小，超过20M的过滤掉
     */
    private boolean tipImageSize() {
        int filterSize = 0;


        for (int i = 0; i < images.size(); i++) {
            // The limit is 1024 * 1024 * 20 = 20,971,520 bytes; an item whose size field is larger
            // is removed.
            if (images.get(i).size > 1024 * 1024 * 20) {
                filterSize++;

                images.remove(i);
                // After a removal the next item shifts into slot i, so i steps back to check it
                // too; with sizes 25 MB, 30 MB, 1 MB, both large items go.
                i--;
                continue;
            }
        }

        if (filterSize > 0) {
            ToastUtils.showShort("请上传20M以内的图片");
        }
        // True when every image was too large; its one caller ignores the result.
        return images.size() == 0;
    }

    @Override
    protected void onDestroy() {
        // This screen turned the camera tile off on the shared picker instance; turning it back on
        // here keeps that setting from carrying over to other screens.
        ImagePicker.getInstance().setShowCamera(true);
        super.onDestroy();
    }


    /**
     * uploadAppeal compares the response's code string against this value.
     */
    private String successCode = "200";

    /**
     * Posts the form as it stands; mSelectReportType must already be a valid index, which the
     * submit check and the row click together ensure.
     */
    private void uploadAppeal() {
        String content = etFeedbackText.getText().toString();
        String contact = tvFeedbackPhone.getText().toString();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserBean.getInstance().token);
        params.put("type", mTempList.get(mSelectReportType).type);
        params.put("content", content);
        params.put("contact", contact);
        // Evidence is the gathered URLs as a JSON array, [] when the complaint has no images.
        params.put("evidence", GsonUtils.toJson(urls));

        PostFormBuilder post = UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/appeal");
        post.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.d("##### StringCallback =" + e.getMessage());
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtil.d("##### StringCallback =" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    // Any other code, or a response without one, shows nothing and leaves the form
                    // open.
                    if (successCode.equals(code)) {
                        ToastUtils.showShort("提交成功");
                        // History opens before this screen finishes, so the user lands on the
                        // history list instead of the form.
                        ARouter.getInstance().build("/complaint/history").navigation();
                        finish();
                    }

                } catch (Exception e) {
                    LogUtil.e("### getUserBalance =" + e.getMessage());
                    if (!isDestroyed()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

}
