/*
 * Shows the contacts of one friend group and works in one of two modes, picked by the "type"
 * extra. In mode 0 (the default) it lists the group's members and removes the selected ones after
 * a confirmation; in mode 1 it lists contacts to pick and adds the selected ones to the group.
 * ContactPresenter fills ContactListView, ManageTagsPresenter performs the add and remove calls,
 * and this activity is handed to it as ITagContactActivity. An adapter observer keeps the remove
 * button's count and the title in step with the list. onCreate must set mTitleBar in initTabBar
 * before init registers that observer.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.pages

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.utils.DensityUtil
import com.selrivia.phone.tuicore.component.TitleBarLayout
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout
import com.selrivia.phone.tuicore.util.ToastUtil
import com.selrivia.phone.tuikit.tuicontact.R
import com.selrivia.phone.tuikit.tuicontact.TUIContactService
import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean
import com.selrivia.phone.tuikit.tuicontact.presenter.ContactPresenter
import com.selrivia.phone.tuikit.tuicontact.presenter.ManageTagsPresenter
import com.selrivia.phone.tuikit.tuicontact.ui.interfaces.ITagContactActivity
import com.selrivia.phone.tuikit.tuicontact.ui.view.ContactListView
import com.selrivia.phone.tuikit.tuicontact.ui.view.DelTagFriendDialog

class TagContactActivity : BaseLightActivity(), ITagContactActivity {
    /**
     * Runs the add and remove calls for the group; it gets this activity in init.
     */
    private val presenter by lazy { ManageTagsPresenter() }
    /**
     * Loads the rows into contactListView; it is wired to the list in init.
     */
    private val contactPresenter by lazy { ContactPresenter() }
    private val contactListView: ContactListView by lazy { findViewById(R.id.clv_tags_contact) }
    /**
     * Both callbacks recount the selected rows and, in mode 0, retitle the page with the current
     * row count. Mode 1 keeps the fixed title set in initTabBar.
     */
    private val observer by lazy {
        object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                findViewById<Button>(R.id.bt_del_friend).text = "移出 (${selectBean.size})"
                if (type == 0) {
                    mTitleBar.setTitle(
                        "${groupInfo!!.groupName} (${contactListView.adapter.dataSource.size})",
                        ITitleBarLayout.Position.MIDDLE
                    )
                }
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                findViewById<Button>(R.id.bt_del_friend).text = "移出 (${selectBean.size})"
                if (type == 0) {
                    mTitleBar.setTitle(
                        "${groupInfo!!.groupName} (${contactListView.adapter.dataSource.size})",
                        ITitleBarLayout.Position.MIDDLE
                    )
                }
            }
        }
    }
    /**
     * Null when the extra is missing or of another type; every mode 0 path dereferences it with
     * !!, so mode 0 needs this extra.
     */
    private val groupInfo by lazy { intent.getSerializableExtra("groupInfo") as? FriendGroupBean }
    /**
     * Defaults to 0, the member-list mode, when the caller sets no "type".
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * Filters the whole data source again on each read; with 5 rows of which 2 are selected it
     * yields 2 beans, shown as "(2)" on the remove button.
     */
    private val selectBean get() = contactListView.adapter.dataSource.filter { it.isSelected }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_contact)
        initTabBar()
        init()
    }

    private fun init() {
        contactListView.setPresenter(contactPresenter)
        presenter.setTagContactActivity(this)
        contactPresenter.setContactListView(contactListView)
        // Falls back to an empty tag name when no groupInfo was passed.
        contactPresenter.setNowTagName(groupInfo?.groupName ?: "")
        findViewById<EditText>(R.id.tag_contact_search).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A query of only spaces, such as "  ", trims to empty, so it takes the else
                // branch and reloads the unfiltered list.
                if (s.isNullOrEmpty().not() && s?.toString()?.trim().isNullOrEmpty().not()) {
                    contactListView.onDataSourceChanged(s.toString().trim())
                } else {
                    contactListView.onDataSourceChanged()
                }
            }

        })
        // Selection toggles update the count here as well, alongside the adapter observer.
        contactListView.setOnSelectChangeListener { _, _ ->
            findViewById<Button>(R.id.bt_del_friend).text = "移出 (${selectBean.size})"
        }
        findViewById<Button>(R.id.bt_add_friend).setOnClickListener {
            if (type == 1) {
                if (selectBean.isEmpty()) {
                    ToastUtil.toastShortMessage("请选择至少一名用户")
                } else {
                    // Passes the group name and the ids of the selected rows.
                    presenter.addFriendToFriendGroup(
                        groupInfo!!.groupName, selectBean.map { it.id })
                }
            } else {
                // Opens this same screen in mode 1 for the same group. NEW_TASK is added because
                // the intent is built on the application context.
                val intent1 =
                    Intent(TUIContactService.getAppContext(), TagContactActivity::class.java)
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent1.putExtra("groupInfo", groupInfo)
                intent1.putExtra("type", 1)
                startActivity(intent1)
            }
        }
        // Registered only after initTabBar has set mTitleBar, which the observer reads; onDestroy
        // unregisters it.
        contactListView.adapter.registerAdapterDataObserver(observer)
        findViewById<Button>(R.id.bt_del_friend).setOnClickListener {
            //移除好友
            val id = selectBean.map { it.id }
            if (id.isEmpty()) {
                ToastUtil.toastShortMessage("请选择至少一名用户")
            } else {
                if (type == 0 && id.isNotEmpty())
                    // The removal runs only when the user confirms in the dialog.
                    DelTagFriendDialog(this, null) {
                        presenter.deleteFriendToFriendGroup(groupInfo!!.groupName, id)
                    }.show()
            }
        }
    }

    /**
     * Reloads on every resume, so a mode 0 list shows members added in the mode 1 screen once that
     * screen closes. Mode 1 hides the remove button and moves the add button to the end; mode 0
     * shows both, with add at the start.
     */
    override fun onResume() {
        super.onResume()
        if (type == 1) {
            contactPresenter.loadDataSource(7)
            findViewById<Button>(R.id.bt_del_friend).visibility = View.GONE
            findViewById<Button>(R.id.bt_add_friend).layoutParams =
                FrameLayout.LayoutParams(DensityUtil.dip2px(this, 80F), DensityUtil.dip2px(this, 30F)).apply {
                    gravity = Gravity.END.or(Gravity.CENTER_VERTICAL)
                    marginStart = DensityUtil.dip2px(this@TagContactActivity, 22F)
                    marginEnd = DensityUtil.dip2px(this@TagContactActivity, 22F)
                }
        } else {
            contactPresenter.loadDataSource(6)
            findViewById<Button>(R.id.bt_del_friend).visibility = View.VISIBLE
            findViewById<Button>(R.id.bt_add_friend).layoutParams =
                FrameLayout.LayoutParams(DensityUtil.dip2px(this, 80F), DensityUtil.dip2px(this, 30F)).apply {
                    gravity = Gravity.START.or(Gravity.CENTER_VERTICAL)
                    marginStart = DensityUtil.dip2px(this@TagContactActivity, 22F)
                    marginEnd = DensityUtil.dip2px(this@TagContactActivity, 22F)
                }
        }
    }

    /**
     * Set in initTabBar, which onCreate calls before init, so the observer and the click handlers
     * find it set.
     */
    lateinit var mTitleBar: TitleBarLayout

    private fun initTabBar() {
        mTitleBar = findViewById(R.id.tags_list_titlebar)
        val mSearch = findViewById<EditText>(R.id.tag_contact_search)
        mTitleBar.setOnLeftClickListener {
            finish();
        }
        if (type == 1) {
            mTitleBar.setTitle(
                resources.getString(R.string.select_contact_to_tag),
                ITitleBarLayout.Position.MIDDLE
            )
        } else {
            // The first title uses the userCount carried in the extra; the observer later replaces
            // it with the loaded row count.
            mTitleBar.setTitle(
                "${groupInfo!!.groupName} (${groupInfo!!.userCount})",
                ITitleBarLayout.Position.MIDDLE
            )
        }
        mTitleBar.rightIcon.visibility = View.GONE
    }

    /**
     * Mode 1 closes after a change, which returns to the mode 0 screen that reloads in onResume;
     * mode 0 reloads its member list at once.
     */
    override fun onDataSourceChanged() {
        if (type == 1) {
            finish()
        } else {
            contactPresenter.loadDataSource(6)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        contactListView.adapter.unregisterAdapterDataObserver(observer)
    }
}
