/*
 * Plays a course's videos. onCreate sets up the HTTP client, the licence and this user's download
 * records, and builds the helper controllers with this activity as their delegate; it then starts
 * the settings requests and the catalog request without waiting for either. The caller's chosen
 * video, or the first one, goes through playVideo, which either opens a cached copy directly or
 * hands the video to PlayerSessionController; that controller calls back here for the leave
 * report, auth, captions and playback by kernel. A playSession counter ties each asynchronous
 * answer to the video it was asked for, and currentKernel decides whether position, play state and
 * seeks come from the HXC player or from SuperPlayerView. A repeating heartbeat reports progress,
 * and failed beats are kept in preferences and resent before a later video starts.
 */
package com.tencent.liteav.demo.player.demo;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.google.gson.reflect.TypeToken;
import com.hjq.http.EasyConfig;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.hxcplayer.HXCPlayerControl;
import com.tencent.liteav.demo.player.R;
import com.tencent.liteav.demo.player.TFVideoSdkUtil;
import com.tencent.liteav.demo.player.TencentLicenseManager;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.download.DownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadRequest;
import com.tencent.liteav.demo.superplayer.http.api.CourseFunctionApi;
import com.tencent.liteav.demo.superplayer.http.api.CourseInfoApi;
import com.tencent.liteav.demo.superplayer.http.api.GetDownloadApi;
import com.tencent.liteav.demo.superplayer.http.api.GetSubtitleApi;
import com.tencent.liteav.demo.superplayer.http.api.ListDownloadApi;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.tencent.liteav.demo.superplayer.http.api.OrgSetApi;
import com.tencent.liteav.demo.superplayer.http.api.VideoAuthApi;
import com.tencent.liteav.demo.superplayer.http.api.videoCallbackApi;
import com.tencent.liteav.demo.superplayer.http.api.videoHeartApi;
import com.tencent.liteav.demo.superplayer.http.server.PlayerServerConfigManager;
import com.tencent.liteav.demo.superplayer.http.server.ReleaseServer;
import com.tencent.liteav.demo.superplayer.model.SubtitleNodeItem;
import com.tencent.liteav.demo.superplayer.model.entity.DynamicWaterConfig;
import com.tencent.liteav.demo.superplayer.ui.view.TextSubtitleListView;
import com.tencent.liteav.demo.superplayer.ui.view.VideoListView;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.FirstNode;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.SecondNode;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.ThirdNode;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * The course video player. It loads the course catalog and settings, asks the server for each
 * video's auth, picks the kernel (HXC or Tencent) and plays from the last position, reports the
 * watch progress, and hosts the HXC controls, panels, watermark and marquee.
 */
