/*
 * Creates a quick-reply phrase, or edits an existing one, from an optional label and required
 * content, and posts it as a form to reply/getReply. When the screen is started with a "ReplyBean"
 * extra, the fields are prefilled and the request carries that entry's id. A response code of
 * "200" posts a MessageEvent, sets a result and closes the screen. Any other outcome shows a
 * message and leaves the screen open, so the user can retry.
 */
package com.selrivia.coral.reply;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.galdalor.common.MessageEvent;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AddReplyActivity extends BaseLightActivity {

    private static final String TAG = "AddReplyActivity";

    /**
     * Passed to setResult on success. Its value is 200, not Activity.RESULT_OK (-1), so the caller
     * must check for 200.
     */
    private int RESULT_CODE = 200;//返回的code

    private EditText tvTextTag, tvTextContent;
    private TextView tvCountSet;

    /**
     * The entry being edited, or null when a new one is created. Whether it is null decides if an
     * id goes into the request.
     */
    private ReplyTextInfo replyBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_reply);

        initView();

        // initView must run first, because setViewShow writes into the views that initView looks
        // up.
        replyBean = (ReplyTextInfo) getIntent().getSerializableExtra("ReplyBean");
        if (replyBean != null) {
            setViewShow(replyBean);
        }
    }

    private void setViewShow(ReplyTextInfo replyBean) {
        tvTextTag.setText(replyBean.label);
        if (!TextUtils.isEmpty(replyBean.label)) {
            // Places the cursor after the prefilled label. It is skipped when the label is null or
            // empty.
            tvTextTag.setSelection(replyBean.label.length());
        }
        tvTextContent.setText(replyBean.content);
    }

    private void initView() {

        TitleBarLayout titleBar = findViewById(R.id.title_bar);
        titleBar.setOnLeftClickListener(v -> finish());
        titleBar.setTitle("新建常用语", ITitleBarLayout.Position.MIDDLE);
        titleBar.setBackgroundColor(Color.WHITE);
        titleBar.getRightTitle().setText("完成");
        titleBar.getRightIcon().setVisibility(View.GONE);
        // The right title group is the save action and starts the request.
        titleBar.getRightGroup().setOnClickListener(v -> getReply());

        tvTextTag = findViewById(R.id.tv_text_tag);
        tvTextContent = findViewById(R.id.tv_text_content);
        tvCountSet = findViewById(R.id.tv_count_set);

        tvTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length over 300, so 12 characters display as "12/300".
                // setViewShow runs after this watcher is attached, so prefilled content also
                // updates the counter.
                tvCountSet.setText(String.format("%d/300", tvTextContent.getText().length()));
            }
        });

    }

    private void getReply() {
        String textTag = tvTextTag.getText().toString();
        String textContent = tvTextContent.getText().toString();
        // Only the content is required. TextUtils.isEmpty is false for whitespace, so content made
        // only of spaces is still sent.
        if (TextUtils.isEmpty(textContent)) {
            ToastUtils.showShort("请填写常用语内容");
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The id is included only when an existing entry is being edited.
        if (replyBean != null) {
            params.put("id", replyBean.id);
        }
        params.put("token", UserBean.getInstance().token);
        // An empty label is left out of the form entirely, not sent blank.
        if (!TextUtils.isEmpty(textTag)) {
            params.put("label", textTag);
        }
        params.put("content", textContent);

        // The cast requires the helper to return a PostFormBuilder. Any other builder type throws
        // ClassCastException at this line.
        PostFormBuilder builder = (PostFormBuilder) UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "reply/getReply");
        builder.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A network failure is logged and a message is shown. The screen stays open so
                // the user can try again.
                LogUtils.d("##### StringCallback =" + e.getMessage());
                ToastUtils.showShort("网络请求失败，请重试");
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject object = new JSONObject(response);
                    // optString turns a numeric 200 into "200", so the check passes whether the
                    // server sends the code as a number or a string.
                    if ("200".equals(object.optString("code"))) {
                        // Posted before the screen finishes, and subscribers receive "1" as the
                        // payload.
                        EventBus.getDefault().post(new MessageEvent("1"));
                        ToastUtils.showShort("添加成功");
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("data", "200");
                        // The caller receives result code 200 with the extra "data" set to "200".
                        setResult(RESULT_CODE, resultIntent);
                        finish();
                    } else {
                        // Shows the server's message and keeps the screen open for another
                        // attempt.
                        ToastUtil.toastShortMessage(object.optString("message"));
                    }
                } catch (Exception e) {
                    // Unparseable JSON ends up here. It is logged and a message is shown.
                    LogUtils.e("### StringCallback =" + e.getMessage());
                    ToastUtils.showShort("保存失败，请重试");
                }
            }
        });
    }
}
