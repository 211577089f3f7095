/*
 * Renders the history of group sends as list rows, each showing the send time, the recipient count
 * and names, a button that reopens sending with the same recipients, and one kind of content
 * chosen by the record's type: a play button, text, up to three images, or a voice clip. convert
 * picks the section, performImage and setImageView size and load the images, and
 * layoutVariableViews plus getSound handle voice playback. Images and voice clips that have no
 * local path are downloaded first, and the resulting path is written back onto the message bean so
 * later binds load it directly. In-flight image downloads are tracked by UUID in a set shared by
 * all rows.
 */
package com.selrivia.coral.group;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galdalor.common.utils.UserViewInfo;
import com.previewlibrary.GPreviewBuilder;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.GroupSendBean;
import com.selrivia.phone.tuicore.TUIConfig;
import com.selrivia.phone.tuicore.TUIThemeManager;
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine;
import com.selrivia.phone.tuicore.util.DateTimeUtil;
import com.selrivia.phone.tuicore.util.ImageUtil;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.TUIChatService;
import com.selrivia.phone.tuikit.tuichat.bean.message.ImageMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.SoundMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TextMessageBean;
import com.selrivia.phone.tuikit.tuichat.component.AudioPlayer;
import com.selrivia.phone.tuikit.tuichat.util.TUIChatLog;
import com.selrivia.phone.tuikit.tuichat.util.TUIChatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendListAdapter extends BaseQuickAdapter<GroupSendBean.SendHis, BaseViewHolder> {
    /**
     * UUIDs of images being downloaded; a rebind of the same image while its download runs returns
     * early instead of starting a second one, and each callback removes its UUID when it finishes.
     */
    private final List<String> downloadEles = new ArrayList<>();
    Activity activity;
    /**
     * Corner radius passed to every GlideEngine image load in this adapter.
     */
    private static final int DEFAULT_RADIUS = 10;
    /**
     * Length given to the longer side of an image view by getImageParams; layout params are in
     * pixels.
     */
    private static final int DEFAULT_MAX_SIZE = 540;
    /**
     * Path of the most recent downloaded image that Glide loaded successfully, shared by all rows;
     * a load failure sets it back to null.
     */
    private String mImagePath = null;

    public SendListAdapter(Activity activity, List<GroupSendBean.SendHis> data) {
        super(R.layout.item_send_list, data);
        this.activity = activity;
    }

    /**
     * Binds one history row; every view that only some types use is reset or set on each bind,
     * because rows are reused for records of other types.
     */
    @Override
    protected void convert(@NonNull BaseViewHolder helper, GroupSendBean.SendHis item) {
        TextView timeTv = (TextView) helper.findView(R.id.tv_send_time);
        TextView countTv = (TextView) helper.findView(R.id.tv_semd_count);
        TextView namesTv = (TextView) helper.findView(R.id.tv_send_names);
        TextView textTv = (TextView) helper.findView(R.id.tv_send_text);
        TextView sendAgainTv = (TextView) helper.findView(R.id.tv_send_again);
        ImageView playBtn = (ImageView) helper.findView(R.id.video_play_btn);
        // Hidden here so that only type 0 shows it.
        playBtn.setVisibility(View.GONE);
        // The listener captures this row's record, so tapping opens the "/group/sending" route
        // with this record's member list as the "Members" extra.
        sendAgainTv.setOnClickListener(view -> {
            ARouter.getInstance().build("/group/sending")
                    .withSerializable("Members", item.mMembers).navigation();
        });
        namesTv.setText(MoreSendActivity.getNames(item.mMembers));
        // Count label is the member list size followed by the recipients suffix, e.g. 3 members
        // gives "3位收件人".
        countTv.setText(item.mMembers.size() + "位收件人");
        int type = item.type;
        // Text is cleared and hidden on every bind; only type 1 with a text bean makes it visible
        // again.
        textTv.setText("");
        textTv.setVisibility(View.GONE);
        switch (type) {
            // Type 0 shows only the time and the play button, with both content areas hidden.
            case 0:
                //first send video
                if (item.sendTime != 0) {
                    // The stored time is in seconds; multiplying by 1000L gives milliseconds in
                    // long arithmetic for Date.
                    timeTv.setText(DateTimeUtil.getTimeFormatText(new Date(item.sendTime * 1000L)));
                } else {
                    timeTv.setText("");
                }
                playBtn.setVisibility(View.VISIBLE);
                helper.findView(R.id.audio_content_ll).setVisibility(View.GONE);//隐藏audio
                helper.findView(R.id.rl_img_content).setVisibility(View.GONE);//隐藏图片
                return;
            case 1:// first send text
                TextMessageBean textMessageBean = item.textMessage;
                // A null text bean leaves the time and text untouched, but the images are still
                // checked below.
                if (textMessageBean != null) {
                    timeTv.setText(DateTimeUtil.getTimeFormatText(new Date(textMessageBean.getMessageTime() * 1000L)));
                    textTv.setText(textMessageBean.getText());
                    textTv.setVisibility(View.VISIBLE);
                    helper.findView(R.id.audio_content_ll).setVisibility(View.GONE);//隐藏audio
                    helper.findView(R.id.rl_img_content).setVisibility(View.GONE);//隐藏图片
                }
                List<ImageMessageBean> imageMessageBean1 = item.imageMessages;
                // Text with no images stops here; otherwise control falls through into case 4, so
                // the first image's time replaces the text time and the image area is shown
                // beneath the text.
                if (imageMessageBean1 == null || imageMessageBean1.isEmpty()) {
                    return;
                }
                // text with images continues with the image handling below
            case 4:// image images

                List<ImageMessageBean> imageMessageBeans = item.imageMessages;
                if (imageMessageBeans != null) {
                    // The time comes from the first image, so this branch needs a non-empty list.
                    timeTv.setText(DateTimeUtil.getTimeFormatText(new Date(imageMessageBeans.get(0).getMessageTime() * 1000L)));
                    performImage(imageMessageBeans, helper);
                    helper.findView(R.id.audio_content_ll).setVisibility(View.GONE);//隐藏audio
                    helper.findView(R.id.rl_img_content).setVisibility(View.VISIBLE);//显示图片
                }
                break;
            case 2: // image image
                ImageMessageBean imageMessageBean = item.imageMessage;
                if (imageMessageBean != null) {
                    timeTv.setText(DateTimeUtil.getTimeFormatText(new Date(imageMessageBean.getMessageTime() * 1000L)));
                    // A single image is wrapped in a one-element list so performImage lays it out
                    // as a one-image row.
                    List<ImageMessageBean> imageMessageBeans1 = new ArrayList<>(1);
                    imageMessageBeans1.add(imageMessageBean);
                    performImage(imageMessageBeans1, helper);
                    helper.findView(R.id.audio_content_ll).setVisibility(View.GONE);//隐藏audio
                    helper.findView(R.id.rl_img_content).setVisibility(View.VISIBLE);//显示图片
                }
                break;
            case 3: // audio
                SoundMessageBean soundMessageBean = item.soundMessage;
                if (soundMessageBean != null) {
                    timeTv.setText(DateTimeUtil.getTimeFormatText(new Date(soundMessageBean.getMessageTime() * 1000L)));
                    layoutVariableViews(soundMessageBean, helper);
                    helper.findView(R.id.rl_img_content).setVisibility(View.GONE);//隐藏图片
                    helper.findView(R.id.audio_content_ll).setVisibility(View.VISIBLE);//显示audio
                }
                break;
        }

    }

    /**
     * Fits an image into a DEFAULT_MAX_SIZE box while keeping its aspect ratio, mutating and
     * returning the same params object. Integer division truncates: 1080x720 becomes 540x360, and
     * 300x600 becomes 270x540.
     */
    private ViewGroup.LayoutParams getImageParams(ViewGroup.LayoutParams params, ImageMessageBean msg) {
        // An unknown width or height (0) falls back to a 540x540 square and avoids dividing by
        // zero.
        if (msg.getImgWidth() == 0 || msg.getImgHeight() == 0) {
            params.width = DEFAULT_MAX_SIZE;
            params.height = DEFAULT_MAX_SIZE;
            return params;
        }

        // A square image takes the else branch and comes out 540x540.
        if (msg.getImgWidth() > msg.getImgHeight()) {
            params.width = DEFAULT_MAX_SIZE;
            params.height = msg.getImgHeight() * DEFAULT_MAX_SIZE / msg.getImgWidth();
        } else {
            params.width = msg.getImgWidth() * DEFAULT_MAX_SIZE / msg.getImgHeight();
            params.height = DEFAULT_MAX_SIZE;
        }
        return params;
    }

    /**
     * Fills three fixed image slots from the list; images after the third are ignored. Callers
     * pass at least one element: case 4 reads get(0) first, case 1 returns on an empty list, and
     * case 2 builds a one-element list.
     */
    private void performImage(List<ImageMessageBean> msgs, BaseViewHolder contentLayout) {
        ImageView images = (ImageView) contentLayout.findView(R.id.content_image_iv);
        ImageView images1 = (ImageView) contentLayout.findView(R.id.content_image_iv1);
        ImageView images2 = (ImageView) contentLayout.findView(R.id.content_image_iv2);
        TextView duration = (TextView) contentLayout.findView(R.id.video_duration_tv);
        // The duration label is hidden for image rows.
        duration.setVisibility(View.GONE);
        // All slots are made visible first and then hidden according to the count, because a
        // reused row may have hidden them on an earlier bind.
        images.setVisibility(View.VISIBLE);
        images1.setVisibility(View.VISIBLE);
        images2.setVisibility(View.VISIBLE);
        int size = Math.min(msgs.size(), 3);
        switch (size) {
            case 3:
                setImageView(msgs.get(0), images);
                setImageView(msgs.get(1), images1);
                setImageView(msgs.get(2), images2);
                break;
            case 2:
                setImageView(msgs.get(0), images);
                setImageView(msgs.get(1), images1);
                images2.setVisibility(View.GONE);
                break;
            case 1:
                setImageView(msgs.get(0), images);
                images1.setVisibility(View.GONE);
                images2.setVisibility(View.GONE);

                break;
        }
        // Listeners are set on all three slots, even hidden ones; the first needs no size check
        // because the list is never empty here.
        images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageMessageBean element = msgs.get(0);
                clickImage(element);
            }

        });
        images1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against index errors when this slot is bound to a list with fewer images.
                if (msgs.size() < 2) {
                    return;
                }
                ImageMessageBean element = msgs.get(1);
                clickImage(element);
            }
        });
        images2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgs.size() < 3) {
                    return;
                }
                ImageMessageBean element = msgs.get(2);
                clickImage(element);
            }
        });
    }

    /**
     * Opens a full-screen preview of one image using its data path, which is the downloaded file
     * and not the thumbnail path.
     */
    private void clickImage(ImageMessageBean element) {
        String path = element.getDataPath();
        // Nothing happens until the image has a data path, that is, until its download has
        // finished.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // A one-item preview list opened at index 0 with dot indicators; drag and single fling are
        // turned off.
        final List mData = new ArrayList<>(1);
        mData.add(new UserViewInfo(element.getDataPath()));
        GPreviewBuilder.from(activity)
                .setData(mData)
                .setCurrentIndex(0)
                .setSingleFling(false)
                .setDrag(false)
                .setType(GPreviewBuilder.IndicatorType.Dot)
                .setSingleShowType(false)
                .start();//启动
    }

    /**
     * Sizes the view, tags it with its message, then loads a local path if one exists; otherwise
     * it downloads the first image entry of type 1 and loads it once done.
     */
    private void setImageView(ImageMessageBean msg, ImageView contentImage) {
        ViewGroup.LayoutParams params = contentImage.getLayoutParams();
        params = getImageParams(params, msg);
        contentImage.setLayoutParams(params);
        // Records which message this view is bound to, so a late download does not load into a
        // view now used by another row.
        contentImage.setTag(R.id.content_image_iv, msg);
        List<ImageMessageBean.ImageBean> imgs = msg.getImageBeanList();
        String path = msg.getDataPath();
        // A non-empty path from TUIChatUtils.getOriginImagePath takes precedence over the data
        // path.
        String thumbPath = TUIChatUtils.getOriginImagePath(msg);
        if (!TextUtils.isEmpty(thumbPath)) {
            path = thumbPath;
        }
        // No local file yet: the view is cleared so a reused row does not keep another message's
        // picture while the download runs.
        if (TextUtils.isEmpty(path)) {
            GlideEngine.clear(contentImage);
            // Only the first entry of type 1 is used; the break after starting its download ends
            // the loop.
            for (int i = 0; i < imgs.size(); i++) {
                ImageMessageBean.ImageBean img = imgs.get(i);
                if (img.getType() == 1) {
                    // Check and insert happen under one lock so two binds cannot both start the
                    // same download; returning leaves the view cleared, and the running download
                    // loads it later if the tag still matches.
                    synchronized (downloadEles) {
                        if (downloadEles.contains(img.getUUID())) {
                            return;
                        }
                        downloadEles.add(img.getUUID());
                    }
                    // The download target is derived from the image UUID, so every bind of the
                    // same image uses the same file path.
                    String downloadPath = ImageUtil.generateImagePath(img.getUUID(), 1);

                    // The view is kept only when this path equals the last successfully loaded
                    // download path.
                    if (!downloadPath.equals(mImagePath)) {
                        GlideEngine.clear(contentImage);
                    }
                    img.downloadImage(downloadPath, new ImageMessageBean.ImageBean.ImageDownloadCallback() {
                        @Override
                        public void onProgress(long current, long total) {
                            TUIChatLog.i("downloadImage progress current:", current + ", total:" + total);
                        }

                        @Override
                        public void onError(int code, String desc) {
                            // Removing the UUID on error lets a later bind try the download again.
                            downloadEles.remove(img.getUUID());
                            TUIChatLog.e("MessageAdapter img getImage", code + ":" + desc);
                        }

                        @Override
                        public void onSuccess() {
                            // Removed on success too, so the set only holds downloads still in
                            // flight.
                            downloadEles.remove(img.getUUID());
                            // Storing the path on the bean means the next bind of this message
                            // loads it directly and takes the else branch.
                            msg.setDataPath(downloadPath);
                            // If the view was rebound to another message while downloading, the
                            // file is kept but not shown in it.
                            if (contentImage.getTag(R.id.content_image_iv) != msg) {
                                return;
                            }
                            GlideEngine.loadCornerImageWithoutPlaceHolder(contentImage, msg.getDataPath(), new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    mImagePath = null;
                                    // Returning false lets Glide apply its default failure
                                    // handling to the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    mImagePath = downloadPath;
                                    // Returning false lets Glide set the drawable on the view as
                                    // usual.
                                    return false;
                                }
                            }, DEFAULT_RADIUS);
                        }
                    });
                    break;
                }
            }
        } else {
            // Local path available: loaded directly with rounded corners and no listener.
            GlideEngine.loadCornerImageWithoutPlaceHolder(contentImage, path, null, DEFAULT_RADIUS);
        }

    }

    /**
     * Lays out a voice row and wires tap-to-play. Own messages put the speaker icon at the end,
     * rotated 180 degrees; others put it at the start.
     */
    public void layoutVariableViews(SoundMessageBean message, BaseViewHolder contentLayout) {
        TextView dataSizeView = (TextView) contentLayout.findView(R.id.audio_time_tv);
        ImageView audioPlayImage = (ImageView) contentLayout.findView(R.id.audio_play_iv);
        LinearLayout contentAudioLl = (LinearLayout) contentLayout.findView(R.id.audio_content_ll);
        if (message.isSelf()) {
            audioPlayImage.setImageResource(R.drawable.voice_msg_playing_3);
            audioPlayImage.setRotation(180);
            // Removing and re-adding moves the icon to the end of the row; a reused row may have
            // placed it elsewhere.
            contentAudioLl.removeView(audioPlayImage);
            contentAudioLl.addView(audioPlayImage);
        } else {
            audioPlayImage.setImageResource(R.drawable.voice_msg_playing_3);
            contentAudioLl.removeView(audioPlayImage);
            // Index 0 puts the icon first, before the duration text.
            contentAudioLl.addView(audioPlayImage, 0);
        }
        // A zero duration is shown as 1, so a clip of 0 seconds reads 1''.
        int realTime = message.duration == 0 ? 1 : message.duration;
        if (!message.isSelf()) {
            // The duration color comes from the theme attribute for the sender's side, resolved to
            // a color resource.
            int textColor = TUIThemeManager.getAttrResId(dataSizeView.getContext(), R.attr.chat_other_msg_text_color);
            int color = dataSizeView.getResources().getColor(textColor);
            dataSizeView.setTextColor(color);
        } else {
            int textColor = TUIThemeManager.getAttrResId(dataSizeView.getContext(), R.attr.chat_self_msg_text_color);
            int color = dataSizeView.getResources().getColor(textColor);
            dataSizeView.setTextColor(color);
        }
        // Seconds followed by two apostrophes, e.g. 5 gives 5''.
        String content = realTime + "''";
        dataSizeView.setText(content);

        contentAudioLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any clip that is playing is stopped first; if it was this message's clip, the
                // tap only stops it, so a second tap toggles playback off.
                if (AudioPlayer.getInstance().isPlaying()) {
                    AudioPlayer.getInstance().stopPlay();
                    if (TextUtils.equals(AudioPlayer.getInstance().getPath(), message.getDataPath())) {
                        return;
                    }
                }
                // Without a local file, the tap shows a tip and starts the download; playback only
                // happens on a later tap after getSound has set the path.
                if (TextUtils.isEmpty(message.getDataPath())) {
                    ToastUtil.toastShortMessage(TUIChatService.getAppContext().getString(R.string.voice_play_tip));
                    getSound(message);
                    return;
                }
                // Switches to the animated icon; the cast below needs this resource to be an
                // animation drawable.
                audioPlayImage.setImageResource(R.drawable.play_voice_message);
                if (message.isSelf()) {
                    audioPlayImage.setRotation(180);
                }
                AnimationDrawable animationDrawable = (AnimationDrawable) audioPlayImage.getDrawable();
                animationDrawable.start();
                AudioPlayer.getInstance().startPlay(message.getDataPath(), new AudioPlayer.Callback() {
                    @Override
                    public void onCompletion(Boolean success) {
                        // post queues the icon reset on the view's UI thread, where view changes
                        // must be made.
                        audioPlayImage.post(new Runnable() {
                            @Override
                            public void run() {
                                animationDrawable.stop();
                                audioPlayImage.setImageResource(R.drawable.voice_msg_playing_3);
                                if (message.isSelf()) {
                                    audioPlayImage.setRotation(180);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Points the voice message at its local file under the record download directory named by
     * UUID, downloading it first if the file is missing; it only sets the path and does not start
     * playback.
     */
    private void getSound(final SoundMessageBean messageBean) {
        String path = TUIConfig.getRecordDownloadDir() + messageBean.getUUID();
        File file = new File(path);
        if (!file.exists()) {
            messageBean.downloadSound(path, new SoundMessageBean.SoundDownloadCallback() {
                @Override
                public void onProgress(long current, long total) {
                    TUIChatLog.i("downloadSound progress current:", current + ", total:" + total);
                }

                @Override
                public void onError(int code, String desc) {
                    TUIChatLog.e("getSoundToFile failed code = ", code + ", info = " + desc);
                    // The failure is logged and also shown to the user as a long toast with its
                    // code and description.
                    ToastUtil.toastLongMessage("getSoundToFile failed code = " + code + ", info = " + desc);
                }

                @Override
                public void onSuccess() {
                    // Set only after the download succeeds, so a tap during the download still
                    // sees an empty path and triggers another download.
                    messageBean.setDataPath(path);
                }
            });
        } else {
            // An existing file is reused with no download.
            messageBean.setDataPath(path);
        }
    }
}
