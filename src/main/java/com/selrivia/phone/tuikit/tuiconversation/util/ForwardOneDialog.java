/*
 * Shows a confirmation dialog before chat messages are forwarded. It previews either one target
 * conversation's icon and title with a summary of the forwarded content, or a horizontal list of
 * several target conversations, and it collects optional text to send along. Callers pass the
 * messages and target through the constructor, and must call setRvData and both listener setters
 * before the dialog is first shown, because onCreate reads those fields only once while building
 * the views. Once the dialog is on screen, getEtText returns the typed text.
 */
package com.selrivia.phone.tuikit.tuiconversation.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;
import com.selrivia.phone.tuicore.GlideEngine;
import com.selrivia.phone.tuicore.TUIForwardMessageBeanList;
import com.selrivia.phone.tuicore.component.CustomLinearLayoutManager;
import com.selrivia.phone.tuikit.tuiconversation.R;
import com.selrivia.phone.tuikit.tuiconversation.bean.ConversationInfo;
import com.selrivia.phone.tuikit.tuiconversation.ui.view.ConversationIconView;
import com.selrivia.phone.tuikit.tuiconversation.ui.view.ForwardConversationSelectorAdapter;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.imsdk.v2.V2TIMVideoElem;

import java.util.List;

public class ForwardOneDialog extends Dialog {

    private View.OnClickListener onPositiveClickListener;
    private View.OnClickListener onNegateClickListener;
    private ImageView ivImg;
    private TextView tvText;
    /**
     * Messages being forwarded; setContent turns them into a summary in tvText or a thumbnail in
     * ivImg.
     */
    private TUIForwardMessageBeanList forwardSelectMsgInfos;
    private ConversationInfo conversationInfo;
    private EditText etSendText;
    private ForwardConversationSelectorAdapter mAdapter;
    private RecyclerView mForwardSelectlistView;
    /**
     * When this is non-null at onCreate, the multi-target list replaces the single-message preview
     * row.
     */
    private List<ConversationInfo> mAllSelectedConversations;

    /**
     * If forwardSelectMsgInfos is null, setContent leaves the preview as laid out in onCreate.
     */
    public ForwardOneDialog(@NonNull Context context, TUIForwardMessageBeanList forwardSelectMsgInfos, ConversationInfo conversationInfo) {
        super(context);

        this.forwardSelectMsgInfos = forwardSelectMsgInfos;
        this.conversationInfo = conversationInfo;
    }

