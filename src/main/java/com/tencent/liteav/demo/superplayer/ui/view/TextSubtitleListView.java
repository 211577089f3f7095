/*
 * Displays a scrollable subtitle list that follows playback, supports keyword search, and lets a
 * tapped line seek the player. setData stores the node list and full text, resets search, and
 * builds a flat list of cues sorted by start time. setNewProgress binary-searches that list for
 * the current cue, moves the isSeek highlight to its bean, reports its text through
 * Callback.onShowText, and scrolls to its node when auto-scroll is on. A scroll listener turns
 * auto-scroll off while the current node is off screen and shows the back-to-current button.
 * Search counts matches in the full text, then records per-bean offsets and one node position per
 * match for previous/next navigation.
 */
package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.tencent.liteav.demo.superplayer.R;
import com.tencent.liteav.demo.superplayer.http.api.GetSubtitleApi;
import com.tencent.liteav.demo.superplayer.model.SearchResultModel;
import com.tencent.liteav.demo.superplayer.model.SubtitleNodeItem;
import com.tencent.liteav.demo.superplayer.ui.view.base.SubtitleListAdapter;
import com.tencent.liteav.demo.superplayer.ui.view.node.provider.ThirdProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * setData must run before progress updates or searches have any effect, since both return early
 * until list and adapter exist.
 */
public class TextSubtitleListView extends RelativeLayout {

    /**
     * Cues from every node, flattened and sorted by startMs so findSubtitleCueIndex can
     * binary-search them; rebuilt on each setData.
     */
    private final List<SubtitleCue> subtitleCues = new ArrayList<>();
    private Context mContext;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mManager;
    private ImageView ivToLeft, ivToRight, iv_close, ivSearchClose;
    private TextView tvSelectCount, tvAllCount;
    private LinearLayout llSearchCount;
    private RelativeLayout rlToTop, rl_no_content;
    /**
     * Current search state: total count, keyword, 1-based current index, and in nodeList the list
     * position of every match in order.
     */
    private SearchResultModel searchResultModel = new SearchResultModel();
    private SubtitleListAdapter adapter;
    private List<SubtitleNodeItem> list;
    private String allText;
    private EditText editText;
    private Callback mCallback;
    // 跳转指定位置坐标
    private int scrollIndex = 0;
    // 是否可以允许自动跳转位置
    private boolean canAutoScroll = true;
    // 进度第一次回调
    private boolean isFirstScroll;
    /**
     * Position in subtitleCues of the highlighted cue, or -1 when none; compared with each new
     * lookup to skip repeated work.
     */
    private int selectedCueIndex = -1;

    public TextSubtitleListView(Context context) {
        super(context);
        init(context);
    }

