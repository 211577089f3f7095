/*
 * Binds the third-level rows of an expandable video tree (ThirdNode) to a row layout showing the
 * video name, its duration as hh:mm:ss, a playing highlight, a dotted or rounded background and a
 * download-state icon. convert first finds a DownloadInfo: it uses the node's remote download
 * info, or else queries DownloadHelp with the resolved file id and then with the raw file_id.
 * resolveDownloadVisualState then decides the icon state, checking the Hxc gateway first, then the
 * cached downloadInfos list, then a fresh query. The isDownloadModel flag, set through
 * setDownloadModel, decides whether rows with no download show a selection box or hide the icon.
 * Row clicks are passed to an optional OnItemClickListener.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node.provider;

import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.liteav.demo.superplayer.R;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.download.DownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;
import com.tencent.liteav.demo.superplayer.ui.view.node.DottedRectangleDrawable;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.ThirdNode;

import java.util.List;

public class ThirdProvider extends BaseNodeProvider {

    /**
     * Cached list of local download records, refreshed by setDownloadModel and at the start of
     * every convert; resolveDownloadVisualState matches against it with indexOf, so a match
     * depends on DownloadInfo equality.
     */
    private List<DownloadInfo> downloadInfos = null;
    /**
     * When true, every row shows the download icon, and rows with no download show a select or
     * unselect box.
     */
    private boolean             isDownloadModel = false;   //下载模式
    private static final String DOWN_TX_TAG     = "down_tx_encrypt";
    private static final String TAG            = "ThirdProvider";

    /**
     * The three icon outcomes convert can choose between for a row.
     */
    private enum DownloadVisualState {
        NONE,
        DOWNLOADING,
        FINISHED
    }

    /**
     * Also reloads the download list, so rows bound after this call see the current records.
     */
    public void setDownloadModel(boolean downloadModel) {
        isDownloadModel = downloadModel;
        downloadInfos = DownloadHelp.getDownloadInfoList();
    }

    @Override
    public int getItemViewType() {
        // The node adapter uses this value to send ThirdNode rows to this provider.
        return 3;
    }

    @Override
    public int getLayoutId() {
        return R.layout.expandable_list_item3;
    }

    @Override
    public void convert(BaseViewHolder baseViewHolder, BaseNode baseNode) {
        ThirdNode entity = (ThirdNode) baseNode;
        // Reloaded on every bind, so a row's icon reflects downloads that started or finished
        // since the last bind.
        downloadInfos = DownloadHelp.getDownloadInfoList();
        baseViewHolder.setText(R.id.tv_video_name, entity.getVideosDTO().getName());
        if (entity.getVideosDTO() != null && entity.getVideosDTO().getDuration() != null) {
            // Duration is in seconds, for example 3725 is shown as 01:02:05.
            baseViewHolder.setText(R.id.tv_video_time, formattedTime(entity.getVideosDTO().getDuration().longValue()));
        }


        // 根据不同的状态，显示不同的图标
        DownloadInfo downloadInfo = null;
        // The resolved id: the remote cfileid when it is set,
        // otherwise file_id.
        String       cfileidResolved    = resolveTencentFileId(entity);
        // The raw file_id is kept apart from the resolved id so the lookup below can fall back to
        // it when a remote cfileid is set.
        String cfileidOriginal = resolveTencentRawFileId(entity);
        // Download info attached to the remote video data takes priority over any local lookup.
        if (entity.getVideosDTO().getDownloadInfo() != null){
            downloadInfo = entity.getVideosDTO().getDownloadInfo().convertDownloadInfo();
        }

        if(downloadInfo == null){
            //监听是否有这个视频进行过下载
            downloadInfo = DownloadHelp.queryDownloadInfoList(entity.getVideosDTO().getChapter_id(), cfileidResolved, entity.getVideosDTO().getId());
            // The second query runs only when the ids differ and file_id is not empty; for
            // example, with cfileid "a" and file_id "b", "a" is tried first and then "b". With no
            // cfileid both ids are equal, so nothing is queried twice.
            if (downloadInfo == null && !cfileidResolved.equals(cfileidOriginal) && !cfileidOriginal.isEmpty()) {
                downloadInfo = DownloadHelp.queryDownloadInfoList(
                                entity.getVideosDTO()
                                        .getChapter_id(), cfileidOriginal, entity.getVideosDTO().getId());
            }
        }

        DownloadVisualState visualState = resolveDownloadVisualState(entity, downloadInfo);
        // Download mode always shows the icon; only rows with no download state use the video's
        // selection flag.
        if (isDownloadModel){
            if (visualState == DownloadVisualState.FINISHED) {
                baseViewHolder.setImageResource(R.id.iv_check_download, R.drawable.donwload_end);
            } else if (visualState == DownloadVisualState.DOWNLOADING) {
                baseViewHolder.setImageResource(R.id.iv_check_download, R.drawable.downloading_icon);
            } else {

                baseViewHolder.setImageResource(R.id.iv_check_download, entity.getVideosDTO().isDownloadSelected() ? R.drawable.download_select : R.drawable.download_unselect);
            }
            baseViewHolder.setVisible(R.id.iv_check_download, true);
        } else {
            // Outside download mode the icon is hidden for rows with no download.
            if (visualState == DownloadVisualState.FINISHED) {
                baseViewHolder.setImageResource(R.id.iv_check_download, R.drawable.donwload_end);
                baseViewHolder.setVisible(R.id.iv_check_download, true);
            } else if (visualState == DownloadVisualState.DOWNLOADING) {
                baseViewHolder.setImageResource(R.id.iv_check_download, R.drawable.downloading_icon);
                baseViewHolder.setVisible(R.id.iv_check_download, true);
            } else {
                baseViewHolder.setVisible(R.id.iv_check_download, false);
            }
        }

        // The playing row gets a playing tag and blue text; every other row is reset to white,
        // because recycled views keep the colours from their last bind.
        if(entity.getVideosDTO().isPlaying()){
            //播放状态
            baseViewHolder.setImageResource(R.id.iv_video_tag, R.drawable.iv_video_play_ing);
            baseViewHolder.setTextColorRes(R.id.tv_video_name, R.color.color_play_text_blue);
            baseViewHolder.setTextColorRes(R.id.tv_video_time, R.color.color_play_text_blue);
        } else {
            baseViewHolder.setImageResource(R.id.iv_video_tag, R.drawable.iv_video_play_normal);
            baseViewHolder.setTextColorRes(R.id.tv_video_name, R.color.white);
            baseViewHolder.setTextColorRes(R.id.tv_video_time, R.color.white);
        }

        View layoutBg = baseViewHolder.getView(R.id.rl_bg);
        // 虚线
        DottedRectangleDrawable dottedRectangleDrawable = new DottedRectangleDrawable(5f);
        layoutBg.setBackground(dottedRectangleDrawable);

        //最后一个章节最后一个小节,添加最底部的圆角
        if((entity.getVideosDTO().getIndexThird()+1 == entity.getVideosDTO().getIndexSize()) && (entity.getVideosDTO().isLastChapter())){
            layoutBg.setBackgroundResource(R.drawable.superplayer_list_item_bg_bottom);
        }

    }


    /** 点击条目 */
    @Override
    public void onClick(BaseViewHolder helper, View view, BaseNode data, int position) {
        // The base class handling runs before the listener; with no listener set, the click does
        // nothing more.
        super.onClick(helper, view, data, position);
        ThirdNode entity = (ThirdNode) data;
        if (onItemClickListener != null) {
            onItemClickListener.onClick(entity, position);
        }
    }

    OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(ThirdNode entity, int position);
    }

    /**
     * Precedence: an Hxc record with a known status wins, then the matching entry in the cached
     * list, then a fresh DownloadHelp query by the resolved id and then the raw id. A null node or
     * missing video data gives NONE.
     */
    private DownloadVisualState resolveDownloadVisualState(ThirdNode node, DownloadInfo downloadInfo) {
        if (node == null || node.getVideosDTO() == null) return DownloadVisualState.NONE;

        HxcDownloadInfo hxcInfo = HxcDownloadGateway.queryByChapterAndVideo(
                node.getVideosDTO().getChapter_id(),
                node.getVideosDTO().getId()
        );
        if (hxcInfo != null) {
            // Status 4 counts as finished and statuses 1, 2, 3 and 5 as downloading; any other
            // status falls through to the local checks.
            if (hxcInfo.status == 4) {
                return DownloadVisualState.FINISHED;
            }
            if (hxcInfo.status == 2
                    || hxcInfo.status == 1
                    || hxcInfo.status == 3
                    || hxcInfo.status == 5) {
                return DownloadVisualState.DOWNLOADING;
            }
        }

        if (downloadInfo != null) {
            // Gives -1 when the list is null or holds no equal entry.
            int localIndex = downloadInfos == null ? -1 : downloadInfos.indexOf(downloadInfo);
            if (localIndex >= 0) {
                // The status is read from the list's entry rather than from the passed-in object,
                // so the cached record decides between finished and downloading.
                DownloadInfo localDownloadInfo = downloadInfos.get(localIndex);
                if (localDownloadInfo != null && localDownloadInfo.getDownloadStatus() == 4) {
                    return DownloadVisualState.FINISHED;
                }
                return DownloadVisualState.DOWNLOADING;
            }

            // Reached only when the found info is not in the cached list; this repeats the id
            // lookups from convert against DownloadHelp directly.
            DownloadInfo replacementInfo = DownloadHelp.queryDownloadInfoList(
                    node.getVideosDTO().getChapter_id(),
                    resolveTencentFileId(node),
                    node.getVideosDTO().getId()
            );
            if (replacementInfo == null) {
                String rawFileId = resolveTencentRawFileId(node);
                String resolvedFileId = resolveTencentFileId(node);
                if (!rawFileId.isEmpty() && !rawFileId.equals(resolvedFileId)) {
                    replacementInfo = DownloadHelp.queryDownloadInfoList(
                            node.getVideosDTO().getChapter_id(),
                            rawFileId,
                            node.getVideosDTO().getId()
                    );
                }
            }
            if (replacementInfo != null) {
                return replacementInfo.getDownloadStatus() == 4
                        ? DownloadVisualState.FINISHED
                        : DownloadVisualState.DOWNLOADING;
            }
        }

        // Logs the ids used in the lookups when no state is found, so a missing icon can be
        // traced.
        Log.i(TAG, "down_tx_encrypt_third_state_none chapterId=" + node.getVideosDTO().getChapter_id()
                + ", videoId=" + node.getVideosDTO().getId()
                + ", fileIdRaw=" + resolveTencentRawFileId(node)
                + ", fileIdResolved=" + resolveTencentFileId(node)
                + ", hasRemoteDownloadInfo=" + (node.getVideosDTO().getDownloadInfo() != null));
        return DownloadVisualState.NONE;
    }

    /**
     * Returns the remote cfileid when it is non-empty, otherwise file_id, otherwise the empty
     * string; it never returns null, so callers can call equals and isEmpty on the result.
     */
    private String resolveTencentFileId(ThirdNode node) {
        if (node == null || node.getVideosDTO() == null) return "";
        if (node.getVideosDTO().getDownloadInfo() != null) {
            String cfileid = node.getVideosDTO().getDownloadInfo().cfileid;
            if (cfileid != null && !cfileid.isEmpty()) {
                return cfileid;
            }
        }
        String fileId = node.getVideosDTO().getFile_id();
        return fileId != null ? fileId : "";
    }

    /**
     * Always file_id, or the empty string, and ignores cfileid.
     */
    private String resolveTencentRawFileId(ThirdNode node) {
        if (node == null || node.getVideosDTO() == null) return "";
        String fileId = node.getVideosDTO().getFile_id();
        return fileId != null ? fileId : "";
    }

    //获取时间格式
    private static String formattedTime(long second) {
        long theTime = second;//秒
        long theTime1 = 0;//分
        long theTime2 = 0;//小时

        theTime1 = theTime / 60;

        theTime = theTime % 60;
        theTime2 = theTime1 / 60;
        theTime1 = theTime1 % 60;
        String result = "" + theTime2;
        if (theTime2 < 10) {
            result = "0" + theTime2;
        }
        result += ":";
        if (theTime1 < 10) {
            result += "0" + theTime1;
        } else {
            result += theTime1;
        }
        result += ":";
        if (theTime < 10) {
            result += "0" + theTime;
        } else {
            result += theTime;
        }

        return result;
    }

}
