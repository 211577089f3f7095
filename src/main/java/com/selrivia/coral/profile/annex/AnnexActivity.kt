/*
 * Lists a course's attachments in two modes chosen by the "pageType" extra: 0 loads them from the
 * server with a download-all button, and 1 rebuilds them from local download records with an edit
 * mode for batch deletion. loadData fills annexCourseInfo.annexList, and combinationData then
 * flattens it into chapter rows and file rows, filtered by searchKey, for the adapter. The fetch
 * listener passes every download event to the adapter as a fresh snapshot of all downloads.
 * Coroutines start on IO under one job that onDestroy cancels, and view work is switched to the
 * main thread first.
 */
package com.selrivia.coral.profile.annex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.GsonUtils
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.galdalor.common.UrlParams
import com.selrivia.coral.R
import com.selrivia.coral.collect.LoadingDialog
import com.selrivia.coral.profile.annex.util.AnnexDownloadHelp
import com.selrivia.coral.profile.annex.util.AnnexDownloadProperties
import com.selrivia.phone.tuicore.UserBean
import com.selrivia.phone.tuicore.component.TitleBarLayout
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout
import com.selrivia.phone.tuicore.util.ToastUtil
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2core.DownloadBlock
import com.zhy.http.okhttp.callback.StringCallback

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call

import org.json.JSONObject

class AnnexActivity: BaseLightActivity(), CoroutineScope {
    companion object {
        /**
         * Both extras are read lazily by pageType and annexCourseInfo, so they must be set before
         * the activity first touches those properties.
         */
        fun toActivity(context: Context, pageType: Int, annexInfoStr: String) {
            context.startActivity(
                Intent(context, AnnexActivity::class.java)
                    .putExtra("pageType", pageType)
                    .putExtra("annex", annexInfoStr)
            )
        }
    }

    private var mTitleBar: TitleBarLayout? = null
    private var annexAdapter: AnnexAdapter? = null
    /**
     * Shared buffer that combinationData clears and refills on every pass: each chapter row,
     * followed by its file rows when the chapter is expanded.
     */
    private val annexData by lazy { mutableListOf<MultiItemEntity>() }
    private val annexProperties by lazy { AnnexDownloadProperties.getInstance() }

    /* pageType == 0 显示课程附件  pageType == 1 显示下载附件*/
    private val pageType by lazy { this.intent.getIntExtra("pageType", 0) }
    /**
     * Parsed once from the "annex" JSON extra. Its annexList is reassigned, not edited in place,
     * by expand toggles and loadData, and the same object is serialized again when switching
     * between the two pages.
     */
    private val annexCourseInfo by lazy {
        GsonUtils.fromJson(
            this.intent.getStringExtra("annex"),
            AnnexCourseInfo::class.java
        )
    }
    /**
     * Toggled by the title's right button on the downloads page, and set back to false after a
     * confirmed delete.
     */
    private var isEditModel = false
    private var searchKey = ""
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    /**
     * Launches in this activity run on the IO dispatcher unless given another, so view work must switch to Main
     * (withContext or runOnUiThread). Cancelling this job in onDestroy cancels all coroutines
     * launched here.
     */
    private val job: Job = Job()
    /**
     * IO plus the activity job, so a bare launch runs off the main thread and stops when the job
     * is cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Guarded so that repeated calls, such as a second loadData, do not show the dialog twice.
     */
    fun showLoading() {
        if (!loadingDialog.isShowing) {
            loadingDialog.show()
        }
    }

