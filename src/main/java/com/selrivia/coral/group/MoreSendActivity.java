/*
 * Composes one message, optionally with pictures, and sends a separate copy to every recipient
 * picked on the selection screen. onCreate reads the "Members" extra, shows the recipient count
 * and names, and wires the InputView. The InputView handler routes a text or media message to
 * sendMessages and the chosen pictures to sendImgMessage, which calls sendMessages once per
 * picture. sendMessages expands tag entries into accounts and sends one copy per account or group,
 * each with one retry, and counts the replies. The shared counters hasAllSend and hasEndSend,
 * together with isHasImgMsg, decide when the last reply dismisses the progress dialog, shows the
 * result toast and finishes the screen; each send also records a GroupSendBean history entry.
 */
package com.selrivia.coral.group;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.GroupSendBean;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.bean.OfflineMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.OfflineMessageContainerBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.ImageMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.SoundMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TextMessageBean;
import com.selrivia.phone.tuikit.tuichat.config.TUIChatConfigs;
import com.selrivia.phone.tuikit.tuichat.ui.view.input.InputView;
import com.selrivia.phone.tuikit.tuichat.util.ChatMessageBuilder;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMSendCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MoreSendActivity extends BaseLightActivity {
    private InputView mInputView;

    private ArrayList<GroupMemberInfo> mMembers;
    private ShowMsgImageAdapter mShowImageAdapter;
    private TextView tvImgCount;
    RecyclerView rvShowImage;
    private ImageView ivSelectImg;
    /**
     * True when a send spans a text or several pictures; the last reply then waits for hasEndSend
     * to reach hasAllSend instead of finishing after one message.
     */
    private boolean isHasImgMsg;
    /**
     * Pictures chosen for sending; selectImageMessage replaces this list and the thumbnail close
     * button shrinks it.
     */
    ArrayList<LocalMedia> results = new ArrayList<>(16);
    /**
     * hasAllSend is the number of messages in the current send; hasEndSend counts those whose
     * recipients have all replied.
     */
    int hasAllSend = 0;
    int hasEndSend = 0;
    private ProgressDialog progressDialog;
    /**
     * isClickSend blocks repeat sends while one runs; hasSendError is set by any failed retry and
     * picks the toast text.
     */
    boolean isClickSend = false;
    boolean hasSendError = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_send);
        // A missing extra becomes an empty recipient list.
        this.mMembers = (ArrayList<GroupMemberInfo>) getIntent().getSerializableExtra("Members");
        if (this.mMembers == null){
            this.mMembers = new ArrayList<>();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        TitleBarLayout recentBar = findViewById(R.id.group_send_bar);
        recentBar.setOnLeftClickListener(v -> finish());
        recentBar.setTitle("群发", ITitleBarLayout.Position.MIDDLE);
        recentBar.setTitle("编辑", ITitleBarLayout.Position.RIGHT);
        recentBar.getRightIcon().setVisibility(View.GONE);
        // Reopens the selection screen carrying the current recipients, then closes this screen.
        recentBar.setOnRightClickListener(v -> {
            ARouter.getInstance()
                    .build("/select/send")
                    .withSerializable("Members",mMembers)
                    .navigation(this);
            finish();
        });

        TextView tvSemdCount = findViewById(R.id.tv_semd_count);
        TextView tvSemdNames = findViewById(R.id.tv_send_names);
        // Counts selected entries, so a tag entry counts once even though sendMessages expands it
        // into several accounts.
        tvSemdCount.setText(String.format("你将发消息给%d个朋友",mMembers.size()));
        tvSemdNames.setText(getNames(mMembers));

        mInputView = findViewById(R.id.chat_input_layout);
        mInputView.disableSendFileAction(true);
        mInputView.disableVideoRecordAction(true);
        tvImgCount = findViewById(R.id.tv_img_count);
        rvShowImage = findViewById(R.id.rv_show_image);
        ivSelectImg = findViewById(R.id.iv_select_img);

        rvShowImage.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL,false));
        mShowImageAdapter = new ShowMsgImageAdapter(results);
        // Removing a thumbnail drops that picture and passes the new picture count to the send
        // view.
        mShowImageAdapter.setOnPicClose(position -> {
            results.remove(position);
            mShowImageAdapter.setList(results);
            mInputView.setSendView(results.size());
        });
        rvShowImage.setAdapter(mShowImageAdapter);

        ivSelectImg.setOnClickListener(v -> {
            mInputView.startSelect(true, results);
        });

        // One history entry is made per screen and reused by every send attempt, so fields set by
        // an earlier attempt remain on it.
        GroupSendBean.SendHis sendBean = new GroupSendBean.SendHis();
        mInputView.setMessageHandler(new InputView.MessageHandler() {
            @Override
            public void sendMessage(TUIMessageBean messageInfo) {
                // Only the first send goes through. The flag is cleared only when a picture file
                // is missing.
                if(isClickSend){
                    return;
                }
                progressDialog.show();
                isClickSend = true;
                hasEndSend = 0;

                // A null message means only pictures are sent; with no pictures chosen, nothing is
                // sent here.
                if (messageInfo == null){
                    if(!results.isEmpty()){
                        // only images are sent, so wait for all of them before finishing
                        isHasImgMsg = true;
                        hasAllSend = results.size();
                        sendBean.type = 4;
                        sendBean.mMembers = mMembers;
                        sendImgMessage(sendBean);
                    }
                }else{
                    // Maps message type to history type: 1 gives 1, 3 gives 2 and 4 gives 3; any
                    // other type only records its time and leaves the type as it was.
                    switch (messageInfo.getMsgType()){
                        case 1:
                            sendBean.textMessage = (TextMessageBean) messageInfo;
                            sendBean.type = 1;
                            break;
                        case 3:
                            sendBean.imageMessage = (ImageMessageBean) messageInfo;
                            sendBean.type = 2;
                            break;
                        case 4:
                            SoundMessageBean msgBean = (SoundMessageBean) messageInfo;
                            // Copies the getter's value into the field of the bean kept in the
                            // history entry.
                            msgBean.duration = msgBean.getDuration();
                            sendBean.soundMessage = msgBean;
                            sendBean.type = 3;
                            break;
                        default:
                            sendBean.sendTime = messageInfo.getMessageTime();
                            break;
                    }
                    // a text message is followed by the selected images
                    isHasImgMsg = sendBean.type == 1 && !results.isEmpty();
                    sendBean.mMembers = mMembers;
                    // A text with pictures is recorded by sendImgMessage once the pictures are
                    // built; any other message is recorded here, before any reply arrives.
                    if(!isHasImgMsg){
                        GroupSendBean.getInstance().addGroupSendBean(sendBean);
                    }
                    sendMessages(messageInfo);
                    if(isHasImgMsg){
                        // The text and each picture are messages whose full set of recipients
                        // must report back before the screen finishes.
                        hasAllSend = results.size() + 1;
                        sendImgMessage(sendBean);
                    }
                }
            }

            @Override
            public void selectImageMessage(ArrayList<LocalMedia> result) {
                // The list from the input view replaces results, so later sends and thumbnail
                // removals use it.
                results = result;
                mShowImageAdapter.setList(results);
                mInputView.setSendView(results.size());
            }

            @Override
            public void scrollToEnd() {
            }
        },true);
    }

    private void sendImgMessage(GroupSendBean.SendHis sendBean) {
        // Builds and sends each picture in turn. A missing file stops the loop with a toast and
        // gives the send back; pictures already sent stay sent and no history entry is added.
        List<ImageMessageBean> ims = new ArrayList<>(3);
        for (LocalMedia media:results) {
            TUIMessageBean msgInfo = ChatMessageBuilder.buildImageMessage(
                    Uri.parse(media.getPath()),
                    media.getPath());
            if (msgInfo == null) {
                ToastUtil.toastShortMessage(getResources().getString(R.string.send_failed_file_not_exists));
                progressDialog.dismiss();
                isClickSend = false;
                return;
            }
            ims.add((ImageMessageBean) msgInfo);
            sendMessages(msgInfo);
        }
        // Reached only when every picture was built; the entry keeps its earlier fields, so a text
        // with two pictures is stored as type 1 with two image beans.
        sendBean.imageMessages = ims;
        GroupSendBean.getInstance().addGroupSendBean(sendBean);
    }


    private void sendMessages(TUIMessageBean messageInfo){
        // A one-element array lets the anonymous callback increment a count; each call counts only
        // its own message's recipients.
        final int[] sucIndex = {0};
        // Keyed by account, so an account reached twice gets one copy: a group G1, a friend F1 and
        // a tag entry "a,b,F1" give keys G1, F1, a and b, and sucIndex must reach 4.
        Map<String,GroupMemberInfo> waitSendList = new HashMap<>();
        for (GroupMemberInfo member : mMembers) {
            if (member.isGroup()){
                waitSendList.put(member.getAccount(),member);
            }else if(member.isFriend()){
                waitSendList.put(member.getAccount(),member);
            }else if (member.isTags()){
                // A tag entry's account holds comma-separated accounts; each one is sent to as a
                // single user under the tag's nickname.
                String[] accounts = member.getAccount().split(",");
                for (String account : accounts){
                    GroupMemberInfo memberInfo = new GroupMemberInfo();
                    memberInfo.setAccount(account);
                    memberInfo.setNickName(member.getNickName());
                    memberInfo.setTags();
                    waitSendList.put(account,memberInfo);
                }
            }
        }

        Iterator<String> it = waitSendList.keySet().iterator();
        while (it.hasNext()) {
            String stringName = it.next();
            GroupMemberInfo member = waitSendList.get(stringName);
            OfflineMessageContainerBean containerBean = new OfflineMessageContainerBean();
            OfflineMessageBean entity = new OfflineMessageBean();
            entity.content = messageInfo.getExtra();
            entity.sender = messageInfo.getSender();
            entity.nickname = member.getNickName();
            entity.faceUrl = TUIChatConfigs.getConfigs().getGeneralConfig().getUserFaceUrl();
            containerBean.entity = entity;

            V2TIMOfflinePushInfo v2TIMOfflinePushInfo = new V2TIMOfflinePushInfo();
            // Serialised here, so the extension holds the entity fields as set above.
            v2TIMOfflinePushInfo.setExt(new Gson().toJson(containerBean).getBytes());
            v2TIMOfflinePushInfo.setAndroidOPPOChannelID("tuikit");
            if (TUIChatConfigs.getConfigs().getGeneralConfig().isAndroidPrivateRing()) {
                //离线推送设置铃声
                v2TIMOfflinePushInfo.setAndroidSound("private_ring");
            }

            String userID = "";
            String groupID = "";

            // Exactly one target goes to sendMessage: the group id for group entries, otherwise
            // the user id.
            boolean isGroup = false;
            if (member.isGroup()) {
                groupID = member.getAccount();
                entity.chatType = V2TIMConversation.V2TIM_GROUP;
                entity.sender = groupID;
                isGroup = true;
            } else if (member.isFriend()){
                userID = member.getAccount();
            } else if (member.isTags()){
                userID = member.getAccount();
            }

            V2TIMMessage v2TIMMessage = messageInfo.getV2TIMMessage();
            v2TIMMessage.setExcludedFromUnreadCount(TUIChatConfigs.getConfigs().getGeneralConfig().isExcludedFromUnreadCount());
            v2TIMMessage.setExcludedFromLastMessage(TUIChatConfigs.getConfigs().getGeneralConfig().isExcludedFromLastMessage());

            ChatMessageBuilder.mergeCloudCustomData(messageInfo, "org_id", UserBean.getInstance().org_id);

            // Effectively final copies for the retry callback, because userID, groupID and isGroup
            // are reassigned above and so cannot be captured.
            boolean finalIsGroup = isGroup;
            String finalUserID = userID;
            String finalGroupID = groupID;
            V2TIMManager.getMessageManager().sendMessage(
                    v2TIMMessage,
                    isGroup ? null : userID,
                    isGroup ? groupID : null,
                    V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, v2TIMOfflinePushInfo
                    , new V2TIMSendCallback<V2TIMMessage>() {
                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void onSuccess(V2TIMMessage timMessage) {
                            // Runs once per recipient, also after a failed retry. When the last
                            // recipient replies, a single-message send finishes at once; a picture
                            // send counts one finished message and finishes when hasEndSend equals
                            // hasAllSend, so a text with 2 pictures needs 3.
                            sucIndex[0]++;
                            if (sucIndex[0] == waitSendList.size()){
                                if (isHasImgMsg) {
                                    hasEndSend++;
                                    if (hasEndSend == hasAllSend) {
                                        // The dialog is dismissed only while the activity is
                                        // alive, but the toast and finish still run.
                                        if(!isDestroyed()){
                                            progressDialog.dismiss();
                                        }
                                        ToastUtil.toastShortMessage(hasSendError ? "发送失败" : "发送成功");
                                        finish();
                                    }
                                }else{
                                    if(!isDestroyed()){
                                        progressDialog.dismiss();
                                    }
                                    ToastUtil.toastShortMessage(hasSendError ? "发送失败" : "发送成功");
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onError(int code, String desc) {
                            // Retries the send once. The recipient is counted as done when the
                            // retry reports back, and a failed retry makes the final toast report
                            // a failure.
                            V2TIMSendCallback<V2TIMMessage> firstCallback = this;
                            V2TIMManager.getMessageManager().sendMessage(
                                    v2TIMMessage,
                                    finalIsGroup ? null : finalUserID,
                                    finalIsGroup ? finalGroupID : null,
                                    V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, v2TIMOfflinePushInfo
                                    , new V2TIMSendCallback<V2TIMMessage>() {
                                        @Override
                                        public void onProgress(int progress) {
                                        }

                                        @Override
                                        public void onSuccess(V2TIMMessage retryMessage) {
                                            firstCallback.onSuccess(retryMessage);
                                        }

                                        @Override
                                        public void onError(int retryCode, String retryDesc) {
                                            hasSendError = true;
                                            firstCallback.onSuccess(null);
                                        }
                                    });
                        }
                    }
            );
        }
    }

    /**
     * Joins nicknames with ", " between them: A, B and C give "A, B, C", and an empty list gives
     * an empty string.
     */
    public static String getNames(ArrayList<GroupMemberInfo> mMembers){
        String names = "";
        for (int i = 0; i < mMembers.size(); i++) {
            names += mMembers.get(i).getNickName();
            if(i < mMembers.size() - 1){
                names += ", ";
            }
        }
        return names;
    }

}
