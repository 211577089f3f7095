/*
 * Runs the screen for one live class. After the permission request it builds the views, then
 * starts a chain of HTTP callbacks: it resolves the room id and checks access (dsAuth), loads room
 * info (getRoomInfo), gets an RTC signature (getRTCSign, retried once through getRTCSignAgain),
 * and reads org settings (qryUserConfigs). The chain ends in setRoomInfo on first entry or in
 * startPlay when startPlayWithUrl restarts it. Video comes from up to two V2TXLivePlayer instances
 * or from the TRTC engine, depending on pullType. Two render views can be swapped between two
 * large slots and a draggable small card. A live-question dialog is guarded by sequence and epoch
 * counters so that stale replies are dropped.
 */
package com.galdalor.chatroom.chatroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selleria.ance.attendance.AttendanceSocketManager;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.galdalor.chatroom.R;
import com.galdalor.chatroom.chatroom.bean.FunctionListConfigs;
import com.galdalor.chatroom.chatroom.bean.OrgConfigs;
import com.galdalor.chatroom.chatroom.bean.RoomInfo;
import com.galdalor.chatroom.chatroom.live.ChatRoomFragmentAdapter;
import com.galdalor.chatroom.chatroom.live.TRtcControl;
import com.galdalor.chatroom.chatroom.live.TRtcTzSdkEngineImpl;
import com.galdalor.chatroom.chatroom.view.ChatRoomMessageFragment;
import com.galdalor.chatroom.chatroom.view.DynamicWaterConfig;
import com.galdalor.chatroom.chatroom.view.DynamicWatermarkView;
import com.galdalor.chatroom.chatroom.view.LiveAnswerDialog;
import com.galdalor.chatroom.chatroom.view.MarqueeTextView;
import com.galdalor.chatroom.chatroom.view.NoScrollViewPager;
import com.galdalor.chatroom.chatroom.view.SelectLinkDialog;
import com.galdalor.chatroom.chatroom.view.SelectShotDialog;
import com.galdalor.chatroom.chatroom.view.SignInDialog;
import com.galdalor.chatroom.chatroom.view.SignSuccessDialog;
import com.galdalor.chatroom.utls.DisplayUtil;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.chatroom.utls.PushUrlDecoder;
import com.galdalor.chatroom.utls.ScreenUtil;
import com.galdalor.chatroom.utls.ToastUtil;
import com.galdalor.common.UrlParams;
import com.galdalor.common.User;
import com.galdalor.common.utils.PreviewImageLoader;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.previewlibrary.ZoomMediaLoader;
import com.selrivia.phone.tuicore.UserBean;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.live2.impl.V2TXLivePlayerImpl;
import com.tencent.qcloud.core.util.Base64Utils;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the TRtcControl listener for the TRtcTzSdkEngineImpl it creates, so join, frame,
 * packet and snapshot events from the RTC engine come back through the overrides below. Most state
 * is shared through fields rather than parameters. mRoomInfo, mUserBean, pullType, isSwitch and
 * isShowSmall are read by many methods and change as network callbacks arrive.
 */
public class ChatroomActivity extends TRTCBaseActivity implements TRtcControl {

    private static final String TAG = "ChatroomActivity";

    /**
     * Created while the activity is constructed, so its posts run on the main thread. It carries
     * the timed hiding of the overlay buttons and the deferred gesture setup. onDestroy removes
     * every pending post and sets the field to null.
     */
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds before the overlay buttons hide again. It is used by the initial hide
     * in initView and by each tap in onlyClickShow that shows the buttons.
     */
    private int mDelayMillis = 5000;

    /**
     * 主信息
     */
    private NoScrollViewPager mViewPager;
    private ChatRoomFragmentAdapter mChatRoomFragmentAdapter;
    /**
     * fragmentList and nameStr are parallel lists. setRoomInfo appends to both in ds_menu order,
     * so the tab title at index i belongs to the page at index i, and the indicator count is taken
     * from nameStr.size().
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private List<String> nameStr = new ArrayList<>();
    private ImageView iv_open_close;
    private TextView tvMsgTip;
    private RecyclerView rv_message_land;
    private TextView tv_click_send;
    private RelativeLayout llDanmu;
    private ImageView ivSwitchSmall;
    private ImageView ivCloseSmall;
    private CardView cardView;
    private RelativeLayout rlSmallContent;
    private RelativeLayout rlBigContent;
    private RelativeLayout rlBigContentTwo;
    private ImageView ivSwitchSmallTwo;
    private ImageView ivSwitchTwo;
    private ImageView iv_shot;
    private MagicIndicator mMagicIndicator;
    private LinearLayout ll_person;
    private LinearLayout mLlTab;
    private TextView tvPersonNum;
    /**
     * Toggled by the danmu button. In landscape, onConfigurationChanged reads it to show or hide
     * the landscape message layer. In portrait the layer is hidden whatever its value.
     */
    private boolean isOpenMessage = true;

    /**
     * 拉流地址
     */
    public String mPlayURL;
    /**
     * URL for the second player. setGetRoomInfo fills it only for play_style "5". An empty value
     * makes startTwoPlayer return, so the second stream is simply not shown.
     */
    public String mPlayURLTwo;
    /**
     * Set to true by requestLiveQuestion. Once it is true, a reply to fetchLastLiveQuestion is
     * dropped, so a pushed question is not replaced by the one that was last fetched.
     */
    private boolean mLiveQuestionActive;
    private boolean mLastQuesFetched;
    /**
     * Request token for question replies. Each requestLiveQuestion takes a new value, and
     * onLiveQuestionEnd and onDestroy bump it as well. A reply opens its dialog only while its
     * captured value still equals this field, so only the newest request can show a dialog.
     */
    private int mLiveAnswerSeq;
    /**
     * Bumped only by onLiveQuestionEnd and onDestroy. fetchLastLiveQuestion captures it before
     * sending and ignores the reply if it has changed in the meantime.
     */
    private int mLiveAnswerEpoch;
    private LiveAnswerDialog mLiveAnswerDialog;


    /**
     * Taken from the top-level "token" of every getRoomInfo reply, even a non-200 one. It is later
     * sent by getIsBlack and passed to the chat fragment.
     */
    private String mToken;

    /**
     * Playback mode. With 1, pull URLs keep the http scheme. With 2, startPlay and startTwoPlayer
     * rewrite "http" to "webrtc". With 3, the first view shows the RTC channel joined through
     * tRtcTzSdkEngine instead of a pull player. switchLink maps the dialog choices -1, 1 and 2 to
     * 1, 2 and 3, and setRoomInfo selects 2 when play_style is "3".
     */
    private int pullType = 1;

    /**
     * 播放控制
     */
    private V2TXLivePlayer mLivePlayer;
    private V2TXLivePlayer mLivePlayerTwo;
    /**
     * Created in initView, rendering into avRootViewForRtc, the same view the first pull player
     * uses. endSet calls leaveChannel on it every time, whatever the mode.
     */
    private TRtcTzSdkEngineImpl tRtcTzSdkEngine;
    private ImageView mIcPlay;
    private ImageView mIvCover;
    private ImageView mIvCoverTwo;
    private ImageView mIvBack;
    private ImageView mIvFull;
    private ImageView mIvBackTwo;
    private ImageView mIvFullTwo;

    /**
     * Stays null until setRoomInfo finds a menu entry with cid 1. onFirstPacketSent calls it
     * directly, while onConfigurationChanged checks it for null first.
     */
    private ChatRoomMessageFragment mMessageFragment;

    private RelativeLayout mOnlyClickLayout;
    private FrameLayout mOnlyClickLayoutTwo;

    private RelativeLayout rlContent;

    private TXCloudVideoView avRootViewForRtc;
    private TXCloudVideoView avRootViewForRtcTwo;

    private FrameLayout mPlayerLayout;
    private FrameLayout mPlayerLayoutTwo;


    /**
     * 基本信息
     */
    private RoomInfo mRoomInfo;
    private User mUserBean;

    private DynamicWatermarkView mDynamicWatermarkView;
    private RelativeLayout mDynamicWatermarkLayout;
    private SignInDialog signInDialog;


    /**
     * 判断竖屏还是横屏
     */
    public boolean mIsCurPortrait = true;
    /**
     * True while the user has asked to link in. onFirstFrameReceived then starts voice chat.
     * switchLink and EndLink clear it.
     */
    public boolean mStartLink;
    /**
     * Records which player asked for full screen: 1 for the first, 2 for the second.
     * onClickSwitchScreen sets it only when leaving portrait. onConfigurationChanged uses it to
     * pick the layout to resize, and onBackPressed and onLiveQuestionPublish use it to rotate
     * back.
     */
    private int flagOrientation;


    /**
     * Only fixes the window colour, sets the layout and reads the user from the intent here.
     * Building the views and loading the room wait for the permission callback. Both the granted
     * and the denied branches call enterRoom, so the room opens whether or not permissions are
     * given.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black_2));
        setContentView(R.layout.activity_chatroom);
        ZoomMediaLoader.getInstance().init(new PreviewImageLoader());
        pullType = 1;
        // Read from the "userBean" extra. Most methods below dereference it without a null check,
        // so the caller must always supply it.
        mUserBean = (User) getIntent().getSerializableExtra("userBean");
        XXPermissions permissions;
        // The branch depends on the app's target SDK, not on the device's release. Targeting 33 or
        // higher asks for READ_MEDIA_IMAGES in place of the two external-storage permissions.
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            //申请android13 以上的权限
            permissions = XXPermissions.with(this)
                    .permission(Permission.CAMERA)
                    .permission(Permission.READ_MEDIA_IMAGES)
                    .permission(Permission.RECORD_AUDIO);
        } else {
            permissions = XXPermissions.with(this)
                    .permission(Permission.CAMERA)
                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                    .permission(Permission.RECORD_AUDIO)
                    .permission(Permission.READ_EXTERNAL_STORAGE);
        }
        // The request runs asynchronously. Until one of these callbacks fires, rlContent is still
        // null and every view field is unset.
        permissions.request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {
                if (!allGranted) {
                    ToastUtils.showShort("获取部分权限成功，但部分权限未正常授予,可能影响正常使用");
                }
                enterRoom();
            }

            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                ToastUtils.showShort("获取权限失败,可能影响正常使用");
                enterRoom();
            }
        });
    }

    /**
     * rlContent is the first field initView assigns, so it doubles as a done flag. A second call
     * to enterRoom returns without building the views again or sending the requests a second time.
     */
    private void enterRoom() {
        if (rlContent != null) {
            return;
        }
        initView();
        initData();
    }