public class SuperPlayerActivity extends AppCompatActivity implements HXCPlayerController.Callback,
        PlayerSessionController.Delegate, PlayerKernelExecutor.Delegate, PlayerKernelViewBinder.Delegate,
        HxcPlaybackSession.Logger, HxcPlaybackSession.Callback, HXCPlayerControl.PlayerCallback {

    private static final String TAG = "SuperPlayerActivity";
    private static final String EXTRA_PLAY_BEAN = "play_bean";
    /**
     * Preferences key for a JSON list of [fileId, progress] pairs whose heartbeat failed;
     * sendHeart appends to it and uploadFailedHeartbeatsSafely drains it.
     */
    private static final String SP_FAILED_HEARTS = "player_failed_heartbeats";
    /**
     * Heartbeat period: the first beat runs this long after onCreate, and each run schedules the
     * next.
     */
    private static final long HEART_INTERVAL_MS = 30_000L;
    private static final long TIP_MS = 3000L;
    static final String TIP_LICENCE = "播放器授权未就绪，暂时无法在线播放";
    static final String TIP_LAST = "已经是最后一个视频了";

    /**
     * Static so it can be read through getCurrentPlayingVideoId without an instance; playVideo
     * sets it before any request, nextVideo finds the current video by it, and onDestroy resets it
     * to "".
     */
    private static String currentPlayingVideoId = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so showTip can cancel a pending hide before posting a new one and each
     * new tip stays visible for the full TIP_MS.
     */
    private final Runnable hideTip = () -> this.tipView.setVisibility(View.GONE);
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // A beat goes out only while a video is chosen and playing; the position is cut to a
            // whole number, e.g. 125.7 is sent as "125", under the current video's file id.
            if (nowPlayContext != null && isPlaying()) sendHeart(nowPlayContext.getFile_id(), String.valueOf((long) currentPosition()));
            // It reschedules itself whether or not it sent, and stops only when onDestroy clears
            // the handler.
            handler.postDelayed(this, HEART_INTERVAL_MS);
        }
    };

    private InterVideoPlayBean param;
    private HXCPlayerController hxcController;
    private PlayerSessionController sessionController;
    private PlayerKernelExecutor kernelExecutor;
    private PlayerKernelViewBinder viewBinder;
    private HxcPlaybackSession playbackSession;
    private HxcWatermarkPresenter watermarkPresenter;
    private SuperPlayerView superPlayerView;
    private FrameLayout hxcContainer;
    private VideoListView episodeList;
    private VideoListView downloadList;
    private TextSubtitleListView subtitlePanel;
    private TextView tipView;
    private HXCPlayerControl hxcPlayer;
    private HXCPlayerControl hxcSmallPlayer;

    private final List<ListSectionsApi.Bean.ChaptersDTO.VideosDTO> videos = new ArrayList<>();
    private List<ListSectionsApi.Bean> sections = new ArrayList<>();
    private ListSectionsApi.Bean.ChaptersDTO.VideosDTO nowPlayContext;
    private VideoAuthApi.Bean nowAuth;
    /**
     * Raised by each playVideo; isPlaySessionActive compares a request's number with it, so
     * answers that belong to an earlier video can be told apart.
     */
    private long playSession;
    /**
     * "hxc" or "tencent" once a kernel is reported, "" before; it routes position, play state,
     * seeks and the duration in the leave report.
     */
    private String currentKernel = "";
    private boolean captionEnabled;
    private boolean downloadEnabled;
    /**
     * Position and duration in seconds from the main HXC player (onPlayerPositionUpdated), also
     * set to the seek point by openHxcUrl; read by heartbeats, leave reports, completion detection
     * and the small player's start position.
     */
    private double hxcPosition;
    private double hxcDuration;
    private boolean hxcPlaying;

    public static void start(Context context, InterVideoPlayBean bean) {
        Intent intent = new Intent(context, SuperPlayerActivity.class).putExtra(EXTRA_PLAY_BEAN, bean);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The id of the video playing now, "" when no player is open. */
    public static String getCurrentPlayingVideoId() {
        return currentPlayingVideoId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as the player is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.superplayer_activity_player);
        param = (InterVideoPlayBean) getIntent().getSerializableExtra(EXTRA_PLAY_BEAN);
        // A missing extra becomes an empty bean, so the later reads of param's fields never hit a
        // null bean.
        if (param == null) param = new InterVideoPlayBean();
        // EasyHttp is set up only when it has no configuration yet, so an existing one is left in
        // place.
        if (EasyConfig.getInstance() == null) {
            PlayerServerConfigManager.init(getApplicationContext());
            EasyConfig.with(new OkHttpClient()).setServer(new ReleaseServer()).into();
        }
        TencentLicenseManager.getInstance(getApplication()).initLicence();
        // Opens this user's download records before the catalog or the offline path reads them;
        // for the same user as last time it does nothing.
        TFVideoSdkUtil.getInstance().initDownload(this, param.fans_id);

        View root = findViewById(R.id.player_root);
        superPlayerView = findViewById(R.id.superplayer_view);
        hxcContainer = findViewById(R.id.hxc_player_container);
        tipView = findViewById(R.id.player_tip);
        episodeList = findViewById(R.id.hxc_vod_list);
        downloadList = findViewById(R.id.hxc_download_list);
        subtitlePanel = findViewById(R.id.hxc_subtitle_panel);
        // hxcController must be built and initialised on the root view first, because
        // sessionController takes its control presenter.
        hxcController = new HXCPlayerController(this, this);
        hxcController.init(root);
        sessionController = new PlayerSessionController(this, hxcController.getControlPresenter(),
                findViewById(R.id.player_loading), findViewById(R.id.player_loading_text), this);
        kernelExecutor = new PlayerKernelExecutor(this);
        viewBinder = new PlayerKernelViewBinder(superPlayerView, hxcContainer, findViewById(R.id.hxc_player_controls), this);
        playbackSession = new HxcPlaybackSession(this, this, this);
        watermarkPresenter = new HxcWatermarkPresenter(findViewById(R.id.player_watermark));

        // The controller's back handling closes the list panel, then the tapped video plays as a
        // later play, so it starts from the catalog's view_time rather than the caller's.
        episodeList.setOnItemClickListener((node, position) -> {
            hxcController.onBackPressed();
            playVideo(node.getVideosDTO(), false);
        });
        downloadList.setOnRequestSelectedDownloadListener(this::requestDownloads);
        hxcController.setSubtitlePanelCallback(new TextSubtitleListView.Callback() {
            @Override
            public void onSeekChange(String time) {
                // The subtitle line's time text is parsed as seconds and routed like any other
                // seek.
                onRequestSeekTo(parseViewTime(time), HXCPlayerController.SeekSource.SUBTITLE);
            }

            @Override
            public void onHideText() {
                hxcController.onBackPressed();
            }

            @Override
            public void onShowText(String content) {
                hxcController.showSubtitleText(content);
            }
        });
        // Captions and downloads start hidden; requestCaption and the GetDownloadApi answer switch
        // them on when the course allows.
        hxcController.setSubtitleFeatureEnabled(false);
        hxcController.setDownloadEntryEnabled(false);
        loadCourseSettings();
        loadSections();
        // The first heartbeat is scheduled here; after that the runnable keeps itself going.
        handler.postDelayed(heartbeat, HEART_INTERVAL_MS);
    }

    // ---------------------------------------------------------------- course data

    private void loadSections() {
        // The loading overlay stays until a play starts, the catalog turns out empty, or the
        // request fails.
        sessionController.showLoading(true, "目录加载中");
        EasyHttp.post(this).api(new ListSectionsApi().setApiInfo(param.token, param.course_id, param.class_id))
                .request(new OnHttpListener<HttpData<List<ListSectionsApi.Bean>>>() {
                    @Override
                    public void onSucceed(HttpData<List<ListSectionsApi.Bean>> result) {
                        // A non-200 code or missing data takes the same path as a network failure.
                        if (!result.ok() || result.data == null) {
                            onFail(new IllegalStateException(result.message));
                            return;
                        }
                        // indexSections must run before buildTree and findVideo, because it
                        // numbers the nodes and fills the flat videos list they rely on.
                        sections = result.data;
                        indexSections();
                        episodeList.setData(buildTree(), "", "");
                        // Each list gets a tree of its own, so the two widgets never share node
                        // objects.
                        downloadList.setData(buildTree(), "", "");
                        // The caller's video id wins; an empty or unknown id falls back to the
                        // first video in catalog order.
                        ListSectionsApi.Bean.ChaptersDTO.VideosDTO first = findVideo(param.video_Id);
                        if (first == null && !videos.isEmpty()) first = videos.get(0);
                        if (first == null) {
                            sessionController.showLoading(false);
                            showTip("暂无可播放的视频");
                            return;
                        }
                        playVideo(first, true);
                    }

                    @Override
                    public void onFail(Exception e) {
                        sessionController.showLoading(false);
                        // The caller's ids go through JSON into a catalog entry, so only the
                        // fields whose names match CachedVideo's (id, chapter_id, file_id) are
                        // filled, and playVideo then takes the offline path.
                        if (param.isDownload) {
                            // Without the catalog, the cached copy still plays under the caller's ids.
                            playVideo(GsonUtils.fromJson(GsonUtils.toJson(new CachedVideo(param)),
                                    ListSectionsApi.Bean.ChaptersDTO.VideosDTO.class), true);
                        } else {
                            // Without a catalog and without a cached copy there is nothing to
                            // play, so only a tip is shown.
                            showTip("目录加载失败，请稍后重试");
                        }
                    }
                });
    }

    /** The server gives the chosen videos' files; each goes to the engine that its encryption asks for. */
    private void requestDownloads(List<ListSectionsApi.Bean.ChaptersDTO.VideosDTO> chosen, String subtitleText, String subtitleAllText) {
        // The list's spinner is hidden on both the success path and the failure path.
        downloadList.showLoading();
        EasyHttp.post(this).api(new ListDownloadApi().setApiInfo(param.token, GsonUtils.toJson(chosen)))
                .request(new OnHttpListener<HttpData<List<ListDownloadApi.Bean>>>() {
                    @Override
                    public void onSucceed(HttpData<List<ListDownloadApi.Bean>> result) {
                        if (!result.ok() || result.data == null) {
                            onFail(new IllegalStateException(result.message));
                            return;
                        }
                        downloadList.hideLoading();
                        List<DownloadInfo> tencent = new ArrayList<>();
                        List<HxcDownloadRequest> hxc = new ArrayList<>();
                        for (ListDownloadApi.Bean bean : result.data) {
                            // Each file goes to one engine only: the Tencent downloader when the
                            // bean asks for it, otherwise an HXC request for this user; a bean
                            // that converts to null is dropped.
                            if (bean.shouldUseTencentDownloader()) {
                                if (bean.convertDownloadInfo() != null) tencent.add(bean.convertDownloadInfo());
                                continue;
                            }
                            HxcDownloadRequest request = bean.convertHxcDownloadRequest(param.fans_id);
                            if (request != null) hxc.add(request);
                        }
                        // Tencent jobs carry the transcript texts with them;
                        // HxcDownloadGateway.startDownload is called even when its list is empty.
                        if (!tencent.isEmpty()) DownloadHelp.startDownload(tencent, subtitleText, subtitleAllText);
                        HxcDownloadGateway.startDownload(hxc);
                        // The selection is cleared only after the jobs are handed over, so the
                        // user can pick a fresh set.
                        downloadList.clearDownloadSelection();
                        showTip("已加入缓存列表，可在“我的-视频缓存”中查看");
                    }

                    @Override
                    public void onFail(Exception e) {
                        downloadList.hideLoading();
                        showTip("获取下载地址失败，请稍后重试");
                    }
                });
    }

    /** Numbers sections, chapters and videos as the episode list shows them, and flattens the videos in play order. */
    private void indexSections() {
        // Rebuilt from scratch on each call so that videos always matches the current sections.
        videos.clear();
        for (int i = 0; i < sections.size(); i++) {
            ListSectionsApi.Bean section = sections.get(i);
            section.setIndexOne(i);
            List<ListSectionsApi.Bean.ChaptersDTO> chapters = section.getChapters() == null ? new ArrayList<>() : section.getChapters();
            for (int j = 0; j < chapters.size(); j++) {
                ListSectionsApi.Bean.ChaptersDTO chapter = chapters.get(j);
                // Each chapter gets its position and the number of chapters in its section.
                chapter.setIndex(j, chapters.size());
                List<ListSectionsApi.Bean.ChaptersDTO.VideosDTO> list = chapter.getVideos() == null ? new ArrayList<>() : chapter.getVideos();
                for (int k = 0; k < list.size(); k++) {
                    // Each video gets its position, the size of its chapter, and whether its
                    // chapter is the section's last; e.g. in a section with 3 chapters, the videos
                    // of chapter index 2 get true.
                    list.get(k).setIndex(k, list.size(), j == chapters.size() - 1);
                    // The flat order is section by section, then chapter by chapter; nextVideo
                    // steps through it.
                    videos.add(list.get(k));
                }
            }
        }
    }

    /**
     * Three levels for the list widgets: a FirstNode per section, a SecondNode per chapter and a
     * ThirdNode per video; a null chapter or video list gives an empty level rather than dropping
     * the parent node.
     */
    private List<BaseNode> buildTree() {
        List<BaseNode> tree = new ArrayList<>();
        for (ListSectionsApi.Bean section : sections) {
            List<BaseNode> chapters = new ArrayList<>();
            if (section.getChapters() != null) {
                for (ListSectionsApi.Bean.ChaptersDTO chapter : section.getChapters()) {
                    List<BaseNode> leaves = new ArrayList<>();
                    if (chapter.getVideos() != null) {
                        for (ListSectionsApi.Bean.ChaptersDTO.VideosDTO video : chapter.getVideos()) leaves.add(new ThirdNode(video));
                    }
                    chapters.add(new SecondNode(chapter, leaves));
                }
            }
            tree.add(new FirstNode(section, chapters));
        }
        return tree;
    }

    /**
     * A linear search in play order; a null or empty id never matches and yields null, and with
     * duplicate ids the first one wins.
     */
    private ListSectionsApi.Bean.ChaptersDTO.VideosDTO findVideo(String videoId) {
        for (ListSectionsApi.Bean.ChaptersDTO.VideosDTO video : videos) {
            if (!TextUtils.isEmpty(videoId) && videoId.equals(video.getId())) return video;
        }
        return null;
    }

    /** The video after the chosen one in catalog order, across chapters and sections; null after the last. */
    private ListSectionsApi.Bean.ChaptersDTO.VideosDTO nextVideo() {
        // The current video is found by its id; if it is missing, indexOf(null) gives -1 and there
        // is no next. E.g. with 5 videos and the current one at index 4, 4 + 1 is not below 5, so
        // the answer is null.
        int index = videos.indexOf(findVideo(currentPlayingVideoId));
        return index >= 0 && index + 1 < videos.size() ? videos.get(index + 1) : null;
    }

    /** Captions, cache entry, watermark and marquee, screenshot protection: the course's and the organisation's settings. */
    private void loadCourseSettings() {
        // The four requests run independently and may answer in any order; a failed one leaves its
        // feature in its default state.
        EasyHttp.post(this).api(new CourseInfoApi().setParams(param.token, param.orgId, param.course_id))
                .request(new OnHttpListener<HttpData<CourseInfoApi.Bean>>() {
                    @Override
                    public void onSucceed(HttpData<CourseInfoApi.Bean> result) {
                        // Captions are on only for an exact "1". The current video's auth may have
                        // arrived before this answer, so its transcript is asked for here as well.
                        captionEnabled = result.ok() && result.data != null && "1".equals(result.data.is_enable_caption);
                        if (captionEnabled && nowAuth != null && nowAuth.getVideo() != null) requestCaption(nowAuth.getVideo().getFile_id());
                    }

                    @Override
                    public void onFail(Exception e) {
                    }
                });
        EasyHttp.post(this).api(new GetDownloadApi().setApiInfo(param.token, param.course_id))
                .request(new OnHttpListener<HttpData<GetDownloadApi.Bean>>() {
                    @Override
                    public void onSucceed(HttpData<GetDownloadApi.Bean> result) {
                        downloadEnabled = result.ok() && result.data != null && "1".equals(result.data.getIsCache());
                        hxcController.setDownloadEntryEnabled(downloadEnabled);
                    }

                    @Override
                    public void onFail(Exception e) {
                    }
                });
        EasyHttp.post(this).api(new CourseFunctionApi().setParams(param.token, param.course_id))
                .request(new OnHttpListener<HttpData<List<CourseFunctionApi.ModuleBean>>>() {
                    @Override
                    public void onSucceed(HttpData<List<CourseFunctionApi.ModuleBean>> result) {
                        // Only modules whose enabled is exactly "yes" count; the two known module
                        // names set up the marquee and the moving watermark.
                        if (!result.ok() || result.data == null) return;
                        for (CourseFunctionApi.ModuleBean module : result.data) {
                            if (!"yes".equals(module.enabled)) continue;
                            if ("copyright_statement".equals(module.module)) {
                                watermarkPresenter.setupMarquee(SuperPlayerActivity.this, module.params);
                            } else if ("running_horse".equals(module.module)) {
                                setupRunningHorse(module.params);
                            }
                        }
                        // If HXC playback has already started, the new watermark is shown now,
                        // since onPlayerStateChanged shows it only on a change to playing.
                        if (hxcPlaying) watermarkPresenter.show();
                    }

                    @Override
                    public void onFail(Exception e) {
                    }
                });
        EasyHttp.post(this).api(new OrgSetApi().setParams(param.token, param.orgId))
                .request(new OnHttpListener<HttpData<List<OrgSetApi.Bean>>>() {
                    @Override
                    public void onSucceed(HttpData<List<OrgSetApi.Bean>> result) {
                        if (!result.ok() || result.data == null) return;
                        for (OrgSetApi.Bean config : result.data) {
                            // Only the exact key with the exact value "true" turns the protection
                            // on; any other value leaves the window as it is.
                            if ("anti_screen_capture".equals(config.key) && "true".equals(config.value)) {
                                // System screenshots are blocked; the player's own snapshot stays available.
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                hxcController.getControlPresenter().setSnapshotEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                    }
                });
    }

    /** The moving watermark shows the student's name, with the note when the setting asks for it. */
    private void setupRunningHorse(String params) {
        try {
            // params must be a JSON object; any parse error leaves the watermark unset and is only
            // logged.
            JSONObject json = new JSONObject(params);
            String tip = param.nick_name == null ? "" : param.nick_name;
            // The note is appended in brackets only when remark is the text "true", the note is
            // non-empty and it differs from the name; e.g. name "nick" with note "note" gives
            // "nick(note)".
            if ("true".equals(json.optString("remark")) && !TextUtils.isEmpty(param.stu_note) && !param.stu_note.equals(tip)) {
                tip = tip + "(" + param.stu_note + ")";
            }
            // fontTrans is a percentage, with 100 when missing; e.g. 60 becomes an alpha of 0.6.
            watermarkPresenter.setupDynamicWatermark(this, new DynamicWaterConfig(tip), json.optInt("fontTrans", 100) / 100f);
        } catch (Exception e) {
            Log.w(TAG, "running_horse params: " + params);
        }
    }

    // ---------------------------------------------------------------- play sequence

    private void playVideo(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean first) {
        if (item == null) return;
        // A new session number makes answers still pending for the previous video recognisably
        // stale.
        playSession++;
        // Set before any request, so nextVideo and the auth log already refer to the new video.
        currentPlayingVideoId = item.getId() == null ? "" : item.getId();
        episodeList.setItemPlay(item);
        hxcController.setTitle(item.getName());
        // Only the very first play of an offline open uses the cached copy directly; the
        // controller records it so that an online replay of the same chapter and video can be
        // skipped by the check below.
        if (first && param.isDownload) {
            sessionController.markOfflineStartHandled("onCreate", item.getChapter_id(), item.getId(), "", true);
            playOffline(item);
            return;
        }
        if (sessionController.shouldSkipOnlineReplayAfterOfflineStart(item.getChapter_id(), item.getId(), "", true)) return;
        sessionController.startPlay(item, first, playSession);
    }

    /** A cached copy plays without auth: the HXC copy first, then the Tencent one. */
    private void playOffline(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item) {
        // No auth runs on this path, so the play context is set here directly.
        nowPlayContext = item;
        // The HXC copy wins; initHxcPlayerIfNeed must run before openHxcUrl, which uses hxcPlayer,
        // and the URL is null because openHxcUrl prefers the local path.
        if (PlayerKernelRouter.getHxcLocalPath(item) != null) {
            reportKernelSelected("hxc", "offline_start");
            initHxcPlayerIfNeed();
            resetHxcControl();
            switchToHxcKernel();
            openHxcUrl(item, null, parseViewTime(param.view_time), param.view_time);
        } else {
            switchToTencentKernel();
            // When no finished Tencent copy can be played either, the user is told to download
            // again.
            if (!playTencentLocalIfAvailable(item, param.view_time, "offline_start")) showTip("本地视频不存在，请重新下载");
        }
    }

    @Override
    public boolean isPlaySessionActive(long session) {
        // False for a superseded number or a closing activity; e.g. an auth answer for session 3
        // after the user has moved on to session 4.
        return session == playSession && !isFinishing();
    }

    @Override
    public boolean hasNowPlayContext() {
        return nowPlayContext != null;
    }

    @Override
    public void showAuthLoading() {
        sessionController.showLoading(true, "视频鉴权中");
    }

    /** Heartbeats that could not be sent earlier go out again before the next video starts. */
    @Override
    public void uploadFailedHeartbeatsSafely() {
        String saved = SPUtils.getInstance().getString(SP_FAILED_HEARTS, "");
        if (TextUtils.isEmpty(saved)) return;
        // The key is removed before resending, so beats that fail again are stored anew by
        // sendHeart's failure path instead of being sent twice later.
        SPUtils.getInstance().remove(SP_FAILED_HEARTS);
        try {
            List<String[]> hearts = GsonUtils.fromJson(saved, new TypeToken<List<String[]>>() {
            }.getType());
            // Each stored entry is a [fileId, progress] pair; unreadable JSON is logged and the
            // stored beats are lost.
            for (String[] heart : hearts) sendHeart(heart[0], heart[1]);
        } catch (Exception e) {
            Log.w(TAG, "dropped unreadable heartbeats: " + saved);
        }
    }

    private void sendHeart(String fileId, String progress) {
        EasyHttp.post(this).api(new videoHeartApi().setHeartInfo(param.token, fileId, param.fans_id, param.orgId, progress))
                .request(new OnHttpListener<HttpData<videoHeartApi.Bean>>() {
                    @Override
                    public void onSucceed(HttpData<videoHeartApi.Bean> result) {
                        // A non-200 answer is stored for resending just like a network failure.
                        if (!result.ok()) onFail(new IllegalStateException(result.message));
                    }

                    @Override
                    public void onFail(Exception e) {
                        // Appends to what is already stored, so several failures add up; e.g. two
                        // failed beats for file f1 store [["f1","30"],["f1","60"]].
                        String saved = SPUtils.getInstance().getString(SP_FAILED_HEARTS, "");
                        List<String[]> hearts = TextUtils.isEmpty(saved) ? new ArrayList<>()
                                : GsonUtils.fromJson(saved, new TypeToken<List<String[]>>() {
                        }.getType());
                        hearts.add(new String[]{fileId, progress});
                        SPUtils.getInstance().put(SP_FAILED_HEARTS, GsonUtils.toJson(hearts));
                    }
                });
    }

    @Override
    public void requestPlayCallback(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long session) {
        // The controller moves on only after the leave report for the current video has answered,
        // whether it succeeded or failed.
        reportLeave(() -> sessionController.onPlayCallbackFinished(item, needPopupDialog, session));
    }

    /** Tells the server where the user left the current video, then runs next (also on failure). */
    private void reportLeave(Runnable next) {
        ListSectionsApi.Bean.ChaptersDTO.VideosDTO video = nowPlayContext;
        // With no video chosen yet nothing is reported and next is never run.
        if (video == null) return;
        // Only the HXC player reports a duration; for any other kernel 0 is sent. Duration and
        // position both go as whole numbers, e.g. 754.9 becomes "754".
        double duration = "hxc".equals(currentKernel) ? hxcDuration : 0;
        EasyHttp.post(this).api(new videoCallbackApi().setCallBackInfo(param.token, video.getChapter_id(), param.course_id,
                        param.class_id, video.getId(), video.getFile_id(), video.getName(), String.valueOf((long) duration),
                        param.fans_id, video.getSectionId(), String.valueOf((long) currentPosition())))
                .request(new OnHttpListener<HttpData<videoCallbackApi.Bean>>() {
                    @Override
                    public void onSucceed(HttpData<videoCallbackApi.Bean> result) {
                        if (next != null) next.run();
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.w(TAG, "video callback failed: " + e.getMessage());
                        if (next != null) next.run();
                    }
                });
    }

    @Override
    public void requestAuth(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long session) {
        EasyHttp.post(this).api(new VideoAuthApi().setVideoInfo(param.token, param.course_id, param.class_id, item.getChapter_id(), item.getId()))
                .request(new OnHttpListener<HttpData<VideoAuthApi.Bean>>() {
                    @Override
                    public void onSucceed(HttpData<VideoAuthApi.Bean> result) {
                        // Only a 200 answer reaches handleAuthResult; every other outcome ends in
                        // handleAuthFail with the same session number.
                        if (result.ok()) {
                            sessionController.handleAuthResult(result.data, item, needPopupDialog, session);
                        } else {
                            // A tip is shown only while the session is still current, but the
                            // controller is told of every failure.
                            if (isPlaySessionActive(session)) showTip(result.message);
                            sessionController.handleAuthFail(session);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        if (isPlaySessionActive(session)) showTip("网络异常，请稍后重试");
                        sessionController.handleAuthFail(session);
                    }
                });
    }

    @Override
    public void onAuthMetric(String metricKey) {
        Log.i(TAG, "auth " + metricKey + " video=" + currentPlayingVideoId);
    }

    @Override
    public void hideLoading() {
        sessionController.showLoading(false);
    }

    @Override
    public void showTip(String msg) {
        // An empty message, such as a failure answer without text, shows nothing.
        if (TextUtils.isEmpty(msg)) return;
        tipView.setText(msg);
        tipView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideTip);
        handler.postDelayed(hideTip, TIP_MS);
    }

    /** The first video resumes where the caller says; later ones where the catalog says. */
    @Override
    public String getInitialViewTime(ListSectionsApi.Bean.ChaptersDTO.VideosDTO vm, boolean isFirstPlay) {
        // E.g. opened at video v with view_time "120": the first play of v starts at 120, while
        // coming back to v later uses the catalog's view_time.
        if (isFirstPlay && vm != null && TextUtils.equals(vm.getId(), param.video_Id)) return param.view_time;
        return vm == null ? "" : vm.getView_time();
    }

    @Override
    public void setPlayContext(ListSectionsApi.Bean.ChaptersDTO.VideosDTO vm, VideoAuthApi.Bean bean) {
        nowPlayContext = vm;
        nowAuth = bean;
    }

    @Override
    public void playByKernel(VideoAuthApi.Bean bean, ListSectionsApi.Bean.ChaptersDTO.VideosDTO vm,
                             String playStartTime, PlayerKernelRouter.Kernel kernel) {
        // Before any kernel work, online HXC playback without a configured licence stops both
        // players, clears the HXC position and shows the licence tip instead.
        if (PlayerKernelRouter.isBlockedByMissingHxcLicense(bean, vm)) {
            hxcPosition = hxcDuration = 0;
            stopHxcForTencent();
            superPlayerView.stop();
            hideLoading();
            showTip(TIP_LICENCE);
            return;
        }
        kernelExecutor.execute(bean, vm, playStartTime, kernel);
    }

    @Override
    public boolean shouldEnableCaption() {
        return captionEnabled;
    }

    /** Loads the transcript and groups its lines into one paragraph per minute. */
    @Override
    public void requestCaption(String fileId) {
        EasyHttp.post(this).api(new GetSubtitleApi().setApiInfo(param.token, fileId))
                .request(new OnHttpListener<HttpData<List<GetSubtitleApi.Bean>>>() {
                    @Override
                    public void onSucceed(HttpData<List<GetSubtitleApi.Bean>> result) {
                        // An empty transcript leaves the subtitle entry hidden.
                        if (!result.ok() || result.data == null || result.data.isEmpty()) return;
                        List<SubtitleNodeItem> items = new ArrayList<>();
                        StringBuilder all = new StringBuilder();
                        long minute = -1;
                        SubtitleNodeItem item = null;
                        for (GetSubtitleApi.Bean line : result.data) {
                            // Lines are grouped by the whole minute of their start offset, and a
                            // new group starts whenever the minute changes from the previous line;
                            // e.g. offsets 5, 59 and 61 s give two groups titled "00:05" and
                            // "01:01".
                            long seconds = (long) parseViewTime(line.getStart_time_offset());
                            if (item == null || seconds / 60 != minute) {
                                minute = seconds / 60;
                                item = new SubtitleNodeItem();
                                item.startTimeItemTitle = formatTime(seconds);
                                item.allTextItem = "";
                                item.itemData = new ArrayList<>();
                                items.add(item);
                            }
                            // Null content is written back as "", so the panels never read a null
                            // text.
                            String content = line.getContent() == null ? "" : line.getContent();
                            line.setContent(content);
                            item.itemData.add(line);
                            item.allTextItem += content;
                            all.append(content);
                        }
                        subtitlePanel.setData(items, all);
                        downloadList.setSubtitleData(items, all);
                        // The subtitle entry appears only once a transcript is actually loaded.
                        hxcController.setSubtitleFeatureEnabled(true);
                    }

                    @Override
                    public void onFail(Exception e) {
                    }
                });
    }

    // ---------------------------------------------------------------- kernels

    @Override
    public void reportKernelSelected(String kernel, String reason) {
        currentKernel = kernel;
        Log.i(TAG, "kernel=" + kernel + " reason=" + reason);
    }

    @Override
    public void markKernelSwitchStart(String kernel) {
        sessionController.markKernelSwitchStart(kernel);
    }

    @Override
    public void showLoading(String msg) {
        sessionController.showLoading(true, msg);
    }

    @Override
    public void switchToTencentKernel() {
        // The flags decide which entries the other kernel's controls show; the watermark is hidden
        // because it shows only during HXC playback.
        viewBinder.switchToTencent(downloadEnabled, captionEnabled);
        watermarkPresenter.hide();
    }

    @Override
    public boolean playTencentLocalIfAvailable(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel, String playStartTime, String source) {
        // The cached record is looked up by the download's cfileid when it has one, otherwise by
        // the video's file id.
        String fileId = videoModel.getDownloadInfo() != null && !TextUtils.isEmpty(videoModel.getDownloadInfo().cfileid)
                ? videoModel.getDownloadInfo().cfileid : videoModel.getFile_id();
        DownloadInfo info = DownloadHelp.queryDownloadInfoList(videoModel.getChapter_id(), fileId, videoModel.getId());
        // Returns false when there is no record, its status is not 4, it has no path, or the
        // player refuses the path; currentKernel changes only on success.
        if (info == null || info.getDownloadStatus() != 4 || TextUtils.isEmpty(info.getPlayPath())
                || !superPlayerView.play(info.getPlayPath(), (float) parseViewTime(playStartTime))) {
            return false;
        }
        currentKernel = "tencent";
        hideLoading();
        return true;
    }

    @Override
    public void playTencent(VideoAuthApi.Bean bean, ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel, String playStartTime) {
        VideoAuthApi.Bean.VideoDTO dto = bean.getVideo();
        // playUrl is preferred and original is used when it is empty; a missing video gives an
        // empty URL.
        String url = dto == null ? "" : TextUtils.isEmpty(dto.getPlayUrl()) ? dto.getOriginal() : dto.getPlayUrl();
        hideLoading();
        if (superPlayerView.play(url, (float) parseViewTime(playStartTime))) {
            showSeekTipIfNeed(playStartTime);
        } else if (!TencentLicenseManager.getInstance(getApplication()).checkAndTryFallback(false)) {
            showTip("播放器授权校验失败，请稍后重试");
        } else {
            showTip("视频加载失败，请稍后重试");
        }
    }

    @Override
    public void initHxcPlayerIfNeed() {
        // Created once; its view fills the container, and the session is given both players, the
        // small one possibly still null.
        if (hxcPlayer != null) return;
        hxcPlayer = new HXCPlayerControl(this, HXCPlayerControl.VideoRenderViewType.TEXTURE_VIEW);
        hxcPlayer.setCallback(this);
        hxcContainer.addView(hxcPlayer.getVideoView(), new FrameLayout.LayoutParams(-1, -1));
        hxcController.setPlayer(hxcPlayer);
        hxcController.bindMainDisplaySurface(hxcPlayer.getVideoView());
        playbackSession.bindPlayers(hxcPlayer, hxcSmallPlayer);
    }

    /** A second camera stream (s_playUrl) plays in the small window beside the main one. */
    @Override
    public void prewarmHxcSmallPlayerIfNeed(VideoAuthApi.Bean bean) {
        // Built only when the auth carries a second stream URL and no small player exists yet.
        if (hxcSmallPlayer != null || bean.getVideo() == null || TextUtils.isEmpty(bean.getVideo().getS_playUrl())) return;
        hxcSmallPlayer = new HXCPlayerControl(this, HXCPlayerControl.VideoRenderViewType.TEXTURE_VIEW);
        hxcController.getSmallPlayerContainer().addView(hxcSmallPlayer.getVideoView(), new FrameLayout.LayoutParams(-1, -1));
        hxcController.setSmallPlayer(hxcSmallPlayer);
        playbackSession.bindPlayers(hxcPlayer, hxcSmallPlayer);
    }

    @Override
    public void resetHxcControl() {
        hxcController.reset();
    }

    @Override
    public void switchToHxcKernel() {
        // The other kernel is stopped before the HXC views are shown, so it does not keep playing
        // underneath.
        superPlayerView.stop();
        viewBinder.switchToHxc();
    }

    @Override
    public double parseViewTime(String playStartTime) {
        try {
            // Empty, unparsable or negative text gives 0; e.g. " 75.5 " gives 75.5, "-3" gives 0
            // and "1:20" gives 0.
            return TextUtils.isEmpty(playStartTime) ? 0 : Math.max(0, Double.parseDouble(playStartTime.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Opens the cached copy when there is one, otherwise the address; true when the cached copy was used. */
    @Override
    public boolean openHxcUrl(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel, String playUrl, double seekToSec, String playStartTime) {
        String local = PlayerKernelRouter.getHxcLocalPath(videoModel);
        playbackSession.begin("open", videoModel.getId());
        // The seek point is stored before playURL so heartbeats and the small player's start use
        // it even before the first position update.
        hxcPosition = seekToSec;
        hxcPlayer.setStartPosition(seekToSec);
        hxcPlayer.setAutoPlayer(true);
        hxcPlayer.playURL(local != null ? local : playUrl);
        return local != null;
    }

    @Override
    public void checkAndPlayHxcSmallVideo(VideoAuthApi.Bean bean) {
        // two turns false when the small player refuses the URL, so the controller's two-video
        // state and the audio policy follow what actually started.
        boolean two = hxcSmallPlayer != null && bean.getVideo() != null && !TextUtils.isEmpty(bean.getVideo().getS_playUrl());
        if (two) {
            hxcSmallPlayer.setStartPosition(hxcPosition);
            hxcSmallPlayer.setAutoPlayer(true);
            two = hxcSmallPlayer.playURL(bean.getVideo().getS_playUrl());
        }
        hxcController.setHasTwoVideo(two);
        playbackSession.applyAudioPolicy(hxcPlayer, two);
    }

    @Override
    public void showSeekTipIfNeed(String playStartTime) {
        double seconds = parseViewTime(playStartTime);
        // Tip only for a positive start, shown as mm:ss; e.g. 754 s gives "12:34".
        if (seconds > 0) showTip("已为您定位到上次观看位置 " + formatTime((long) seconds));
    }

    @Override
    public void pauseTencentForHxc() {
        superPlayerView.pause();
    }

    @Override
    public void stopHxcForTencent() {
        // Either player may not exist yet, so each is stopped only if present.
        if (hxcPlayer != null) hxcPlayer.stop();
        if (hxcSmallPlayer != null) hxcSmallPlayer.stop();
    }

    @Override
    public void resetHxcControlForTencent() {
        hxcController.reset();
    }

    // ---------------------------------------------------------------- HXC controls

    @Override
    public void onRequestBack() {
        onBackPressed();
    }

    @Override
    public void onRequestPlay() {
        if (hxcPlayer == null) return;
        // After completion, play starts again from 0 rather than from the end.
        if (hxcController.isPlaybackCompleted()) hxcPlayer.seekToPosition(0);
        hxcPlayer.play();
        // The small player follows only while a second stream is active.
        if (hxcSmallPlayer != null && hxcController.hasTwoVideo()) hxcSmallPlayer.play();
    }

    @Override
    public void onRequestPause() {
        if (hxcPlayer != null) hxcPlayer.pause();
        if (hxcSmallPlayer != null) hxcSmallPlayer.pause();
    }

    @Override
    public void onRequestSeekTo(double position, HXCPlayerController.SeekSource source) {
        // Seeks go to SuperPlayerView when that kernel plays; otherwise both HXC players seek
        // together so the two streams stay aligned.
        if ("tencent".equals(currentKernel)) {
            superPlayerView.seek((float) position);
            return;
        }
        if (hxcPlayer != null) hxcPlayer.seekToPosition(position);
        if (hxcSmallPlayer != null && hxcController.hasTwoVideo()) hxcSmallPlayer.seekToPosition(position);
    }

    @Override
    public void onLongPressSeekStateChanged(boolean active) {
        Log.i(TAG, "long press seek " + active);
    }

    @Override
    public void onRequestPlayNext() {
        ListSectionsApi.Bean.ChaptersDTO.VideosDTO next = nextVideo();
        // Past the last video in catalog order only a tip is shown.
        if (next == null) {
            showTip(TIP_LAST);
            return;
        }
        playVideo(next, false);
    }

    @Override
    public void onRequestShowEpisodeList() {
        episodeList.setItemPlay(nowPlayContext);
        episodeList.setScrollTo();
    }

    @Override
    public void onRequestShowSpeedPanel() {
    }

    /** Saves the frame on screen under the app's pictures folder. */
    @Override
    public void onRequestSnapshot() {
        // The main view comes from a TEXTURE_VIEW player, which is why it can be cast to
        // TextureView for getBitmap; no player or no app pictures folder gives the failure tip.
        Bitmap frame = hxcPlayer == null ? null : ((TextureView) hxcPlayer.getVideoView()).getBitmap();
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (frame == null || dir == null) {
            showTip("截图失败");
            return;
        }
        // A millisecond timestamp gives repeated snapshots distinct names.
        File file = new File(dir, "snapshot_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            showTip("截图已保存");
        } catch (Exception e) {
            showTip("截图失败");
        }
    }

    @Override
    public void onRequestMuteStateChanged(boolean muted) {
        // The mute state is stored first, then the audio policy is applied again for one or two
        // streams.
        playbackSession.setMuted(muted);
        playbackSession.applyAudioPolicy(hxcPlayer, hxcController.hasTwoVideo());
    }

    @Override
    public void onRequestSwitchPictureInPicture() {
        // The picture-in-picture API exists only from Android O; on older versions the request
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        hxcController.getControlPresenter().setPictureInPictureUi(inPip);
    }

    @Override
    public void onRequestShowDownloadList() {
    }

    @Override
    public void onRequestShowSubtitlePanel() {
    }

    /** The small window's stream becomes the main one and the other way round. */
    @Override
    public void onRequestSwapPlayers() {
        // Needs both players; each view is detached from its parent first because a view can have
        // only one parent.
        if (hxcPlayer == null || hxcSmallPlayer == null) return;
        View mainView = hxcPlayer.getVideoView();
        View smallView = hxcSmallPlayer.getVideoView();
        ((ViewGroup) mainView.getParent()).removeView(mainView);
        ((ViewGroup) smallView.getParent()).removeView(smallView);
        hxcContainer.addView(smallView, new FrameLayout.LayoutParams(-1, -1));
        hxcController.getSmallPlayerContainer().addView(mainView, new FrameLayout.LayoutParams(-1, -1));
        // The references swap too, so hxcPlayer always names the player on the main surface.
        HXCPlayerControl main = hxcSmallPlayer;
        hxcSmallPlayer = hxcPlayer;
        hxcPlayer = main;
        // Only the new main player reports to this activity, so position, state and errors come
        // from the stream on the big surface.
        hxcSmallPlayer.setCallback(null);
        hxcPlayer.setCallback(this);
        hxcController.setPlayer(hxcPlayer);
        hxcController.setSmallPlayer(hxcSmallPlayer);
        hxcController.bindMainDisplaySurface(smallView);
        playbackSession.bindPlayers(hxcPlayer, hxcSmallPlayer);
        // The audio policy is reapplied on the assumption that two streams are playing.
        playbackSession.applyAudioPolicy(hxcPlayer, true);
    }

    // ---------------------------------------------------------------- HXC player events

    @Override
    public void onPlayerStateChanged(HXCPlayerControl.PlayerState state) {
        // hxcPlaying follows only the main player's state.
        hxcPlaying = state == HXCPlayerControl.PlayerState.PLAYING;
        if (hxcPlaying) {
            hideLoading();
            playbackSession.requestAudioFocus("play");
            watermarkPresenter.show();
            // A pending kernel-switch timing is reported at the first PLAYING state.
            sessionController.reportSwitchCostIfPending(TAG, "first_frame", sessionController.getLoadingSlowHintMs(),
                    1f, currentKernel, param, nowPlayContext, this);
        }
        // Completion is a stop with a known duration and the last position at or past it; e.g.
        // 600.0 of 600.0 marks the video completed and sends a leave report with nothing to run
        // after it.
        if (state == HXCPlayerControl.PlayerState.STOPPED && hxcDuration > 0 && hxcPosition >= hxcDuration) {
            hxcController.setPlaybackCompleted(true);
            reportLeave(null);
        } else {
            // Any other state only updates the play button without triggering further requests.
            hxcController.syncPlayingStateQuietly(hxcPlaying);
        }
    }

    @Override
    public void onPlayerPositionUpdated(double position, double duration) {
        hxcPosition = position;
        hxcDuration = duration;
        hxcController.updateVideoProgress(position, duration);
        // The subtitle panel works in milliseconds, so the seconds are multiplied by 1000; e.g.
        // 61.5 s becomes 61500.
        subtitlePanel.setNewProgress((long) (position * 1000), (long) (duration * 1000), 0);
    }

    @Override
    public void onPlayerError(int error, String message) {
        // An error clears the loading overlay so the tip is not hidden behind it.
        hideLoading();
        showTip("播放失败：" + message);
    }

    @Override
    public void onPlayerErrorWithRecoverability(int error, String message, boolean recoverable) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onSeekCompleted(long seekId, double requestedPositionMs, double actualPositionMs, long latencyMs, boolean success) {
    }

    @Override
    public void onPlayerLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onAudioHealthChanged(HXCPlayerControl.AudioHealthEvent event) {
    }

    @Override
    public void onNetworkQoEUpdated(long downloadSpeedBps, long bufferLevelMs, int qualityLevel) {
    }

    @Override
    public void log(String stage, String detail) {
        Log.i(TAG, stage + " " + detail);
    }

    @Override
    public void onAudioFocusGain() {
    }

    @Override
    public void onAudioFocusLoss(boolean transientLoss) {
        // Any loss of audio focus, short or lasting, pauses both players.
        onRequestPause();
    }

    // ---------------------------------------------------------------- lifecycle

    private boolean isPlaying() {
        // Play state comes from the kernel in use, since only one of them is playing.
        return "hxc".equals(currentKernel) ? hxcPlaying : superPlayerView.isPlaying();
    }

    private double currentPosition() {
        // Same routing as isPlaying; for HXC it is the last reported position, not a fresh query.
        return "hxc".equals(currentKernel) ? hxcPosition : superPlayerView.getCurrentTime();
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance to handle back, as the list taps also rely on; the
        // activity closes only when it did not take it.
        if (hxcController.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The leave report is sent first, while nowPlayContext and the position are still
        // readable.
        reportLeave(null);
        // Removes the heartbeat and any pending tip hide, so neither runs after destroy.
        handler.removeCallbacksAndMessages(null);
        playbackSession.abandonAudioFocus("destroy");
        if (hxcPlayer != null) hxcPlayer.release();
        if (hxcSmallPlayer != null) hxcSmallPlayer.release();
        superPlayerView.stop();
        hxcController.release();
        watermarkPresenter.release();
        sessionController.release();
        // Cleared so getCurrentPlayingVideoId reports no player once this one is gone.
        currentPlayingVideoId = "";
        super.onDestroy();
    }

    private static String formatTime(long seconds) {
        // Minutes are not capped at 59; e.g. 3725 s gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The server's answer: code "200" with the data, or another code with a message. */
    static final class HttpData<T> {
        /**
         * ok() accepts only the exact string "200"; message is what the failure paths show or log.
         */
        String code;
        String message;
        T data;

        boolean ok() {
            return "200".equals(code);
        }
    }

    /** A cached video's ids from the caller, read as a catalog entry when the catalog cannot load. */
    private static final class CachedVideo {
        /**
         * The field names match the catalog entry's JSON names, so the Gson round trip in
         * loadSections fills id, chapter_id and file_id.
         */
        final String id;
        final String chapter_id;
        final String file_id;

        CachedVideo(InterVideoPlayBean bean) {
            id = bean.video_Id;
            chapter_id = bean.chapterId;
            file_id = bean.fileId;
        }
    }
}
