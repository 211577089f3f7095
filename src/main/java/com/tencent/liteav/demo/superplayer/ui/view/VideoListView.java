/*
 * Shows a three-level tree of video nodes in a RecyclerView, with a spinner overlay, and switches
 * between a play mode and a download-selection mode. In play mode, item clicks go to the listener
 * saved by setOnItemClickListener. In download mode, a click toggles that video's selection and
 * recounts the videos that DownloadHelp has no record for, to refresh the select-all and count
 * labels. The bottom bar gathers the selected videos and passes them, with the subtitle strings
 * stored by setSubtitleData, to the OnRequestSelectedDownloadListener. setItemPlay marks the
 * playing video and records its adapter position, which setScrollTo later scrolls to.
 */
package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.tencent.liteav.demo.superplayer.R;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.tencent.liteav.demo.superplayer.model.SubtitleNodeItem;
import com.tencent.liteav.demo.superplayer.ui.view.node.NodeTreeAdapter;
import com.tencent.liteav.demo.superplayer.ui.view.node.provider.ThirdProvider;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.ThirdNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表界面
 **/
public class VideoListView extends RelativeLayout {
	private static final String  TAG = "VideoListView";
	private static final String DOWN_TX_TAG = "down_tx_encrypt";


	private Context   mContext;

	private List<BaseNode> list;
	private NodeTreeAdapter adapter;
	private RecyclerView mRecyclerView;
	/**
	 * Adapter position of the playing video. It stays -1 until setItemPlay finds a match, and
	 * setScrollTo does nothing while it is negative.
	 */
	private int mPlayIndex = -1;
	private FrameLayout mLoadingView;
	private Callback  mCallback;
	private LinearLayoutManager layoutManager;

	private LinearLayout mTitleView;
	private LinearLayout mBottomView;
	private OnRequestSelectedDownloadListener onRequestSelectedDownloadListener;

	/**
	 * JSON of the subtitle nodes and the marked subtitle text, set only by setSubtitleData. Both
	 * are null until that runs and become empty strings when it gets null input.
	 */
	private String subtitleText;
	private String subtitleAllText;

	public VideoListView(Context context) {
		super(context);
		init(context);
	}

