/*
 * Lets the user pick friends from a searchable contact list and send each of them a personal-card
 * custom message built from the ShareCarBean passed in the intent. The select-change listener
 * keeps mMembers in step with the list's selections. The confirm button opens a dialog showing the
 * card title and those names, and its positive button serializes the card to JSON and hands the
 * built message to sendMessages. sendMessages sends a separate one-to-one message to each selected
 * friend, and success callbacks count toward closing the screen. The friend-list listener
 * registered on the presenter in onCreate is removed in onDestroy.
 */
package com.selrivia.coral.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.ShareCarBean;
import com.selrivia.coral.R;
import com.selrivia.coral.splash.ShareCardDialog;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.UserOrgId;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.bean.OfflineMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.OfflineMessageContainerBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.config.TUIChatConfigs;
import com.selrivia.phone.tuikit.tuichat.util.ChatMessageBuilder;
import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;
import com.selrivia.phone.tuikit.tuicontact.presenter.ContactPresenter;
import com.selrivia.phone.tuikit.tuicontact.ui.view.ContactListView;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMSendCallback;

import java.util.ArrayList;

public class SelectShareUserActivity extends BaseLightActivity {
    private ContactListView mContactListView;
    private ContactPresenter presenter;
    private TextView mCancleView;
    private EditText mEdtSearch;
    private ImageView mImgvDelete;
    private ShareCarBean mShareCarBean;
    /**
     * Current picks, shared with the contact list view, the confirm dialog and sendMessages.
     */
    private ArrayList<GroupMemberInfo> mMembers= new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        mShareCarBean= (ShareCarBean) getIntent().getSerializableExtra("ShareCarBean");
        TitleBarLayout titleBarLayout = findViewById(R.id.select_user_bar);
        titleBarLayout.setOnLeftClickListener(view -> this.finish());
        titleBarLayout.setTitle("选择分享人", ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setTitle(getResources().getString(R.string.sure), ITitleBarLayout.Position.RIGHT);
        titleBarLayout.getRightIcon().setVisibility(View.GONE);
        titleBarLayout.setOnRightClickListener(view -> {
            // Without a card there is nothing to send, so confirm is ignored and no dialog
            // appears.
            if(mShareCarBean==null){return;}
            String title="[个人名片]"+mShareCarBean.nick;
            ShareCardDialog shareCardDialog=new ShareCardDialog(this,R.style.CustomDialog,title, MoreSendActivity.getNames(mMembers));
            shareCardDialog.setOnPositiveListener(view1 -> {
                ToastUtil.toastShortMessage("发送名片");
                Gson gson = new Gson();
                // Set before toJson so the serialized card carries the friend_card business ID
                // alongside its other fields.
                mShareCarBean.businessID="friend_card";
                String json=gson.toJson(mShareCarBean);
                String extra="[个人名片]"+mShareCarBean.nick;
                // The card label is passed both as text and as its bytes in the platform default
                // charset.
                sendMessages(ChatMessageBuilder.buildCustomMessage(json, extra, extra.getBytes()));
                shareCardDialog.dismiss();
            });
            shareCardDialog.setOnNegateListener(view1 -> shareCardDialog.dismiss());
            shareCardDialog.show();


        });

        mEdtSearch = findViewById(R.id.edt_search);
        mCancleView = findViewById(R.id.cancel_button);
        mImgvDelete=findViewById(R.id.imgv_delete);

        mContactListView = (ContactListView) findViewById(R.id.select_member_list);
        presenter = new ContactPresenter();
        presenter.setFriendListListener();
        // The view receives the same mMembers list that the listener below edits.
        mContactListView.setPresenter(presenter,mMembers);
        presenter.setContactListView(mContactListView);
        // 1: 好友列表
        mContactListView.loadDataSource(1);
        mContactListView.setOnSelectChangeListener(new ContactListView.OnSelectChangedListener() {
            @Override
            public void onSelectChanged(ContactItemBean bean, boolean selected) {
                if (selected) {
                    GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                    groupMemberInfo.setAccount(bean.getId());
                    groupMemberInfo.setNickName(bean.getNickName());
                    mMembers.add(groupMemberInfo);
                } else {
                    // Deselection scans backwards so remove(i) does not shift entries not yet
                    // visited, and it drops every entry with that account: [a, b, a] minus a
                    // leaves [b].
                    for (int i = mMembers.size() - 1; i >= 0; i--) {
                        if (mMembers.get(i).getAccount().equals(bean.getId())) {
                            mMembers.remove(i);
                        }
                    }
                }
            }
        });

        mEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon follows the raw length while the filter uses trimmed text, so
                // input of only spaces shows the icon yet restores the full list.
                if (s.length() == 0) {
                    mImgvDelete.setVisibility(View.GONE);
                } else {
                    mImgvDelete.setVisibility(View.VISIBLE);
                }
                initData(s.toString().trim());
            }
        });
        mImgvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field fires afterTextChanged, which hides the icon and reloads the
                // unfiltered list.
                mEdtSearch.setText("");
            }
        });
    }

    /**
     * An empty query reloads the whole data source; any other text is passed through as a filter.
     */
    private void initData(String s) {
        if(s==null||TextUtils.isEmpty(s)) {
        mContactListView.onDataSourceChanged();
    }else {
        mContactListView.onDataSourceChanged(s);
    }
    }

    /**
     * Counts successful sends across all recipients and is not reset. The activity closes only
     * when the count equals mMembers.size(). A failed send is logged and shown in onError, so the
     * count never reaches the total and the activity stays open.
     */
    int sucIndex=0;
    /**
     * With no selected friends the loop sends nothing and no success callback fires, so the screen
     * stays open after the dialog closes.
     */
    private void sendMessages(TUIMessageBean messageBean) {
        for (GroupMemberInfo grin:mMembers){
            // Offline push payload, built per recipient: the card label as content, the message
            // sender, this recipient's nickname and the configured avatar URL, serialized to JSON
            // as the push extension.
            OfflineMessageContainerBean containerBean = new OfflineMessageContainerBean();
            OfflineMessageBean entity = new OfflineMessageBean();
            entity.content = messageBean.getExtra();
            entity.sender = messageBean.getSender();
            entity.nickname =grin.getNickName();
            entity.faceUrl = TUIChatConfigs.getConfigs().getGeneralConfig().getUserFaceUrl();
            containerBean.entity = entity;
            V2TIMOfflinePushInfo info = new V2TIMOfflinePushInfo();
            Gson gson = new Gson();
            info.setExt(gson.toJson(containerBean).getBytes());

            // OPPO 离线推送设置单独的 ChannelID
            info.setAndroidOPPOChannelID("tuikit");

            if (TUIChatConfigs.getConfigs().getGeneralConfig().isAndroidPrivateRing()) {
                info.setAndroidSound("private_ring"); // 设置自己的铃声文件名
            }

            // The built V2TIMMessage serves as a template; each recipient gets its own copy. Once one
            // pass sets the template's cloud custom data, later passes take the merge branch.
            V2TIMMessage template = messageBean.getV2TIMMessage();
            // Read on every pass, but used only when the template has no cloud custom data yet.
            String org_id_json = UserOrgId.getUserInfo(this);
            /** 消息扩展信息 */
            if (TextUtils.isEmpty(template.getCloudCustomData())) {
                template.setCloudCustomData(org_id_json);
            } else {
                ChatMessageBuilder.mergeCloudCustomData(messageBean, "org_id", UserBean.getInstance().org_id);
            }
            V2TIMCustomElem customElem = template.getCustomElem();
            // Rebuilt from the template's custom element data, description and extension, then
            // given the template's cloud data and read-receipt flag plus the unread and
            // last-message exclusions from the general config.
            V2TIMMessage v2Message = V2TIMManager.getMessageManager().createCustomMessage(
                    customElem.getData(), customElem.getDescription(), customElem.getExtension());
            v2Message.setCloudCustomData(template.getCloudCustomData());
            v2Message.setNeedReadReceipt(template.isNeedReadReceipt());
            v2Message.setExcludedFromUnreadCount(TUIChatConfigs.getConfigs().getGeneralConfig().isExcludedFromUnreadCount());
            v2Message.setExcludedFromLastMessage(TUIChatConfigs.getConfigs().getGeneralConfig().isExcludedFromLastMessage());

            // Sent one-to-one to the recipient's account with no group ID, default priority 0, not
            // limited to online users, and with the offline push info built above.
            V2TIMManager.getMessageManager().sendMessage(v2Message, grin.getAccount(), null, 0,
                    false, info, new V2TIMSendCallback<V2TIMMessage>() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onSuccess(V2TIMMessage v2TIMMessage) {
                            LogUtil.d("sendMessage", v2TIMMessage.toString());
                            sucIndex++;
                            if(sucIndex==mMembers.size()){
                                ToastUtil.toastShortMessage("发送成功");
                                finish();
                            }
                        }

                        @Override
                        public void onError(int code, String desc) {
                            LogUtil.d("sendMessage", "error code=" + code + " desc=" + desc);
                            ToastUtil.toastShortMessage("发送失败:" + desc);
                        }
                    });
        }


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes setFriendListListener from onCreate so the presenter stops reporting to this
        // closed screen.
        presenter.removeFriendListListener();
    }
}