    public TextSubtitleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextSubtitleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by every constructor; inflates the layout into this view and wires the buttons, the
     * keyboard search action and the scroll listener.
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.superplayer_subtitle_list_popup_view, this);
        mRecyclerView = findViewById(R.id.rv_list);
        mManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mManager);

        // 搜索结果上下按钮
        ivToLeft = findViewById(R.id.iv_to_left);
        tvSelectCount = findViewById(R.id.tv_select_count);
        tvAllCount = findViewById(R.id.tv_all_count);
        ivToRight = findViewById(R.id.iv_to_right);
        llSearchCount = findViewById(R.id.ll_search_count);
        ivSearchClose = findViewById(R.id.iv_search_close);
        rlToTop = findViewById(R.id.rl_to_top);
        iv_close = findViewById(R.id.iv_close);
        rl_no_content = findViewById(R.id.rl_no_content);
        editText = findViewById(R.id.et_search);
        ivSearchClose.setOnClickListener(view -> clearSearch());
        ivToLeft.setOnClickListener(view -> onClickLeftOrRight(true));
        ivToRight.setOnClickListener(view -> onClickLeftOrRight(false));
        rlToTop.setOnClickListener(view -> {
            // 去当前位置
            canAutoScroll = true;
            scrollToPosition();
        });
        iv_close.setOnClickListener(view -> {
            // 收起
            if (mCallback != null) {
                mCallback.onHideText();
            }
        });

        // Only the IME search action is consumed; other actions return false so the EditText
        // handles them normally.
        editText.setOnEditorActionListener(((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // 搜索 隐藏键盘
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                String content = editText.getText().toString();
                searchText(content);
                return true;
            }
            return false;
        }));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with rows 5 to 12 visible and scrollIndex 8, auto-scroll stays on; if
                // scrolling moves row 8 out of view, it stays off until the user taps a line or
                // the back-to-current button.
                int first = mManager.findFirstVisibleItemPosition();
                int last = mManager.findLastVisibleItemPosition();
                if (scrollIndex >= first && scrollIndex <= last) {
                    rlToTop.setVisibility(GONE);
                    canAutoScroll = true;
                } else {
                    // 返回当前位置按钮显示
                    rlToTop.setVisibility(VISIBLE);
                    canAutoScroll = false;
                }
            }
        });
    }

    private void scrollToPosition() {
        // Offset 0 puts the current node at the top of the list, not just somewhere in view.
        mManager.scrollToPositionWithOffset(scrollIndex, 0);
    }

    /**
     * Resets search to no results with curIndex 1 and turns off highlighting; setData and an empty
     * query both rely on this.
     */
    private void clearSearch() {
        editText.setText("");
        llSearchCount.setVisibility(View.GONE);
        ivSearchClose.setVisibility(View.GONE);
        searchResultModel.arrayList.clear();
        searchResultModel.nodeList.clear();
        searchResultModel.countAll = 0;
        searchResultModel.txt = "";
        searchResultModel.curIndex = 1;
        if (adapter != null) {
            adapter.setShowSearch(false);
        }
    }

    /**
     * 搜索结果上一个/下一个点击事件
     *
     * @param isLeft 是否为上一个
     */
    private void onClickLeftOrRight(boolean isLeft) {
        // Navigation wraps around: with 4 matches, previous from 1 goes to 4 and next from 4 goes
        // to 1.
        if (isLeft) {
            if (searchResultModel.curIndex <= 1) {
                searchResultModel.curIndex = searchResultModel.countAll;
            } else {
                searchResultModel.curIndex--;
            }
        } else {
            if (searchResultModel.curIndex >= searchResultModel.countAll) {
                searchResultModel.curIndex = 1;
            } else {
                searchResultModel.curIndex++;
            }
        }

        tvSelectCount.setText(String.valueOf(searchResultModel.curIndex));
        // curIndex is 1-based, so subtracting one picks the matching node position recorded by
        // showSearchText.
        int nodePosition = searchResultModel.nodeList.get(searchResultModel.curIndex - 1);
        mManager.scrollToPositionWithOffset(nodePosition, 0);
    }

    /**
     * 搜索关键词
     *
     * @param content 关键词
     */
    private void searchText(String content) {
        if (TextUtils.isEmpty(content)) {
            // 清空搜索
            clearSearch();
            return;
        }

        // Nothing to search before setData has supplied a list and created the adapter.
        if (list == null || adapter == null) {
            return;
        }

        countMatches(allText, content);
    }

    /**
     * A null list becomes empty. The adapter is created once and later receives new lists through
     * setList. isFirstScroll forces the next progress update to refresh and scroll even if the cue
     * index is unchanged.
     */
    public void setData(List<SubtitleNodeItem> list, StringBuilder sb) {
        clearSearch();
        isFirstScroll = true;
        if (list == null) {
            list = new ArrayList<>();
        }
        this.list = list;
        // Rebuilt before the adapter sees the list, so old selection state and isSeek flags are
        // already cleared.
        rebuildSubtitleCues(this.list);
        allText = sb == null ? "" : sb.toString();
        if (adapter == null) {
            adapter = new SubtitleListAdapter(this.list);
            adapter.setCallback(node -> {
                // 点击跳转
                if (mCallback != null) {
                    mCallback.onSeekChange(node);
                    rlToTop.setVisibility(GONE);
                    canAutoScroll = true;
                }
            });
            mRecyclerView.setAdapter(adapter);
        } else {
            adapter.setList(this.list);
        }

        if (this.list.size() == 0) {
            rl_no_content.setVisibility(VISIBLE);
        } else {
            rl_no_content.setVisibility(GONE);
        }
    }

    /**
     * Clears cues, selection and scroll target. Null nodes and nodes without itemData are skipped;
     * every non-null bean gets one cue, and its isSeek flag is reset.
     */
    private void rebuildSubtitleCues(List<SubtitleNodeItem> nodeList) {
        subtitleCues.clear();
        selectedCueIndex = -1;
        scrollIndex = 0;
        if (nodeList == null) {
            return;
        }

        for (int nodeIndex = 0; nodeIndex < nodeList.size(); nodeIndex++) {
            SubtitleNodeItem node = nodeList.get(nodeIndex);
            if (node == null || node.itemData == null) {
                continue;
            }
            for (int itemIndex = 0; itemIndex < node.itemData.size(); itemIndex++) {
                GetSubtitleApi.Bean bean = node.itemData.get(itemIndex);
                if (bean != null) {
                    bean.isSeek = false;
                    long startMs = parseSubtitleStartMs(bean.getStart_time_offset());
                    subtitleCues.add(new SubtitleCue(startMs, nodeIndex, itemIndex, bean));
                }
            }
        }

        // Sorting by start time lets cues from different nodes interleave. Collections.sort is
        // stable, so cues with equal start times keep their node order.
        Collections.sort(subtitleCues, (first, second) -> Long.compare(first.startMs, second.startMs));
    }

    /**
     * Treats the offset as decimal seconds, so "12.345" becomes 12345 ms; empty or unparsable text
     * becomes 0, which sorts that cue first.
     */
    private long parseSubtitleStartMs(String startTimeOffset) {
        if (TextUtils.isEmpty(startTimeOffset)) {
            return 0L;
        }
        try {
            return (long) (Double.parseDouble(startTimeOffset) * 1000);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * string 中查找某字符串， 有多少个（已经将每个的位置存到 posList）
     *
     * @param string 被查找的文本
     * @param target 关键词
     */
    public void countMatches(String string, String target) {
        // Counts non-overlapping matches, because index skips the whole keyword after each hit; in
        // "aaaa" the keyword "aa" matches at 0 and 2 only.
        int index = 0;
        int count = 0;
        // 查找到的位置集合
        List<Integer> posList = new ArrayList<>(16);
        while ((index = string.indexOf(target, index)) != -1) {
            count++;
            posList.add(index);
            index += target.length();
        }

        // The adapter is used unguarded here; searchText checks it before calling this.
        if (count > 0) {
            llSearchCount.setVisibility(View.VISIBLE);
            ivSearchClose.setVisibility(View.VISIBLE);
            adapter.setShowSearch(true);
        } else {
            llSearchCount.setVisibility(View.GONE);
            ivSearchClose.setVisibility(View.GONE);
            adapter.setShowSearch(false);
            ToastUtils.showShort("抱歉，暂未找到匹配的关键词");
        }
        // Every new search starts at the first match.
        tvSelectCount.setText(String.valueOf(1));
        tvAllCount.setText(" / " + String.valueOf(count));
        searchResultModel.arrayList.clear();
        searchResultModel.arrayList.addAll(posList);
        searchResultModel.countAll = count;
        searchResultModel.txt = target;
        searchResultModel.curIndex = 1;
        // 找到每个条字幕中的关键词位置
        showSearchText();
    }

    /**
     * 找到每个字幕中的关键词
     */
    private void showSearchText() {
        // Rebuilds nodeList from scratch. A node whose allTextItem lacks the keyword only has its
        // beans' old marks cleared. For other nodes, each bean is scanned and the node's list
        // position is added once per match, so a node with three hits appears three times.
        searchResultModel.nodeList.clear();
        for (int listIndex = 0; listIndex < list.size(); listIndex++) {
            SubtitleNodeItem item = list.get(listIndex);
            if (!item.allTextItem.contains(searchResultModel.txt)) {
                // 清除 item 数据
                for (int m = 0; m < item.itemData.size(); m++) {
                    GetSubtitleApi.Bean bean = item.itemData.get(m);
                    bean.searchList.clear();
                    bean.searchTxtCount = 0;
                }
                continue;
            }

            for (int m = 0; m < item.itemData.size(); m++) {
                GetSubtitleApi.Bean bean = item.itemData.get(m);
                int index = 0;
                int count = 0;
                List<Integer> posList = new ArrayList<>(16);

                while ((index = bean.getContent().indexOf(searchResultModel.txt, index)) != -1) {
                    count++;
                    posList.add(index);
                    searchResultModel.nodeList.add(listIndex);
                    index += searchResultModel.txt.length();
                }
                // 记录当前 item 中的匹配位置
                bean.searchList.clear();
                if (count > 0) {
                    bean.searchList.addAll(posList);
                    // Keyword length is stored with the offsets so each highlighted range can be
                    // derived; it is 0 when the bean has no match.
                    bean.searchTxtCount = searchResultModel.txt.length();
                } else {
                    bean.searchTxtCount = 0;
                }
            }
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * 更新播放进度
     *
     * @param currentTime 当前进度（毫秒）
     * @param totalTime   总时长
     * @param bufferTime  缓冲进度
     */
    public void setNewProgress(long currentTime, long totalTime, long bufferTime) {
        // Progress before setData is ignored.
        if (list == null || adapter == null) {
            return;
        }

        int newCueIndex = findSubtitleCueIndex(currentTime);
        // Skips all work while playback stays within the same cue, except for the first update
        // after setData.
        if (newCueIndex == selectedCueIndex && !isFirstScroll) {
            return;
        }

        // Clears the old cue's highlight before the new one is marked.
        if (selectedCueIndex >= 0 && selectedCueIndex < subtitleCues.size()) {
            subtitleCues.get(selectedCueIndex).bean.isSeek = false;
        }

        selectedCueIndex = newCueIndex;
        String content = "";
        if (selectedCueIndex >= 0 && selectedCueIndex < subtitleCues.size()) {
            SubtitleCue selected = subtitleCues.get(selectedCueIndex);
            selected.bean.isSeek = true;
            content = selected.bean.getContent();
            if (canAutoScroll) {
                // Scrolls only when the cue moves to a different node, so several cues within one
                // node do not rescroll.
                if (scrollIndex != selected.nodeIndex) {
                    scrollIndex = selected.nodeIndex;
                    scrollToPosition();
                }
            } else {
                // While the user has scrolled away, only the target is updated, so the
                // back-to-current button jumps to the live line.
                scrollIndex = selected.nodeIndex;
            }
        }

        if (mCallback != null) {
            mCallback.onShowText(content);
        }
        // Refreshing the adapter redraws the changed isSeek flags.
        adapter.setList(list);
        // The first update after setData always scrolls to the current node, even if auto-scroll
        // is off.
        if (isFirstScroll) {
            isFirstScroll = false;
            scrollToPosition();
        }
    }

    // 二分查找开始时间早于当前进度的最后一条字幕，没有则返回 -1
    private int findSubtitleCueIndex(long currentTimeMs) {
        int low = 0;
        int high = subtitleCues.size() - 1;
        int result = -1;

        // Example: with starts 0, 2000 and 5000 ms, currentTime 3000 ends with result 1;
        // currentTime exactly 2000 gives 0, because the comparison is strict.
        while (low <= high) {
            // An unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            SubtitleCue cue = subtitleCues.get(middle);
            if (cue.startMs < currentTimeMs) {
                result = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return result;
    }

    /**
     * Links one subtitle line to its start time and its bean; nodeIndex is the adapter position
     * used for scrolling.
     */
    private static final class SubtitleCue {
        final long startMs;
        final int nodeIndex;
        final int itemIndex;
        final GetSubtitleApi.Bean bean;

        SubtitleCue(long startMs, int nodeIndex, int itemIndex, GetSubtitleApi.Bean bean) {
            this.startMs = startMs;
            this.nodeIndex = nodeIndex;
            this.itemIndex = itemIndex;
            this.bean = bean;
        }
    }

    /**
     * onSeekChange receives the value the adapter reports for a tapped line; onHideText is fired
     * by the close button; onShowText gets the current cue text, or an empty string when no cue
     * has started yet.
     */
    public interface Callback {
        void onSeekChange(String time);

        void onHideText();

        void onShowText(String content);
    }

    ThirdProvider.OnItemClickListener onItemClickListener;
}