    /**
     * Called at the end of every combinationData pass, so it also runs after expand toggles and
     * search edits, where it does nothing.
     */
    fun dismissLoading() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * The title bar and its listeners are set up before loadData so that the first result can
     * update the right title text. The loading dialog stays up until the first combinationData
     * finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_annes_course)
        initTabLayout()
        showLoading()

        findViewById<TextView>(R.id.annex_name_search).let {
            it.hint = "搜索章名称、附件名称关键词"
        }
        // If the adapter reports everything selected, this clears the selection; otherwise it
        // selects all. run returns Unit, which is non-null, so the elvis branch only runs when
        // nothing is all-selected or the adapter is null.
        findViewById<LinearLayout>(R.id.select_all).setOnClickListener {
            annexAdapter?.takeIf { adapter ->
                adapter.isSelectAll()
            }?.run {
                unselectAllCourse()
            } ?: annexAdapter?.selectAllCourse()
        }
        // The checkbox forwards its click to the row, so both controls share one toggle path.
        findViewById<CheckBox>(R.id.cb_all_select).setOnClickListener {
            findViewById<LinearLayout>(R.id.select_all).performClick()
        }
        findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            // downloadSelect is null outside edit mode (setEditModel(false) clears it), so the
            // button does nothing until editing starts.
            val downloadSelect = annexAdapter?.downloadSelect ?: return@setOnClickListener
            if (downloadSelect.isEmpty()) {
                ToastUtil.toastShortMessage("请选择需要删除的课程")
            } else {
                // After confirmation, the deletion runs on IO, edit mode is switched off, and the
                // list is reloaded. loadData reapplies the mode only when the reloaded list is
                // non-empty.
                DeleteAnnexDownloadDialog(this) { _ ->
                    launch {
                        AnnexDownloadHelp.deleteDownloads(downloadSelect)
                        isEditModel = false
                        loadData()
                    }
                }.show()
            }
        }

        findViewById<RecyclerView>(R.id.course_rcy).apply {
            layoutManager = LinearLayoutManager(this.context)
            annexAdapter = AnnexAdapter(pageType).apply {
                expandCallback = object : AnnexAdapter.ExpandCallback {
                    override fun onExpand(item: AnnexInfo) {
                        // Replaces each chapter equal to item with a copy whose isExpand is
                        // flipped. Because copy makes these data objects, equality is structural,
                        // so two identical chapters would both flip.
                        annexCourseInfo.annexList = annexCourseInfo.annexList?.map { annex ->
                            if (annex == item) {
                                annex.copy(isExpand = !annex.isExpand)
                            } else {
                                annex
                            }
                        }
                        combinationData()
                    }
                }
            }
            adapter = annexAdapter
            // No item animator is used, so the frequent setList and progress refreshes redraw rows
            // directly.
            itemAnimator = null
        }

        loadData()

        // Registered only after the adapter exists, because callbacks call notifyProgress on it.
        // onDestroy removes it again.
        AnnexDownloadHelp.registerCallback(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending loads and listener launches, so none of them touch views after
        // destruction.
        job.cancel()
        AnnexDownloadHelp.removeAllCallback(listener)
    }

    private fun initTabLayout() {
        mTitleBar = findViewById(R.id.group_apply_title_bar)
        mTitleBar?.setOnLeftClickListener { finish() }
        mTitleBar?.setTitle("学习附件", ITitleBarLayout.Position.MIDDLE)
        mTitleBar?.rightTitle?.visibility = View.VISIBLE
        mTitleBar?.rightIcon?.visibility = View.GONE
        // On the course page, the right title opens a second instance in downloads mode, carrying
        // the current course info as JSON.
        if (pageType == 0) {
            mTitleBar?.rightTitle?.text = "我的下载"
            mTitleBar?.setOnRightClickListener { // 我的下载 : 编辑
                toActivity(this, 1, GsonUtils.toJson(annexCourseInfo))
            }
        } else {
            mTitleBar?.rightTitle?.text = "编辑"
            mTitleBar?.setOnRightClickListener {
                isEditModel = !isEditModel
                setEditModel(isEditModel)
            }
        }
        findViewById<EditText>(R.id.annex_name_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit stores the trimmed key, reapplies edit mode (which in edit mode resets the
            // selection to a new empty list), then rebuilds the rows.
            override fun afterTextChanged(s: Editable?) {
                searchKey = s.toString().trim()
                setEditModel(isEditModel)
                combinationData()
            }

        })
        findViewById<LinearLayout>(R.id.annex_download_all).apply {
            visibility = if (pageType == 0) View.VISIBLE else View.GONE
            setOnClickListener {
                // Starts downloads for every chapter currently held, or for nothing when the list
                // is null.
                launch {
                    AnnexDownloadHelp.startAllDownload(annexCourseInfo.annexList ?: emptyList())
                }
            }
        }
    }

    /**
     * suspendCoroutine turns both sources into one suspending result: a list, or null on failure.
     * Every path resumes exactly once.
     */
    private fun loadData() {
        launch {
            val res = suspendCoroutine<List<AnnexInfo>?> { continuation ->
                if (pageType == 0){
                    UrlParams.postNormalHttpUtils().apply {
                        url(UrlParams.BaseUrl + "stu/course/getClassAttachments")
                        addParams("token", UserBean.getInstance().token)
                        addParams("course_id", annexCourseInfo.courseId.toString())
                        addParams("class_id", annexCourseInfo.classId.toString())
                    }.build().execute(object : StringCallback() {
                        // A network error shows a toast and yields null, which the main-thread
                        // step below treats like an empty result.
                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            ToastUtil.toastShortMessage("获取失败")
                            continuation.resume(null)
                        }

                        override fun onResponse(response: String?, id: Int) {
                            if (response.isNullOrEmpty()) {
                                continuation.resume(null)
                                return
                            }
                            val jsonObject = JSONObject(response)
                            // Only code 200 is parsed; any other code, including a missing one
                            // (optInt gives 0), yields null.
                            when (jsonObject.optInt("code")) {
                                200 -> {
                                    val jsonArray = jsonObject.getJSONArray("data")
                                    val annexes = mutableListOf<AnnexInfo>()
                                    // Each array element is re-serialized and parsed by Gson into
                                    // an AnnexInfo, keeping the server's order.
                                    for (index in 0 until jsonArray.length()) {
                                        annexes.add(
                                            GsonUtils.fromJson(
                                                jsonArray[index].toString(),
                                                AnnexInfo::class.java
                                            )!!
                                        )
                                    }
                                    continuation.resume(annexes)
                                }
                                else -> {
                                    continuation.resume(null)
                                }
                            }
                        }
                    })
                }else{
                    // A child launch performs the local lookup, which combines the stored course
                    // info with the current list of all downloads.
                    launch {
                        val downloadedCourseInfo = annexProperties.getDownloadedCourseInfo(annexCourseInfo, AnnexDownloadHelp.getAllDownloads())
                        downloadedCourseInfo?.let { info ->
                            continuation.resume(info.annexList)
                        } ?: continuation.resume(null)
                    }
                }
            }
            // Switches to Main because the result is written into shared state and views are
            // updated.
            withContext(Dispatchers.Main) {
                Log.i("TAG", "loadData: ${GsonUtils.toJson(res)}")
                if (!res.isNullOrEmpty()) { // 有附件目录列表
                     // Every file's downloadStatus is reset from its group's status: group status
                     // 0 gives 0, and any other value gives -1. For example, a group with status 2
                     // marks all of its files -1.
                     annexCourseInfo.annexList = res.map {
                         it.copy(
                             annexGroup = it.annexGroup?.map { fileGroup ->
                                 fileGroup.copy(
                                     annexFiles = fileGroup.annexFiles?.map { fileItem ->
                                         fileItem.copy(downloadStatus = if (fileGroup.status == 0) 0 else -1)
                                     }
                                 )
                             }
                         )
                     }
                    // Only server results are stored and persisted; the downloads page reads
                    // course info back through getDownloadedCourseInfo.
                    if (pageType == 0) {
                        annexProperties.putAnnexCourseInfo(annexCourseInfo)
                        annexProperties.store()
                    }
                    setEditModel(isEditModel)
                } else {
                    // A null or empty result clears the list, so combinationData shows the empty
                    // view.
                    annexCourseInfo.annexList = listOf()
                }
                combinationData()
            }
        }
    }

    /**
     * Runs on Main, so annexData is only touched on the UI thread.
     */
    private fun combinationData() {
        launch(Dispatchers.Main) {
            annexData.clear()
            annexCourseInfo.annexList?.forEach { annex ->
                val isAll = annex.searchAnnexTitle(searchKey)
                // When the chapter itself matches the search, it is listed with all its files; a
                // chapter with no files at all is left out.
                if (isAll) { // 符合搜索条件
                    annex.annexGroup?.flatMap {
                        it.annexFiles ?: listOf()
                    }?.apply {
                        if (isNotEmpty()) {
                            annexData.add(annex)
                            if (annex.isExpand) {
                                annexData.addAll(this)
                            }
                        }
                    }
                } else {
                    // Otherwise only matching files are kept. The chapter row is a copy whose
                    // groups are filtered by the group's own match, and it is listed only if at
                    // least one file matched.
                    annex.annexGroup?.flatMap { fileGroup ->
                        fileGroup.annexFiles ?: listOf()
                    }?.filter { file ->
                        file.searchAnnex(searchKey)
                    }?.apply {
                        if (isNotEmpty()) {
                            annexData.add(
                                annex.copy(
                                    annexGroup = annex.annexGroup?.filter { fileGroup ->
                                        fileGroup.searchAnnex(searchKey)
                                    }
                                )
                            )
                            // File rows follow only when the chapter is expanded; the flag is read
                            // from the chapter in annexCourseInfo, not from the filtered copy.
                            if (annex.isExpand) {
                                annexData.addAll(this)
                            }
                        }
                    }
                }
            }
            // Already on the main thread here, so runOnUiThread runs the block immediately.
            runOnUiThread {
                annexAdapter?.apply {
                    setList(annexData.apply {
                        // On the downloads page, the course info object itself is appended as the
                        // last row, but only when there is at least one other row.
                        if (pageType == 1 && annexData.isNotEmpty()) {
                            add(annexCourseInfo)
                        }
                    })
                }
                findViewById<View>(R.id.empty_view)?.apply {
                    // "!= false" also shows the empty view when the adapter or its data is null.
                    visibility = if (annexAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE
                }
                findViewById<View>(R.id.course_rcy)?.apply {
                    visibility = if (annexAdapter?.data?.isNotEmpty() == true) View.VISIBLE else View.GONE
                }
                // On the downloads page, this view is always shown and opens the course attachment
                // page for the same course.
                if (pageType == 1) {
                    findViewById<View>(R.id.empty_dump_annex).apply {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            toActivity(this@AnnexActivity, 0, GsonUtils.toJson(annexCourseInfo))
                        }
                    }
                } else {
                    findViewById<View>(R.id.empty_dump_annex).apply {
                        visibility = View.GONE
                    }
                }
                dismissLoading()
            }
        }
    }

    /**
     * Entering edit mode installs a fresh empty selection and a count callback, then calls
     * onCount(0) so the bottom bar starts disabled with "删除". Leaving edit mode nulls both, which
     * turns off the delete button's handler.
     */
    private fun setEditModel(isEdit: Boolean) {
        if (pageType == 1) { // 若在下载管理中考虑编辑
            mTitleBar?.rightTitle?.text = if (isEdit) "取消" else "编辑"
        }
        if (isEdit) {
            annexAdapter?.downloadSelect = mutableListOf()
            findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility =  View.VISIBLE
            annexAdapter?.checkCountCallback = object : AnnexAdapter.CountCallback {
                override fun onCount(count: Int) {
                    if (count > 0) {
                        findViewById<TextView>(R.id.tv_delete)?.apply {
                            isEnabled = true
                            text = "删除附件($count)"
                        }
                    } else {
                        findViewById<TextView>(R.id.tv_delete)?.apply {
                            isEnabled = false
                            text = "删除"
                        }
                    }
                    // The label and checkbox are refreshed from the adapter on every count change,
                    // so they follow both single taps and select-all.
                    findViewById<TextView>(R.id.tv_all_select)?.text = if (annexAdapter?.isSelectAll() == true) "取消全选" else "全选"
                    findViewById<CheckBox>(R.id.cb_all_select)?.isChecked = annexAdapter?.isSelectAll() == true
                }
            }
            annexAdapter?.checkCountCallback?.onCount(0)
        } else {
            annexAdapter?.checkCountCallback = null
            annexAdapter?.downloadSelect = null
            findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility =  View.GONE
        }
    }

    /**
     * Every handled event does the same thing: it fetches the full download list on IO and hands
     * it to the adapter on the UI thread, so rows are updated from a complete snapshot, not from
     * the single download that fired.
     */
    private val listener by lazy {
        object : AbstractFetchListener() {
            override fun onAdded(download: Download) {
                super.onAdded(download)
                launch {
                    val allFetcherDownloads = AnnexDownloadHelp.getAllDownloads()
                    runOnUiThread {
                        annexAdapter?.notifyProgress(allFetcherDownloads)
                    }
                }
            }

            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                super.onQueued(download, waitingOnNetwork)
                launch {
                    val allFetcherDownloads = AnnexDownloadHelp.getAllDownloads()
                    runOnUiThread {
                        annexAdapter?.notifyProgress(allFetcherDownloads)
                    }
                }
            }

            override fun onWaitingNetwork(download: Download) {
                super.onWaitingNetwork(download)
                launch {
                    val allFetcherDownloads = AnnexDownloadHelp.getAllDownloads()
                    runOnUiThread {
                        annexAdapter?.notifyProgress(allFetcherDownloads)
                    }
                }
            }

            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
                super.onStarted(download, downloadBlocks, totalBlocks)
                launch {
                    val allFetcherDownloads = AnnexDownloadHelp.getAllDownloads()
                    runOnUiThread {
                        annexAdapter?.notifyProgress(allFetcherDownloads)
                    }
                }
            }

            /**
             * Fires repeatedly while a file downloads, and each call queries all downloads again.
             */
            override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
                super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond)
                launch {
                    val allFetcherDownloads = AnnexDownloadHelp.getAllDownloads()
                    runOnUiThread {
                        annexAdapter?.notifyProgress(allFetcherDownloads)
                    }
                }
            }

            override fun onDeleted(download: Download) {
                super.onDeleted(download)
                launch {
                    val allFetcherDownloads = AnnexDownloadHelp.getAllDownloads()
                    runOnUiThread {
                        annexAdapter?.notifyProgress(allFetcherDownloads)
                    }
                }
            }

            /**
             * A completed download refreshes progress in the same way; the chapter list itself is
             * not reloaded.
             */
            override fun onCompleted(download: Download) {
                super.onCompleted(download)
                launch {
                    val allFetcherDownloads = AnnexDownloadHelp.getAllDownloads()
                    runOnUiThread {
                        annexAdapter?.notifyProgress(allFetcherDownloads)
                    }
                }
            }
        }
    }
}