    /**
     * Acts as a toggle. A call made while a link is already requested only hangs up. Otherwise the
     * method marks the link as started and, if the mode is not yet RTC, stops pull playback, joins
     * the channel and restarts the second stream. If the mode is already RTC, it goes straight to
     * voice chat.
     */
    public void startLink() {
        if (mStartLink) {
            tRtcTzSdkEngine.hangUp();
            return;
        }
        mStartLink = true;
        // endSet must run before the channel is joined. It stops and drops both pull players and
        // leaves any earlier channel, so the join starts from an empty state.
        if (pullType != 3) {
            endSet();
            pullType = 3;
            mIvCover.setVisibility(View.GONE);
            mIcPlay.setVisibility(View.GONE);
            // A room whose bind value is "2" joins the bound room's id rather than its own.
            // switchLink and both RTC signature requests choose the id by the same rule, so the
            // signature and the channel refer to the same room.
            String dsId = "2".equals(mRoomInfo.direct_seeding.bind) ? mRoomInfo.direct_seeding.bind_ds_id : mRoomInfo.direct_seeding.ds_id;
            tRtcTzSdkEngine.joinChannel(this, dsId, mUserBean);
            startTwoPlayer();
        } else {
            tRtcTzSdkEngine.voiceChat();
        }
    }

    /**
     * Does nothing unless a link is in progress. After hanging up it calls switchLink(1), which
     * restarts the pull players in mode 2 with webrtc URLs, not in whatever mode was active before
     * the link.
     */
    public void EndLink() {
        if (mStartLink) {
            mStartLink = false;
            tRtcTzSdkEngine.hangUp();
            switchLink(1);
        }
    }

    /**
     * Public entry point for a new stream address. It stores the flv form of the URL and re-runs
     * getRoomInfo with isCenterStart set to true. That chain ends in startPlay rather than
     * setRoomInfo, so the URL stored here is what gets played and the tabs are not rebuilt.
     */
    public void startPlayWithUrl(String wbFlvUrl) {
        mPlayURL = wbFlvUrl.replace("m3u8", "flv");
        if (!isFinishing() && !isDestroyed()) {
            getRoomInfo(true);
        }
    }

