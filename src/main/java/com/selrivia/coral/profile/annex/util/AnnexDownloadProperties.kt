/*
 * Persists per-course download records as JSON strings in a private properties file keyed by
 * AnnexCourseInfo.getKey(), with a ConcurrentHashMap cache in front. init must run first: it
 * records the application, ensures the file exists, loads it and fills the cache, and store
 * depends on that application. putAnnexCourseInfo and deleteAnnexCourse change both cache and
 * properties, while updateAnnexFileStatus changes only the cache, so flushCacheToDisk copies the
 * cache into properties before writing. Download state comes from Fetch Download objects matched
 * to files by request id.
 */
package com.selrivia.coral.profile.annex.util

import android.app.Application
import android.content.Context
import android.util.Log

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.selrivia.coral.profile.annex.AnnexCourseInfo
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class AnnexDownloadProperties {
    companion object {
        private const val TAG = "AnnexDownloadProperties"
        /**
         * One eagerly created shared instance, returned by getInstance.
         */
        private var downloadProperties = AnnexDownloadProperties()
        fun getInstance(): AnnexDownloadProperties {
            return downloadProperties
        }
    }

    private var application: Application? = null
    private var fileName: String? = null

    private val PROPERTIES_NAME = "annex_download.properties"

    private val properties = Properties()

    /**
     * Key to course record; read by the lookup and status methods and copied to disk by
     * flushCacheToDisk.
     */
    private val cacheCourseList = ConcurrentHashMap<String, AnnexCourseInfo>()

    /**
     * With a null context nothing is loaded and application stays unset, which store needs.
     */
    fun init(context: Context?, uid: String) {
        var `is`: InputStream? = null
        try {
            if (context != null) {
                application = context.applicationContext as Application
                fileName = PROPERTIES_NAME
                checkAndCreateFile(context, fileName!!)
                `is` = context.openFileInput(fileName)
                properties.load(
                    BufferedReader(
                        InputStreamReader(
                            `is`,
                            StandardCharsets.UTF_8
                        )
                    )
                )
                // On the first call the cache is empty, so getAnnexCourseList parses the loaded
                // properties; on a later call it returns the already cached entries instead.
                getAnnexCourseList().forEach {
                    cacheCourseList[it.getKey()] = it
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                `is`?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true when the file already exists or was just created, and false when creation fails
     * or throws.
     */
    fun checkAndCreateFile(context: Context, fileName: String): Boolean {
        val key = fileName
        val file = File(context.filesDir, key)
        if (!file.exists()) {
            try {
                val isCreate = file.createNewFile()
                if (isCreate) {
                    Log.d(TAG, "文件已成功创建: $fileName")
                    return true
                }
                Log.e(TAG, "文件创建失败: $fileName")
                return false
            } catch (e: IOException) {
                Log.e(TAG, "创建文件时发生错误: $fileName", e)
                return false
            }
        }
        Log.d(TAG, "文件已存在: $fileName")
        return true
    }

    /**
     * Rewrites the whole file from the current properties in UTF-8 with an empty comment header;
     * failures are printed, not thrown.
     */
    fun store() {
        var os: OutputStream? = null
        try {
            os = application!!.openFileOutput(fileName, Context.MODE_PRIVATE)
            properties.store(
                BufferedWriter(
                    OutputStreamWriter(os, StandardCharsets.UTF_8)
                ),
                ""
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            try {
                os?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The cache wins whenever it holds anything; parsing the properties does not fill the cache.
     */
    fun getAnnexCourseList(): List<AnnexCourseInfo> {
        if (cacheCourseList.isNotEmpty()) {
            return cacheCourseList.values.toList()
        }
        val data = properties.stringPropertyNames().map {
            val annexInfo: AnnexCourseInfo? = try {
                val courseInfoStr = properties.getProperty(it, "{}")
                GsonUtils.fromJson<AnnexCourseInfo>(
                    courseInfoStr,
                    AnnexCourseInfo::class.java
                )

            } catch (e: Exception) {
                // A record that fails to parse shows a toast and becomes null, and filterNotNull
                // drops it so the rest still load.
                ToastUtils.showShort("解析下载信息失败 : ${e.message}")
                e.printStackTrace()
                null
            }
            return@map annexInfo
        }.filterNotNull()

        return data
    }

    /**
     * Plain key lookup; null when the course is not cached.
     */
    fun getCourseInfo(annexCourseInfo: AnnexCourseInfo): AnnexCourseInfo? {
        val key = annexCourseInfo.getKey()
        return cacheCourseList[key]
    }

    /**
     * Returns a filtered copy and leaves the cache untouched: only groups with status 0 stay, each
     * keeping just the files whose matching download is COMPLETED. For example, a status-0 group
     * with three files, two completed, comes back with two files, while a status-1 group or one
     * with no completed file is dropped. Null when the course is not cached.
     */
    fun getDownloadedCourseInfo(annexCourseInfo: AnnexCourseInfo, downloads: List<Download>): AnnexCourseInfo? {
        val key = annexCourseInfo.getKey()
        val annexCourse = cacheCourseList[key] ?: return null
        val newAnnexList = annexCourse.annexList?.map { info ->
            val newGroup = info.annexGroup?.mapNotNull { group ->
                if (group.status == 0) {
                    val newFiles = group.annexFiles?.filter { file ->
                        val foundDownload = downloads.find { it.id == file.request.id }
                        foundDownload?.status == Status.COMPLETED
                    }
                    if (!newFiles.isNullOrEmpty()) {
                        group.copy(annexFiles = newFiles)
                    } else null
                } else null
            }
            info.copy(annexGroup = newGroup)
        }
        return annexCourse.copy(annexList = newAnnexList)
    }

    /**
     * Every file with a matching download takes its status and progress; one without takes status
     * 0 if its group status is 0, else -1, and progress 0. The file objects change in place, the
     * surrounding group, section and course are copied, and the copy replaces the cache entry;
     * properties are untouched until flushCacheToDisk.
     */
    fun updateAnnexFileStatus(downloads: List<Download>) {
        cacheCourseList.keys.forEach { key ->
            val annexCourse = cacheCourseList[key]!!
            val newAnnexList = annexCourse.annexList?.map { info ->
                val newGroup = info.annexGroup?.map { group ->
                    val newFiles = group.annexFiles?.map { file ->
                        val foundDownload = downloads.find { it.id == file.request.id }
                        if(foundDownload != null){
                            file.setDownloadStatus(foundDownload.status)
                            file.downloadProgress = foundDownload.progress
                        }else{
                            if(group.status == 0){
                                file.downloadStatus = 0
                            }else{
                                file.downloadStatus = -1
                            }
                            file.downloadProgress = 0
                        }
                        file
                    }
                    group.copy(annexFiles = newFiles)
                }
                info.copy(annexGroup = newGroup)
            }
            cacheCourseList[key] = annexCourse.copy(annexList = newAnnexList)
        }
    }

    /**
     * Writes each cached record as JSON into properties, overwriting older values, and then saves
     * the file.
     */
    fun flushCacheToDisk() {
        cacheCourseList.forEach {
            properties.setProperty(it.key, GsonUtils.toJson(it.value))
        }
        store()
    }

    /**
     * Updates memory only; the file changes on the next store or flushCacheToDisk.
     */
    fun putAnnexCourseInfo(info: AnnexCourseInfo) {
        cacheCourseList[info.getKey()] = info
        properties.setProperty(info.getKey(), GsonUtils.toJson(info))
    }

    /**
     * Removes the record from cache and properties; the file keeps it until the next store.
     */
    fun deleteAnnexCourse(info: AnnexCourseInfo){
        cacheCourseList.remove(info.getKey())
        properties.remove(info.getKey())
    }
}
