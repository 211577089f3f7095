/*
 * A singleton that wraps one shared Fetch download manager for annex files and exposes suspend
 * functions to start, pause, delete and bulk-start them. The Fetch instance is built lazily from
 * mContext, so init must run before any other call. Each suspend function turns Fetch's callbacks
 * into a coroutine result with suspendCoroutine. Most of them look a download up by its request
 * id, or flatten annex groups into request ids, before acting on Fetch.
 */
package com.selrivia.coral.profile.annex.util

import android.app.Application
import android.util.Log
import com.blankj.utilcode.util.ToastUtils
import com.selrivia.coral.profile.annex.AnnexCourseInfo
import com.selrivia.coral.profile.annex.AnnexFile
import com.selrivia.coral.profile.annex.AnnexInfo
import com.selrivia.coral.utils.NotExportedReceiverContext
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.OkHttpClient

object AnnexDownloadHelp {

    /**
     * Passed to Fetch as the concurrency limit, so at most three downloads run at once and the
     * rest stay queued.
     */
    private const val MAX_DOWNLOAD_NUM = 3
    private lateinit var mUid: String
    internal lateinit var mContext: Application
    private lateinit var properties: AnnexDownloadProperties

    /**
     *
     * @Description: 最多下载三个
     */
    private val fetch: Fetch by lazy {
        val okHttpClient = OkHttpClient.Builder()
            .build()
        val fetchConfiguration = FetchConfiguration.Builder(NotExportedReceiverContext(mContext))
            .setDownloadConcurrentLimit(MAX_DOWNLOAD_NUM)
            .setHttpDownloader(OkHttpDownloader(okHttpClient))
            .setProgressReportingInterval(300)
            .build()
        Fetch.getInstance(fetchConfiguration)
    }

    private val path: String by lazy {
        mContext.cacheDir.path
    }

    private val listener : AbstractFetchListener by lazy {
        object : AbstractFetchListener(){
            override fun onCompleted(download: Download) {
                super.onCompleted(download)
                ToastUtils.showShort("文件“${download.file}”下载完成")
            }
        }
    }

    @JvmStatic
    fun init(context: Application, uid: String?) {
        try {
            // A null uid is stored as an empty string, so mUid is always initialised once this
            // line runs.
            mUid = uid ?: ""
            // mContext must be assigned before the listener calls below, because those calls are
            // the first to touch the lazy fetch, and its builder reads mContext.
            mContext = context
            properties = AnnexDownloadProperties.getInstance()
            properties.init(context, mUid)
            // 下载fetch
            removeAllCallback(listener)
            // Removing the listener first means calling init again does not register the toast
            // listener twice.
            registerCallback(listener, false)
        } catch (th: Throwable) {
            // Any failure is only logged, so the fields assigned after the failing step may stay
            // uninitialised.
            Log.e("AnnexDownloadHelp", "init failed", th)
        }
    }

    /**
     * get all downloads
     */
    suspend fun getAllDownloads(): List<Download> = suspendCoroutine { continuation ->
        fetch.getDownloads(Func<List<Download>> { downloads ->
            continuation.resume(downloads)
        })
    }

    /**
     * remove the given callback from fetch
     */
    fun removeAllCallback(listener: AbstractFetchListener) {
        fetch.removeListener(listener)
    }

    /**
     * add callback to fetch
     */
    fun registerCallback(listener: AbstractFetchListener, notify: Boolean = true) {
        fetch.addListener(listener, notify)
    }

    suspend fun startDownload(annex: AnnexFile) {
        val request = annex.request
        val download = suspendCoroutine<Download?> { continuation -> 
            fetch.getDownload(request.id) { data ->
                continuation.resume(data)
            }
        }
        // Only a PAUSED download is resumed. A missing download, or one in any other state, has
        // its request enqueued again.
        if (download != null && download.status == Status.PAUSED) {
            fetch.resume(request.id)
        } else {
            // This suspends until Fetch reports either success or an error, and the resulting
            // Boolean is discarded.
            suspendCoroutine<Boolean> {continuation ->
                fetch.enqueue(request, {
                    continuation.resume(true)
                }, { error ->
                    continuation.resume(false)
                })
            }
        }
    }

    suspend fun pauseDownload(annex: AnnexFile){
        val request = annex.request;
        val download = suspendCoroutine<Download?> { continuation ->
            fetch.getDownload(request.id){ data ->
                continuation.resume(data)
            }
        }
        // 判断是否在下载，是才暂停
        if (download != null && download.status == Status.DOWNLOADING) {
            // Queued or already paused downloads are left unchanged.
            fetch.pause(request.id)
        }
    }

    suspend fun deleteDownloads(infoList: List<AnnexFile>){
        val ids = infoList.map { it.request.id }
        // All given files are deleted in a single Fetch call, and the coroutine resumes on success
        // or on error.
        suspendCoroutine {continuation ->
            fetch.delete(ids, {
                continuation.resume(true)
            }, { error ->
                continuation.resume(false)
            })
        }
    }

    suspend fun deleteDownloads(info: AnnexCourseInfo){
        // A null annexList makes ids null, so nothing is deleted. Null groups or file lists add
        // nothing.
        val ids = info.annexList?.flatMap { item ->
            item.annexGroup?.flatMap { group -> group.annexFiles ?: emptyList() }
                ?: emptyList()
        }?.map { it.request.id }
        if (ids != null) {
            suspendCoroutine {continuation ->
                fetch.delete(ids, {
                    continuation.resume(true)
                }, { error ->
                    continuation.resume(false)
                })
            }
        }
    }

    suspend fun startAllDownload(annex: List<AnnexInfo>){
        val ids = annex.flatMap { item ->
            item.annexGroup?.flatMap { group ->
                if (group.status == 0) group.annexFiles ?: emptyList()
                else emptyList()
            } ?: emptyList()
        }.map { it.request }
        // This suspends until Fetch confirms the batch was enqueued.
        suspendCoroutine {continuation ->
            fetch.enqueue(ids) {
                continuation.resume(true)
            }
        }
    }
}