    /**
     * Leaves the messages and conversation null, so onCreate fills no preview or header and only a
     * list from setRvData can show.
     */
    public ForwardOneDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forward_one);
        Display d = getWindow().getWindowManager().getDefaultDisplay(); //获取屏幕宽、高用
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // The dialog is the display width less 60dp; on a 1080px screen at density 3 that is 1080
        // − 180 = 900px.
        p.width = (int) (d.getWidth() - ConvertUtils.dp2px(60));
        getWindow().setAttributes(p);
        // A transparent window background means only the layout's own drawables show around the
        // content.
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        ConversationIconView conversationIconView = (ConversationIconView) findViewById(R.id.conversation_icon);
        TextView tvName = (TextView) findViewById(R.id.tv_name);

        LinearLayout llOneContent = (LinearLayout) findViewById(R.id.ll_one_content);
        ivImg = (ImageView) findViewById(R.id.iv_img);

        mForwardSelectlistView = (RecyclerView) findViewById(R.id.forward_select_list);
        mForwardSelectlistView.setLayoutManager(new CustomLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mAdapter = new ForwardConversationSelectorAdapter(getContext());
        mForwardSelectlistView.setAdapter(mAdapter);

        tvText = (TextView) findViewById(R.id.tv_text);
        etSendText = (EditText) findViewById(R.id.et_send_text);
        // Runs after tvText and ivImg are bound, because setContent writes into both.
        setContent();
        TextView tvYes = (TextView) findViewById(R.id.tv_yes);
        TextView tvNo = (TextView) findViewById(R.id.tv_no);


        if (conversationInfo != null) {
            conversationIconView.setConversation(conversationInfo);
            tvName.setText(conversationInfo.getTitle());
        }
        // Multi-target mode hides the one-message preview row and shows the list; the header set
        // above is left as it is.
        if (mAllSelectedConversations != null) {
            mAdapter.setDataSource(mAllSelectedConversations);
            llOneContent.setVisibility(View.GONE);
            mForwardSelectlistView.setVisibility(View.VISIBLE);
        }

        // Listeners are attached only if they were set before onCreate; the buttons are local
        // views, so later setter calls never reach them.
        if (onPositiveClickListener != null) {
            tvYes.setOnClickListener(onPositiveClickListener);
        }

        if (onNegateClickListener != null) {
            tvNo.setOnClickListener(onNegateClickListener);
        }


    }

    /**
     * Must be called before the dialog is shown; the adapter is not refreshed afterwards.
     */
    public void setRvData(List<ConversationInfo> selectedConversations) {
        mAllSelectedConversations = selectedConversations;
    }

    /**
     * Returns an empty string until onCreate has bound the input field.
     */
    public String getEtText() {
        if (etSendText == null) {
            return "";
        }
        return etSendText.getText().toString();
    }


    private void setContent() {
        // A null wrapper, a null list or an empty list leaves the preview untouched.
        if (forwardSelectMsgInfos == null || forwardSelectMsgInfos.mForwardSelectMsgInfos == null || forwardSelectMsgInfos.mForwardSelectMsgInfos.size() == 0) {
            return;
        }

        // Exactly one message gets a preview chosen by its type; two or more get a single
        // multi-message label.
        if (forwardSelectMsgInfos.mForwardSelectMsgInfos.size() == 1) {
            //根据不同消息类型填充
            V2TIMMessage v2TIMMessage = forwardSelectMsgInfos.mForwardSelectMsgInfos.get(0).v2TIMMessage;
            // Elements are tested in the order text, image, video, sound, file, so the first
            // non-null one decides the preview.
            if (v2TIMMessage.getTextElem() != null) {
                String text = v2TIMMessage.getTextElem().getText();
                tvText.setText(text);
            } else if (v2TIMMessage.getImageElem() != null) {
                V2TIMImageElem imageElem = v2TIMMessage.getImageElem();
                V2TIMImageElem.V2TIMImage image = imageElem.getImageList().get(0);
                // Loads from the element's local path when the first image in the list has no URL.
                if (TextUtils.isEmpty(image.getUrl())) {
                    GlideEngine.createGlideEngine().loadAlbumCover(getContext(), imageElem.getPath(), ivImg);
                } else {
                    GlideEngine.createGlideEngine().loadAlbumCover(getContext(), image.getUrl(), ivImg);
                }
                ivImg.setVisibility(View.VISIBLE);
            } else if (v2TIMMessage.getVideoElem() != null) {
                V2TIMVideoElem videoElem = v2TIMMessage.getVideoElem();
                String snapshotPath = videoElem.getSnapshotPath();
                // Without a local snapshot file, the URL is fetched asynchronously: the image view
                // is made visible at once and filled only when onSuccess runs, and on error it
                // stays empty.
                if (TextUtils.isEmpty(snapshotPath)) {
                    videoElem.getSnapshotUrl(new V2TIMValueCallback<String>() {
                        @Override
                        public void onSuccess(String url) {
                            GlideEngine.createGlideEngine().loadAlbumCover(getContext(), url, ivImg);
                        }

                        @Override
                        public void onError(int code, String desc) {

                        }
                    });

                } else {
                    GlideEngine.createGlideEngine().loadAlbumCover(getContext(), snapshotPath, ivImg);
                }

                ivImg.setVisibility(View.VISIBLE);
            } else if (v2TIMMessage.getSoundElem() != null) {

                // Voice, file and other message types show fixed bracketed labels instead of their
                // content.
                tvText.setText("[语音消息]");
            } else if (v2TIMMessage.getFileElem() != null) {
                tvText.setText("[文件消息]");
            } else {
                tvText.setText("[其他消息]");
            }
        } else {
            tvText.setText("[多条消息]");
        }

    }

    /**
     * Applied to the confirm button in onCreate, so it must be set before the dialog is shown.
     */
    public void setOnPositiveListener(View.OnClickListener onPositiveListener) {
        this.onPositiveClickListener = onPositiveListener;
    }

    public void setOnNegateListener(View.OnClickListener onNegateListener) {
        this.onNegateClickListener = onNegateListener;
    }


}
