/*
 * Keeps three pieces of state: all, the rows last loaded by the presenter; shown, the subset
 * matching the current filter, which the RecyclerView displays; and selected, the picked ids,
 * which outlive reloads and filters. Loading goes from view to presenter to provider and comes
 * back through onDataSourceChanged(List). That method copies the rows, marks them from selected
 * and reapplies an empty filter. Each row is a CheckBox whose tap toggles its id in selected and
 * the bean's own flag together, then tells the select listener.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;
import com.selrivia.phone.tuikit.tuicontact.presenter.ContactPresenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of friends or groups to pick from, filtered by a search text. A tap on a row picks or drops it;
 * onDataAllChanged picks every shown row, or drops them all when each is picked already.
 */
public class ContactListView extends FrameLayout {
    private final RecyclerView recyclerView;
    private final List<ContactItemBean> all = new ArrayList<>();
    private final List<ContactItemBean> shown = new ArrayList<>();
    /**
     * Ids rather than beans, so picks survive a reload that brings new bean objects for the same
     * contacts.
     */
    private final Set<String> selected = new HashSet<>();
    private ContactPresenter presenter;
    private boolean groupList;
    private OnSelectChangedListener onSelectChangedListener;
    private OnSelectAllChangedListener onSelectAllChangedListener;

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new Adapter());
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPresenter(ContactPresenter presenter) {
        this.presenter = presenter;
    }

    /** members: picked before, shown as picked once the rows are loaded. */
    public void setPresenter(ContactPresenter presenter, ArrayList<GroupMemberInfo> members) {
        this.presenter = presenter;
        // members must not be null; only their accounts are kept, and they take effect on the next
        // load.
        for (GroupMemberInfo member : members) selected.add(member.getAccount());
    }

    /** Rows of groups show the group's name; rows of friends the remark and the nickname. */
    public void setIsGroupList(boolean groupList) {
        this.groupList = groupList;
    }

    public void loadDataSource(int dataSourceType) {
        presenter.loadDataSource(dataSourceType);
    }

    /** The presenter's rows arrived. */
    public void onDataSourceChanged(List<ContactItemBean> data) {
        all.clear();
        all.addAll(data);
        for (ContactItemBean bean : data) bean.setSelected(selected.contains(bean.getId()));
        onDataSourceChanged();
    }

    /** Shows every row. */
    public void onDataSourceChanged() {
        // An empty filter matches every row because every id contains "", even when nickname and
        // remark are null.
        onDataSourceChanged("");
    }

    /** Shows the rows whose id, nickname or remark holds filter. */
    public void onDataSourceChanged(String filter) {
        shown.clear();
        for (ContactItemBean bean : all) {
            // The match is case-sensitive: filter "An" matches nickname "Ann", but "an" does not.
            // id must not be null; nickname and remark may be.
            if (bean.getId().contains(filter) || contains(bean.getNickName(), filter) || contains(bean.getRemark(), filter)) {
                shown.add(bean);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void onDataAllChanged() {
        boolean all = true;
        // all ends true when every shown row is picked, and also when nothing is shown.
        for (ContactItemBean bean : shown) all &= selected.contains(bean.getId());
        // Picks on rows hidden by the filter are dropped in both branches. Example: shown a, b
        // with only a picked, hidden c picked: the result is {a, b} and the listener gets (shown,
        // true); pressing again clears everything and it gets (shown, false).
        selected.clear();
        for (ContactItemBean bean : this.all) bean.setSelected(false);
        if (!all) {
            for (ContactItemBean bean : shown) {
                selected.add(bean.getId());
                bean.setSelected(true);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        // The listener gets a copy of shown, so later filtering does not change the list it holds.
        if (onSelectAllChangedListener != null) onSelectAllChangedListener.onSelectAllChanged(new ArrayList<>(shown), !all);
    }

    public void setOnSelectChangeListener(OnSelectChangedListener listener) {
        onSelectChangedListener = listener;
    }

    public void setOnSelectAllChangedListener(OnSelectAllChangedListener listener) {
        onSelectAllChangedListener = listener;
    }

    public Adapter getAdapter() {
        return (Adapter) recyclerView.getAdapter();
    }

    private static boolean contains(String text, String filter) {
        return text != null && text.contains(filter);
    }

    private String name(ContactItemBean bean) {
        String remark = bean.getRemark();
        if (groupList) return remark;
        // Example: remark "Bob" and nickname "Robert" show "Bob(Robert)"; an empty or null remark
        // shows just the nickname.
        return remark == null || remark.isEmpty() ? bean.getNickName() : remark + "(" + bean.getNickName() + ")";
    }

    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** The rows shown. */
        public List<ContactItemBean> getDataSource() {
            // The live list, not a copy: the next filter or load rewrites it.
            return shown;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CheckBox row = new CheckBox(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // 52 dp in pixels, truncated: at density 2.625 this is 136.5, so 136.
            row.setMinHeight((int) (52 * getResources().getDisplayMetrics().density));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ContactItemBean bean = shown.get(position);
            CheckBox row = (CheckBox) holder.itemView;
            row.setText(name(bean));
            row.setChecked(selected.contains(bean.getId()));
            // The listener is set again on each bind, so a recycled row toggles the bean it now
            // shows.
            row.setOnClickListener(v -> {
                // remove returns true when the id was picked, so select is its opposite, and the
                // id is added back only when it was not there.
                boolean select = !selected.remove(bean.getId());
                if (select) selected.add(bean.getId());
                bean.setSelected(select);
                row.setChecked(select);
                if (onSelectChangedListener != null) onSelectChangedListener.onSelectChanged(bean, select);
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }

    public interface OnSelectChangedListener {
        void onSelectChanged(ContactItemBean bean, boolean selected);
    }

    public interface OnSelectAllChangedListener {
        void onSelectAllChanged(List<ContactItemBean> beans, boolean selected);
    }
}
