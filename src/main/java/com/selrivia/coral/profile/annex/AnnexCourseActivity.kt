/*
 * Shows the user's downloaded courses that have attachments, with keyword search and an edit mode
 * for deleting selected downloads. The activity is its own coroutine scope: storage reads and
 * deletes run on the IO dispatcher, and the results are applied to views through runOnUiThread.
 * The courses field holds the full loaded list, and both searching and reloading filter it into
 * the adapter. Edit mode puts a selection list and a count callback on the adapter, and the delete
 * button and bottom bar depend on both being set.
 */
package com.selrivia.coral.profile.annex

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selrivia.coral.R
import com.selrivia.coral.collect.LoadingDialog
import com.selrivia.coral.profile.annex.util.AnnexDownloadHelp
import com.selrivia.coral.profile.annex.util.AnnexDownloadProperties
import com.selrivia.phone.tuicore.component.TitleBarLayout
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout
import com.selrivia.phone.tuicore.util.ToastUtil

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every launch runs on Dispatchers.IO under one Job, which onDestroy cancels.
 */
class AnnexCourseActivity : BaseLightActivity(), CoroutineScope {

    private val annexProperties: AnnexDownloadProperties by lazy {
        AnnexDownloadProperties.getInstance()
    }

    /**
     * Unfiltered result of the last load, changed only on the UI thread; search filters are always
     * applied to this list, never to the adapter's current contents.
     */
    private val courses = mutableListOf<AnnexCourseInfo>()
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }

    private var annexCourseAdapter: AnnexCourseAdapter? = null
    private var mTitleBar: TitleBarLayout? = null

    /**
     * Toggled by the title bar's right button and reset to false after a delete.
     */
    private var isEditModel = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_annes_course)
        initTabLayout()
        showLoading()

        val nameEt = findViewById<TextView>(R.id.annex_name_search)
        nameEt.hint = "搜索课程关键词"
        // Acts as a toggle: if the adapter reports everything selected it clears the selection,
        // otherwise it selects all.
        findViewById<LinearLayout>(R.id.select_all).setOnClickListener {
            if (annexCourseAdapter?.isSelectAll() == true) {
                annexCourseAdapter?.unselectAllCourse()
            } else {
                annexCourseAdapter?.selectAllCourse()
            }
        }
        // Forwards to the row's click handler so the checkbox and the row share one toggle path.
        findViewById<CheckBox>(R.id.cb_all_select).setOnClickListener {
            findViewById<LinearLayout>(R.id.select_all).performClick()
        }
        // downloadSelect is null outside edit mode, so the let block skips the whole handler
        // there; an empty selection only shows a toast.
        findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            val checkedFilesMap = annexCourseAdapter?.downloadSelect
            checkedFilesMap?.let {
                if (checkedFilesMap.isEmpty()) {
                    ToastUtil.toastShortMessage("请选择需要删除的课程")
                    return@setOnClickListener
                }
                DeleteAnnexDownloadDialog(this) {
                    // Runs on IO, deletes each selected entry in turn, then reloads; setEditModel
                    // touches views, so it is posted to the UI thread.
                    launch {
                        checkedFilesMap.forEach {
                            AnnexDownloadHelp.deleteDownloads(it)
                        }
                        isEditModel = false
                        loadData()
                        runOnUiThread {
                            setEditModel(isEditModel)
                        }
                    }
                }.show()
            }
        }

        findViewById<RecyclerView>(R.id.course_rcy).run {
            layoutManager = LinearLayoutManager(context)
            // Starts empty; loadData fills it once the first load finishes.
            annexCourseAdapter = AnnexCourseAdapter(mutableListOf())
            adapter = annexCourseAdapter
            // With no item animator, replacing the list on each search keystroke or reload does
            // not animate the rows.
            itemAnimator = null
        }
    }

    fun showLoading() {
        // The check keeps repeated calls from showing the dialog twice.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show()
        }
    }
    fun dismissLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first start, so this first load is
        // what closes the dialog opened in onCreate.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * The getter is read only when launch is called, after construction, so reading job (declared
     * below) here is fine.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    private val job: Job = Job()

    private fun initTabLayout() {
        mTitleBar = findViewById<TitleBarLayout>(R.id.group_apply_title_bar)
        mTitleBar?.setOnLeftClickListener { finish() }
        mTitleBar?.setTitle("学习附件", ITitleBarLayout.Position.MIDDLE)
        mTitleBar?.rightTitle?.visibility = View.VISIBLE
        mTitleBar?.rightIcon?.visibility = View.GONE

        mTitleBar?.rightTitle?.text = "编辑"

        mTitleBar?.setOnRightClickListener {
            isEditModel = !isEditModel
            setEditModel(isEditModel)
        }

        val nameEt = findViewById<EditText>(R.id.annex_name_search)

        nameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Clearing the box reloads from storage instead of just restoring the cached
                // courses.
                if (s == null || TextUtils.isEmpty(s.toString().trim())) {
                    loadData()
                } else {
                    // Filter the loaded courses by the search keyword
                    val filteredList: MutableList<AnnexCourseInfo> = courses.filter { item ->
                        item.searchAnnex(s.toString().trim())
                    }.toMutableList()
                    annexCourseAdapter?.setList(filteredList)
                    val emptyView = findViewById<View>(R.id.empty_view)
                    if (emptyView != null) {
                        // The `!= false` test treats a null adapter or null data as empty, so the
                        // empty view shows in that case too.
                        emptyView.setVisibility(if (annexCourseAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE)
                    }
                }
            }

        })

    }

    /**
     * Called from onResume, when the search box is cleared, and after a delete. The courses are
     * read off the main thread, then the list is replaced and pushed to the adapter on the UI
     * thread, filtered by any search keyword, which also closes the loading dialog opened in
     * onCreate.
     */
    fun loadData() {
        launch {
            val allDownloads = AnnexDownloadHelp.getAllDownloads()
            val annexCourse = annexProperties.getAnnexCourseList()
            // Keep only downloaded courses that contain at least one annex file
            val courseListWithAnnex = annexCourse.mapNotNull { curr ->
                annexProperties.getDownloadedCourseInfo(curr, allDownloads)
            }.filter { course ->
                course.annexList?.any { annex ->
                    annex.annexGroup?.flatMap { group ->
                        group.annexFiles ?: emptyList()
                    }
                        ?.isNotEmpty() == true
                } == true
            }
            runOnUiThread {
                courses.clear()
                courses.addAll(courseListWithAnnex)
                // Reapplying the current search text means a reload or a delete does not lose the
                // user's filter.
                val keyword = findViewById<EditText>(R.id.annex_name_search)?.text?.toString()?.trim()
                annexCourseAdapter?.setList(if (keyword.isNullOrEmpty()) courses else courses.filter { item ->
                    item.searchAnnex(keyword)
                }.toMutableList())
                val emptyView = findViewById<View>(R.id.empty_view)
                if (emptyView != null) {
                    emptyView.setVisibility(if (annexCourseAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE)
                }
                dismissLoading()
            }
        }
    }


    /**
     * Turning edit mode on always starts a fresh empty selection; turning it off nulls both the
     * selection and the callback, which makes the delete handler do nothing.
     */
    fun setEditModel(isEdit: Boolean) {
        mTitleBar?.rightTitle?.text = if (isEdit) "取消" else "编辑"
        val llEditBottomBar = findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)
        if (isEdit) {
            annexCourseAdapter?.downloadSelect = ArrayList()
            llEditBottomBar?.visibility = View.VISIBLE
            annexCourseAdapter?.checkCountCallback = object :
                AnnexCourseAdapter.CountCallback {
                override fun onCount(count: Int) {
                    // For example, a count of 3 enables the button labelled with (3), and 0
                    // disables it and resets the label.
                    if (count > 0) {
                        findViewById<TextView>(R.id.tv_delete)?.let {
                            it.isEnabled = true
                            it.text = "删除附件($count)"
                        }
                    } else {
                        findViewById<TextView>(R.id.tv_delete)?.let {
                            it.isEnabled = false
                            it.text = "删除"
                        }
                    }
                    // The label and checkbox are re-synced on every count change, so selecting
                    // rows one by one up to the full list also flips them to the "cancel select
                    // all" state.
                    findViewById<TextView>(R.id.tv_all_select)?.text = if (annexCourseAdapter?.isSelectAll() == true) "取消全选" else "全选"
                    findViewById<CheckBox>(R.id.cb_all_select)?.isChecked = annexCourseAdapter?.isSelectAll() == true
                }
            }
            // Calling it with 0 sets the bottom bar to its initial disabled state as soon as edit
            // mode opens.
            annexCourseAdapter?.checkCountCallback?.onCount(0)
        } else {
            annexCourseAdapter?.checkCountCallback = null
            annexCourseAdapter?.downloadSelect = null
            llEditBottomBar?.visibility = View.GONE
        }
    }
}
