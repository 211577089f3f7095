/*
 * Shows the live-room chat list for a student and keeps it in step with group IM traffic, the
 * comment HTTP API and the hosting ChatroomActivity. onCreateView sets up the image picker and
 * binds the views, then reads the room, user and token arguments; getImSign joins the group
 * through SelectImUtils and initFunc applies the room's feature switches. Incoming IM text goes
 * through setRecvText, which either edits the shared message list, capped near MESSAGE_CAPACITY,
 * or forwards room events such as stream start and end, link-mic, sign-in and quizzes to the
 * activity. Outgoing comments are posted to the server and then relayed over IM, or are only added
 * locally when the user is flagged or the say_self rules apply. The portrait adapter owns the
 * data, and the optional landscape adapter is refilled from it after every change. A weakly held
 * Handler runs the delayed scrolls, the notice timeout and the come_in/heart polling loop, and it
 * is cleared in onDestroy.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdalor.chatroom.R;
import com.galdalor.chatroom.chatroom.ChatroomActivity;
import com.galdalor.chatroom.chatroom.SelectImUtils;
import com.galdalor.chatroom.chatroom.bean.ChatRoomMessage;
import com.galdalor.chatroom.chatroom.bean.DeleteMessage;
import com.galdalor.chatroom.chatroom.bean.RoomInfo;
import com.galdalor.chatroom.chatroom.bean.SendLinkMsg;
import com.galdalor.chatroom.utls.DisplayUtil;
import com.galdalor.chatroom.utls.GlideImageLoader;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.chatroom.utls.ToastUtil;
import com.galdalor.common.UrlParams;
import com.galdalor.common.User;
import com.galdalor.common.utils.MySessionCredentialProvider;
import com.galdalor.common.utils.OnThrottledClickListener;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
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
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomMessageFragment extends Fragment {
    private static final String TAG = ChatRoomMessageFragment.class.getSimpleName();
    /**
     * Overflow rule used at every insertion: the oldest entry is removed only when the list
     * already holds more than 200. At 200 entries an add gives 201, and from 201 a remove plus an
     * add leaves 201 again.
     */
    private static final int MESSAGE_CAPACITY = 200;//聊天消息最大保留200条

    private Gson mGson = new Gson();
    private RecyclerView mRvMessage;
    private ChatroomMessageAdapter mMessageAdapter;
    private ChatroomMessageLandAdapter mMessageAdapterLand;

    private LinearLayoutManager mManager;
    private LinearLayoutManager mManagerLand;

    /**
     * Backing list handed to both the portrait and the landscape adapter. After each change the
     * landscape adapter is refilled from the portrait adapter's data, so the two views show the
     * same rows.
     */
    private List<ChatRoomMessage> mChatRoomMessages = new ArrayList<>();
    public static final String USER_INFO = "user_info";
    public static final String ROOM_INFO = "room_info";
    public static final String USER_TOKEN = "user_token";

    private User mUser;//用户信息
    private String mToken;//用户token信息
    private RoomInfo mRoomInfo;
    private String ImRoomId = "";
    /**
     * True while the room is under a full mute; comment_on_off value "0" means muted, both at
     * start-up and in live updates. sendMessage refuses to post while it is set, unless an earlier
     * local-only rule applies.
     */
    private boolean mIsMute;
    /**
     * Gates the flower and thumbs-up buttons; it is set from the gift module in initFunc and from
     * GIFT_CHANGE_STATUS messages.
     */
    private boolean mIsGift;
    private boolean mIsPicComment;
    /**
     * say_self switch; together with allHai and typeHai it decides whether sendMessage posts to
     * the server or only appends a local copy.
     */
    private boolean mSaySelf;
    private ImageMsgDialog mImageMsgDialog;
    private EditText editTextMessage;
    private MarqueeTextView mTvNotice;
    /**
     * Created with the fragment and set to null in onDestroy; doScrollToBottom checks for null
     * before posting to it.
     */
    private MyHandler mHandler = new MyHandler(this);
    private ImageView mSendImg;
    /**
     * Value of the say_self params key "all": "1" keeps every message local before any post, "2"
     * adds a local copy only when the server rejects the post.
     */
    private String allHai;
    /**
     * Value of the say_self params key "type": "1" makes AddHaiNormal also broadcast the local
     * message as my_self_hi over IM.
     */
    private String typeHai;
    private TextView mTvLinkTip;
    private ImageView mIvLink;
    private TextView tvMsgTip;//新消息数量

    /**
     * Whether the landscape list is resting at its end; when false, new messages raise the unread
     * counter instead of auto-scrolling.
     */
    private boolean isBottom = true;
    /**
     * Unread count shown in tvMsgTip as "N条新消息"; it is incremented per received comment and reset
     * whenever the landscape list reaches its end.
     */
    private int mManagerLandSize = 0;//未读消息数
    private RecyclerView rv_message_land;

    private TextView tv_click_send;
    public ProgressDialog progressDialog;
    private boolean mLand = false;
    /**
     * Time of the last heartbeat request or success, used to limit message-driven heartbeats to
     * one per 60 seconds.
     */
    private long currentTimeMillis = 0;
    /**
     * Set when joining the IM group fails; it turns on message-driven heartbeats regardless of
     * im_type until a heart response reports heartSwitch false.
     */
    private boolean isFailHeart = false;

    private String chatroomId;
    private SelectImUtils selectImUtils;

    /**
     * Packs the room, user and token into the arguments bundle; initData reads them back under the
     * same keys, so the fragment needs to be created through this method.
     */
    public static ChatRoomMessageFragment newInstance(RoomInfo ds, String token, User user) {
        Bundle args = new Bundle();
        args.putSerializable(ROOM_INFO, ds);
        args.putSerializable(USER_INFO, user);
        args.putString(USER_TOKEN, token);
        ChatRoomMessageFragment fragment = new ChatRoomMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 横屏时使用
    public void setRecyclerviewLayout(ChatroomActivity activity, RecyclerView rv, TextView tv_click_send, TextView tvMsgTip) {
        // Wires the activity-owned landscape list, input trigger and tip views to this fragment.
        // Until it is called, mManagerLand and mMessageAdapterLand stay null and every landscape
        // branch is skipped.
        this.rv_message_land = rv;
        this.tv_click_send = tv_click_send;
        this.tvMsgTip = tvMsgTip;
        // Landscape text is typed in a dialog; empty input is ignored, otherwise it is sent like a
        // portrait comment and the portrait input field is cleared afterwards.
        DanmuInputDialog inputDialog = new DanmuInputDialog(activity,R.style.CustomDialog,"");
        inputDialog.setOnInputListener(text -> {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            sendMessage(mRoomInfo.direct_seeding.ds_id, mUser.user_id, text, null);
            editTextMessage.setText("");
        });
        tv_click_send.setOnClickListener(v -> inputDialog.show());
        rv_message_land.setLayoutManager(mManagerLand = new LinearLayoutManager(activity));
        rv_message_land.setAdapter(mMessageAdapterLand = new ChatroomMessageLandAdapter(activity, mChatRoomMessages));
        //禁用item动画
        rv_message_land.setItemAnimator(null);
        // Both callbacks keep isBottom and the unread badge in step with the user's scrolling, so
        // doScrollToBottom knows whether to follow new messages.
        rv_message_land.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is idle, and canScrollVertically(1) false means there is nothing further
                // below, so the list rests at its end.
                if (newState == 0 && (!rv_message_land.canScrollVertically(1))) {
                    mManagerLandSize = 0;
                    tvMsgTip.setVisibility(View.GONE);
                    isBottom = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                //获取最后一个可见的itemPosition
                int lastItemPosition = lm.findLastVisibleItemPosition();
                // With 30 items and position 29 visible the user is at the bottom and auto-follow
                // resumes; any other last position turns auto-follow off.
                if (lastItemPosition == lm.getItemCount() - 1) {
                    mManagerLandSize = 0;
                    tvMsgTip.setVisibility(View.GONE);
                    isBottom = true;
                } else {
                    isBottom = false;
                }
            }
        });

        // Tapping the badge forces a jump to the newest message and clears the count.
        tvMsgTip.setOnClickListener(v -> {
            doScrollToBottom(true);
        });
    }

    // 横竖屏切换时
    public void onScreenChanged(boolean land) {
        // Only switching into landscape triggers a scroll, and only after setRecyclerviewLayout
        // has created the landscape manager.
        this.mLand = land;
        if (mLand) {
            if (mManagerLand == null) {
                return;
            }
            isBottom = true;
            doScrollToBottom(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView must bind editTextMessage and the adapters before initData sets
        // the hint and starts IM, and getImSign sets mRoomInfo before initFunc reads it.
        View view = inflater.inflate(R.layout.layout_fragment_message, container, false);
        initPicSet();
        initView(view);
        initData();
        return view;
    }

    private void initData() {
        // Arguments come from newInstance; the room object here is also the one stored in
        // mRoomInfo by getImSign.
        RoomInfo ds = (RoomInfo) getArguments().getSerializable(ROOM_INFO);
        mUser = (User) getArguments().getSerializable(USER_INFO);
        //初始状态是否禁言
        if (mIsMute = "0".equals(ds.direct_seeding.comment_on_off)) {
            editTextMessage.setHint("禁言中...");
        }
        // IM setup runs before the feature list so mRoomInfo and selectImUtils exist when initFunc
        // runs.
        getImSign(getArguments().getString(USER_TOKEN), ds);
        initFunc();
    }

    private void initPicSet() {//图片插件配置
        // Configures the shared picker singleton for picking one image, with a camera option and
        // cropping off.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(false);        //是否允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        imagePicker.setSelectLimit(1);    //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
    }

    private void initView(View view) {
        mSendImg = view.findViewById(R.id.buttonMoreFuntionInText);
        mRvMessage = view.findViewById(R.id.rv_message);
        mIvLink = view.findViewById(R.id.iv_img);
        mTvLinkTip = view.findViewById(R.id.tv_link_tip);
        mTvNotice = view.findViewById(R.id.tv_notice);
        TextView send = view.findViewById(R.id.buttonSendMessage);
        ImageView emojiButton = view.findViewById(R.id.emoji_button);
        ImageView addButton = view.findViewById(R.id.add_button);
        editTextMessage = view.findViewById(R.id.editTextMessage);
        // The link-mic button toggles between applying and leaving based on the activity's
        // mStartLink flag; nothing is sent before the activity has a play URL.
        mIvLink.setOnClickListener(v -> {
            //连麦
            if (getActivity() instanceof ChatroomActivity) {

                if (TextUtils.isEmpty(((ChatroomActivity) getActivity()).mPlayURL)) {
                    ToastUtil.showToast(getActivity(), "直播尚未开始");
                    return;
                }
                if (((ChatroomActivity) getActivity()).mStartLink) {
                    refuseLink();
                } else {
                    startLink();
                }
            }
        });
        send.setOnClickListener(new OnThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Spaces are removed only for the emptiness test; the text is sent as typed,
                // spaces included.
                if (TextUtils.isEmpty(editTextMessage.getText().toString().replace(" ", ""))) {
                    return;
                }
                sendMessage(mRoomInfo.direct_seeding.ds_id, mUser.user_id, editTextMessage.getText().toString(), null);
                editTextMessage.setText("");
            }
        });
        // Flower and thumbs-up send fixed HTML snippets as ordinary comments, so they pass the
        // same isError, say_self and mute checks in sendMessage.
        emojiButton.setOnClickListener(v -> {
            if (!mIsGift) {
                ToastUtils.showShort("点赞送花功能已关闭");
                return;
            }
            sendMessage(mRoomInfo.direct_seeding.ds_id, mUser.user_id, "<span>送给老师的鲜花</span><img style='width:20px;vertical-align: bottom;' src='https://cdn.example/web/wx-user/flower/ico_songhua_new.png'/>", null);
        });
        addButton.setOnClickListener(v -> {
            if (!mIsGift) {
                ToastUtils.showShort("点赞送花功能已关闭");
                return;
            }
            sendMessage(mRoomInfo.direct_seeding.ds_id, mUser.user_id, "<span>给老师点个赞</span><img style='width:20px;vertical-align: bottom;' src='https://cdn.example/web/wx-user/flower/ico_dianzan_new.png'/>", null);
        });
        //图片相关
        mSendImg.setOnClickListener(v -> {
            // A new dialog per tap; its reference is kept so the upload callbacks can hand it the
            // uploaded picture URL.
            mImageMsgDialog = new ImageMsgDialog(getActivity(), new ImageMsgDialog.OnSelectImgClickListener() {
                @Override
                public void onValueClick(int type) {
                    // Picking a file returns through onActivityResult, which uploads it and feeds
                    // the resulting URL back into this dialog.
                    Intent intent = new Intent(getActivity(), ImageGridActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
                }

                @Override
                public void onSelect(String content, String pic_url) {
                    // The dialog reports the comment text and the picture URL, which go out as one
                    // comment with pic_url set.
                    sendMessage(mRoomInfo.direct_seeding.ds_id, mUser.user_id, content, pic_url);
                }
            });
            mImageMsgDialog.show();
        });
        mRvMessage.setLayoutManager(mManager = new LinearLayoutManager(getActivity()));
        mRvMessage.setAdapter(mMessageAdapter = new ChatroomMessageAdapter(getActivity(), mChatRoomMessages));
        //禁用item动画
        mRvMessage.setItemAnimator(null);
        // Returning false lets the touch continue to the list, so scrolling still works while the
        // keyboard is hidden.
        mRvMessage.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextMessage.getWindowToken(),0); //强制隐藏键盘
            return false;
        });

        // Shared busy indicator for the image upload chain; the upload callbacks dismiss it on
        // success and on failure.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在加载...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 初始化IM并监听群消息
     */
    private void getImSign(String token, RoomInfo ds) {
        // Stores the ids, room and token before the listener is set, so callbacks and later
        // requests can read mRoomInfo and mToken.
        ImRoomId = ds.direct_seeding.room_id;
        chatroomId = ds.direct_seeding.chatroom_id;
        mRoomInfo = ds;
        mToken = token;
        selectImUtils = new SelectImUtils(ds, mUser);
        // Callbacks from SelectImUtils drive the rest of the setup: a successful join starts
        // message reception, history loading and the heartbeat choice.
        selectImUtils.setImChatroomListener(new SelectImUtils.IMChatroomListener() {
            @Override
            public void joinGroupSuccess() {
                selectImUtils.setImRecv();
                listsForStudent();
                getHeartMode();
            }

            @Override
            public void joinGroupFail() {
                // On failure the come_in request and heartbeat loop start anyway, and isFailHeart
                // keeps message-driven heartbeats on.
                ToastUtil.showToast(getActivity(), "加入群组失败");
                isFailHeart = true;
                comeIn();
            }

            @Override
            public void sendGroupTextSuccess(String sendText, int code) {
                // Only code 1 adds the echoed message to the list; sendMessage relays
                // server-accepted comments with code 1, while the local setImMessage helper passes
                // 0.
                if (1 == code) {
                    LogUtil.d("##### StringCallback =" + sendText);
                    // The echoed text is the server's comment JSON, so it maps straight to a
                    // ChatRoomMessage; the contains check keeps a duplicate echo from adding a
                    // second row.
                    ChatRoomMessage roomMessage = mGson.fromJson(sendText, ChatRoomMessage.class);
                    List<ChatRoomMessage> data = mMessageAdapter.getData();
                    if (!data.contains(roomMessage)) {
                        if (mMessageAdapter.getData().size() > MESSAGE_CAPACITY) {
                            mMessageAdapter.remove(0);
                        }
                        mMessageAdapter.addData(roomMessage);
                        //自己发送的消息，直接滚动到底部
                        isBottom = true;
                        if (mMessageAdapterLand != null) {
                            mMessageAdapterLand.setList(mMessageAdapter.getData());
                        }
                        doScrollToBottom(true);
                    }
                }
            }

            @Override
            public void sendGroupTextFail() {

            }

            @Override
            public void onRecvGroupTextMessage( String text) {
                setRecvText(text);
                // && binds tighter than ||, so heartbeats fire when im_type is set and not "2", or
                // after a failed join. Example: last pull at 0 s, messages at 45 s and 61 s; only
                // the one at 61 s sends a heartbeat, since more than 60000 ms have passed.
                if (ds.direct_seeding.im_type != null && !"2".equals(ds.direct_seeding.im_type) || isFailHeart) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - currentTimeMillis > 60 * 1000) {
                        currentTimeMillis = currentTime;
                        pullHeart();
                    }
                }
            }

            @Override
            public void onRecvNumMessage(String numMessage) {
                // The online-count text is passed to the activity unchanged.
                if (getActivity() instanceof ChatroomActivity) {
                    ((ChatroomActivity) getActivity()).setPersonNum(numMessage);
                }
            }
        });
        // Starts the IM session once the listener above is in place.
        selectImUtils.setImSucee();


    }

    private void initFunc() {
        // Keeps the last notice params text so the catch block can retry parsing it.
        String myjson = "";
        try {
            // A missing or empty feature list leaves every switch at its default false.
            if (mRoomInfo.ds_func == null || mRoomInfo.ds_func.size() <= 0) {
                return;
            }
            for (RoomInfo.DsFuncBean funcBean : mRoomInfo.ds_func) {
                if ("hot".equals(funcBean.module)) {
                    if ("yes".equals(funcBean.enabled)) {
                        if (getActivity() instanceof ChatroomActivity) {
                            ((ChatroomActivity) getActivity()).showPersonView();
                        }
                    }
                } else if ("notice".equals(funcBean.module)) {
                    if ("yes".equals(funcBean.enabled)) {
                        // params is a parsed object whose string form is read again as JSON; if
                        // that throws, the catch block parses the text by hand.
                        myjson = funcBean.params.toString();
                        ChatRoomMessage.ParamsBean paramsBean = new Gson().fromJson(myjson, ChatRoomMessage.ParamsBean.class);
                        setNotice(paramsBean.content, paramsBean.time);
                    }
                } else if ("gift".equals(funcBean.module)) {
                    if ("yes".equals(funcBean.enabled)) {
                        mIsGift = true;
                    } else {
                        mIsGift = false;
                    }
                } else if ("pic_comment".equals(funcBean.module)) {
                    if ("yes".equals(funcBean.enabled)) {
                        mIsPicComment = true;
                    } else {
                        mIsPicComment = false;
                    }
                    //显示图片按钮
                    setImageShow();
                } else if ("say_self".equals(funcBean.module)) {//说点自己人设
                    if ("yes".equals(funcBean.enabled)) {
                        mSaySelf = true;
                        try {
                            // Errors here are caught locally, so a bad say_self params string does
                            // not stop the loop over the remaining modules.
                            JSONObject jsonObject1 = new JSONObject(funcBean.params.toString());
                            allHai = jsonObject1.optString("all");
                            typeHai = jsonObject1.optString("type");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        mSaySelf = false;
                    }
                }
            }
        } catch (Exception e) {
            // Reached when any module throws, so entries after the failing one are not applied;
            // only the notice text gets a second try.
            try {
                //公告参数无法按JSON解析时，按 {content=..., time=...} 格式手动解析
                if (!TextUtils.isEmpty(myjson)) {
                    String paramsText = myjson;
                    // Example: "{content=Hi there, time=5.0}" loses all whitespace and both braces
                    // to "content=Hithere,time=5.0"; splitting on commas and then on equals signs
                    // shows notice "Hithere" for 5.0 seconds.
                    paramsText = replaceBlank(paramsText);
                    paramsText = paramsText.replaceAll("\\}", "");
                    paramsText = paramsText.replaceAll("\\{", "");
                    String[] split = paramsText.split(",");
                    String s = split[0];
                    String s1 = split[1];
                    String[] split1 = s.split("=");
                    String[] split2 = s1.split("=");
                    setNotice(split1[1], Double.parseDouble(split2[1]));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    private void setImageShow() {
        mSendImg.setVisibility(mIsPicComment ? View.VISIBLE : View.GONE);
    }

    /**
     * Deletes tabs, carriage returns, line feeds and any other whitespace; null gives an empty
     * string.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\t|\r|\n|\\s*");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * 本地添加一条说点什么消息
     */
    private void AddHaiNormal(String content, String pic_url) {
        // Builds a comment as if it came from the current user and appends it locally without
        // posting. For user "7" at time 1000 the _id and key are "7_comment_1000"; each reads the
        // clock separately, so they can differ by a millisecond.
        long millis = System.currentTimeMillis();
        ChatRoomMessage roomMessage = new ChatRoomMessage();//以当前用户身份构造的本地消息
        roomMessage.fans_id = mUser.user_id;
        roomMessage.create_time = (getStrTime(millis));
        roomMessage.module = ("text_comment");
        roomMessage.header = mUser.icon;
        roomMessage._id = mUser.user_id + "_comment_" + System.currentTimeMillis();
        roomMessage.key = mUser.user_id + "_comment_" + System.currentTimeMillis();
        roomMessage.nick = mUser.nick_name;
        roomMessage.pic_url = pic_url;
        roomMessage.content = content;
        // The duplicate check relies on ChatRoomMessage equality; the capacity rule matches the
        // other insert paths.
        if (!mMessageAdapter.getData().contains(roomMessage)) {
            if (mMessageAdapter.getData().size() > MESSAGE_CAPACITY) {
                mMessageAdapter.remove(0);
            }
            mMessageAdapter.addData(roomMessage);
            if (mMessageAdapterLand != null) {
                mMessageAdapterLand.setList(mMessageAdapter.getData());
            }
            doScrollToBottom(true);
        }
        // With type "1" the same message is also broadcast over IM under module my_self_hi, with
        // an empty hint.
        if ("1".equals(typeHai)) {
            roomMessage.module = "my_self_hi";
            String msgText = mGson.toJson(roomMessage);
            setImMessage(msgText, "");
        }
    }

    /**
     * 发起连麦
     */
    private void startLink() {
        // Sends an applyLink request over IM with the hint "举手中"; msgid and time both come from
        // one clock reading.
        long millis = System.currentTimeMillis();
        SendLinkMsg linkMsg = new SendLinkMsg();
        linkMsg.fans_id = mUser.user_id;
        linkMsg.msgid = millis;
        linkMsg.time = getStrTime(millis);
        linkMsg.module = "applyLink";
        linkMsg.header_url = mUser.icon;
        linkMsg.nick = mUser.nick_name;
        String msgText = mGson.toJson(linkMsg);
        setImMessage(msgText, "举手中");

    }

    /**
     * 确认连麦
     */
    private void sureLink() {
        // Accepts the teacher's invitation over IM; teacherLink calls it before asking the
        // activity to start the link.
        long millis = System.currentTimeMillis();
        SendLinkMsg linkMsg = new SendLinkMsg();
        linkMsg.fans_id = mUser.user_id;
        linkMsg.msgid = millis;
        linkMsg.time = getStrTime(millis);
        linkMsg.module = "sureLink";
        linkMsg.header_url = mUser.icon;
        linkMsg.nick = mUser.nick_name;
        String msgText = mGson.toJson(linkMsg);
        setImMessage(msgText, "确认连麦");

    }

    /**
     * 直接下麦
     */
    private void refuseLink() {
        // Announces leaving over IM, then stops the link in the activity and resets the button
        // text and icon.
        long millis = System.currentTimeMillis();
        SendLinkMsg linkMsg = new SendLinkMsg();
        linkMsg.fans_id = mUser.user_id;
        linkMsg.msgid = millis;
        linkMsg.time = getStrTime(millis);
        linkMsg.module = "refuseLink";
        linkMsg.header_url = mUser.icon;
        linkMsg.nick = mUser.nick_name;
        String msgText = mGson.toJson(linkMsg);
        setImMessage(msgText, "下麦中");

        if (getActivity() instanceof ChatroomActivity) {
            ((ChatroomActivity) getActivity()).EndLink();
            mTvLinkTip.setText("连麦互动");
            mIvLink.setImageResource(R.mipmap.chatroom_mai);
        }
    }

    /**
     * 获取时间
     */
    private String getStrTime(long millis) {
        // A new formatter on every call, fixed to GMT+08 regardless of the device zone, so millis
        // 0 formats with hour 08.
        SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formats.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return formats.format(new Date(millis));
    }

    private void setImMessage(String msgText, String hintStr) {
        // Link and say_self messages go out with code 0; sendMessage uses 1 for server-accepted
        // comments.
        selectImUtils.setImMessage(msgText,hintStr,0);
    }


    /**
     * 滚动到底部
     *
     * @param force 是否不判断isBottom
     */
    private void doScrollToBottom(boolean force) {
        // The work runs 200 ms later on the handler. The portrait list moves on every call; the
        // landscape list follows only in landscape when at the bottom or forced. Otherwise its
        // badge shows the unread count, e.g. 3 gives "3条新消息", or hides at 0.
        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                //偏移-10000以保证滚动到底部
                mManager.scrollToPositionWithOffset(mMessageAdapter.getData().size() - 1, -10000);
                if (!mLand) return;
                if (isBottom || force) {
                    mManagerLand.scrollToPositionWithOffset(mMessageAdapterLand.getData().size() - 1, 0);
                    mManagerLandSize = 0;
                    tvMsgTip.setVisibility(View.GONE);
                } else {
                    if (mManagerLandSize > 0) {
                        tvMsgTip.setText(mManagerLandSize + "条新消息");
                        tvMsgTip.setVisibility(View.VISIBLE);
                    } else {
                        tvMsgTip.setVisibility(View.GONE);
                    }
                }
            }, 200);
        }
    }

    /**
     * 滚动到底部
     */
    private void doScrollToBottom(int i) {
        // Used after loading history: jumps to the last row at once, then 200 ms later scrolls
        // again with an offset of minus that row's height, or -10000 if the row is not laid out.
        mManager.scrollToPositionWithOffset(mMessageAdapter.getData().size() - 1, 0);
        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                View targetView = mManager.findViewByPosition(mMessageAdapter.getData().size() - 1);
                //偏移-10000以保证滚动到底部
                int offsetHeight = -10000;
                if (targetView != null) {
                    offsetHeight = 0 - targetView.getHeight();
                }

                mManager.scrollToPositionWithOffset(mMessageAdapter.getData().size() - 1, offsetHeight);
            }, 200);
        }
    }

    //刚进入直播间初始化聊天消息
    private void listsForStudent() {
        // Flagged users skip server history, come_in and heartbeats, and their comments stay
        // local.
        if (mUser.isError) {
            return;
        }
        // Requests one page of 50 comments starting from _id 0.
        Map<String, String> param = new HashMap<>();
        param.put("token", mToken);
        param.put("ds_id", mUser.roomId);
        param.put("page_nums", "50");
        param.put("order", "0");
        param.put("_id", "0");

        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils();
        postFormBuilder.url(UrlParams.LiveApi2Url + "api/comment/index/listsForStudent");
        postFormBuilder.params(param).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int errId) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int errId) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            String data = jsonObject.optString("data");
                            if ("200".equals(code)) {
                                List<ChatRoomMessage> messageList = mGson.fromJson(data, new TypeToken<List<ChatRoomMessage>>() {
                                }.getType());
                                // The server list is reversed before display, so the last element
                                // of the response becomes the first row; an empty list leaves the
                                // current rows in place, and a non-empty one replaces them.
                                Collections.reverse(messageList);
                                if (messageList != null && messageList.size() > 0) {
                                    mMessageAdapter.setList(messageList);
                                    if (mMessageAdapterLand != null) {
                                        mMessageAdapterLand.setList(mMessageAdapter.getData());
                                    }
                                    doScrollToBottom(0);
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }


                    }
                });

    }

    //进入直播间，30秒后开始拉取心跳
    private void comeIn() {
        if (mUser.isError) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("token", mToken);
        param.put("ds_id", mUser.roomId);
        param.put("fans_id", mUser.user_id);
        param.put("channel_ds_code", mUser.channel_id);
        param.put("terminal_type", "6");

        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils();
        postFormBuilder.url(UrlParams.UserDataUrl + "app/index/come_in");
        postFormBuilder.params(param).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int errId) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int errId) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            // Any response, whatever its code, schedules the first heartbeat 30
                            // seconds later; a failed request schedules nothing.
                            mHandler.postDelayed(() -> pullHeart(), 30 * 1000);
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });

    }

    private void pullHeart() {
        if (mUser.isError) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("token", mToken);
        param.put("ds_id", mUser.roomId);
        param.put("fans_id", mUser.user_id);
        param.put("channel_ds_code", mUser.channel_id);
        param.put("terminal_type", "6");

        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils();
        postFormBuilder.url(UrlParams.UserDataUrl + "app/index/heart");
        postFormBuilder.params(param).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int errId) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int errId) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            // Both "200" and "2000" count as success.
                            if ("200".equals(code)||"2000".equals(code)) {

                                // heartSwitch false ends the loop: no next message is queued and
                                // the failed-join override is cleared.
                                boolean heartSwitch = jsonObject.optJSONObject("data").optBoolean("heartSwitch");
                                if (!heartSwitch) {
                                    isFailHeart = false;
                                    return;
                                }
                                // The next heartbeat is a what=0 message handled by MyHandler
                                // after interval seconds, e.g. 30 gives 30000 ms; a missing
                                // interval reads as 0, which queues it with no delay.
                                int interval = jsonObject.optJSONObject("data").optInt("interval");
                                Message message = new Message();
                                message.what = 0;
                                mHandler.sendMessageDelayed(message, interval * 1000);
                                // Recording the time keeps onRecvGroupTextMessage from sending an
                                // extra heartbeat in the next 60 seconds.
                                currentTimeMillis = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }

                    }
                });

    }


    /**
     * 根据配置 选择心跳模式
     */
    private void getHeartMode() {
        // A null im_type or "2" means no polling; any other value starts come_in and then the
        // heartbeat loop.
        if (mRoomInfo.direct_seeding.im_type != null && !"2".equals(mRoomInfo.direct_seeding.im_type)) {
            //拉取心跳，监听消息
            comeIn();
        }
    }

    /**
     * msgsdk检查登录状态
     */
    public boolean checkLoginState() {
        // Returns true when the SDK status is UNLOGIN, KICKOUT, KICK_BY_OTHER_CLIENT or PWD_ERROR,
        // and false for every other status.
        StatusCode status = NIMClient.getStatus();
        LogUtil.d(TAG, "checkLoginState : " + status.getValue());
        switch (status) {
            case UNLOGIN:
                return true;
            case KICKOUT:
                return true;
            case KICK_BY_OTHER_CLIENT:
                return true;
            case PWD_ERROR:
                return true;
            default:
                return false;
        }
    }

    private void setRecvText(String recvText) {
        LogUtil.d("onRecvGroupTextMessage", recvText);
        try {
            JSONObject textObject = new JSONObject(recvText);
            // Dispatch is by the module field; delete and quiz events are handled on the raw JSON,
            // and everything else is mapped to ChatRoomMessage.
            String module = textObject.optString("module");
            //先处理删除评论和答题类消息
            if ("delete_comment".equals(module)) {
                DeleteMessage deleteMessage = mGson.fromJson(recvText, DeleteMessage.class);
                if (deleteMessage == null || TextUtils.isEmpty(deleteMessage.module)) {
                    return;
                }
                List<ChatRoomMessage> data1 = mMessageAdapter.getData();
                // Walks backwards so removing index i never shifts rows not yet visited; the inner
                // break stops after the first matching id for each row.
                for (int i = data1.size() - 1; i >= 0; i--) {
                    for (String key : deleteMessage._id) {
                        if (key.equals(data1.get(i)._id)) {
                            mMessageAdapter.remove(i);
                            break;
                        }
                    }
                }
                if (mMessageAdapterLand != null) {
                    mMessageAdapterLand.setList(mMessageAdapter.getData());
                }
                return;
            }
            if ("live_question_publish".equals(module)) {
                // Quiz ids are read with liveAnswerText, so missing or null values reach the
                // activity as empty strings.
                if (getActivity() instanceof ChatroomActivity) {
                    ((ChatroomActivity) getActivity()).onLiveQuestionPublish(liveAnswerText(textObject, "lqid"), liveAnswerText(textObject, "qpid"));
                }
                return;
            }
            if ("live_question_end".equals(module)) {
                if (getActivity() instanceof ChatroomActivity) {
                    ((ChatroomActivity) getActivity()).onLiveQuestionEnd();
                }
                return;
            }
            ChatRoomMessage rMessage = mGson.fromJson(recvText, ChatRoomMessage.class);
            if (rMessage == null || TextUtils.isEmpty(rMessage.module)) {
                return;
            }
            switch (rMessage.module) {
                // No break: a teacher reply addressed to this user falls through and is shown like
                // a text_comment, while replies to others are dropped.
                case "teacher_reply_comment":
                    //老师回复用户的弹幕
                    if (!mUser.user_id.equals(rMessage.to_fans_id)) {
                        return;
                    }
                case "text_comment":
                    // Filter for bound rooms when both bind flags are "true": a message whose
                    // terminal_type is not "3" and whose ds_id differs from this room is dropped
                    // unless it has bind "1" and terminal_type "4".
                    if (!TextUtils.isEmpty(mRoomInfo.direct_seeding.bind) && "true".equals(mRoomInfo.ds_bind_in_one_room) && "true".equals(mRoomInfo.ds_bind_in_one_room_alone_message)) {

                        //是否关联直播间
                        if (!"3".equals(rMessage.terminal_type)) {
                            if (!mRoomInfo.direct_seeding.ds_id.equals(rMessage.ds_id)) {
                                if (!"1".equals(rMessage.bind) || !"4".equals(rMessage.terminal_type)) {
                                    return;
                                }
                            }
                        }
                    }
                    // The user's own comments are dropped here; their sent comments reach the list
                    // through sendGroupTextSuccess or AddHaiNormal.
                    if (mUser.user_id.equals(rMessage.fans_id)) {
                        return;
                    }
                    List<ChatRoomMessage> data = mMessageAdapter.getData();
                    if (!data.contains(rMessage)) {
                        if (data.size() > MESSAGE_CAPACITY) {
                            mMessageAdapter.removeAt(0);
                        }
                        mMessageAdapter.addData(rMessage);
                        // Counts toward the landscape unread badge; doScrollToBottom(false) shows
                        // it unless the list is at its end.
                        mManagerLandSize++;
                        if (mMessageAdapterLand != null) {
                            mMessageAdapterLand.setList(mMessageAdapter.getData());
                        }
                        doScrollToBottom(false);
                    }
                    break;
                case "my_self_hi"://说点自己人设
                    // Only my_self_hi messages addressed to this user are shown.
                    if (rMessage.to_fans_id.equals(mUser.user_id)) {
                        List<ChatRoomMessage> data2 = mMessageAdapter.getData();
                        if (!data2.contains(rMessage)) {
                            if (data2.size() > MESSAGE_CAPACITY) {
                                mMessageAdapter.removeAt(0);
                            }
                            mMessageAdapter.addData(rMessage);
                            mManagerLandSize++;
                            if (mMessageAdapterLand != null) {
                                mMessageAdapterLand.setList(mMessageAdapter.getData());
                            }
                            doScrollToBottom(false);
                        }
                    }

                    break;
                case "ds_start":
                    //开启视频播放
                    if (getActivity() instanceof ChatroomActivity) {
                        // Playback starts 2 seconds after ds_start, using the pull URL from the
                        // message.
                        mHandler.postDelayed(() -> ((ChatroomActivity) getActivity()).startPlayWithUrl(rMessage.pull_url), 2000);
                    }
                    break;
                case "ds_end":
                    //结束视频播放
                    if (getActivity() instanceof ChatroomActivity) {
                        ((ChatroomActivity) getActivity()).endPlay();
                    }
                    break;

                case "agreeLink":
                    //允许连麦
                    if (rMessage.content.equals(mUser.user_id)) {
                        // agreeLink carries the invited user id in content; only that user gets
                        // the invitation dialog.
                        teacherLink();
                    }
                    break;
                case "linkDown":
                    //老师禁止连麦
                    if (rMessage.content.equals(mUser.user_id)) {
                        // linkDown also closes a pending invitation dialog before ending the link
                        // and resetting the button.
                        if (linkDialog != null && linkDialog.isShowing()) {
                            linkDialog.dismiss();
                        }
                        if (getActivity() instanceof ChatroomActivity) {
                            ((ChatroomActivity) getActivity()).EndLink();
                            mTvLinkTip.setText("连麦互动");
                            mIvLink.setImageResource(R.mipmap.chatroom_mai);
                        }
                    }
                    break;
                case "PERSON_IN_BLACK":
                    // A blacklist message lists several fans; being in that list, or being the
                    // kicked fan in the next case, closes the activity.
                    if (rMessage.fans_id_list.contains(mUser.user_id)) {
                        ToastUtil.showToast(getActivity(), "已被老师拉入黑名单");
                        getActivity().finish();
                    }
                    break;
                case "PERSON_KICK_OUT":
                    if (mUser.user_id.equals(rMessage.fans_id)) {
                        ToastUtil.showToast(getActivity(), "已被老师踢出房间");
                        getActivity().finish();
                    }
                    break;
                case "notice":
                    // status "yes" shows or refreshes the notice from params; any other status
                    // hides it.
                    if ("yes".equals(rMessage.status)) {
                        if (rMessage.params != null) {
                            ChatRoomMessage.ParamsBean paramsBean = new Gson().fromJson(rMessage.params.toString(), ChatRoomMessage.ParamsBean.class);
                            setNotice(paramsBean.content, paramsBean.time);
                        }
                    } else {
                        mTvNotice.setVisibility(View.GONE);
                    }
                    break;
                case "comment_on_off":
                    // Same mapping as initData: "0" means muted, and the input hint follows.
                    mIsMute = "0".equals(rMessage.status);
                    ToastUtil.showToast(getActivity(), mIsMute ? "开启全员禁言" : "关闭全员禁言");
                    editTextMessage.setHint(mIsMute ? "禁言中..." : "说点什么...");
                    break;
                case "GIFT_CHANGE_STATUS":
                    mIsGift = "yes".equals(rMessage.status);
                    ToastUtil.showToast(getActivity(), mIsGift ? "开启点赞送花" : "关闭点赞送花");
                    break;
                case "pic_comment":
                    mIsPicComment = "yes".equals(rMessage.status);
                    setImageShow();
                    break;
                case "ds_sign":
                    //"status": "1" 签到中
                    if ("1".equals(rMessage.status)) {
                        // A non-numeric effective value throws into the outer catch, so the
                        // sign-in dialog is not shown.
                        int effective = Integer.parseInt(rMessage.effective);
                        if (getActivity() instanceof ChatroomActivity) {
                            ((ChatroomActivity) getActivity()).showSignDialog(rMessage.id, rMessage.title, rMessage.sign_reminder, effective);
                        }
                    }
                    break;
                case "say_self":
                    // Updates the switch and, when params are present, the all/type rules used by
                    // sendMessage and AddHaiNormal.
                    mSaySelf = "yes".equals(rMessage.status);
                    if (rMessage.params != null) {
                        JSONObject jsonObject1 = new JSONObject(rMessage.params.toString());
                        allHai = jsonObject1.optString("all");
                        typeHai = jsonObject1.optString("type");
                    }

                    break;
            }
        } catch (Exception e) {
            // Any parse error or missing field ends handling of this message here.
            e.printStackTrace();

        }
    }

    private void setNotice(String content, double time) {
        // Notices longer than 18 characters scroll as a marquee; shorter ones stay still.
        mTvNotice.setVisibility(View.VISIBLE);
        mTvNotice.setText("公告: " + content);
        if (content.length() > 18) {
            mTvNotice.setScroll(true);
        } else {
            mTvNotice.setScroll(false);
        }
        mTvNotice.setTextColor(Color.WHITE);
        // The size is converted from 14 dp to pixels before it is passed to the view.
        int fontSize = DisplayUtil.dip2px(getActivity(), 14);
        mTvNotice.setTextSize(fontSize);
        //重置倒计时
        mHandler.removeCallbacks(mRunnable);
        //小于0的时间代表公告永久显示
        if (!(time < 0)) {
            // time is in seconds, e.g. 2.5 hides the notice after 2500 ms; removing mRunnable
            // first means only the latest notice's timer runs.
            mHandler.postDelayed(mRunnable, (long) (time * 1000));
        }
        // A notice row with the same content is added only once; a repeat returns before the
        // landscape state is touched.
        for (ChatRoomMessage message : mMessageAdapter.getData()) {
            if ("notice".equals(message.module)) {
                if (message.content.equals(content)) {
                    return;
                }
            }
        }
        //公告添加到recycler中
        ChatRoomMessage chatRoomMessage = new ChatRoomMessage();
        chatRoomMessage.content = content;
        chatRoomMessage.module = "notice";
        mMessageAdapter.addData(chatRoomMessage);
        if (mManagerLand != null) {
            // Checks the landscape position before the refill below, so auto-follow stays on only
            // for users already at the end.
            int t1 = mManagerLand.findLastVisibleItemPosition();
            int t2 = mManagerLand.getItemCount();
            if (t1 == t2 - 1) {
                //如果滑动到底部了，才将isBottom设置为true，以允许自动滑动到底部
                isBottom = true;
                mManagerLandSize = 0;
            } else {
                isBottom = false;
            }
        }
        if (mMessageAdapterLand != null) {
            mMessageAdapterLand.setList(mMessageAdapter.getData());
        }
    }

    /**
     * Posted by setNotice to hide the notice bar when its time runs out.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mTvNotice.setVisibility(View.GONE);
        }
    };

    /**
     * Routes group text received through this listener into setRecvText.
     */
    V2TIMSimpleMsgListener simpleMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            super.onRecvGroupTextMessage(msgID, groupID, sender, text);
            setRecvText(text);
        }
    };

    /**
     * Request code for the image picker screen; onActivityResult filters by result code, not by
     * this value.
     */
    public static final int REQUEST_CODE_PICK_PHOTO = 101;

    /**
     * Holds the fragment weakly, so queued heartbeat messages do not keep it reachable; a message
     * with what 0 calls pullHeart if the fragment still exists.
     */
    static class MyHandler extends Handler {
        WeakReference<ChatRoomMessageFragment> mWeakReference;

        public MyHandler(ChatRoomMessageFragment fragment) {
            this.mWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatRoomMessageFragment fragment = mWeakReference.get();
            if (fragment != null) {
                if (msg.what == 0) {
                    fragment.pullHeart();
                }
            }
        }
    }

    /**
     * Kept so a later linkDown message can dismiss the invitation while it is still showing.
     */
    private AlertDialog linkDialog;

    //老师同意连麦
    public void teacherLink() {
        // Confirm sends sureLink, asks the activity to start the link and shows "正在连麦"; cancel
        // only closes the dialog and sends nothing.
        linkDialog = new AlertDialog.Builder(getActivity()).setTitle("老师邀请连麦?").setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sureLink();
                if (getActivity() instanceof ChatroomActivity) {
                    ((ChatroomActivity) getActivity()).startLink();
                    mTvLinkTip.setText("正在连麦");
                }
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        linkDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 1001 through 1007 are handled as a picker result; the first selected image
        // is uploaded and any others are ignored.
        if (resultCode >= 1001 && resultCode <= 1007) {
            if (data != null) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (images.size() > 0) {
                    File file = new File(images.get(0).path);
                    uploadImg(file);
                }
            } else {
                // A matching result code without data shows the album-failure message.
                ToastUtil.showToast(getActivity(), R.string.c_photo_album_failed);
            }
        }
    }

    private void sendMessage(String ds_id, String user_id, String message, String picUrl) {
        // Flagged users only get a local copy, and this is checked before the mute flag.
        if (mUser.isError) {
            AddHaiNormal(message, picUrl);
            return;
        }
        // With say_self on and all "1", messages stay local even during a full mute, since this
        // check comes first.
        if (mSaySelf) {
            if ("1".equals(allHai)) {
                AddHaiNormal(message, picUrl);
                return;
            }
        }
        if (mIsMute) {
            ToastUtil.showToast(getActivity(), "全员禁言中");
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("token", mToken);
        param.put("ds_id", ds_id);
        param.put("content", message);
        param.put("fans_id", user_id);
        param.put("terminal_type", "6");
        // pic_url is sent only for picture comments.
        if (picUrl != null) {
            param.put("pic_url", picUrl);
        }
        HashMap<String, String> arrayMap = new HashMap<>();
        param.put("token", mToken);
        PostFormBuilder postFormBuilder = UrlParams.postNormalHttpUtils();
        postFormBuilder.url(UrlParams.LiveApi2Url + "api/comment/index/add");
         postFormBuilder.params(param).headers(arrayMap).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int errId) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int errId) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            // On success the server's content JSON, not the typed text, is relayed
                            // over IM with code 1; if isCheck is true its module is changed to
                            // check_comment first.
                            if ("200".equals(code)) {
                                boolean isCheck = jsonObject.optJSONObject("data").optBoolean("isCheck");
                                String content = jsonObject.optJSONObject("data").optString("content");
                                if (isCheck) {
                                    ChatRoomMessage chatRoomMessage = mGson.fromJson(content, ChatRoomMessage.class);
                                    chatRoomMessage.module = "check_comment";
                                    content = mGson.toJson(chatRoomMessage);
                                }
                                selectImUtils.setImMessage(content, "",1);
                            } else {
                                // With say_self on and all "2", a rejected post still leaves a
                                // local copy.
                                if (mSaySelf) {
                                    if ("2".equals(allHai)) {
                                        AddHaiNormal(message, picUrl);
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e("### getUserBalance =" + e.getMessage());
                        }

                    }
                });
    }

    private void setUpload(QCloudCredentialProvider credentialProvider, File file) {
        // Builds an HTTPS storage client for the fixed region with the temporary credentials and
        // starts a fresh upload of the file.
        String region = "ap-guangzhou";
//创建 CosXmlServiceConfig 对象，根据需要修改默认的配置参数
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                //使用https请求
                .isHttps(true)
                .builder();
//创建 CosXmlService 对象
        CosXmlService cosXmlService = new CosXmlService(getActivity(), serviceConfig, credentialProvider);
//初始化 TransferConfig
        TransferConfig transferConfig = new TransferConfig.Builder().build();
//初始化 TransferManager
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
        String bucketName = "examplebucket-APPID"; //存储桶，格式：BucketName-APPID
        // The object key combines org id, fans id and file name, e.g. im/3/9/a.jpg.
        String cosPath = "im/" + mUser.org_id + "/" + mUser.fansId + "/" + file.getName(); //对象在存储桶中的位置标识符，即称对象键
        String uploadId = null;  //若存在初始化分块上传的UploadId，则赋值对应uploadId值用于续传，否则，赋值null
        COSXMLUploadTask cosxmlUploadTask =
                transferManager.upload(bucketName, cosPath, file.getAbsolutePath(), uploadId);
//设置进度回调
        cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                LogUtil.d("cosxmlUploadTask", "onProgress: " + complete);
            }
        });
