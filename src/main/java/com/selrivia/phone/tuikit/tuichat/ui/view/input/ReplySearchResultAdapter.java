/*
 * RecyclerView adapter that lists reply texts and colours the current keyword blue in each label
 * and content. Data arrives through onDataSourceChanged, which also sets the row count; setText
 * stores the keyword, which is read when rows bind. Each row's single-line content shows an expand
 * control when it is ellipsized. Tapping that control shows the full text with a collapse link
 * through TextClickUtils, and collapsing returns the row to a single line. Row taps report the
 * item and its position to the listener set by setTextSelectListener.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdalor.common.utils.NoDoubleClickListener;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;
import com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore.ReplyTextAdapter;
import com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore.TextClickUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplySearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ISearchResultAdapter {
    /**
     * Caches one row's views: view holds the content text, tvTag the label, tvPink the expand
     * control, and rl_content is the row container that takes taps.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder{
        private TextView view;
        private View v_top;
        private TextView tvTag;
        private TextView tvPink;
        private View rl_content;

        public ContactViewHolder(View itemView) {
            super(itemView);
            view = itemView.findViewById(R.id.tv_text);
            tvPink = itemView.findViewById(R.id.tv_pink);
            tvTag = itemView.findViewById(R.id.tv_tag);
            v_top = itemView.findViewById(R.id.v_top);
            rl_content = itemView.findViewById(R.id.rl_content);
        }
    }
    /**
     * These type codes are stored as the view type; every row still inflates the same layout
     * whatever the code.
     */
    public static final int CONVERSATION_TYPE = 1;
    public static final int CONTACT_TYPE = 2;
    public static final int GROUP_TYPE = 3;
    private Context context;
    private List<ReplyTextInfo> mDataList;
    private List<String> list = new ArrayList<>();
    /**
     * Keyword to highlight; null or empty means rows show plain text.
     */
    private String text;
    private Animator animator;

    /**
     * Holds -1 until the first onDataSourceChanged call stores a real type.
     */
    private int mViewType = -1;
    /**
     * Equals the size of the current data list, or 0 when there is none.
     */
    private int mShowCount = 0;
    /**
     * When true, getShowCount returns the full count; when false, it caps the count at three rows.
     */
    private boolean mIsShowAll = true;
    private int mTotalCount = 0;
    private ReplyTextAdapter.TextSelectListener textSelectListener;

    public ReplySearchResultAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setText(String keyword) {
        text = keyword;
    }

    /**
     * With show-all off, 7 items give 3 rows and 2 items give 2 rows; with it on, 7 items give 7
     * rows.
     */
    public int getShowCount() {
        if (mIsShowAll) {
            return mShowCount;
        } else {
            return mShowCount <= 3 ? mShowCount : 3;
        }
    }

    public void setShowCount(int showCount) {
        mShowCount = showCount;
    }

    /**
     * Only the flag is stored; the row count changes after the caller triggers a refresh.
     */
    public void onIsShowAllChanged(boolean isShowAll) {
        mIsShowAll = isShowAll;

    }

    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Stored for callers only; it has no effect on getItemCount.
     */
    public void onTotalCountChanged(int totalCount) {
        mTotalCount = totalCount;
    }

    /**
     * A null or empty source clears the previous list in place, which changes that caller's list,
     * then drops it and sets the count to 0. A non-empty list is kept by reference, not copied, so
     * later edits by the caller change the rows. The type applies to every row, and the whole list
     * is redrawn.
     */
    public void onDataSourceChanged(List<ReplyTextInfo> dataSource, int type) {
        if (dataSource == null || dataSource.isEmpty()) {
            if( mDataList != null) {
                mDataList.clear();
                mDataList = null;
            }
            setShowCount(0);
        } else {
            mDataList = dataSource;
            setShowCount(dataSource.size());
        }
        mViewType = type;
        notifyDataSetChanged();
    }

    public List<ReplyTextInfo> getDataSource() {
        return mDataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_reply_text, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        if(contactViewHolder == null) return;
        // When the position falls outside the data, the holder keeps whatever content it last
        // showed.
        if(mDataList == null || mDataList.size() <= 0 || position >= mDataList.size()) return;
        ReplyTextInfo replyTextInfo = mDataList.get(position);
        // The lambda captures the position at bind time, so a tap reports the index the row had
        // when it was last bound.
        contactViewHolder.rl_content.setOnClickListener(v -> {
            if(textSelectListener != null) {
                textSelectListener.onTextSelect(replyTextInfo, position);
            }
        });
        // An empty label hides the tag view, so rows without a label take no space for it.
        if(TextUtils.isEmpty(replyTextInfo.label)) {
            contactViewHolder.tvTag.setVisibility(View.GONE);
        } else {
            contactViewHolder.tvTag.setVisibility(View.VISIBLE);
            SpannableString tag = matcherSearchText(Color.rgb(0, 0, 255), replyTextInfo.label, text);
            contactViewHolder.tvTag.setText(tag);
        }
        SpannableString spannableString = matcherSearchText(Color.rgb(0, 0, 255), replyTextInfo.content, text);
        // Single-line mode is set again on every bind because a recycled holder may still be
        // expanded from an earlier row.
        contactViewHolder.view.setSingleLine(true);
        // The tag records which item this view now shows; the delayed callback on collapse checks
        // it to detect that the view was rebound to another item.
        contactViewHolder.view.setTag(R.id.tv_text, replyTextInfo);
        contactViewHolder.view.setText(spannableString);
        contactViewHolder.view.setOnClickListener(view -> {
            if(textSelectListener != null) {
                textSelectListener.onTextSelect(replyTextInfo, position);
            }
        });
        // Posting waits until the text has been laid out, so getLayout and the line count are
        // ready. A positive ellipsis count on the last line means the content is cut off, which is
        // when the expand control appears.
        contactViewHolder.view.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = contactViewHolder.view.getLayout();
                int y = layout.getEllipsisCount(contactViewHolder.view.getLineCount() - 1);
                if (y > 0) {
                    contactViewHolder.tvPink.setVisibility(View.VISIBLE);
                } else {
                    contactViewHolder.tvPink.setVisibility(View.GONE);
                }
            }
        });
        contactViewHolder.tvPink.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                // Expanding switches the text to multiple lines, removes the plain row tap, hides
                // the expand control, and hands the full content and the collapse label to
                // TextClickUtils with two handlers: collapse and select.
                contactViewHolder.view.setSingleLine(false);
                View.OnClickListener onClickListener = v -> {
                    if(textSelectListener != null){
                        textSelectListener.onTextSelect(replyTextInfo, position);
                    }
                };
                // Collapsing restores single-line, highlighted content and shows the expand
                // control again. The select listener is removed and put back after 600 ms, but
                // only if the tag still points at this item, so a view rebound to another row
                // meanwhile keeps that row's listener.
                View.OnClickListener listener = v -> {
                    contactViewHolder.tvPink.setVisibility(View.VISIBLE);
                    contactViewHolder.view.setSingleLine(true);
                    SpannableString spannableString = matcherSearchText(Color.rgb(0, 0, 255), replyTextInfo.content, text);
                    contactViewHolder.view.setText(spannableString);
                    contactViewHolder.view.setOnClickListener(null);
                    contactViewHolder.view.postDelayed(() -> {
                        if (contactViewHolder.view.getTag(R.id.tv_text) != replyTextInfo) {
                            return;
                        }
                        contactViewHolder.view.setOnClickListener(v1 -> {
                            if (textSelectListener != null) {
                                textSelectListener.onTextSelect(replyTextInfo, position);
                            }
                        });
                    }, 600);
                };
                // The plain tap listener is cleared before the styled text is applied, so taps go
                // through the handlers passed to TextClickUtils.
                contactViewHolder.view.setOnClickListener(null);
                contactViewHolder.tvPink.setVisibility(View.GONE);
                TextClickUtils.Companion.setTextClickStyle(contactViewHolder.view, replyTextInfo.content, "  收起", listener, onClickListener);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from getShowCount, so the show-all cap limits how many rows exist.
        return getShowCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same stored type, so all rows belong to one view type.
        return mViewType;
    }

    private onItemClickListener onItemClickListener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface onItemClickListener {
        void onClick(View view, int position);
    }

    /**
     * The keyword is quoted so regex characters match literally, and matching ignores case. Every
     * occurrence is coloured: "Hello hello" with keyword "HELLO" gets spans over [0,5) and [6,11).
     * Null or empty text yields an empty string, and an empty keyword yields the plain text.
     */
    private SpannableString matcherSearchText(int color, String text, String keyword) {
        if (text == null || TextUtils.isEmpty(text)) {
            return SpannableString.valueOf("");
        }
        if (TextUtils.isEmpty(keyword)) {
            return SpannableString.valueOf(text);
        }
        SpannableString spannableString = new SpannableString(text);
        Pattern pattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(spannableString);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // With exclusive bounds, characters inserted at either edge of a match are not
            // coloured.
            spannableString.setSpan(new ForegroundColorSpan(color), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Also set by ReplySearchDialog; it is read at tap time, so rows bound earlier pick up a later
     * listener.
     */
    public void setTextSelectListener(ReplyTextAdapter.TextSelectListener textSelectListener) {
        this.textSelectListener = textSelectListener;
    }

    public interface TextSelectListener {
        void onTextSelect(ReplyTextInfo textInfo, int position);
    }

}