	public VideoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}




	private void init(Context context) {
		mContext = context;

		LayoutInflater.from(context).inflate(R.layout.superplayer_video_list_popup_view, this);

		mTitleView = findViewById(R.id.ll_download_title_bar);
		//防止点透使用
		mTitleView.setOnClickListener(null);
		mBottomView = findViewById(R.id.ll_download_bottom_bar);


		mRecyclerView = findViewById(R.id.rv_list);
		layoutManager = new LinearLayoutManager(mContext);
		mRecyclerView.setLayoutManager(layoutManager);
		adapter = new NodeTreeAdapter();
		mRecyclerView.setAdapter(adapter);

		//设置加载框
		mLoadingView = new FrameLayout(context);
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mLoadingView.setLayoutParams(loadingParams);
		mLoadingView.setBackgroundColor(0xCC000000);
		// Being clickable, the overlay takes touches while it shows, so rows under it cannot be
		// tapped during loading.
		mLoadingView.setClickable(true);
		mLoadingView.setVisibility(GONE);


		//加载进度条
		ProgressBar progressBar = new ProgressBar(context);
		FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(SizeUtils.dp2px(48), SizeUtils.dp2px(48));
		progressBarParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(progressBarParams);
		mLoadingView.addView(progressBar);

		// Added after the inflated layout, so it draws above the list and the bars.
		addView(mLoadingView);
	}


	public void showLoading() {
		if (mLoadingView != null)
			mLoadingView.setVisibility(VISIBLE);
	}

	public void hideLoading() {
		if (mLoadingView != null)
			mLoadingView.setVisibility(GONE);
	}

	/**
	 * Keeps the list reference that setItemPlay walks later. The subtitle arguments are not stored
	 * here; the strings sent with a download request come from setSubtitleData.
	 */
	public void setData(List<BaseNode> list, String subtitleText, String subtitleAllText) {
		this.list = list;
		if (adapter != null) {
			adapter.setList(list);
		}
	}

	/**
	 * Play-mode click listener, kept so that leaving download mode can put it back on the adapter.
	 */
	ThirdProvider.OnItemClickListener onItemClickListener;

	/**
	 * Entering download mode swaps the adapter's click listener for the selection toggle and shows
	 * the title and bottom bars. Leaving it hides them and restores the saved play-mode listener.
	 */
	public void setDownloadModel(boolean isDownModel) {
		adapter.setDownloadModel(isDownModel);
		if (isDownModel) {
			mTitleView.setVisibility(VISIBLE);
			mBottomView.setVisibility(VISIBLE);
			if (adapter != null) {
				adapter.setOnItemClickListener((node, position) -> {
					node.getVideosDTO().setDownloadSelected(!node.getVideosDTO().isDownloadSelected());
					//每次点击都刷新全选按钮状态
					DownloadHelp.getDownloadInfoList();
					// downCount counts selected videos with no download record, and cacheCount
					// counts every video with no download record. Videos that already have a
					// record are left out of both, even if they are selected.
					int downCount = 0;
					int cacheCount = 0;
					for (BaseNode thirdParent : adapter.getData()) {
						if (thirdParent.getChildNode() == null)
							continue;
						for (BaseNode secondParent : thirdParent.getChildNode()) {
							if (secondParent.getChildNode() == null)
								continue;
							for (BaseNode child : secondParent.getChildNode()) {
								if (child instanceof ThirdNode) {
									ThirdNode childNode = (ThirdNode) child;
									ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO = childNode.getVideosDTO();
									// A record is looked up by chapter id, resolved file id and
									// video id. A null result means the video can still be cached.
									if (DownloadHelp.queryDownloadInfoList(
											videosDTO.getChapter_id(),
											resolveTencentQueryFileId(videosDTO),
											videosDTO.getId()) == null) {//没有下载记录的
										if (videosDTO.isDownloadSelected()) {
											downCount++;
										}
										cacheCount++;
									}
								}
							}
						}
					}

					TextView tv_select_download_count = findViewById(R.id.tv_select_download_count);
					// For example, 2 of 5 cacheable videos selected shows "批量操作(2)" with "全选".
					// With 5 of 5 selected, the button turns into "取消全选" and a tap deselects all.
					if (downCount == 0) {
						tv_select_download_count.setText("视频缓存");
					} else {
						tv_select_download_count.setText("批量操作(" + downCount + ")");
					}
					TextView tv_select_all_download = findViewById(R.id.tv_select_all_download);
					// Uses >= rather than ==, so a list with no cacheable videos (0 >= 0) also
					// shows the deselect label.
					if (downCount >= cacheCount) {
						tv_select_all_download.setText("取消全选");
						tv_select_all_download.setOnClickListener(v -> selectAll(false));
					} else {
						tv_select_all_download.setText("全选");
						tv_select_all_download.setOnClickListener(v -> selectAll(true));
					}


					// Only the clicked row is redrawn; the labels above were already set directly.
					adapter.notifyItemChanged(position);
				});
			}
			// Before the first item click, select-all always selects. Later item clicks and
			// selectAll rebind this button.
			findViewById(R.id.tv_select_all_download).setOnClickListener(v -> selectAll(true));
			// Collects every selected video, whether or not it has a download record, and hands
			// the list to the listener.
			findViewById(R.id.ll_download_bottom_bar).setOnClickListener(v -> {
				List<ListSectionsApi.Bean.ChaptersDTO.VideosDTO> downloadVideos = new ArrayList<>();
				for (BaseNode thirdParent : adapter.getData()) {
					if (thirdParent.getChildNode() == null)
						continue;
					for (BaseNode secondParent : thirdParent.getChildNode()) {
						if (secondParent.getChildNode() == null)
							continue;
						for (BaseNode child : secondParent.getChildNode()) {
							if (child instanceof ThirdNode) {
								ThirdNode childNode = (ThirdNode) child;
								ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO = childNode.getVideosDTO();
								if (videosDTO.isDownloadSelected()) {
									downloadVideos.add(videosDTO);
								}
							}
						}
					}
				}
				// With nothing selected, a toast is shown and the listener is not called.
				if (downloadVideos.isEmpty()) {
					ToastUtils.showShort("请选择需要缓存的视频");
					return;
				}

				if (this.onRequestSelectedDownloadListener != null) {
					this.onRequestSelectedDownloadListener.onRequest(downloadVideos, subtitleText, subtitleAllText);
				} else {
					ToastUtils.showShort("下载功能初始化中，请稍后重试");
				}
			});
		} else {
			mTitleView.setVisibility(GONE);
			mBottomView.setVisibility(GONE);
			if (adapter != null) {
				adapter.setOnItemClickListener(onItemClickListener);
			}
		}
	}

	/**
	 * Sets the flag only on videos with no download record and counts them, so videos already
	 * downloaded keep their flag. For example, 3 such videos out of 5 gives "批量操作(3)" when
	 * selecting. The button is then rebound to do the opposite action next time.
	 */
	private void selectAll(Boolean isAll) {
		int downCount = 0;
		for (BaseNode thirdParent : adapter.getData()) {
			if (thirdParent.getChildNode() == null)
				continue;
			for (BaseNode secondParent : thirdParent.getChildNode()) {
				if (secondParent.getChildNode() == null)
					continue;
				for (BaseNode child : secondParent.getChildNode()) {
					if (child instanceof ThirdNode) {
						ThirdNode childNode = (ThirdNode) child;
						ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO = childNode.getVideosDTO();
						if (DownloadHelp.queryDownloadInfoList(
								videosDTO.getChapter_id(),
								resolveTencentQueryFileId(videosDTO),
								videosDTO.getId()) == null) {
							videosDTO.setDownloadSelected(isAll);
							downCount++;
						}

					}
				}
			}
		}
		// Many rows may change, so the whole data set is refreshed instead of single items.
		adapter.notifyDataSetChanged();
		//设置全选按钮状态
		TextView tv_select_all_download = findViewById(R.id.tv_select_all_download);
		if (isAll) {
			tv_select_all_download.setText("取消全选");
		} else {
			tv_select_all_download.setText("全选");
		}
		TextView tv_select_download_count = findViewById(R.id.tv_select_download_count);
		if (!isAll) {
			tv_select_download_count.setText("视频缓存");
		} else {
			tv_select_download_count.setText("批量操作(" + downCount + ")");
		}
		tv_select_all_download.setOnClickListener(v -> selectAll(!isAll));
	}

	/**
	 * Clears the flag on every video, including those with a download record, and resets both
	 * labels.
	 */
	public void clearDownloadSelection() {
		if (adapter == null) {
			return;
		}
		for (BaseNode thirdParent : adapter.getData()) {
			if (thirdParent.getChildNode() == null) {
				continue;
			}
			for (BaseNode secondParent : thirdParent.getChildNode()) {
				if (secondParent.getChildNode() == null) {
					continue;
				}
				for (BaseNode child : secondParent.getChildNode()) {
					if (child instanceof ThirdNode) {
						((ThirdNode) child).getVideosDTO().setDownloadSelected(false);
					}
				}
			}
		}
		TextView selectAllTextView = findViewById(R.id.tv_select_all_download);
		selectAllTextView.setText("全选");
		TextView selectCountTextView = findViewById(R.id.tv_select_download_count);
		selectCountTextView.setText("视频缓存");
		adapter.notifyDataSetChanged();
	}



	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}


	/**
	 * 当前播放的item
	 */
	public void setItemPlay(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
		// Needs the list from setData and a non-null id. Videos are matched by id equality: the
		// match is marked playing and every other video is unmarked. If no video matches,
		// mPlayIndex keeps its earlier value. If ids repeat, the last match sets the index.
		if (list != null && videosDTO != null && videosDTO.getId() != null && adapter != null) {
			for (BaseNode thirdNode : list) {
				if (thirdNode == null) {
					continue;
				}
				if (thirdNode.getChildNode() == null) {
					continue;
				}
				List<BaseNode> seconds = thirdNode.getChildNode();
				for (BaseNode second : seconds) {
					if (second == null) {
						continue;
					}
					if (second.getChildNode() == null) {
						continue;
					}
					List<BaseNode> thirds = second.getChildNode();
					for (BaseNode third : thirds) {
						if (!(third instanceof ThirdNode)) {
							continue;
						}
						ListSectionsApi.Bean.ChaptersDTO.VideosDTO videos = ((ThirdNode) third).getVideosDTO();
						if (videos == null) {
							continue;
						}
						if (videos.getId() == null) {
							continue;
						}
						if (videos.getId().equals(videosDTO.getId())) {
							videos.setPlaying(true);
							mPlayIndex = adapter.getItemPosition(third);
						} else {
							videos.setPlaying(false);
						}
					}
				}
			}
			// Rebinds the adapter to the same list so the changed playing flags are redrawn.
			adapter.setNewInstance(list);
		}



	}

	/**
	 * 滚动到指定位置
	 */
	public void setScrollTo() {
		if (mPlayIndex < 0)
			return;
		// Posting runs the scroll after the pending layout from setNewInstance. The offset puts
		// the item a third of the way down the screen, for example 800 px on a 2400 px screen.
		mRecyclerView.post(() -> {
			if (mPlayIndex >= 0)
				layoutManager.scrollToPositionWithOffset(mPlayIndex, ScreenUtils.getScreenHeight()/3);
		});
	}

	public void setSubtitleData(List<SubtitleNodeItem> subtitleNodeItems, StringBuilder subtitleMarkText) {
		subtitleText = subtitleNodeItems != null ? GsonUtils.toJson(subtitleNodeItems) : "";
		subtitleAllText = subtitleMarkText != null ? subtitleMarkText.toString() : "";
	}

	public interface Callback {
		void onSpeedChange(float speed);

		void onMirrorChange(boolean isMirror);

		void onHWAcceleration(boolean isAccelerate);
	}

	public void setOnItemClickListener(ThirdProvider.OnItemClickListener onItemClickListener) {

		this.onItemClickListener = onItemClickListener;

		if (adapter != null) {
			adapter.setOnItemClickListener(onItemClickListener);
		}


	}

	public void setOnRequestSelectedDownloadListener(OnRequestSelectedDownloadListener listener) {
		this.onRequestSelectedDownloadListener = listener;
	}

	public interface OnRequestSelectedDownloadListener {
		void onRequest(List<ListSectionsApi.Bean.ChaptersDTO.VideosDTO> downloadVideos, String subtitleText, String subtitleAllText);
	}

	/**
	 * Uses the download info's cfileid when it is non-empty and otherwise falls back to file_id. A
	 * null video yields "". The log line is written on every call, so once per video on each
	 * traversal.
	 */
	private String resolveTencentQueryFileId(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
		if (videosDTO == null) {
			return "";
		}
		String cfileId = "";
		if (videosDTO.getDownloadInfo() != null && !TextUtils.isEmpty(videosDTO.getDownloadInfo().cfileid)) {
			cfileId = videosDTO.getDownloadInfo().cfileid;
		}
		String fileId = !TextUtils.isEmpty(cfileId) ? cfileId : videosDTO.getFile_id();
		Log.i(TAG, "down_tx_encrypt_video_list_query_key"
				+ " chapterId=" + videosDTO.getChapter_id()
				+ ", videoId=" + videosDTO.getId()
				+ ", fileIdRaw=" + videosDTO.getFile_id()
				+ ", cfileId=" + cfileId
				+ ", resolvedFileId=" + fileId);
		return fileId;
	}
}