//设置返回结果回调
        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                // The result URL goes to the still-open picture dialog on the UI thread; if the
                // activity is gone or finishing, only the progress dialog is closed.
                progressDialog.dismiss();
                COSXMLUploadTask.COSXMLUploadTaskResult cOSXMLUploadTaskResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                String accessUrl = result.accessUrl;
                progressDialog.dismiss();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mImageMsgDialog != null && mImageMsgDialog.isShowing()) {
                                mImageMsgDialog.selectPic(accessUrl);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                // Logs the client exception if present, otherwise the service exception; the
                // progress dialog closes in both cases.
                if (exception != null) {
                    exception.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }
                progressDialog.dismiss();
            }
        });
//设置任务状态回调, 可以查看任务过程
        cosxmlUploadTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {

            }
        });
    }

    private void uploadImg(File file) {
        // First step of the upload chain: fetch temporary storage credentials with the user's
        // token, then pass them and the file to setUpload.
        progressDialog.show();
        Map<String, String> param = new HashMap<>();
        param.put("token", mUser.token);
        GetBuilder builder = UrlParams.getNormalHttpUtils();
        builder.url(UrlParams.BaseUrl + "common/index/getCosSign");
        builder.params(param).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int errId) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response, int errId) {
                        try {
                            //响应中含临时密钥，不输出内容
                            LogUtil.d("##### StringCallback = getCosSign response received");
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.optString("status");
                            JSONObject data = jsonObject.optJSONObject("data");
                            // A missing data or credentials object throws into the catch, which
                            // closes the progress dialog.
                            JSONObject credentials = data.optJSONObject("credentials");
                            //生成上传用的临时密钥信息
                            MySessionCredentialProvider credentialProvider = new MySessionCredentialProvider(
                                    credentials.optString("tmpSecretId"),
                                    credentials.optString("tmpSecretKey"),
                                    credentials.optString("sessionToken"),
                                    data.optLong("expiredTime"),
                                    data.optLong("startTime"));
                            setUpload(credentialProvider, file);
                        } catch (Exception e) {
                            LogUtil.e("### getUserBalance =" + e.getMessage());
                            progressDialog.dismiss();
                        }
                    }
                });

    }


    private void uploadFile(String accessKeyId, String successActionStatus, String signature, String policy, File file, String UploadURL) {
        // Builds the object key as chatroom/ plus a dash-free UUID plus the file's extension, e.g.
        // a.jpg gives chatroom/ followed by 32 hex digits and .jpg, then posts a signed multipart
        // form.
        UUID randomUUID = UUID.randomUUID();
        String str = randomUUID.toString();
        String uuid = str.replaceAll("-", "");
        String fileName = file.getName();
        String fileEnd = fileName.substring(fileName.lastIndexOf("."));
        String key = "chatroom/" + uuid + fileEnd;
        Map<String, String> params = new HashMap<>();
        params.put("OSSAccessKeyId", accessKeyId);
        params.put("success_action_status", successActionStatus);
        params.put("signature", signature);
        params.put("policy", policy);
        params.put("key", key);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "multipart/form-data;");
        OkHttpUtils.post().addFile("file", fileName, file).url(UploadURL).headers(headers).params(params).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int errId) {
                        if (e instanceof UnknownHostException) {
                            LogUtil.i("oss文件上传-网络异常" + e.getMessage());
                        } else {
                            LogUtil.i("oss文件上传-系统异常" + e.getMessage());
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        LogUtil.d(" ### progress =" + progress + "  total =" + total + "  id =" + id);
                    }

                    @Override
                    public void onResponse(String response, int errId) {
                        progressDialog.dismiss();
                        if (mImageMsgDialog != null && mImageMsgDialog.isShowing()) {
                            // On success the picture URL is the upload URL joined to the key with
                            // a slash.
                            mImageMsgDialog.selectPic(UploadURL + "/" + key);
                        }
                    }
                });
    }

    /**
     * Switches the link button to its in-call text and icon.
     */
    public void setLinkSuccess() {
        mTvLinkTip.setText("连麦中");
        mIvLink.setImageResource(R.mipmap.chatroom_maiing);
    }

    @Override
    public void onDestroy() {
        // Leaves the IM session, then drops every pending scroll, notice and heartbeat task;
        // nulling mHandler stops doScrollToBottom from posting more.
        super.onDestroy();
        loginOutIm();
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    private void loginOutIm() {
        selectImUtils.loginOutIm();
    }

    /** JSON 字段解析为字符串（兼容缺失与 JSON null） */
    private static String liveAnswerText(JSONObject o, String key) {
        // Returns "" when the object or key is missing, when the value is JSON null, or when it
        // prints as "null"; otherwise its string form, e.g. 12 becomes "12".
        if (o == null || !o.has(key) || o.isNull(key)) {
            return "";
        }
        Object v = o.opt(key);
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v);
        return "null".equals(s) ? "" : s;
    }

}