    public void startPlay() {
        mIvCover.setVisibility(View.GONE);
        mIcPlay.setVisibility(View.GONE);
        if (TextUtils.isEmpty(mPlayURL)) return;
        if (mUserBean.isError) {
            mPlayURL = PushUrlDecoder.decodeBase64Safe(mPlayURL);
        }
        mPlayURL = mPlayURL.replace("m3u8", "flv");
        if (pullType == 2) {
            mPlayURL = mPlayURL.replace("http", "webrtc");
        } else {
            mPlayURL = mPlayURL.replace("webrtc", "http");
        }
        // The player is created lazily and kept until endSet sets it back to null. It is bound to
        // the avRootViewForRtc object, so it keeps rendering when startSwitchView moves that view
        // to another container.
        if (mLivePlayer == null) {
            mLivePlayer = new V2TXLivePlayerImpl(this);
            mLivePlayer.setRenderView(avRootViewForRtc);
            mLivePlayer.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit);

            // onSnapshotComplete is how the "stream snapshot" choice in startShot is saved in pull
            // modes. snapshot() returns at once, and the bitmap arrives later through this
            // callback.
            mLivePlayer.setObserver(new V2TXLivePlayerObserver() {
                @Override
                public void onError(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
                    Log.e(TAG, "[Player] onError: player-" + player + " code-" + code + " msg-" + msg + " info-" + extraInfo);
                }

                @Override
                public void onSnapshotComplete(V2TXLivePlayer player, Bitmap image) {
                    super.onSnapshotComplete(player, image);
                    savePicture(image, "shot_" + System.currentTimeMillis() + ".png");
                }
            });
        }
        // The return code is only logged. Playback failures after this point are reported through
        // the observer's onError, which also only logs them.
        int ret = mLivePlayer.startLivePlay(mPlayURL);
        Log.d(TAG, "startPlay : " + ret);
        startTwoPlayer();
    }

    /**
     * Plays the second stream, which is set only for play_style "5". endSet stops and drops this
     * player, so the next start builds a fresh one with the current URL.
     */
    private void startTwoPlayer() {
        if (TextUtils.isEmpty(mPlayURLTwo)) return;
        if (mPlayURLTwo == null) return;
        // The second player does not switch on pullType 3. It keeps pulling by URL even while the
        // first view shows the RTC channel, which is why both startLink and switchLink call this
        // method.
        mIvCoverTwo.setVisibility(View.GONE);
        mIcPlay.setVisibility(View.GONE);
        // The field itself is rewritten, so the scheme carries over between calls. Going from mode
        // 2 back to mode 1 turns "webrtc" back into "http".
        if (pullType == 2) {
            mPlayURLTwo = mPlayURLTwo.replace("http", "webrtc");
        } else {
            mPlayURLTwo = mPlayURLTwo.replace("webrtc", "http");
        }
        if (mLivePlayerTwo == null) {
            mLivePlayerTwo = new V2TXLivePlayerImpl(this);
            mLivePlayerTwo.setRenderView(avRootViewForRtcTwo);
            mLivePlayerTwo.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit);
            mLivePlayerTwo.setObserver(new V2TXLivePlayerObserver() {
                @Override
                public void onError(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
                    Log.e(TAG, "[Player] onError: player-" + player + " code-" + code + " msg-" + msg + " info-" + extraInfo);
                }
            });
        }
        int ret = mLivePlayerTwo.startLivePlay(mPlayURLTwo);
        Log.d(TAG, "startPlay : " + ret);
    }

    /**
     * Must run before any other method touches the view fields. It binds the views, wires the
     * click handlers, creates the RTC engine and schedules two delayed tasks on mHandler.
     */
    private void initView() {
        rlContent = findViewById(R.id.rl_content);
        avRootViewForRtc = findViewById(R.id.trtc_video_view);
        avRootViewForRtcTwo = findViewById(R.id.trtc_video_view_two);
        mViewPager = findViewById(R.id.chat_room_viewpager);
        mMagicIndicator = findViewById(R.id.tl_cate);
        mIvCover = findViewById(R.id.iv_cover);
        mIvCoverTwo = findViewById(R.id.iv_cover_two);
        mIcPlay = findViewById(R.id.ic_play);
        mTvSelectLink = findViewById(R.id.tv_select_link);
        mIvFull = findViewById(R.id.iv_full);
        mIvFullTwo = findViewById(R.id.iv_full_two);
        mIvBack = findViewById(R.id.iv_back);
        mIvBackTwo = findViewById(R.id.iv_back_two);
        mPlayerLayout = findViewById(R.id.player_layout);
        mLlTab = findViewById(R.id.ll_tab);
        mOnlyClickLayout = findViewById(R.id.only_click_layout);
        mOnlyClickLayoutTwo = findViewById(R.id.only_click_layout_two);
        mPlayerLayoutTwo = findViewById(R.id.player_layout_two);
        llDanmu = findViewById(R.id.ll_danmu);
        rv_message_land = findViewById(R.id.rv_message_land);
        tv_click_send = findViewById(R.id.tv_click_send);
        iv_open_close = findViewById(R.id.iv_open_close);
        tvMsgTip = findViewById(R.id.tv_msg_tip);
        ivSwitchSmall = findViewById(R.id.iv_switch_small);
        iv_shot = findViewById(R.id.iv_shot);
        ivSwitchSmallTwo = findViewById(R.id.iv_switch_small_two);
        ivCloseSmall = findViewById(R.id.iv_close_small);
        ivSwitchTwo = findViewById(R.id.iv_switch_two);
        cardView = findViewById(R.id.card_view);
        rlSmallContent = findViewById(R.id.rl_small_content);
        rlBigContent = findViewById(R.id.rl_big_content);
        rlBigContentTwo = findViewById(R.id.rl_big_content_two);
        ll_person = findViewById(R.id.ll_person);
        tvPersonNum = findViewById(R.id.tv_person_num);
        mDynamicWatermarkLayout = findViewById(R.id.superplayer_dynamic_watermark_layout);
        mDynamicWatermarkView = findViewById(R.id.superplayer_dynamic_watermark);
        marqueeTip = findViewById(R.id.marquee_tip);
        // Flips only the landscape danmu layer and its icon. onConfigurationChanged reads the same
        // flag on each rotation to restore this state.
        iv_open_close.setOnClickListener(v -> {
            if (isOpenMessage) {
                llDanmu.setVisibility(View.GONE);
                iv_open_close.setBackgroundResource(R.mipmap.icon_danmu_open);
            } else {
                llDanmu.setVisibility(View.VISIBLE);
                iv_open_close.setBackgroundResource(R.mipmap.icon_danmu_close);
            }
            isOpenMessage = !isOpenMessage;
        });
        iv_shot.setOnClickListener(v -> startShot());
        ivSwitchTwo.setOnClickListener(v -> {
            startSwitchView();
        });

        ivSwitchSmall.setOnClickListener(v -> {
            startSwitchSmallView();
        });
        ivCloseSmall.setOnClickListener(v -> closeSwitchSmallView());
        // The engine shares avRootViewForRtc with the first pull player. Registering this activity
        // as the control is what routes the TRtcControl callbacks below back here.
        tRtcTzSdkEngine = new TRtcTzSdkEngineImpl(this, avRootViewForRtc);
        tRtcTzSdkEngine.settRtcControl(this);
        // The dialog receives the current pullType and hands the chosen type to switchLink, which
        // stops the current playback and restarts it in the new mode.
        mTvSelectLink.setOnClickListener(v -> new SelectLinkDialog(this, pullType, type -> {
            switchLink(type);
        }).show());

        mIvFull.setOnClickListener(v -> onClickSwitchScreen(1));

        mIvFullTwo.setOnClickListener(v -> onClickSwitchScreen(2));

        mIvBack.setOnClickListener(v -> onBackPressed());
        mIvBackTwo.setOnClickListener(v -> onBackPressed());

        mIcPlay.setOnClickListener(v ->
                ToastUtil.showToast(ChatroomActivity.this, "直播尚未开始"));

        mOnlyClickLayout.setOnClickListener(v -> onlyClickShow(mIvFull));
        mOnlyClickLayoutTwo.setOnClickListener(v -> onlyClickShow(mIvFull));

        // The first automatic hide of the overlay buttons, 5 seconds after the views are built. A
        // later tap on the player that hides them removes this post.
        mHandler.postDelayed(() -> {
            mIvFull.setVisibility(View.GONE);
            iv_shot.setVisibility(View.GONE);
            mIvBack.setVisibility(View.GONE);
            mIvFullTwo.setVisibility(View.GONE);
            mIvBackTwo.setVisibility(View.GONE);
            ivSwitchSmall.setVisibility(View.GONE);
            ivSwitchTwo.setVisibility(View.GONE);
        }, mDelayMillis);

        // Delayed so that the card has gone through a layout pass. initGestureListener places the
        // card using cardView.getWidth(), which is 0 before the first layout.
        mHandler.postDelayed(() -> initGestureListener(cardView), 1000);

    }

    /**
     * Always tears down the current playback and clears mStartLink first. Any type other than -1,
     * 1 or 2 therefore leaves nothing playing.
     */
    @SuppressLint("NewApi")
    private void switchLink(int type) {
        endSet();
        mStartLink = false;
        // Type 2 joins the RTC channel exactly as startLink does but leaves mStartLink false.
        // onFirstFrameReceived then does not start voice chat, so the user only watches.
        switch (type) {
            case -1:
                pullType = 1;
                startPlay();
                break;
            case 1:
                pullType = 2;
                startPlay();
                break;
            case 2:
                pullType = 3;
                mIvCover.setVisibility(View.GONE);
                mIcPlay.setVisibility(View.GONE);
                String dsId = "2".equals(mRoomInfo.direct_seeding.bind) ? mRoomInfo.direct_seeding.bind_ds_id : mRoomInfo.direct_seeding.ds_id;
                tRtcTzSdkEngine.joinChannel(this, dsId, mUserBean);
                startTwoPlayer();
                break;
        }
    }

    /**
     * With no first pull player, which is the case in RTC mode, before playback starts and after
     * endSet, the method skips the dialog and saves a drawing of rlContent. Otherwise the user
     * chooses between a stream snapshot and a view capture.
     */
    @SuppressLint("NewApi")
    private void startShot() {
        if (mLivePlayer == null) {
            savePicture(getScreenshotView(), "shot_" + System.currentTimeMillis() + ".png");
            return;
        }
        // Choice 1 saves its result asynchronously, through the player observer in pull modes or
        // through onSnapshotComplete from the engine in mode 3. Choice 2 draws the view and saves
        // it at once.
        new SelectShotDialog(this, type -> {
            switch (type) {
                case 1:
                    if (pullType == 3) {
                        tRtcTzSdkEngine.snapshotVideo();
                    } else {
                        mLivePlayer.snapshot();
                    }
                    break;
                case 2:
                    savePicture(getScreenshotView(), "shot_" + System.currentTimeMillis() + ".png");
                    break;
            }
        }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //点击触摸屏幕时 该layout显隐
    private void onlyClickShow(ImageView mIvFull) {
        // isGone is true when the full-screen button is currently visible, so a tap hides the
        // controls; otherwise it shows them. The screenshot button is shown only when isEnableShot
        // is true, which qryUserConfigs sets.
        boolean isGone = mIvFull.getVisibility() == View.VISIBLE; //全屏按钮是否显示
        mIvFull.setVisibility(isGone ? View.INVISIBLE : View.VISIBLE);
        iv_shot.setVisibility(isGone ? View.GONE : isEnableShot ? View.VISIBLE : View.GONE);
        mIvBack.setVisibility(isGone ? View.INVISIBLE : View.VISIBLE);
        mIvFullTwo.setVisibility(isGone ? View.INVISIBLE : View.VISIBLE);
        //返回按钮是否显示
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The small-window button is offered only in portrait, once playback has started (the
            // play icon is hidden) and while the second player's layout is visible.
            if (mIcPlay.getVisibility() != View.VISIBLE && mPlayerLayoutTwo.getVisibility() == View.VISIBLE) {
                ivSwitchSmall.setVisibility(!isGone ? View.VISIBLE : View.INVISIBLE);
            }
            if (!isGone) {
                mIvBackTwo.setVisibility(isShowSmall ? View.VISIBLE : View.INVISIBLE);
            } else {
                mIvBackTwo.setVisibility(View.INVISIBLE);
            }
        } else {
            ivSwitchSmall.setVisibility(View.GONE);
            mIvBackTwo.setVisibility(isGone ? View.INVISIBLE : View.VISIBLE);
        }
        ivSwitchTwo.setVisibility(isGone ? View.INVISIBLE : View.VISIBLE);
        // Each tap that shows the controls posts one more hide after mDelayMillis. Several quick
        // taps therefore queue several hides, and the earliest one wins.
        if (!isGone) {
            mHandler.postDelayed(() -> {
                mIvFull.setVisibility(View.GONE);
                iv_shot.setVisibility(View.GONE);
                mIvBack.setVisibility(View.GONE);
                mIvFullTwo.setVisibility(View.GONE);
                mIvBackTwo.setVisibility(View.GONE);
                ivSwitchSmall.setVisibility(View.GONE);
                ivSwitchTwo.setVisibility(View.GONE);
            }, mDelayMillis);
        } else {
            // Clears every pending post on mHandler. If the initial auto-hide has not run yet, it
            // is dropped too; a gesture setup that has not run yet is posted again.
            mHandler.removeCallbacksAndMessages(null);
            if (detector == null) {
                mHandler.postDelayed(() -> initGestureListener(cardView), 1000);
            }
        }

    }

    /**
     * Clearing mPlayURL makes the next startPlay return before it plays anything, until a new URL
     * arrives. The small card is closed first so that both render views are back in their large
     * slots before endSet runs.
     */
    public void endPlay() {
        mPlayURL = "";
        if (isShowSmall) {
            closeSwitchSmallView();
        }
        endSet();

    }

    /**
     * Views and players are touched only after initView has run, which is checked through
     * mIvCover. Before that, only the sign-in dialog check runs. Each player is stopped only if
     * isPlaying() reports 1, but it is set to null either way, so the next start always builds a
     * new one.
     */
    private void endSet() {
        if (mIvCover != null) {
            mIvCover.setVisibility(View.VISIBLE);
            mIcPlay.setVisibility(View.VISIBLE);
            mIvCoverTwo.setVisibility(View.VISIBLE);
            tRtcTzSdkEngine.leaveChannel();
            if (mLivePlayer != null) {
                if (mLivePlayer.isPlaying() == 1) {
                    mLivePlayer.stopPlay();
                }
                mLivePlayer = null;
            }
            if (mLivePlayerTwo != null) {
                if (mLivePlayerTwo.isPlaying() == 1) {
                    mLivePlayerTwo.stopPlay();
                }
                mLivePlayerTwo = null;
            }
        }
        // An open sign-in dialog is closed whenever playback is torn down. That covers a mode
        // switch, a link change, endPlay and onDestroy.
        if (signInDialog != null && signInDialog.isShowing()) {
            signInDialog.dismiss();
        }
    }

    /**
     * False means avRootViewForRtc is in the first slot (large slot one or the small card) and
     * avRootViewForRtcTwo is in large slot two. True means the two are swapped. Only
     * startSwitchView flips it, and the small-card methods read it to find the view that belongs
     * to slot one.
     */
    boolean isSwitch = false;

    /**
     * Both render views are removed from their parents first, because adding a view that still has
     * a parent throws IllegalStateException. They are then added back swapped. In small-card mode
     * the card takes the place of large slot one. For example, with isSwitch false and the card
     * shown, the card gets avRootViewForRtcTwo, slot two gets avRootViewForRtc, and isSwitch
     * becomes true.
     */
    private void startSwitchView() {
        if (isShowSmall) {
            if (avRootViewForRtc.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtc.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtc);
                }
            }
            if (avRootViewForRtcTwo.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtcTwo.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtcTwo);
                }
            }
            // The order follows the flag's old value. When it is true, the views are put back in
            // their home slots; when it is false, they are placed crossed.
            if (isSwitch) {
                rlSmallContent.addView(avRootViewForRtc);
                rlBigContentTwo.addView(avRootViewForRtcTwo);
            } else {
                rlSmallContent.addView(avRootViewForRtcTwo);
                rlBigContentTwo.addView(avRootViewForRtc);
            }
        } else {
            if (avRootViewForRtc.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtc.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtc);
                }
            }
            if (avRootViewForRtcTwo.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtcTwo.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtcTwo);
                }
            }
            if (isSwitch) {
                rlBigContent.addView(avRootViewForRtc);
                rlBigContentTwo.addView(avRootViewForRtcTwo);
            } else {
                rlBigContent.addView(avRootViewForRtcTwo);
                rlBigContentTwo.addView(avRootViewForRtc);
            }
        }
        isSwitch = !isSwitch;
    }

    /**
     * True while the first slot's render view sits in the floating card and the first player's
     * layout is hidden. closeSwitchSmallView and endPlay reset it, and onlyClickShow,
     * onConfigurationChanged and setOrientationSmall read it.
     */
    boolean isShowSmall = false;

    /**
     * Returns while the play icon is visible, that is, while nothing is playing. Otherwise it
     * shows the card, hides the first player's layout and moves whichever view isSwitch places in
     * slot one into the card.
     */
    private void startSwitchSmallView() {
        if (mIcPlay.getVisibility() == View.VISIBLE) return;
        cardView.setVisibility(View.VISIBLE);
        mPlayerLayout.setVisibility(View.GONE);
        if (isSwitch) {
            if (avRootViewForRtcTwo.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtcTwo.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtcTwo);
                }
            }
            rlSmallContent.addView(avRootViewForRtcTwo);
        } else {
            if (avRootViewForRtc.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtc.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtc);
                }
            }
            rlSmallContent.addView(avRootViewForRtc);
        }
        //判断最大宽度 高度
        if (cardView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            int leftRange;
            int heightRange;
            // The bounds depend on orientation. For example, in portrait on a 1080x2340 screen at
            // density 3, with a 300x200 px card: leftRange = 1080 - 300 = 780 and heightRange =
            // 2340 - 270 - 200 = 1870. A stored leftMargin of 900 is therefore pulled back to 780.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                leftRange = Math.max(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) - SizeUtils.dp2px(80) - cardView.getWidth();
                heightRange = Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) - SizeUtils.dp2px(40) - cardView.getHeight();
            } else {
                leftRange = Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) - cardView.getWidth();
                heightRange = Math.max(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) - SizeUtils.dp2px(90) - cardView.getHeight();
            }
            // Margins are only lowered here, never raised. A card already inside the bounds keeps
            // its position.
            layoutParams.leftMargin = Math.min(leftRange, layoutParams.leftMargin);
            layoutParams.topMargin = Math.min(heightRange, layoutParams.topMargin);
        }
        isShowSmall = true;
        mIvBackTwo.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of startSwitchSmallView. The view in the card goes back to large slot one,
     * chosen by isSwitch in the same way.
     */
    private void closeSwitchSmallView() {
        if (isSwitch) {
            if (avRootViewForRtcTwo.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtcTwo.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtcTwo);
                }
            }
            rlBigContent.addView(avRootViewForRtcTwo);
        } else {
            if (avRootViewForRtc.getParent() != null) {
                ViewGroup viewGroup = ((ViewGroup) (avRootViewForRtc.getParent()));
                if (viewGroup != null) {
                    viewGroup.removeView(avRootViewForRtc);
                }
            }
            rlBigContent.addView(avRootViewForRtc);
        }
        // In landscape the first player's layout is not made visible again here. Its visibility is
        // left as onConfigurationChanged set it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            mPlayerLayout.setVisibility(View.VISIBLE);
        cardView.setVisibility(View.GONE);
        mIvBackTwo.setVisibility(View.INVISIBLE);
        isShowSmall = false;
    }

    /**
     * Returns true when the NIM client is in a logged-out, kicked or wrong-password state.
     * onDestroy calls logout only when this returns false, that is, while a session may still be
     * active.
     */
    public boolean checkLoginState() {
        StatusCode status = NIMClient.getStatus();
        LogUtil.d(TAG, "checkLoginState : " + status.getValue());
        // The four case labels fall through to a single return true. Any other status, including
        // the normal logged-in and connecting states, leads to false.
        switch (status) {
            case UNLOGIN:
                //未登录(注销后此状态)
            case KICKOUT:
                //账号已经在别处登录，当前客户端被踢下线
            case KICK_BY_OTHER_CLIENT:
                //被同一账号在其他端踢下线
            case PWD_ERROR:
                //密码错误
                return true;
        }
        return false;
    }


    /**
     * Doubles as a flag that the card's gestures are set up. initGestureListener returns at once
     * when it is non-null, and onlyClickShow posts the setup again when it is still null after
     * clearing the handler.
     */
    private GestureDetector detector;
    private MarqueeTextView marqueeTip;
    private TextView mTvSelectLink;

    /**
     * A single tap on the card swaps the two render views and performs a click. A drag moves the
     * card. onDown returns true so that the detector receives the rest of each gesture. The card
     * is then placed 20 px from the top and right edges and hidden until startSwitchSmallView
     * shows it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initGestureListener(CardView cardView) {
        if (detector != null) return;
        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            //手指按下屏幕后迅速松开，不移动
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning false from a tap is harmless here because onDown already returned
                // true, so the following events of the gesture still reach the detector.
                startSwitchView();
                cardView.performClick();
                return false;
            }

            //手指按下屏幕不松开，拖动
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (cardView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
                    // e1 is the gesture's first down event. Each move computes the new margin from
                    // the current margin plus the total distance travelled since the finger went
                    // down.
                    int fromX = (int) (layoutParams.leftMargin + (e2.getX() - e1.getX()));
                    int fromY = (int) (layoutParams.topMargin + (e2.getY() - e1.getY()));
                    int weightRange;
                    int heightRange;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape, 42 dp is kept free at the right edge and the full short
                        // side is usable in height. In portrait, 90 dp is kept free at the bottom.
                        weightRange = Math.max(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) - SizeUtils.dp2px(42);
                        heightRange = Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth());
                    } else {
                        weightRange = Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth());
                        heightRange = Math.max(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()) - SizeUtils.dp2px(90);
                    }
                    // A move that would leave the bounds is ignored on that axis, not clamped. For
                    // example, with a 780 px limit, a fromX of 800 keeps the old leftMargin while
                    // the vertical move may still apply.
                    if (fromX >= 0 && fromX <= weightRange - cardView.getWidth()) {
                        layoutParams.leftMargin = fromX;
                    }
                    if (fromY >= 0 && fromY <= heightRange - cardView.getHeight()) {
                        layoutParams.topMargin = fromY;
                    }
                    cardView.setLayoutParams(layoutParams);
                }
                return true;
            }

            //刚刚手指接触到触摸屏的那一刹那      就是触的那一下
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        cardView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        // The starting left margin uses the current screen width, so the card starts at the top
        // right of whatever orientation is active when setup runs.
        if (cardView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.getScreenWidth() - cardView.getWidth() - 20;
            layoutParams.topMargin = 20;
            cardView.setLayoutParams(layoutParams);
        }
        cardView.setVisibility(View.GONE);
    }

    /**
     * Called after every configuration change and does nothing unless the card is shown. It
     * rescales the card's margins by the ratio of the screen's long side to its short side, so the
     * card keeps roughly the same relative position.
     */
    private void setOrientationSmall() {
        if (!isShowSmall) return;
        if (cardView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            int widthScreen = Math.max(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth());
            int heightScreen = Math.min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth());
            int fromX;
            int fromY;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Integer arithmetic, with the multiplication first. On a 2340x1080 screen, a
                // portrait leftMargin of 300 becomes 300*2340/1080 = 650 and a topMargin of 200
                // becomes 200*1080/2340 = 92. Each is capped so the card stays on screen.
                fromX = Math.min(layoutParams.leftMargin * widthScreen / heightScreen, widthScreen - cardView.getWidth());
                fromY = Math.min(layoutParams.topMargin * heightScreen / widthScreen, heightScreen - cardView.getHeight());
            } else {
                fromX = Math.min(layoutParams.leftMargin * heightScreen / widthScreen, heightScreen - cardView.getWidth());
                // In portrait the top margin is divided by twice the short side. For example,
                // 92*2340/2160 gives 99, not the 200 it had before the rotation, so a round trip
                // does not restore the original height.
                fromY = Math.min(layoutParams.topMargin * widthScreen / (heightScreen * 2), heightScreen - cardView.getHeight());
            }
            layoutParams.leftMargin = fromX;
            layoutParams.topMargin = fromY;
            cardView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Two start paths. isError users take the room info from the "roomInfo" extra and skip the
     * access check. Everyone else goes through dsAuth, first resolving a missing room id from the
     * channel code.
     */
    private void initData() {
        // A missing extra ends the flow after a toast, with the views built but nothing loading.
        if (mUserBean.isError) {
            mRoomInfo = (RoomInfo) getIntent().getSerializableExtra("roomInfo");
            if (mRoomInfo == null) {
                ToastUtils.showShort("获取房间信息失败");
                return;
            }
            setGetRoomInfo(false);
            connectAttendance();
        } else {
            // When the room id is empty, it is looked up by channel code. A non-200 reply closes
            // the screen. A network error or a reply that cannot be parsed is only logged, which
            // leaves the screen open but idle.
            if (TextUtils.isEmpty(mUserBean.roomId)) {
                //没有roomId时先通过渠道码获取
                Map<String, String> map = new HashMap<>();
                map.put("channel_code", mUserBean.channel_id);
                GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
                getBuilder.url(UrlParams.LiveApi2Url + "customer/channel/getDsIdByChannelId")
                        .params(map)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                LogUtil.d("##### StringCallback =" + e.getMessage());
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                try {
                                    LogUtil.d("##### StringCallback =" + response);
                                    JSONObject jsonObject = new JSONObject(response);
                                    if ("200".equals(jsonObject.optString("code"))) {
                                        JSONObject object = jsonObject.getJSONObject("data");
                                        String dsId = object.optString("ds_id");
                                        mUserBean.roomId = dsId;
                                        dsAuth();
                                    } else {
                                        ToastUtil.showToast(ChatroomActivity.this, jsonObject.optString("message"));
                                        finish();
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("### StringCallback =" + e.getMessage());
                                }
                            }
                        });
            } else {
                dsAuth();
            }
        }
    }

    /**
     * 获取直播所属课程id
     */
    private void courseDirect() {
        // The first step of the banner and watermark settings, skipped for isError users. A 200
        // reply carries the course id as a plain "data" string. Every failure path falls back to
        // the room-level list with neither feature marked as set.
        if (mUserBean.isError) return;
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.token);
        map.put("ds_id", mUserBean.roomId);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
        getBuilder.url(UrlParams.BaseUrl + "stu/courseDirect")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        courseDsFunctionList(false, false);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject object = new JSONObject(response);
                            if ("200".equals(object.optString("code"))) {
                                String course_id = object.optString("data");
                                courseFunctionList(course_id);
                            } else {
                                courseDsFunctionList(false, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            courseDsFunctionList(false, false);
                        }

                    }
                });
    }

    /**
     * 课程功能设置列表
     */
    private void courseFunctionList(String course_id) {
        // Course-level settings take priority over room-level ones. The two flags record which
        // features were configured here, and courseDsFunctionList fills in only the ones still
        // missing. For example, if only the watermark is enabled here, courseDsFunctionList(false,
        // true) may still set the marquee but not the watermark.
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.token);
        map.put("course_id", course_id);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
        getBuilder.url(UrlParams.BaseUrl + "stu/courseFunctionList")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        courseDsFunctionList(false, false);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject object = new JSONObject(response);
                            if ("200".equals(object.optString("code"))) {
                                JSONArray jsonArray = object.getJSONArray("data");
                                Type listType = new TypeToken<List<FunctionListConfigs>>() {
                                }.getType();
                                // The check is on the array's JSON text, which for an empty array
                                // is "[]". An empty list therefore still reaches
                                // courseDsFunctionList(false, false).
                                if (!TextUtils.isEmpty(jsonArray.toString())) {
                                    List<FunctionListConfigs> configsList = GsonUtils.fromJson(jsonArray.toString(), listType);
                                    boolean runHorse = false;
                                    boolean copyright_statement = false;
                                    for (FunctionListConfigs configs : configsList) {
                                        // A module counts only when its enabled value is exactly
                                        // "yes". If the same module appears more than once, each
                                        // enabled entry is applied in order, so the last one wins.
                                        if (COPYRIGHT_STATEMENT.equals(configs.module) && "yes".equals(configs.enabled)) {
                                            setMarqueeTip(configs.params);
                                            copyright_statement = true;
                                        } else if (RUNNING_HORSE.equals(configs.module) && "yes".equals(configs.enabled)) {
                                            setRunHorse(configs.params);
                                            runHorse = true;
                                        }
                                    }
                                    // The room-level request is skipped only when both features
                                    // were already applied from the course settings.
                                    if (copyright_statement && runHorse) return;
                                    courseDsFunctionList(copyright_statement, runHorse);
                                }
                            } else {
                                courseDsFunctionList(false, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            courseDsFunctionList(false, false);
                        }
                    }
                });
    }

    /**
     * 课程直播列表
     */
    private void courseDsFunctionList(boolean copyright_statement, boolean runHorse) {
        // The last step of the settings chain. Failures are only logged, and any features not
        // applied by then stay hidden.
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.token);
        map.put("ds_id", mUserBean.roomId);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
        getBuilder.url(UrlParams.BaseUrl + "stu/courseDsFunctionList")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject object = new JSONObject(response);
                            if ("200".equals(object.optString("code"))) {
                                JSONArray jsonArray = object.getJSONArray("data");
                                Type listType = new TypeToken<List<FunctionListConfigs>>() {
                                }.getType();
                                if (!TextUtils.isEmpty(jsonArray.toString())) {
                                    List<FunctionListConfigs> configsList = GsonUtils.fromJson(jsonArray.toString(), listType);
                                    for (FunctionListConfigs configs : configsList) {
                                        if (COPYRIGHT_STATEMENT.equals(configs.module) && "yes".equals(configs.enabled)) {
                                            if (!copyright_statement)
                                                setMarqueeTip(configs.params);
                                        } else if (RUNNING_HORSE.equals(configs.module) && "yes".equals(configs.enabled)) {
                                            if (!runHorse)
                                                setRunHorse(configs.params);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void setMarqueeTip(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String inputValue = jsonObject.optString("inputValue");
            int copyrightTrans = jsonObject.optInt("copyrightTrans");
            marqueeTip.setVisibility(View.VISIBLE);
            marqueeTip.setScroll(true);
            marqueeTip.setText(inputValue);
            marqueeTip.setTextColor(Color.WHITE);
            marqueeTip.setTextSpeed(1.0f);
            int spSize = DisplayUtil.dip2px(this, 15);
            marqueeTip.setTextSize(spSize);
            // A percentage becomes an alpha value, for example 60 gives 0.6. A missing key reads
            // as 0 through optInt, which makes the banner fully transparent.
            marqueeTip.setAlpha(copyrightTrans / 100.0f);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 动态水印参数
     * fontSize	            字体大小	string
     * fontColor	        字体颜色	string
     * fontTrans	        字体透明度	string
     * remark	            显示备注 true：显示，false：不显示	string
     */
    private void setRunHorse(String params) {
        // Both a JSONException, rethrown unchecked, and an IllegalArgumentException from
        // Color.parseColor for a bad or empty colour escape this method. In both callers that
        // lands in their catch-all, which in courseFunctionList falls back to the room-level
        // request.
        try {
            JSONObject jsonObject = new JSONObject(params);
            int fontSize = jsonObject.optInt("fontSize");
            String fontColor = jsonObject.optString("fontColor");
            int fontTrans = jsonObject.optInt("fontTrans");
            String remark = jsonObject.optString("remark");
            mDynamicWatermarkView.setVisibility(View.VISIBLE);
            String nick_name = UserBean.getInstance().nick_name;
            // The note is appended only when remark is "true", the note is not empty and it
            // differs from the nickname. For example, nick "N" and note "M" give "N(M)".
            if ("true".equals(remark) && !TextUtils.isEmpty(UserBean.getInstance().stu_note) && !UserBean.getInstance().nick_name.equals(UserBean.getInstance().stu_note)) {
                nick_name = nick_name + "(" + UserBean.getInstance().stu_note + ")";
            }
            // fontSize is treated as dp and converted to pixels. The user's fansId is passed along
            // with the display name.
            DynamicWaterConfig dynamicWaterConfig = new DynamicWaterConfig(nick_name, UserBean.getInstance().fansId, SizeUtils.dp2px(fontSize), Color.parseColor(fontColor));
            mDynamicWatermarkView.setData(dynamicWaterConfig);
            mDynamicWatermarkView.show();
            // fontTrans is a percentage, for example 40 gives alpha 0.4. A missing key gives 0,
            // which makes the watermark fully transparent.
            mDynamicWatermarkView.setAlpha(fontTrans / 100.0f);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    private String DS_BIND_IN_ONE_ROOM = "ds_bind_in_one_room";
    private String DS_BIND_IN_ONE_ROOM_ALONE_MESSAGE = "ds_bind_in_one_room_alone_message";
    private String DS_BIND_IN_ANTI_SCREEN_CAPTURE = "anti_screen_capture";
    private String COPYRIGHT_STATEMENT = "copyright_statement";//跑马灯
    private String RUNNING_HORSE = "running_horse";//动态水印
    /**
     * Set to true only by qryUserConfigs, when the anti-capture setting is "true". onlyClickShow
     * shows the screenshot button only when this is set.
     */
    private boolean isEnableShot = false; //是否可以截图 false 不能  true可以

    /**
     * Copies org-level settings into mRoomInfo, then continues the start chain. With isCenterStart
     * it goes to startPlay, otherwise to setRoomInfo. A non-200 reply still continues, with no
     * settings applied. A network error or a thrown exception continues through startOnFalse
     * instead.
     */
    private void qryUserConfigs(boolean isCenterStart) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", mUserBean.org_id);
        map.put("token", mUserBean.token);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
        getBuilder.url(UrlParams.LiveApi2Url + "customer/index/qryUserConfigs").
                params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        startOnFalse(isCenterStart);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject object = new JSONObject(response);
                            if ("200".equals(object.optString("code"))) {
                                JSONArray jsonArray = object.getJSONArray("data");
                                Type listType = new TypeToken<List<OrgConfigs>>() {
                                }.getType();
                                if (!TextUtils.isEmpty(jsonArray.toString())) {
                                    List<OrgConfigs> configsList = GsonUtils.fromJson(jsonArray.toString(), listType);
                                    // Keys are matched independently, so one entry can set at most
                                    // one field. Keys that are missing leave the corresponding
                                    // mRoomInfo fields with whatever value the room info already
                                    // had.
                                    for (OrgConfigs configs : configsList) {
                                        if (DS_BIND_IN_ONE_ROOM.equals(configs.key)) {
                                            mRoomInfo.ds_bind_in_one_room = configs.value;
                                        }
                                        if (DS_BIND_IN_ONE_ROOM_ALONE_MESSAGE.equals(configs.key)) {
                                            mRoomInfo.ds_bind_in_one_room_alone_message = configs.value;
                                        }
                                        if (DS_BIND_IN_ANTI_SCREEN_CAPTURE.equals(configs.key)) {
                                            mRoomInfo.ds_bind_in_anti_screen_capture = configs.value;
                                            //防截屏：禁用系统截屏，开放应用内截图
                                            if ("true".equals(mRoomInfo.ds_bind_in_anti_screen_capture)) {
                                                isEnableShot = true;
                                                iv_shot.setVisibility(View.VISIBLE);
                                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached for any reply that parsed, whether or not the code was 200.
                            // The start chain continues either way.
                            if (isCenterStart) {
                                startPlay();
                            } else {
                                setRoomInfo();
                            }
                        } catch (Exception e) {
                            startOnFalse(isCenterStart);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The failure branch of qryUserConfigs. It forces both room-binding settings to "false" and
     * then continues exactly as a success would.
     */
    private void startOnFalse(boolean isCenterStart) {
        try {
            mRoomInfo.ds_bind_in_one_room = "false";
            mRoomInfo.ds_bind_in_one_room_alone_message = "false";
            if (isCenterStart) {
                startPlay();
            } else {
                setRoomInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the RTC app id and user signature for the room id chosen by the same bind rule as the
     * channel join, and stores them on mUserBean. A network or parse failure retries once through
     * getRTCSignAgain. A non-200 reply closes the screen.
     */
    private void getRTCSign(boolean isCenterStart) {
        Map<String, String> map = new HashMap<>();
        // Unlike the channel join, the unbound case uses mUserBean.roomId rather than the room
        // info's own ds_id.
        map.put("ds_id", "2".equals(mRoomInfo.direct_seeding.bind) ? mRoomInfo.direct_seeding.bind_ds_id : mUserBean.roomId);
        map.put("fans_id", mUserBean.user_id);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
        getBuilder.url(UrlParams.LiveApi2Url + "api/user/getRtcSign").
                params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        getRTCSignAgain(isCenterStart);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // Only the word "received" is logged here, so the signature in the
                            // reply body does not end up in the log.
                            LogUtil.d("##### StringCallback received");
                            JSONObject object = new JSONObject(response);
                            if ("200".equals(object.optString("code"))) {
                                JSONObject data = object.getJSONObject("data");
                                String appId = data.optString("app_id");
                                String userSign = data.optString("userSig");
                                mUserBean.userSig = userSign;
                                mUserBean.appId = appId;
                                qryUserConfigs(isCenterStart);
                            } else {
                                ToastUtil.showToast(ChatroomActivity.this, object.optString("message"));
                                finish();
                            }
                        } catch (Exception e) {
                            getRTCSignAgain(isCenterStart);
                        }
                    }
                });
    }

    /**
     * Asks whether a sign-in is currently open for this room. A dialog is shown only when the
     * reply's status is "1". Non-200 replies and network errors are ignored.
     */
    private void signIncomplete() {
        Map<String, String> map = new HashMap<>();
        map.put("ds_id", mUserBean.roomId);
        map.put("token", mUserBean.token);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.LiveApi2Url + "api/sign/signIncomplete") // 设置请求地址
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            if ("200".equals(code)) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String signId = data.optString("id");//课堂签到数据ID
                                String status = data.optString("status");//返回签到数据状态值  1=有效   2=无效
                                String title = data.optString("title");//课堂签到一级标题
                                String sign_reminder = data.optString("sign_reminder");//课堂签到二级标题
                                // effective is parsed with Integer.parseInt. A missing or
                                // non-numeric value throws NumberFormatException, which the catch
                                // below only logs, so no dialog appears.
                                int effective = Integer.parseInt(data.optString("effective"));//有效时间,单位（秒
                                if ("1".equals(status)) {
                                    showSignDialog(signId, title, sign_reminder, effective);
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * A negative effective time is ignored, while 0 still opens the dialog. The dialog is kept in
     * signInDialog so that endSet and signSign can dismiss it later.
     */
    public void showSignDialog(String id, String title, String sign_reminder, int effective) {
        if (effective < 0) {
            return;
        }
        signInDialog = new SignInDialog(this, effective, title, sign_reminder);
        signInDialog.setCanceledOnTouchOutside(false);
        signInDialog.setOnSignClickListener(v -> signSign(mUserBean.channel_id, id));
        signInDialog.show();
    }

    /**
     * Sends the sign-in with the room, token and channel code. Only a 200 reply closes the sign-in
     * dialog and shows the success dialog. Other replies and network errors leave the dialog open.
     */
    private void signSign(String channel_id, String id) {
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.token);
        map.put("ds_id", mUserBean.roomId);
        map.put("sign_id", id);
        map.put("channel_code", channel_id);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.LiveApi2Url + "api/sign/fansSign") // 设置请求地址
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            if ("200".equals(code)) {
                                if (signInDialog != null) {
                                    signInDialog.dismiss();
                                }
                                new SignSuccessDialog(ChatroomActivity.this).show();
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }


    /**
     * The second and last attempt at the RTC signature. Every failure here closes the screen, so
     * the signature is tried at most twice.
     */
    private void getRTCSignAgain(boolean isCenterStart) {
        GetBuilder getBuilder;
        Map<String, String> map = new HashMap<>();
        // isError users retry against the ScfUrl login endpoint. Everyone else repeats the same
        // endpoint that getRTCSign used.
        String url = mUserBean.isError ? UrlParams.ScfUrl + "login/getRtcSign" : UrlParams.LiveApi2Url + "api/user/getRtcSign";
        getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
        map.put("ds_id", "2".equals(mRoomInfo.direct_seeding.bind) ? mRoomInfo.direct_seeding.bind_ds_id : mUserBean.roomId);
        map.put("fans_id", mUserBean.user_id);
        getBuilder.url(url).params(map).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        ToastUtil.showToast(ChatroomActivity.this, e != null ? e.getMessage() : "getRtcSign onError");
                        finish();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback received");
                            JSONObject object = new JSONObject(response);
                            if ("200".equals(object.optString("code"))) {
                                JSONObject data = object.getJSONObject("data");
                                String appId = data.optString("app_id");
                                String userSign = data.optString("userSig");
                                mUserBean.userSig = userSign;
                                mUserBean.appId = appId;
                                // For isError users a successful retry skips qryUserConfigs and
                                // goes straight to playback or room setup, so the org settings are
                                // not applied on this path.
                                if (mUserBean.isError) {
                                    if (isCenterStart) {
                                        startPlay();
                                    } else {
                                        setRoomInfo();
                                    }
                                } else {
                                    qryUserConfigs(isCenterStart);
                                }
                            } else {
                                ToastUtil.showToast(ChatroomActivity.this, object.optString("message"));
                                finish();
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(ChatroomActivity.this, e.getMessage());
                            finish();
                        }
                    }
                });
    }


    /**
     * Uploads the channel code for this room and user. A non-200 reply only shows its message, and
     * no other step waits for this call.
     */
    private void updateChannelCode(String channel_id, String ds_id) {
        Map<String, String> map = new HashMap<>();
        map.put("ds_id", ds_id);
        map.put("fans_id", mUserBean.user_id);
        map.put("uid", mUserBean.org_id);
        map.put("channel_code", channel_id);
        map.put("token", mUserBean.token);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.LiveApi2Url + "customer/channel/channelInfoUpload") // 设置请求地址
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            if (!"200".equals(code)) {
                                ToastUtil.showToast(ChatroomActivity.this, jsonObject.optString("message"));
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });

    }

    /**
     * Checks that the user may enter the room. When the reply's result is "true", it stores
     * liveToken and user_id, which getRoomInfo and connectAttendance need. Any other result,
     * non-200 code, parse failure or network error closes the screen.
     */
    private void dsAuth() {
        Map<String, String> map = new HashMap<>();
        map.put("fans_id", mUserBean.fansId);
        map.put("ds_id", mUserBean.roomId);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils();
        getBuilder.url(UrlParams.BaseUrl + "stu/course/dsAuth") // 设置请求地址
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                        ToastUtil.showToast(ChatroomActivity.this, e.getMessage());
                        finish();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback received");
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            if ("200".equals(code)) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // Only the exact string "true" grants access. A missing result
                                // reads as an empty string, which is refused.
                                String result = data.optString("result");
                                if ("true".equals(result)) {
                                    // These two values must be stored before getRoomInfo, which
                                    // refuses to send without liveToken, and before
                                    // connectAttendance, which prefers user_id. The four calls
                                    // after this all start without waiting for one another.
                                    mUserBean.liveToken = data.optString("liveToken");
                                    mUserBean.user_id = data.optString("user_id");
                                    getRoomInfo(false);
                                    signIncomplete();
                                    connectAttendance();
                                    if (!TextUtils.isEmpty(mUserBean.channel_id)) {
                                        //更新直播状态
                                        updateChannelCode(mUserBean.channel_id, mUserBean.roomId);
                                    }
                                } else {
                                    ToastUtil.showToast(ChatroomActivity.this, "您没有班课权限!");
                                    finish();
                                }
                            } else {
                                ToastUtil.showToast(ChatroomActivity.this, jsonObject.optString("message"));
                                finish();
                            }
                        } catch (Exception e) {
                            // A reply that does not parse is taken as a wrong room id and closes
                            // the activity. A network failure (onError) shows its message and
                            // closes the activity too.
                            LogUtil.e("### StringCallback =" + e.getMessage());
                            ToastUtil.showToast(ChatroomActivity.this, "请输入正确的房间id");
                            finish();
                        }
                    }
                });
    }

    /**
     * Skipped for isError users. It sends the mToken captured from getRoomInfo. Any in_black value
     * other than "no" closes the screen. A missing field reads as an empty string and also closes
     * it.
     */
    private void getIsBlack() {
        if (mUserBean.isError) return;
        Map<String, String> map = new HashMap<>();
        map.put("token", mToken);
        map.put("ds_id", mUserBean.roomId);
        map.put("fans_id", mUserBean.user_id);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.LiveApi2Url + "api/ds/getIsBlack") // 设置请求地址
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            if ("200".equals(code)) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                // optJSONObject returns null when "data" is missing. The
                                // NullPointerException from the next call is then only logged, and
                                // the screen stays open.
                                String bind = data.optString("in_black");
                                if (!"no".equals(bind)) {
                                    ToastUtil.showToast(ChatroomActivity.this, "请联系老师解除黑名单!");
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Called once from setRoomInfo after fragmentList is filled. The adapter receives the list
     * itself, so it sees exactly the pages built there.
     */
    public void initViewPager() {
        mChatRoomFragmentAdapter = new ChatRoomFragmentAdapter(getSupportFragmentManager(), this, fragmentList);
        mViewPager.setAdapter(mChatRoomFragmentAdapter);
        //注意:这里需要使用Viewpager.setOffscreenPageLimit()方法来设置页面限制,使得Viewpager不会自动销毁或者重建Fragment
        mViewPager.setOffscreenPageLimit(fragmentList.size());
        mViewPager.setCurrentItem(0); // 首次加载第一个tab
        mViewPager.setScroll(true); // 开启ViewPage滑动
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        initMagicIndicator(mViewPager);
    }

    /**
     * Builds the tab strip from nameStr and binds it to the pager, so tapping a tab and swiping
     * pages keep each other in step.
     */
    private void initMagicIndicator(ViewPager vp) {

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setScrollPivotX(0.65f);
        CommonNavigatorAdapter adapter = new CommonNavigatorAdapter() {
            //    指示器的数量
            @Override
            public int getCount() {
                return nameStr.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setText(nameStr.get(index));

                int dp18 = DisplayUtil.dip2px(context, 18);
                // The first tab gets 10% more left padding. For example, at density 3, 18 dp is 54
                // px, so the first tab's left padding is (int)(54*1.1) = 59 px.
                colorTransitionPagerTitleView.setPadding(index == 0 ? (int) (dp18 * 1.1) : dp18, 0, dp18, 0);
                colorTransitionPagerTitleView.setNormalColor(Color.parseColor("#303943"));
                colorTransitionPagerTitleView.setSelectedColor(Color.parseColor("#3073F4"));
                colorTransitionPagerTitleView.setOnClickListener(view -> vp.setCurrentItem(index));
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed 76 dp width set below, whatever the
                // width of the title.
                linePagerIndicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                linePagerIndicator.setLineHeight(DisplayUtil.dip2px(context, 2));
                linePagerIndicator.setLineWidth(DisplayUtil.dip2px(context, 76));
                linePagerIndicator.setRoundRadius(DisplayUtil.dip2px(context, 1));
                linePagerIndicator.setStartInterpolator(new AccelerateInterpolator());
                linePagerIndicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                linePagerIndicator.setColors(Color.parseColor("#3073F4"));
                return linePagerIndicator;
            }
        };
        commonNavigator.setAdapter(adapter);
        mMagicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(mMagicIndicator, vp);
    }

    @Override
    public void onJoinChannelResult(long result) {

    }

    @Override
    public void onLeaveChannelResult(int result) {

    }

    /**
     * Starts voice chat when the first remote frame arrives, but only if the user asked to link in
     * through startLink. A channel joined through switchLink only shows video.
     */
    @Override
    public void onFirstFrameReceived(String streamID, String userId, String reason, int width) {
        if (mStartLink) {
            tRtcTzSdkEngine.voiceChat();
        }
    }

    /**
     * Tells the chat fragment that the link is up once the first packet has been sent.
     * mMessageFragment exists only when the room menu had a cid 1 entry.
     */
    @Override
    public void onFirstPacketSent(String streamID, String sessionID, String reason, int mediaType) {
        mMessageFragment.setLinkSuccess();
    }

    @Override
    public void onError(int errorCode) {

    }

    /**
     * Draws rlContent into a new ARGB_8888 bitmap of the same size. Bitmap.createBitmap throws
     * IllegalArgumentException when the width or height is 0, that is, before rlContent has been
     * laid out.
     */
    private Bitmap getScreenshotView() {
        rlContent.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rlContent.getWidth(), rlContent.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rlContent.draw(canvas);
        rlContent.setDrawingCacheEnabled(false);
        return bitmap;
    }

    @Override
    public void onSnapshotComplete(Bitmap bmp) {
        savePicture(bmp, "shot_" + System.currentTimeMillis() + ".png");
    }

    /**
     * Saves the bitmap under the app's files directory in "shot_img", then copies it into the
     * system gallery. A null bitmap or a failure at either step returns before the success toast.
     */
    public void savePicture(Bitmap bm, String fileName) {
        Log.i("xing", "savePicture: ------------------------");
        if (bm == null) {
            Log.i("xing", "savePicture: ------------------图片为空------");
            return;
        }
        File f = new File(getFilesDir().getAbsolutePath(), "shot_img");
        if (!f.exists()) {
            f.mkdirs();
        }
        File outFile = new File(f, fileName);
        // 保存图片到本地
        BufferedOutputStream bos;
        try {
            if (!outFile.exists()) {
                outFile.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            // The bitmap is written as JPEG at quality 90, whatever extension the file name
            // carries.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // 插入系统相册
        try {
            // insertImage adds the file to the media store, with the file name as its title. A
            // FileNotFoundException here skips the toast even though the private copy has already
            // been written.
            MediaStore.Images.Media.insertImage(getContentResolver(), outFile.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();

    }

    /**
     * Toggles the orientation based on the current one. The player index is recorded only when
     * going to landscape, so the trip back uses the same index. The layout itself is changed in
     * onConfigurationChanged.
     */
    public void onClickSwitchScreen(int flagOrientation) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.flagOrientation = flagOrientation;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns before initView has run. Landscape makes the chosen player full height, hides the
     * tabs and sets the fullscreen flag. Portrait puts the players back to 202 dp, restores the
     * tabs and clears the flag. Either way, setOrientationSmall then repositions the floating
     * card.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Guards against a rotation before permissions were answered, when the view fields are
        // still null.
        if (mPlayerLayout == null) return;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            ivSwitchSmall.setVisibility(View.GONE);
            //横屏布局设置弹幕view的样式
            if (!isOpenMessage) {
                llDanmu.setVisibility(View.GONE);
                iv_open_close.setBackgroundResource(R.mipmap.icon_danmu_open);
            } else {
                llDanmu.setVisibility(View.VISIBLE);
                iv_open_close.setBackgroundResource(R.mipmap.icon_danmu_close);
            }
            iv_open_close.setVisibility(View.VISIBLE);

            //是否全屏
            if (mMessageFragment != null && mMessageFragment.isAdded()) {
                mMessageFragment.onScreenChanged(true);
            }

            setPortraitUi(false);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // For the second player, the first player's layout is hidden so that the second layout
            // can take the whole screen height.
            if (flagOrientation == 2) {
                mPlayerLayout.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = mPlayerLayoutTwo.getLayoutParams();
                layoutParams.height = ScreenUtil.getScreenHeight(this);
                mPlayerLayoutTwo.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = mPlayerLayout.getLayoutParams();
                layoutParams.height = ScreenUtil.getScreenHeight(this);
                mPlayerLayout.setLayoutParams(layoutParams);
            }
            //动态水印view的样式
            ViewGroup.LayoutParams layoutParams = mDynamicWatermarkLayout.getLayoutParams();
            layoutParams.height = ScreenUtil.getScreenHeight(this);
            mDynamicWatermarkLayout.setLayoutParams(layoutParams);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            llDanmu.setVisibility(View.GONE);
            iv_open_close.setVisibility(View.GONE);
            if (mIcPlay.getVisibility() != View.VISIBLE && mPlayerLayoutTwo.getVisibility() == View.VISIBLE) {
                ivSwitchSmall.setVisibility(View.VISIBLE);
            }//是否全屏
            if (mMessageFragment != null && mMessageFragment.isAdded()) {
                mMessageFragment.onScreenChanged(false);
            }
            setPortraitUi(true);

            // The first player's layout is shown again only when the small card is not in use.
            // While the card is up, that layout stays hidden.
            if (flagOrientation == 2) {
                if (!isShowSmall)
                    mPlayerLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = mPlayerLayoutTwo.getLayoutParams();
                layoutParams.height = DisplayUtil.dip2px(this, 202);
                mPlayerLayoutTwo.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = mPlayerLayout.getLayoutParams();
                layoutParams.height = DisplayUtil.dip2px(this, 202);
                mPlayerLayout.setLayoutParams(layoutParams);
            }

            //动态水印view的样式
            ViewGroup.LayoutParams layoutParams = mDynamicWatermarkLayout.getLayoutParams();
            layoutParams.height = DisplayUtil.dip2px(this, 200);
            mDynamicWatermarkLayout.setLayoutParams(layoutParams);

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Runs for both orientations and does nothing unless the small card is shown.
        setOrientationSmall();
    }

    /**
     * In landscape, back rotates to portrait using the same player index instead of leaving the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (mIsCurPortrait) {
            super.onBackPressed();
        } else {
            onClickSwitchScreen(flagOrientation);
        }
    }

    /**
     * Records the orientation before the null check, so mIsCurPortrait is correct even before the
     * pager exists.
     */
    public void setPortraitUi(boolean isPortrait) {
        mIsCurPortrait = isPortrait;
        if (mViewPager == null) return;
        if (isPortrait) {
            // 开启ViewPage滑动
            mViewPager.setScroll(true);
            mLlTab.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
        } else {
            // 关闭ViewPage滑动
            mViewPager.setScroll(false);
            mLlTab.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the room description. Without a user, liveToken or room id it does nothing, and only
     * the startPlayWithUrl path shows a toast about it. A network error is only logged. Any 200
     * reply continues to setGetRoomInfo.
     */
    private void getRoomInfo(boolean isCenterStart) {
        if (mUserBean == null || TextUtils.isEmpty(mUserBean.liveToken) || TextUtils.isEmpty(mUserBean.roomId)) {
            LogUtil.e(TAG, "getRoomInfo: 参数为空，不发起请求");
            if (isCenterStart)
                ToastUtil.showToast(this, "参数错误，无法获取房间信息, 请重新进入");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.liveToken);
        map.put("ds_id", mUserBean.roomId);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.LiveApi2Url + "api/init/index/index") // 设置请求地址
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback received");
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code");
                            mToken = jsonObject.optString("token");
                            if ("200".equals(code)) {
                                String data = jsonObject.optString("data");
                                // An empty pull_url string is rewritten as an empty object before
                                // parsing, because Gson cannot map a JSON string onto a field of
                                // object type. For example, "pull_url":"" becomes "pull_url":{}.
                                if (data.contains("\"pull_url\":\"\"")) {
                                    data = data.replace("\"pull_url\":\"\"", "\"pull_url\":{}");
                                }
                                Gson gson = new Gson();
                                mRoomInfo = gson.fromJson(data, RoomInfo.class);
                                setGetRoomInfo(isCenterStart);
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Decides whether a second stream is shown, then requests the RTC signature. For play_style
     * "5" the second URL comes from wb_flv_url. A result that decodes to an empty string leaves
     * the second layout as it was.
     */
    private void setGetRoomInfo(boolean isCenterStart) {
        if ("5".equals(mRoomInfo.direct_seeding.play_style)) {
            //解析第二路拉流地址 mRoomInfo.pull_url.wb_flv_url
            mPlayURLTwo = startThirdScreen(mRoomInfo.pull_url.wb_flv_url);
            if (!TextUtils.isEmpty(mPlayURLTwo)) {
                mPlayerLayoutTwo.setVisibility(View.VISIBLE);
                if (!isCenterStart)
                    ivSwitchSmall.setVisibility(View.VISIBLE);
            }

        } else {
            mPlayerLayoutTwo.setVisibility(View.GONE);
        }
        getRTCSign(isCenterStart);
    }

    /**
     * Ends the first-entry chain. It returns if the activity is closing. It loads the covers and
     * either starts playback or shows the play icon when flv_url is empty. It then loads the
     * banner and watermark settings, builds one tab per recognised menu entry and checks for a
     * question already in progress.
     */
    private void setRoomInfo() {
        if (isFinishing() || isDestroyed()) return;
        mTvSelectLink.setVisibility(View.VISIBLE);
        getIsBlack();
        Glide.with(getApplicationContext()).load(mRoomInfo.direct_seeding.pic_url).into(mIvCover);
        Glide.with(getApplicationContext()).load(mRoomInfo.direct_seeding.pic_url).into(mIvCoverTwo);
        // play_style "3" switches to webrtc pulling before startPlay runs. Any other style keeps
        // the current pullType.
        if ("3".equals(mRoomInfo.direct_seeding.play_style)) {
            pullType = 2;
        }
        // With no stream yet, the cover and play icon stay up. Tapping the icon only shows a "not
        // started" toast until startPlayWithUrl supplies a URL.
        if (TextUtils.isEmpty(mRoomInfo.pull_url.flv_url)) {
            mIvCover.setVisibility(View.VISIBLE);
            mIcPlay.setVisibility(View.VISIBLE);
        } else {
            mPlayURL = mRoomInfo.pull_url.flv_url;
            startPlay();
        }

        courseDirect();
        // Only cid 1, 5 and 3 produce tabs, in the order they appear in ds_menu. Other entries are
        // skipped.
        for (RoomInfo.DsMenuBean dsMenuBean : mRoomInfo.ds_menu) {
            if (dsMenuBean.cid == 1) {
                //互动聊天
                mMessageFragment = ChatRoomMessageFragment.newInstance(mRoomInfo, mToken, mUserBean);
                mMessageFragment.setRecyclerviewLayout(this, rv_message_land, tv_click_send, tvMsgTip);
                fragmentList.add(mMessageFragment);
                nameStr.add("互动聊天");
            } else if (dsMenuBean.cid == 5) {
                //嵌入网页
                String url = dsMenuBean.content;
                Bundle bundle = new Bundle();
                bundle.putString("WebUrl", url);
                ChatRoomWebFragment webFragment = new ChatRoomWebFragment();
                webFragment.setArguments(bundle);
                fragmentList.add(webFragment);
                nameStr.add("嵌入网页");
            } else if (dsMenuBean.cid == 3) {
                //图文互动
                Bundle bundle = new Bundle();
                bundle.putString("WebContent", dsMenuBean.content);
                ChatRoomFixedFragment fixedFragment = new ChatRoomFixedFragment();
                fixedFragment.setArguments(bundle);
                fragmentList.add(fixedFragment);
                nameStr.add("图文互动");
            }
        }
        initViewPager();

        // Runs once per activity. The fetch checks its own flag, so a second setRoomInfo would not
        // fetch again.
        fetchLastLiveQuestion();
    }

    /**
     * 解码拉流地址：偶数位字符减一后再Base64解码
     *
     * @param base64Encode 编码后的拉流地址
     * @return 解码后的拉流地址
     */
    public static String startThirdScreen(String base64Encode) {
        // Positions are counted from 0, so the first, third, fifth and so on characters are
        // shifted down by one before the Base64 step. For example, the input "bc" becomes "ac".
        // The bytes are turned into a String with the platform's default charset.
        if (TextUtils.isEmpty(base64Encode)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base64Encode.length(); i++) {
            char tempChar = base64Encode.charAt(i);
            if (i % 2 == 0) {
                sb.append((char) (tempChar - 1));
            } else {
                sb.append(tempChar);
            }
        }
        // An empty input returns "" before this point. setGetRoomInfo treats that as "no second
        // stream".
        byte[] decode = Base64Utils.decode(String.valueOf(sb));
        return new String(decode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bumping both question counters first makes any question reply still in flight drop itself
     * instead of opening a dialog on a destroyed screen. Playback, the attendance socket, the chat
     * room and, when still logged in, the NIM session are then shut down.
     */
    @Override
    protected void onDestroy() {
        mLiveAnswerSeq++;
        mLiveAnswerEpoch++;
        dismissLiveAnswer();
        super.onDestroy();
        if (mDynamicWatermarkView != null) {
            mDynamicWatermarkView.release();// 释放动态水印控件
        }
        // Stops both players, leaves the RTC channel and closes the small card through the same
        // path used during normal playback.
        endPlay();
        Log.d("heart-socket", "disconnect: live onDestroy");
        AttendanceSocketManager.getInstance().disconnect();

        //退出云信的聊天室
        try {
            if (mRoomInfo != null) {
                NIMClient.getService(ChatRoomService.class).exitChatRoom(mRoomInfo.direct_seeding.chatroom_id);
            }
            // Logs out only when checkLoginState returns false, that is, when the client is not
            // already in a logged-out, kicked or wrong-password state.
            if (!checkLoginState()) {
                NIMClient.getService(AuthService.class).logout();
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the views and starts loading directly, without going through enterRoom.
     */
    @Override
    protected void onPermissionGranted() {
        initView();
        initData();
    }

    /**
     * Opens the attendance socket with a numeric user id. It prefers user_id from dsAuth and falls
     * back to fansId. An empty or non-numeric id is logged and the socket is not opened.
     */
    private void connectAttendance() {
        if (mUserBean == null) {
            return;
        }

        String fansId = TextUtils.isEmpty(mUserBean.user_id)
                ? mUserBean.fansId
                : mUserBean.user_id;

        if (TextUtils.isEmpty(fansId)) {
            Log.w("heart-socket", "connectAttendance: userId is empty, skip");
            return;
        }

        try {
            // For example, "1024" connects with 1024L. "u1024" throws NumberFormatException, which
            // is caught and logged.
            long userId = Long.parseLong(fansId);
            Log.d("heart-socket", "connectAttendance: live userId=" + userId);
            AttendanceSocketManager.getInstance().connect(userId);
        } catch (NumberFormatException e) {
            Log.e("heart-socket", "connectAttendance: invalid userId=" + fansId);
        }
    }

    /**
     * Public hooks that show the online-count row and set its text. They are called from outside
     * this class.
     */
    public void showPersonView() {
        ll_person.setVisibility(View.VISIBLE);
    }

    public RoomInfo getmRoomInfo() {
        return mRoomInfo;
    }

    public void setPersonNum(String num) {
        tvPersonNum.setText(num);
    }

    /**
     * May be called from any thread, so the work is posted to the UI thread. An empty question id
     * is ignored. A landscape screen is rotated back to portrait before the question is requested.
     */
    public void onLiveQuestionPublish(String lqid, String qpid) {
        if (TextUtils.isEmpty(lqid)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Rotates using the same player index that went full screen.
                // onConfigurationChanged then restores the portrait layout.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    onClickSwitchScreen(flagOrientation);
                }
                requestLiveQuestion(lqid, qpid);
            }
        });
    }

    /**
     * Both counters are bumped on the calling thread right away. A question reply that arrives
     * before the posted dismiss runs is therefore already dropped.
     */
    public void onLiveQuestionEnd() {
        mLiveAnswerEpoch++;
        mLiveAnswerSeq++;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLiveAnswer();
            }
        });
    }

    /**
     * Asks once per activity for the latest question, so a user who joins mid-question still gets
     * it. The reply is dropped if a question ended or was pushed in the meantime, or if the screen
     * is closing.
     */
    private void fetchLastLiveQuestion() {
        if (mLastQuesFetched || mUserBean == null || TextUtils.isEmpty(mUserBean.roomId)) {
            return;
        }
        mLastQuesFetched = true;
        // Captured before sending. onLiveQuestionEnd or onDestroy bumping the field makes this
        // reply stale.
        final int epoch = mLiveAnswerEpoch;
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.token == null ? "" : mUserBean.token);
        map.put("dsid", mUserBean.roomId);
        map.put("org_id", mUserBean.org_id == null ? "" : mUserBean.org_id);
        map.put("fans_id", mUserBean.fansId == null ? "" : mUserBean.fansId);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.BaseUrl + "ds/user/lastques")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("live answer lastques error");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // mLiveQuestionActive being true means requestLiveQuestion has already
                        // run, so this reply must not open a second, older question.
                        if (epoch != mLiveAnswerEpoch || mLiveQuestionActive || isFinishing()) {
                            return;
                        }
                        try {
                            JSONObject root = new JSONObject(response);
                            // org.json's optInt also turns the string "200" into 200, so a string
                            // or a numeric code both pass this check.
                            if (root.optInt("code") != 200) {
                                return;
                            }
                            JSONObject data = root.optJSONObject("data");
                            String lqid = liveAnswerText(data, "lqid");
                            String qpid = liveAnswerText(data, "id");
                            if (TextUtils.isEmpty(lqid)) {
                                return;
                            }
                            requestLiveQuestion(lqid, qpid);
                        } catch (JSONException e) {
                            LogUtil.d("live answer lastques parse error");
                        }
                    }
                });
    }

    /**
     * Marks a question as active and takes a new sequence number before sending. Only the reply to
     * the newest request can open the dialog.
     */
    private void requestLiveQuestion(final String lqid, final String qpid) {
        if (mUserBean == null || TextUtils.isEmpty(lqid)) {
            return;
        }
        mLiveQuestionActive = true;
        // Pre-increment, so the first request gets 1. onLiveQuestionEnd and onDestroy increment
        // the same field, which makes every earlier reply stale.
        final int seq = ++mLiveAnswerSeq;
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.token == null ? "" : mUserBean.token);
        map.put("lqid", lqid);
        map.put("qpid", qpid == null ? "" : qpid);
        map.put("org_id", mUserBean.org_id == null ? "" : mUserBean.org_id);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.BaseUrl + "ds/user/question")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("live answer question error");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (seq != mLiveAnswerSeq || isFinishing()) {
                            return;
                        }
                        try {
                            JSONObject root = new JSONObject(response);
                            if (root.optInt("code") != 200) {
                                return;
                            }
                            final JSONObject data = root.optJSONObject("data");
                            if (data == null) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because the question can end
                                    // between the network callback and this posted task.
                                    if (seq != mLiveAnswerSeq || isFinishing()) {
                                        return;
                                    }
                                    openLiveAnswer(lqid, qpid, data);
                                }
                            });
                        } catch (JSONException e) {
                            LogUtil.d("live answer question parse error");
                        }
                    }
                });
    }

    /**
     * Closes any open question dialog before creating the new one, so at most one is shown. If
     * show() throws, the reference is cleared so that later dismiss calls skip it.
     */
    private void openLiveAnswer(String lqid, String qpid, JSONObject data) {
        dismissLiveAnswer();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mLiveAnswerDialog = new LiveAnswerDialog(this);
        mLiveAnswerDialog.setCallback(new LiveAnswerDialog.Callback() {
            @Override
            public void onCommit(String answer, String status) {
                postLiveAnswer(lqid, qpid, answer, status);
            }
        });
        mLiveAnswerDialog.bind(data);
        // A failure to show is caught and logged instead of crashing the screen.
        try {
            mLiveAnswerDialog.show();
        } catch (Exception e) {
            LogUtil.d("live answer show error");
            mLiveAnswerDialog = null;
        }
    }

    /**
     * Sends the answer with every null value turned into "". Only a commit whose status is "3"
     * shows a success toast when the reply is 200. Other statuses and all failures stay silent.
     */
    private void postLiveAnswer(String lqid, String qpid, String answer, final String status) {
        if (mUserBean == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", mUserBean.token == null ? "" : mUserBean.token);
        map.put("org_id", mUserBean.org_id == null ? "" : mUserBean.org_id);
        map.put("dsid", mUserBean.roomId == null ? "" : mUserBean.roomId);
        map.put("qpid", qpid == null ? "" : qpid);
        map.put("lqid", lqid == null ? "" : lqid);
        map.put("fans_id", mUserBean.fansId == null ? "" : mUserBean.fansId);
        map.put("answer", answer == null ? "" : answer);
        map.put("status", status == null ? "" : status);
        map.put("channel_code", mUserBean.channel_id == null ? "" : mUserBean.channel_id);
        PostFormBuilder getBuilder = (PostFormBuilder) UrlParams.postNormalHttpUtils();
        getBuilder.url(UrlParams.BaseUrl + "ds/user/answer")
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("live answer submit error");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // status is the value from the dialog's callback, captured when the
                        // request was sent, not read from the reply.
                        if (!"3".equals(status) || isFinishing()) {
                            return;
                        }
                        try {
                            JSONObject root = new JSONObject(response);
                            if (root.optInt("code") != 200) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    ToastUtil.showToast(ChatroomActivity.this, "提交成功");
                                }
                            });
                        } catch (JSONException e) {
                            LogUtil.d("live answer submit parse error");
                        }
                    }
                });
    }

    /**
     * Safe to call repeatedly: the null check and the reset to null mean a second call does
     * nothing.
     */
    private void dismissLiveAnswer() {
        if (mLiveAnswerDialog != null) {
            mLiveAnswerDialog.dismiss();
            mLiveAnswerDialog = null;
        }
    }

    /**
     * Reads a field as text, returning "" for a null object, a missing key or JSON null.
     * Non-string values become their text, for example the number 42 gives "42".
     */
    private static String liveAnswerText(JSONObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) {
            return "";
        }
        Object value = obj.opt(key);
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value);
        // Also maps a literal "null" string to "", so a value that arrives as the text "null"
        // counts as empty in the TextUtils.isEmpty check.
        return "null".equals(text) ? "" : text;
    }
}
